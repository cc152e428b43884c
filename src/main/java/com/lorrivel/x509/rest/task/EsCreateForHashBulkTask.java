/*
 * Builds one CAdES signature for each precomputed hash, so the data itself is never read. call
 * takes the crypto context and prepares shared creation options carrying the task's digest OID.
 * For each hash it signs an empty signed document through a MessageDigestFunction from
 * createMdFunction. That function hands over the stored hash as a DigestInfo instead of hashing
 * content, once the library's request is found to include the task's algorithm. Signatures come
 * back in the order of the input hashes.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.task.AOneTimeTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Клас для пакетного створення підписів для хешів
 * документів.
 */
public class EsCreateForHashBulkTask extends AOneTimeTask<List<byte[]>> {

    private final List<byte[]> hashesToSign;

    private final EHashAlgorithm hashAlgorithm;

    public EsCreateForHashBulkTask(
            ITicketContext aTicketContext,
            List<byte[]> aHashesToSign,
            EHashAlgorithm aHashAlgorithm) {
        super(aTicketContext);
        // Only the hash list is checked for null; the algorithm is stored as given.
        Objects.requireNonNull(aHashesToSign);
        hashesToSign = aHashesToSign;
        hashAlgorithm = aHashAlgorithm;
    }

    /**
     * Returns a callback that takes the library's DER-encoded sequence of acceptable digest
     * algorithm identifiers. It answers with a DER sequence holding a single DigestInfo for aHash.
     */
    private MessageDigestFunction createMdFunction(EHashAlgorithm aHashAlgorithm, byte[] aHash) {
        return (oidBytes) -> {

            // oidBytes - закодована послідовність ідентифікаторів хеш-алгоритмів;
            // результат - DER-послідовність з DigestInfo (алгоритм і хеш-значення)

            ASN1Sequence algIdSeq = (ASN1Sequence)ASN1Object.fromByteArray(oidBytes);
            ASN1Encodable[] algIdArray = new ASN1Encodable[algIdSeq.size()];
            for (int i = 0; i < algIdArray.length; i++)
                algIdArray[i] = (ASN1Encodable)algIdSeq.getObjectAt(i);

            // An empty request set could never contain the task's algorithm, so it is rejected
            // before matching.
            if (algIdArray.length == 0) {
                throw new IllegalArgumentException("Множина ідентифікаторів хеш-алгоритмів не може бути пустою.");
            }

            // The identifier is built from the OID alone, with no parameters, and the set lookup
            // relies on ASN.1 equality, so a requested entry for the same OID that carries
            // parameters need not match.
            final AlgorithmIdentifier currentAlgId = new AlgorithmIdentifier(aHashAlgorithm.getOid());
            final Set<AlgorithmIdentifier> requestedAlgIds = new HashSet<>(algIdArray.length);
            for (ASN1Encodable algId : algIdArray) {
                requestedAlgIds.add(AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(algId.getEncoded())));
            }

            if (requestedAlgIds.contains(currentAlgId)) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new DigestInfo(currentAlgId, aHash));

                DERSequence seq = new DERSequence(v);
                return seq.getDEREncoded();

            } else {
                // A mismatch means the hash was made with an algorithm not offered for this key.
                // The exception text lists every requested OID, comma-joined, beside the task's
                // OID.
                String lMessage = "Хеш-функція, яка була використана для створення хешу даних, не підтримується криптобібліотекою для заданого алгоритму та параметрів ключів";
                IStandardDetails d = StandardDetails.builder(lMessage)
                        .specificData("RequestedAlgorithmIdentifiers", requestedAlgIds.stream()
                                .map(a -> a.getAlgorithm().getId())
                                .collect(Collectors.joining(",")))
                        .specificData("CurrentAlgorithmIdentifier", currentAlgId.getAlgorithm().getId())
                        .build();

                throw new RuntimeException(d.toString());
            }
        };
    }

    @Override
    public List<byte[]> call() throws Exception {

        CCX509Context cntx = getCryptoContext(false);

        SignatureCreateOptions.Builder scoBuilder = EsOperationHelper.makeSignatureCreateOptionBuilder4CAdES(ticketContext);
        // This ties the options to the same algorithm that createMdFunction checks for each hash.
        scoBuilder.setDigestAlgorithm(hashAlgorithm.getOid()); // устанавливаем хеш-функцию

        final List<byte[]> signatures = new ArrayList<>(hashesToSign.size());

        for (byte[] h : hashesToSign) {

            // Null content gives a signature without embedded data. Options are rebuilt from the
            // shared builder for every hash, and an empty input list yields an empty result.
            SignedDocument sDocument = cntx.create_signed_document(null);
            sDocument.sign(createMdFunction(hashAlgorithm, h), scoBuilder.build());
            signatures.add(sDocument.get_encoded());
        }

        return signatures;
    }
}
