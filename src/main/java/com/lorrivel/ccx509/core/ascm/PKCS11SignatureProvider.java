/*
 * Signs data with a private key kept on a PKCS#11 token: the message is hashed locally through the
 * update methods, and only the digest goes to the token. A static table maps each supported
 * signature OID to a PKCS#11 mechanism (DSTU 4145, RSA PKCS#1 or ECDSA). Each constructor looks up
 * that mechanism and chooses the digest algorithm for the hash engine. sign() finishes the hash,
 * shapes the digest for the mechanism, runs C_SignInit and C_Sign on the session, and turns the
 * token's raw output into DER. The session is either fixed at construction or taken from the
 * AscmProvider on each sign, and verification is refused.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.SigAndDigestAlgNames;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.ixrodor.security.G28147Sblock;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;

public class PKCS11SignatureProvider implements SignatureProvider {
    // PKCS11 mechanism and user type values used by this provider
    private static final long CKM_RSA_PKCS = 1L;
    private static final long CKM_ECDSA = 4161L;
    private static final long CKM_DSTU4145PB = 2151809073L;
    private static final long CKU_CONTEXT_SPECIFIC = 2L;

    /**
     * Fixed at construction and only reported back by getSigAlgorithmOid; the mechanism and digest
     * are derived from it.
     */
    private final ASN1ObjectIdentifier sigAlgOid;
    /**
     * Taken from the static map, so every provider built for the same OID shares this object; it
     * carries only a mechanism type with no parameters and is never modified here.
     */
    private final CK_MECHANISM mechanism;
    protected AscmPrivateKey privateKey;
    /**
     * Null when the AscmProvider constructor is used, in which case getSession asks the provider
     * instead.
     */
    protected ScmPKCS11Session session;
    /**
     * Null when the session constructor is used; then getKeyMedia returns null and no PIN is
     * available for keys that need one on each use.
     */
    protected AscmProvider ascmProvider;
    /**
     * Collects all data passed to the update methods until sign() or reset().
     */
    protected Hash hashEngine;




    /*
     * Поддерживаемые алгоритмы ЭЦП (ASN1ObjectIdentifier -> PKCS11 mechanism).
     */
    private static final Map<ASN1ObjectIdentifier, CK_MECHANISM> sigAlgOidToMechanismMap;

    static {
        // Filled once when the class loads and never changed; an OID missing from these twelve
        // entries makes either constructor throw CCX509UnsupportedAlgorithmException.
        Map<ASN1ObjectIdentifier, CK_MECHANISM> map = new HashMap<>();

        // DSTU4145PB (ЭЦП) с различными ОИД для алгоритмов хеширования
        map.put(CryptoOids.id_dstu4145_pb_le, getMechInstance(CKM_DSTU4145PB));
        map.put(CryptoOids.id_Dstu4145PBWithKupyna256PB, getMechInstance(CKM_DSTU4145PB));
        map.put(CryptoOids.id_Dstu4145PBWithKupyna384PB, getMechInstance(CKM_DSTU4145PB));
        map.put(CryptoOids.id_Dstu4145PBWithKupyna512PB, getMechInstance(CKM_DSTU4145PB));

        // RSA со схемой PKCS-1
        map.put(CryptoOids.id_sha224withRSAEncryption, getMechInstance(CKM_RSA_PKCS));
        map.put(CryptoOids.id_sha256withRSAEncryption, getMechInstance(CKM_RSA_PKCS));
        map.put(CryptoOids.id_sha384withRSAEncryption, getMechInstance(CKM_RSA_PKCS));
        map.put(CryptoOids.id_sha512withRSAEncryption, getMechInstance(CKM_RSA_PKCS));

        // ECDSA
        map.put(CryptoOids.id_sha224WithECDSA, getMechInstance(CKM_ECDSA));
        map.put(CryptoOids.id_sha256WithECDSA, getMechInstance(CKM_ECDSA));
        map.put(CryptoOids.id_sha384WithECDSA, getMechInstance(CKM_ECDSA));
        map.put(CryptoOids.id_sha512WithECDSA, getMechInstance(CKM_ECDSA));

        sigAlgOidToMechanismMap = map;
    }

    /**
     * Returns a fresh mechanism with only its type set, so each map entry gets its own instance.
     */
    static CK_MECHANISM getMechInstance(long mechanism) {
        CK_MECHANISM mech = new CK_MECHANISM();
        mech.mechanism = mechanism;
        return mech;
    }

    /**
     * Derives the digest from the JCE name of the signature OID, except for the DSTU 4145 cases,
     * which use the key's S-box or the algorithm configuration.
     */
    public PKCS11SignatureProvider(ASN1ObjectIdentifier sigAlgOid, ScmPKCS11Session session, AscmPrivateKey privateKey) throws CCX509UnsupportedAlgorithmException {
        this.privateKey = privateKey;
        this.session = session;
        ascmProvider = null;
        this.sigAlgOid = sigAlgOid;
        mechanism = sigAlgOidToMechanismMap.get(sigAlgOid);
        if (null == mechanism) {
            throw new CCX509UnsupportedAlgorithmException(String.format(
                    "PKCS11SignatureProvider: неможливо встановити механізм для алгоритму ЦП %s.", sigAlgOid.getId()));
        }

        // The digest name obtained here is used only in the RSA and ECDSA branch below.
        String sigAlgName = JCEHelper.sigAlgOidToName(sigAlgOid);
        SigAndDigestAlgNames sigAndDigestNames = JCEHelper.parseSigAlgName(sigAlgName);
        String digestAlgName = sigAndDigestNames.getDigestJceAlgName();

        AlgorithmIdentifier digestAlgId;
        AlgorithmIdentifier keyAlgId = privateKey.getAlgId();
        // For DSTU 4145 keys with the GOST 34.311 signature OID the hash is GOST 34.311, using the
        // S-box from the key parameters when present and the default S-box otherwise. Kupyna
        // signature OIDs take the digest OID from the algorithm configuration.
        if ((keyAlgId.getAlgorithm().equals(CryptoOids.id_dstu4145_pb_le) || keyAlgId.getAlgorithm().equals(CryptoOids.id_dstu4145_pb_be))
                && CryptoOids.id_dstu4145_pb_le.equals(sigAlgOid)) {
            DSTU4145AlgorithmIdentifier dstuAlgId;
            try {
                // Key parameters that cannot be read as DSTU 4145 parameters are reported as an
                // unsupported algorithm rather than an IllegalArgumentException.
                dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(keyAlgId);
            } catch (IllegalArgumentException e) {
                throw new CCX509UnsupportedAlgorithmException(
                        "PKCS11SignatureProvider: непідтримуваний тип параметрів алгоритму ДСТУ-4145: "
                                + keyAlgId.getClass().getName());
            }
            G28147Sblock sbox = dstuAlgId.get_parameters().getSblock();
            if (null == sbox) {
                digestAlgId = new G34311AlgorithmIdentifier();
            } else {
                digestAlgId = new G34311AlgorithmIdentifier(sbox);
            }
        } else if (mechanism.mechanism == CKM_DSTU4145PB && !CryptoOids.id_dstu4145_pb_le.equals(sigAlgOid)) {
            digestAlgId = new AlgorithmIdentifier(CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid).getDigestAlgDesc().getOid());
        } else {
            if (mechanism.mechanism == CKM_RSA_PKCS) {
                // Only RSA gets an explicit NULL parameter, because it is the one mechanism whose
                // token input in sign() is a DigestInfo built from the hash engine's algorithm
                // identifier; ECDSA digests carry no parameters.
                digestAlgId = new AlgorithmIdentifier(JCEHelper.getDigestOid(digestAlgName), DERNull.INSTANCE);
            } else {
                digestAlgId = new AlgorithmIdentifier(JCEHelper.getDigestOid(digestAlgName));
            }
        }

        this.hashEngine = DigestFactory.getInstance(digestAlgId);
    }

    /**
     * Takes every digest choice from the algorithm configuration descriptor instead of JCE names,
     * and keeps the AscmProvider so the session and PIN are fetched when signing.
     */
    public PKCS11SignatureProvider(ASN1ObjectIdentifier sigAlgOid, AscmProvider ascmProvider, AscmPrivateKey privateKey) throws CCX509UnsupportedAlgorithmException {
        this.privateKey = privateKey;
        this.session = null;
        this.ascmProvider = ascmProvider;
        this.sigAlgOid = sigAlgOid;

        this.mechanism = sigAlgOidToMechanismMap.get(sigAlgOid);
        if (null == mechanism) {
            throw new CCX509UnsupportedAlgorithmException(String.format(
                    "PKCS11SignatureProvider: неможливо встановити механізм для алгоритму ЦП %s.", sigAlgOid.getId()));
        }

        CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
        AlgorithmIdentifier digestAlgId;
        AlgorithmIdentifier keyAlgId = privateKey.getAlgId();
        // Unlike the other constructor, the branch is chosen by the key algorithm in the signature
        // descriptor, not by the private key's own algorithm identifier.
        if (JCEHelper.isDSTU4145AlgOid(sigAlgDesc.getSigKeyAlgDesc().getAlgOid())) {
            // The family name match ignores case; a GOST 34.311 digest takes its S-box from the
            // key parameters exactly as in the session constructor.
            if (sigAlgDesc.getDigestAlgDesc().getAlgFamilyName().equalsIgnoreCase("GOST34311")) {
                DSTU4145AlgorithmIdentifier dstuAlgId;
                try {
                    dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(keyAlgId);
                } catch (IllegalArgumentException e) {
                    throw new CCX509UnsupportedAlgorithmException(
                            "PKCS11SignatureProvider: непідтримуваний тип параметрів алгоритму ДСТУ-4145: "
                                    + keyAlgId.getClass().getName());
                }
                G28147Sblock sbox = dstuAlgId.get_parameters().getSblock();
                if (null == sbox) {
                    digestAlgId = new G34311AlgorithmIdentifier();
                } else {
                    digestAlgId = new G34311AlgorithmIdentifier(sbox);
                }
            } else {
                // Other DSTU 4145 digests, such as the Kupyna entries in the map, use the
                // configured OID with no parameters.
                digestAlgId = new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid());
            }
        } else {
            if (mechanism.mechanism == CKM_RSA_PKCS) {
                digestAlgId = new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid(), DERNull.INSTANCE);
            } else {
                digestAlgId = new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid());
            }
        }

        this.hashEngine = DigestFactory.getInstance(digestAlgId);
    }


    /**
     * The provider's session wins over the stored one, and it is fetched again on every sign().
     */
    private ScmPKCS11Session getSession() {
        if (null != ascmProvider) {
            return ascmProvider.getSession();
        }
        return this.session;
    }

    @Override
    public KeyIdentifier getKeyId() {
        return this.privateKey.getKeyId();
    }

    @Override
    public void update(byte[] data, int offset, int size) {
        hashEngine.update(data, offset, size);
    }

    @Override
    public void update(byte[] data) {
        hashEngine.update(data);
    }

    @Override
    public void update(byte data) {
        hashEngine.update(data);
    }

    @Override
    public void update(ASN1Encodable obj) {
        // ASN.1 objects are hashed as their DER encoding.
        byte[] data = obj.getDEREncoded();
        hashEngine.update(data);
    }

    @Override
    public byte[] sign() throws CCX509SignatureException {
        // Checked before doFinal so that the hash engine is not finished when there is no key.
        if (null == privateKey) {
            throw new IllegalStateException(
                    "PKCS11SignatureProvider: Контекст ЦП не был инициализирован для выработки подписи.");
        }
        byte[] digest = hashEngine.doFinal();

        try {
            try {
                ScmPKCS11Session session = getSession();
                PKCS11 p11 = session.get_p11();
                long session_handle = session.get_session_handle();
                long pkey_handle = this.privateKey.getHandle();
                // Single-part signing: C_SignInit binds the mechanism and key handle to the
                // session, and the C_Sign below completes the operation.
                p11.C_SignInit(session_handle, this.mechanism, pkey_handle, true);
                // For keys that require authentication on every use, a context-specific login must
                // follow C_SignInit and come before C_Sign. The PIN comes from ascmProvider; a
                // provider built with the session constructor has none, so signing fails here.
                if (this.privateKey.mustAlwaysAuthentificate()) {
                    if (null == ascmProvider) {
                        throw new ScmException("ключ вимагає ПІН-код при кожному використанні, а ПІН-код невідомий.");
                    }
                    char[] pin = ascmProvider.getPin();
                    p11.C_Login(session_handle, CKU_CONTEXT_SPECIFIC, pin, true);
                }
                byte[] digestInfoBytes;
                // CKM_RSA_PKCS only pads its input, so RSA receives the DER DigestInfo; ECDSA
                // receives the bare digest and DSTU 4145 a digest cut to the field size.
                if (this.mechanism.mechanism == CKM_RSA_PKCS) {
                    DigestInfo digestInfo = new DigestInfo(this.hashEngine.getAlgId(), digest);
                    digestInfoBytes = digestInfo.getDEREncoded();
                } else if (this.mechanism.mechanism == CKM_DSTU4145PB) {
                    AlgorithmIdentifier algId = this.privateKey.getAlgId();
                    if (algId instanceof DSTU4145AlgorithmIdentifier) {
                        DSTU4145AlgorithmIdentifier dstuAlgId = (DSTU4145AlgorithmIdentifier) algId;
                        int m = dstuAlgId.get_parameters().getField().getM();
                        // Field degree rounded up to whole bytes, e.g. m = 257 gives (264 & ~7) /
                        // 8 = 33, so a 32-byte digest passes unchanged, while m = 163 gives 168 /
                        // 8 = 21 and a 32-byte digest is cut to its first 21 bytes.
                        int maxLh = ((m + 7) & (~7)) / 8;
                        if (digest.length > maxLh) {
                            digestInfoBytes = new byte[maxLh];
                            System.arraycopy(digest, 0, digestInfoBytes, 0, maxLh);
                        } else {
                            digestInfoBytes = digest;
                        }
                    } else {
                        // A key identifier that is not a DSTU4145AlgorithmIdentifier instance
                        // gives no field size, so the whole digest is sent.
                        digestInfoBytes = digest;
                    }
                } else {
                    digestInfoBytes = digest;
                }
                // The token returns the raw signature bytes; the steps below convert them to DER
                // where needed, and RSA output is returned as is.
                byte[] signature_le = p11.C_Sign(session_handle, digestInfoBytes);
                if (mechanism.mechanism == CKM_DSTU4145PB) {
                    // The DSTU 4145 signature is wrapped unchanged in a DER OCTET STRING.
                    DEROctetString ostr = new DEROctetString(signature_le);
                    signature_le = ostr.getDEREncoded();
                } else if (mechanism.mechanism == CKM_ECDSA) {
                    // The token's ECDSA output is r followed by s in equal halves, so an odd
                    // length cannot be split and is rejected.
                    if ((signature_le.length & 1) != 0) {
                        throw new CCX509SignatureException(String.format(
                                "Помилка вироблення цифрового підпису: носій повернув цифровий підпис неприпустимої довжини (%d).",
                                signature_le.length));
                    }
                    // For a 64-byte result, r is bytes 0 to 31 and s is bytes 32 to 63.
                    byte[] signature_le_r = new byte[signature_le.length / 2];
                    byte[] signature_le_s = new byte[signature_le.length / 2];
                    System.arraycopy(signature_le, 0, signature_le_r, 0, signature_le_r.length);
                    System.arraycopy(signature_le, signature_le_r.length, signature_le_s, 0, signature_le_s.length);

                    // Signum 1 reads each half as unsigned, so a leading byte with its high bit
                    // set does not give a negative value; the result is the DER SEQUENCE of the
                    // two INTEGERs.
                    BigInteger r = new BigInteger(1, signature_le_r);
                    BigInteger s = new BigInteger(1, signature_le_s);
                    ASN1EncodableVector av = new ASN1EncodableVector();
                    av.add(new DERInteger(r));
                    av.add(new DERInteger(s));
                    DERSequence sigSeq = new DERSequence(av);
                    signature_le = sigSeq.getDEREncoded();
                }

                return signature_le;

            } catch (PKCS11Exception e) {
                // Wrapping token errors as ScmException lets the outer catch report them, together
                // with the missing-PIN case, as one CCX509SignatureException.
                throw new ScmException(e);
            }
        } catch (ScmException e) {
            throw new CCX509SignatureException("Помилка вироблення цифрового підпису: " + e.getLocalizedMessage(),
                    e);
        }
    }

    @Override
    public boolean verify(byte[] signature) throws CCX509SignatureException {
        // Always throws, whatever the signature, since this provider only signs.
        throw new IllegalStateException(
                "PKCS11SignatureProvider: перевірка ЦП не підтримується цим провайдером.");
    }

    @Override
    public void reset() {
        // Discards everything hashed so far, so the next sign() covers only data passed after this
        // call.
        hashEngine.reset();
    }

    @Override
    public ASN1ObjectIdentifier getSigAlgorithmOid() {
        return this.sigAlgOid;
    }

    @Override
    public KeyMediaProvider getKeyMedia() {
        // Null for providers built with an explicit session.
        return this.ascmProvider;
    }

}
