/*
 * Verifies a detached CMS signature against a hash computed beforehand, not against the signed
 * content. call() detects the container format from the signature bytes, rejects XAdES and ASiC
 * formats, opens the document through the crypto context and walks its signers. Each signer is
 * checked by verifySigner, whose verification step swaps in the supplied hash through
 * createMdFunction. Each signer yields one DSVerifyResult, collected in signer order, and a
 * document with no signers raises an IllegalStateException. verifySigner is static and takes the
 * ticket context and the verification step as parameters, so it reads no task fields.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.utils.SignedFileType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.AOneTimeTask;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class EsVerifyForHashTask extends AOneTimeTask<Collection<IDsVerifyResult>>
{
    /**
     * Digest used in place of hashing signed content; the same bytes are given to every signer,
     * whatever digest algorithm that signer names.
     */
    private final byte[] hashToVerify;
    /**
     * Encoded signature container. It is read through a fresh ByteArrayInputStream for format
     * detection and again to open the document, so the array itself is never consumed.
     */
    private final byte[] signature;

    /**
     * Both arrays must be non-null and are stored without copying, so later changes by the caller
     * are seen by call().
     */
    public EsVerifyForHashTask(ITicketContext aTicketContext, byte[] aHashToVerify, byte[] aSignature)
    {
        super(aTicketContext);
        Objects.requireNonNull(aHashToVerify);
        Objects.requireNonNull(aSignature);
        hashToVerify = aHashToVerify;
        signature = aSignature;
    }

    /**
     * Returns a digest callback that ignores any data and hands back the supplied hash wrapped in
     * a DER SEQUENCE holding one DigestInfo; the algorithm comes from the signer's encoded
     * identifier sequence.
     */
    private MessageDigestFunction createMdFunction(final byte[] aHash)
    {
        return oidBytes ->
        {
            // oidBytes is parsed as a DER SEQUENCE of algorithm identifiers; if the top element is
            // not a sequence, the cast throws ClassCastException.
            ASN1Sequence algIdSeq = (ASN1Sequence) ASN1Object.fromByteArray(oidBytes);
            ASN1Encodable[] algIdArray = new ASN1Encodable[algIdSeq.size()];
            for (int i = 0; i < algIdArray.length; i++)
                algIdArray[i] = (ASN1Encodable) algIdSeq.getObjectAt(i);
            // The array is filled before the check, so both an empty sequence and one with two
            // AlgorithmIdentifiers end here with IllegalArgumentException; exactly one algorithm
            // is accepted.
            if(algIdArray.length != 1)
                throw new IllegalArgumentException("Множина ідентифікаторів хеш-алгоритмів при перевірці" +
                        " електронного підпису повинна містити тільки один елемент.");

            ASN1EncodableVector v = new ASN1EncodableVector();
            // Кодування готового хешу разом з ідентифікатором алгоритму у структуру DigestInfo.
            v.add(new DigestInfo(AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(algIdArray[0])), aHash));
            // The outer DERSequence wraps the single DigestInfo, so the returned bytes have the
            // same one-element sequence shape as the incoming oidBytes.
            DERSequence seq = new DERSequence(v);
            return seq.getDEREncoded();
        };
    }

    @Override
    public Collection<IDsVerifyResult> call() throws Exception
    {
        // The crypto context is fetched before format detection, so a context failure surfaces
        // even for input that would later be rejected by format.
        CCX509Context cntx = getCryptoContext(true);

        SignedFileType signedFileType;
        try
        {
            // Detection reads its own stream over the signature; an IOException is rethrown
            // unchecked with the cause kept.
            signedFileType = SignedFileType.detectType(new ByteArrayInputStream(signature));
        }
        catch (IOException aE)
        {
            throw new RuntimeException("Помилка в процесі визначення формату електронного підпису.", aE);
        }

        switch (signedFileType)
        {
            // These container formats are rejected outright; the hash path handles only CMS-based
            // signatures.
            case ASIC_S:
            case XADES_ENVELOPED:
            case XADES_DETACHED:
            case ASIC_E_XAdES:
            case ASIC_E_CAdES:
                throw new RuntimeException("Перевірка електронного підпису для хешу підтримується тільки для формату CAdES.");

            case CMS:
            // UNKNOWN shares the CMS branch, so unrecognised input is still handed to
            // open_signed_document, which decides whether it parses.
            case UNKNOWN:
            {
                SignedDocument signedDocument = cntx.open_signed_document(new ByteArrayInputStream(signature));

                Collection<IDsVerifyResult> verifyResults = new ArrayList<>();

                // Counts signers only so that an empty signer list can be detected after the loop.
                int caseCount = 0;

                boolean signatureValidityTotal = true;

                Iterator<CCX509SignerInfo> it = signedDocument.get_signers();

                while (it.hasNext())
                {
                    CCX509SignerInfo signer = it.next();
                    caseCount++;
                    DSVerifyResult vr = new DSVerifyResult();

                    // The format comes from each signer's own signature type, upper-cased. The
                    // type is always DETACHED, because the content is represented only by the
                    // hash.
                    vr.setSignatureFormat(signer.getSigType().name().toUpperCase());
                    vr.setSignatureType(ESignatureType.DETACHED.name());

                    // verifySigner may call this lambda twice, once normally and once with the
                    // untrusted signing time; each call builds a new digest callback over the same
                    // hashToVerify.
                    verifySigner(ticketContext, signer, vr, options -> signer.verify(options, createMdFunction(hashToVerify)));
                    // The result is added whether the signer verified, mismatched or errored,
                    // because verifySigner records failures in vr instead of throwing.
                    verifyResults.add(vr);

                    signatureValidityTotal = signatureValidityTotal && vr.isValid;
                }

                // Checked after the loop, so for a CMS with zero SignerInfos the empty results
                // list is dropped and an IllegalStateException with the localized message is
                // thrown instead.
                if (caseCount == 0)
                {
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "emptySignerList");
                    throw new IllegalStateException(lMessage);
                }

                return verifyResults;
            }
            // Reached only by SignedFileType constants not listed in the cases above.
            default: throw new RuntimeException("Неможливо визначити формат електронного підпису та " +
                        "послідуючий порядок його перевірки.");
        }
    }

    /**
     * Verification of one signer under the options it is given.
     */
    interface ISignerVerification
    {
        /**
         * Returns whether the signature matched. Throwing CCX509CertificateNotValidException makes
         * verifySigner retry with the untrusted signing time.
         */
        boolean verify(SignatureVerifyOptions aOptions) throws Exception;
    }

    /**
     * Verifies one signer into vr with the ticket's options: a certificate found not valid at the
     * signing time is tried once more with the untrusted signing time, which is only recorded.
     */
    static void verifySigner(ITicketContext aTicketContext, CCX509SignerInfo signer, DSVerifyResult vr,
            ISignerVerification aVerification)
    {
        try
        {
            // The builder is shared by the first attempt and the retry, so the CAdES-X Long
            // settings below carry over into the retry.
            SignatureVerifyOptions.Builder svoBuilder = EsOperationHelper.makeSignatureVerifyOptionBuilder(aTicketContext);

            // Для CAdES-X Long проверка отзыва ограничивается только сертификатом подписанта
            if (signer.getSigType().equals(SignedDocumentSigType.CAdES_X_Long))
            {
                svoBuilder.setForSigType(SignedDocumentSigType.CAdES_X_Long)
                        .setLimitRevocationCheckToSignerOnly(true);
            }

            // Starts false so that the finally block sees false when the first verify throws.
            boolean signatureIsValid = false;

            try
            {
                signatureIsValid = aVerification.verify(svoBuilder.build());
            }
            catch (CCX509CertificateNotValidException e)
            {
                try
                {
                    // The retry only flips one flag on the same builder. Its outcome goes only
                    // into isUntrustedValid, and the original exception is rethrown afterwards, so
                    // the retry never sets isValid.
                    svoBuilder.setUseUntrustedSigTime(true);
                    vr.isUntrustedValid = aVerification.verify(svoBuilder.build());
                }
                catch (Exception e1)
                {
                    // A failing retry is logged and recorded as false; it does not replace the
                    // original certificate exception.
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(EsVerifyForHashTask.class,
                            "errorWhileVerifyDsWithUntrustedDate");
                    LoggerHelper.getLogger().error(lMessage, e1);
                    vr.isUntrustedValid = false;
                }
                // Rethrowing hands control to the outer catch, which marks the result FAILURE with
                // the certificate error's message, while isUntrustedValid keeps the retry outcome.
                throw e;
            }
            finally
            {
                // Runs on both paths. When the first verify threw, signatureIsValid is still
                // false, so processSignerInfo receives true.
                vr.processSignerInfo(signer, !signatureIsValid);
            }

            // Getting here means nothing threw, so the status is SUCCESS even for a hash mismatch;
            // the mismatch is reported through isValid false and failureCause.
            vr.status = ETaskResultStatus.SUCCESS;
            vr.isValid = signatureIsValid;
            if (!signatureIsValid)
                vr.failureCause = ResourceHelper.getInstance().getLocalizedString(EsVerifyForHashTask.class,
                        "signatureDigestNotEqualDataDigest");
        }
        catch (Exception e)
        {
            // Exceptions without a message additionally get their stack trace printed to standard
            // error.
            if (e.getMessage() == null)
            {
                e.printStackTrace();
            }

            // Any exception, including one from building the options, ends as FAILURE with its
            // message logged against the ticket id; nothing propagates to the caller of
            // verifySigner.
            vr.status = ETaskResultStatus.FAILURE;
            vr.failureCause = Util.getExceptionMessage(e);
            LoggerHelper.getLogger().error(LoggerMessage.builder(Util.getExceptionMessage(e))
                    .ticketUuid(aTicketContext.getId().toString()).build().getFormattedMessage());
        }
    }
}
