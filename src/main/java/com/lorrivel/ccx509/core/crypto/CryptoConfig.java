/*
 * Chooses signature algorithms, digest algorithm identifiers and Hash instances for keys,
 * certificates, key-generation algorithms and OCSP or TSA data, following a per-instance policy.
 * The policy sets a default DSTU 4145 digest family, a minimum signature digest length of at least
 * 256 bits, and whether to size digests to the key. Most choices go through the CryptoAlgsConfig
 * descriptor tables and JCEHelper name/OID conversions; suggestDigestForKeyLength is the shared
 * rule that picks a digest length within a family. The OCSP helpers are static and ignore the
 * instance policy. Lookups that fail raise CCX509UnsupportedAlgorithmException, and some methods
 * turn that into IllegalArgumentException or CCX509RuntimeException.
 */
package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.DSTU4145Core.DSTUKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.DigestAlgDescriptor;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.SigAlgDescriptor;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.SigKeyAlgDescriptor;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145Key;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PrivateKey;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PublicKey;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.ixrodor.security.G28147Sblock;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECParameterSpec;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getDigestDescriptorByJceName;
import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getDigestDescriptorByJceNameUnsafe;
import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getDigestFamily;
import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getDigestOfMinLength;
import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getSigAlgDescriptor;
import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getSigAlgDescriptorUnsafe;
import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getSigDigestOfMinLength;
import static com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig.getSigKeyDescriptor;

/**
 * Instance fields are set once in a constructor, except preferKalynaEncryption. Many choices read
 * the instance fields, so two configs with different families or minimums can pick different
 * digests for the same key.
 */
public class CryptoConfig {
    /**
     * Default digest for RSA and ECDSA signatures
     */
    private static final String ALGNAME_DEFAULT_SIG_SHA_DIGEST="SHA-256";

    /**
     * Id-алгоритма идентификации ключа для международных алгоритмов по умолчанию
     */
    public static final AlgorithmIdentifier DEFAULT_INTL_KEYID_ALGID = new AlgorithmIdentifier(CryptoOids.id_sha1);

    /**
     * Id-алгоритма для DSTU4145 и ГОСТ34311 по умолчанию
     */
    public static final AlgorithmIdentifier DSTU4145_GOST34311_KEYID_ALGID = new G34311AlgorithmIdentifier();

    /**
     * Id-алгоритма для DSTU4145 и Купины по умолчанию
     */
    public static final AlgorithmIdentifier DSTU4145_KUPYNA_KEYID_ALGID = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);

    /**
     * Подбирать длину дайджеста, согласно длины ключа
     */
    private static boolean ADAPT_DIGEST_SIZE_TO_KEY_SIZE = false;

    /**
     * Семейство алгоритмов, используемое по умолчанию для ДСТУ 4145
     */
    private final String defaultDigestFamilyForDSTU4145;

    /**
     * Минимальная длина дайджеста для создания подписи
     */
    private final int minimumSigDigestLength;

    /**
     * Подбирать длину дайджеста, согласно длины ключа
     */
    private final boolean adaptDigestLengthToKey;

    /**
     * The only mutable instance field. In this class it is read back only through
     * getPreferKalynaEncryption and is not used in any algorithm choice here.
     */
    private boolean preferKalynaEncryption;

    /**
     * Создайте настройки по умолчанию
     *
     * @param defaultDigestForDSTU4145
     */
    public CryptoConfig(String defaultDigestForDSTU4145, boolean adaptDigestLengthToKey) {
        // The family name is not checked here. It is only resolved when a digest is chosen, so a
        // bad name fails later in suggestDigestForKeyLength or the descriptor lookups.
        defaultDigestFamilyForDSTU4145 = defaultDigestForDSTU4145;
        this.adaptDigestLengthToKey = adaptDigestLengthToKey;
        // This constructor fixes the minimum at 256 bits, the lowest value the other constructor
        // accepts.
        minimumSigDigestLength = 256;
        preferKalynaEncryption = false;
    }

    /**
     * Параметрызованный конструктор
     *
     * @param defaultDigestForDSTU4145
     * @param adaptDigestLengthToKey
     * @param minimumDigestLength Минимальная длина дайджеста
     */
    public CryptoConfig(String defaultDigestForDSTU4145, boolean adaptDigestLengthToKey, int minimumDigestLength) {
        // Keeps every instance's minimum at 256 or more. For example, 256 and 384 are accepted and
        // 224 throws, so suggestDigestForKeyLength never considers digests shorter than 256 bits.
        if (minimumDigestLength<256) {
            throw new IllegalArgumentException(String.format("Неприпустиме значення minimumDigestLength=%d.", minimumDigestLength));
        }
        defaultDigestFamilyForDSTU4145 = defaultDigestForDSTU4145;
        this.adaptDigestLengthToKey = adaptDigestLengthToKey;
        minimumSigDigestLength = minimumDigestLength;
        preferKalynaEncryption = false;
    }

    /**
     * Получить минимальную длину дайджеста для создания подписи
     *
     * @return
     */
    public final int getMinimumSigDigestLength() {
        return minimumSigDigestLength;
    }

    /**
     * Получить Семейство алгоритмов, используемое по умолчанию для ДСТУ 4145
     */
    public final String getDefaultDigestFamilyForDSTU4145() {
        return defaultDigestFamilyForDSTU4145;
    }


    /**
     * Получить OID алгоритма дайджеста по умолчанию для ключа ДСТУ-4145.
     * Используется дайджест минимальной длины из семейства по умолчанию.
     *
     * @return
     */
    public ASN1ObjectIdentifier getDefaultDSTU4145DigestAlgOid() {
        // The checked lookup failure is rethrown unchecked, so getDefaultDSTU4145KeyIdAlgId and
        // getDefaultKeyIdAlgId need not declare it. The chosen digest depends on both the default
        // family and this instance's minimum length.
        try {
            DigestAlgDescriptor desc = getSigDigestOfMinLength(this, getDefaultDigestFamilyForDSTU4145());
            return desc.getOid();
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new CCX509RuntimeException(e);
        }
    }

    /**
     * Получить алгоритм идентификации ключа по-умолчанию для эллиптического ключа ДСТУ-4145.
     *
     *
     * @return
     */
    public AlgorithmIdentifier getDefaultDSTU4145KeyIdAlgId() {
        // Builds a fresh identifier from the bare OID, so no parameters such as an S-box are
        // attached.
        ASN1ObjectIdentifier keyIdDigestAlgId = getDefaultDSTU4145DigestAlgOid();
        return new AlgorithmIdentifier(keyIdDigestAlgId);
    }


    /**
     * Получить алгоритм идентификации ключа по-умолчанию.
     *
     * @param keyAlgId
     * @return
     */
    public final AlgorithmIdentifier getDefaultKeyIdAlgId(AlgorithmIdentifier keyAlgId) {
        // Only DSTU 4145 key OIDs get the config-dependent digest. Every other key algorithm gets
        // the shared SHA-1 constant instance.
        if (JCEHelper.isDSTU4145AlgOid(keyAlgId.getAlgorithm())) {
            return getDefaultDSTU4145KeyIdAlgId();
        }

        return DEFAULT_INTL_KEYID_ALGID;
    }

    /**
     * Получить признак: определять длину дайджеста, согласно длины ключа.
     * @return
     */
    public final boolean getAdaptDigestLengthToKey() {
        return adaptDigestLengthToKey;
    }

    /**
     * Получить подходящий OID алгоритма подписывания по ключу.
     *
     * @param key
     * @return
     */
    public ASN1ObjectIdentifier getSigAlgOidFromKey(Key key)
        throws CCX509UnsupportedAlgorithmException {

        // Uses the adaptDigestLengthToKey fixed at construction; the overload below lets the
        // caller override it per call.
        String algName = getSigAlgNameFromKey(key, adaptDigestLengthToKey);
        SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptor(algName);
        return desc.getSigAlgOid();
    }

    /**
     * Получить подходящий OID алгоритма подписывания по ключу.
     *
     * @param key
     * @param adaptDigestLengthToKey
     * @return
     */
    public ASN1ObjectIdentifier getSigAlgOidFromKey(Key key,
            boolean adaptDigestLengthToKey)
        throws CCX509UnsupportedAlgorithmException {

        String algName = getSigAlgNameFromKey(key, adaptDigestLengthToKey);
        // The descriptor lookup throws if the composed name, such as ECDSA with a given digest,
        // has no table entry.
        SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptor(algName);
        return desc.getSigAlgOid();
    }


    /** Получить имя алгоритма подписывания по ключу.
     *
     * @param key
     * @param adaptDigestToKeyLength
     * @return
     */
    public String getSigAlgNameFromKey(Key key,
                    boolean adaptDigestToKeyLength)
            throws CCX509UnsupportedAlgorithmException {

            // The key's own algorithm name is only a starting value; every branch that does not
            // throw replaces it with a composed signature algorithm name.
            String algName = key.getAlgorithm();

            if (key instanceof ECKey) {
                DigestAlgDescriptor desc;

                if (adaptDigestToKeyLength) {
                    ECKey ecKey = (ECKey) key;
                    // The EC key size is taken as the bit length of the curve's group order, so a
                    // 256-bit order passes 256 as the key length.
                    int bitLength = ecKey.getParams().getOrder().bitLength();

                    desc = suggestDigestForKeyLength("SHA2", bitLength);
                    // suggestDigestForKeyLength throws rather than returning null when nothing
                    // fits, so a failure normally arrives as that exception.
                    if (null == desc) {
                        throw new CCX509UnsupportedAlgorithmException(
                                String.format("Непідтримуваний алгоритм гешування %s.",
                                "SHA2"));
                    }
                } else {
                    // Without adaptation, every EC key is signed with SHA-256 whatever the curve
                    // size.
                    desc = getDigestDescriptorByJceName(ALGNAME_DEFAULT_SIG_SHA_DIGEST);
                }

                algName = JCEHelper.createSigAlgName("ECDSA", desc.getSigAlgName());

            } else if (key instanceof RSAKey) {
                // RSA keys always get SHA-256, whatever the modulus length or the adapt flag.
                algName = JCEHelper.createSigAlgName("RSA", ALGNAME_DEFAULT_SIG_SHA_DIGEST);
            } else if (key instanceof DSTU4145Key) {
                // DSTU keys ignore the adapt flag and the key's own size; the minimum digest
                // length is passed in place of a key length.
                String defaultDigestFamily = getDefaultDigestFamilyForDSTU4145();
                int digestLength = getMinimumSigDigestLength();

                // The minimum is passed as the key length, so no digest is strictly shorter than
                // it. The fallback then returns the smallest family member of at least that
                // length. Example: with a minimum of 256 and members of 256 and 384 bits, the
                // 256-bit one is chosen.
                DigestAlgDescriptor desc = suggestDigestForKeyLength(defaultDigestFamily, digestLength);

                algName = JCEHelper.createSigAlgName("DSTU4145", desc.getSigAlgName());
            } else {
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний тип ключа: " + key.getClass().getCanonicalName());
            }

            return algName;
    }


    /**
     * Получить OID алгоритма подписывания по общему открытому ключу.
     *
     * @param keyAlgId
     * @param adaptDigestToKeyLength
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public ASN1ObjectIdentifier getSigAlgOid(AlgorithmIdentifier keyAlgId,
             boolean adaptDigestToKeyLength) throws CCX509UnsupportedAlgorithmException {
        String algName = getSigAlgNameFromKey(keyAlgId, adaptDigestToKeyLength);
        return JCEHelper.sigAlgToOid(algName);
    }


    /**
     * Получить имя алгоритма подписывания по ключу.
     *
     * @param key
     * @return
     */
    public String getSigAlgNameFromKey(Key key)
        throws CCX509UnsupportedAlgorithmException {

        // The default comes from JCEHelper.ADAPT_DIGEST_SIZE_TO_KEY_SIZE, not from this instance's
        // adaptDigestLengthToKey.
        return getSigAlgNameFromKey(key, JCEHelper.ADAPT_DIGEST_SIZE_TO_KEY_SIZE);
    }


    /**
     * Получить имя алгоритма подписывания по общему публичному ключу.
     *
     * @param keyAlgId
     * @param adaptDigestToKeyLength
     * @return
     */
    public String getSigAlgNameFromKey(AlgorithmIdentifier keyAlgId,
                boolean adaptDigestToKeyLength) throws CCX509UnsupportedAlgorithmException {

        ASN1ObjectIdentifier keyAlgOid = keyAlgId.getAlgorithm();
        // This name is used only to get a JCE AlgorithmParameters instance for EC. It is
        // overwritten in every branch that returns.
        String algName = JCEHelper.keyAlgOidToKeyAlgName(keyAlgOid);

        if (keyAlgOid.equals(CryptoOids.id_ecPublicKey)) {
            DigestAlgDescriptor desc;

            if (adaptDigestToKeyLength) {
                try {
                    // Decodes the identifier's DER parameters through JCE to recover the curve
                    // order, the same measure the Key-based overload uses.
                    AlgorithmParameters jceAlgParams = AlgorithmParameters.getInstance(algName);

                    DEREncodable derAlgParams = keyAlgId.getParameters();
                    // Missing parameters make this throw; the catch below reports that as an
                    // unsupported algorithm.
                    byte[] derAlgParamsBytes = derAlgParams.getDERObject().getDEREncoded();

                    jceAlgParams.init(derAlgParamsBytes);

                    ECParameterSpec ecPubKeySpec = jceAlgParams.getParameterSpec(ECParameterSpec.class);

                    int bitLength = ecPubKeySpec.getOrder().bitLength();

                    desc = suggestDigestForKeyLength("SHA2", bitLength);

                } catch (Exception e) {
                    // The catch covers the whole block, so a failure inside
                    // suggestDigestForKeyLength is also reported with the parameter-error message.
                    throw new CCX509UnsupportedAlgorithmException("Помилка у параметрах алгоритму: "+e.getLocalizedMessage(), e);
                }

            } else {
                desc = getDigestDescriptorByJceName(ALGNAME_DEFAULT_SIG_SHA_DIGEST);
            }

            algName = JCEHelper.createSigAlgName("ECDSA", desc.getSigAlgName());
        } else if (keyAlgOid.equals(CryptoOids.id_rsaEncryption)) {
            // As with RSA Key objects, the digest is fixed at SHA-256.
            algName = JCEHelper.createSigAlgName("RSA", ALGNAME_DEFAULT_SIG_SHA_DIGEST);
        } else if (keyAlgOid.equals(CryptoOids.id_dstu4145_pb_le)
            || keyAlgOid.equals(CryptoOids.id_dstu4145_pb_be)) {

            // Both DSTU 4145 byte orders share this path, and the key's curve parameters are not
            // read. The result depends only on the default family and the minimum length.
            String defaultDigestFamily = getDefaultDigestFamilyForDSTU4145();
            int digestLength = getMinimumSigDigestLength();

            DigestAlgDescriptor desc = suggestDigestForKeyLength(defaultDigestFamily, digestLength);

            algName = JCEHelper.createSigAlgName("DSTU4145", desc.getSigAlgName());
        } else {
            // Any key OID other than EC, RSA or the two DSTU 4145 variants is rejected.
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм ключа: "+keyAlgOid.getId());
        }

        return algName;
    }



    /**
     * Получить OID алгоритма подписывания, соответствующего ключу из сертификата.
     *
     * @param certInfo
     * @param adaptDigestLengthToKey
     * @return
     */
    public ASN1ObjectIdentifier getSigAlgOidFromKeyCert(CCX509CertificateInfo certInfo,
            boolean adaptDigestLengthToKey) throws CCX509UnsupportedAlgorithmException {

        String digestFamily;

        // The cast throws ClassCastException for any CCX509CertificateInfo that is not a
        // CCX509Certificate.
        CCX509Certificate cert = (CCX509Certificate) certInfo;

        // The certificate's own signature algorithm reflects the issuer's key. The subject key
        // below may be of another type, as with an ECDSA-signed certificate for an RSA subject.
        SigAlgDescriptor certSigAlgDesc = getSigAlgDescriptor(cert.getSignatueAlgOid());

        SigKeyAlgDescriptor sigKeyAlgDesc = certSigAlgDesc.getSigKeyAlgDesc();

        SubjectPublicKeyInfo subjPubKeyInfo = cert.getSubjectPublicKeyInfo();
        AlgorithmIdentifier subjPubKeyAlgId = subjPubKeyInfo.getAlgorithmId();

        SigKeyAlgDescriptor pubKeyAlgDesc = getSigKeyDescriptor(subjPubKeyAlgId.getAlgorithm());

        // Key algorithms are compared by descriptor name. Only when they match is the
        // certificate's digest family reused for the subject key.
        if (!sigKeyAlgDesc.getAlgName().equals(pubKeyAlgDesc.getAlgName())) {
            DebugHelper.println(String.format("CryptoConfig.getSigAlgOidFromKeyCert: "
                + "Алгоритм відкритого ключа в сертифікаті '%s'(%s) не сумісний з "
                + "алгоритмом цифрового підпису сертифіката '%s'(%s).",
                pubKeyAlgDesc.getAlgName(), pubKeyAlgDesc.getAlgOid(),
                sigKeyAlgDesc.getAlgName(), sigKeyAlgDesc.getAlgOid()));

            // For a DSTU subject key under a foreign issuer algorithm, nothing in the certificate
            // tells which digest to use, so the configured default is taken.
            if (JCEHelper.isDSTU4145AlgOid(subjPubKeyAlgId.getAlgorithm())) {
                DebugHelper.println("CryptoConfig.getSigAlgOidFromKeyCert: "
                    + "Для ключа ДСТУ-4145 неможливо встановити використаний алгоритм дайджеста, "
                    + "буде використано алгоритм за промовчанням.");
            }

            // On mismatch the result comes only from the subject key's algorithm identifier, as
            // getSigAlgOid decides it.
            ASN1ObjectIdentifier sigAlgOid
                    = getSigAlgOid(subjPubKeyAlgId, adaptDigestLengthToKey);
            return sigAlgOid;

        } else {
            digestFamily = certSigAlgDesc.getDigestAlgDesc().getAlgFamilyName();
        }

        // Only the family is kept from the certificate's digest; the length comes from
        // getDigestOfMinLength for that family, not from the certificate.
        DigestAlgDescriptor digestAlgDesc = getDigestOfMinLength(digestFamily);
        String sigAlgName = JCEHelper.createSigAlgName(certSigAlgDesc.getSigAlgFamilyName(),
                            digestAlgDesc.getSigAlgName());

        // Throws if the signature family and chosen digest do not form a known signature
        // algorithm.
        SigAlgDescriptor sigAlgDesc = getSigAlgDescriptor(sigAlgName);
        return sigAlgDesc.getSigAlgOid();
    }


    /**
     * Получить id-алгоритма дайджеста, согласно открытого ключа и размера подписи.
     *
     * @param cert
     * @param adaptiveDigestSize
     * @return
     */
    public AlgorithmIdentifier getDigestAlgId(CCX509Certificate cert, boolean adaptiveDigestSize) throws CCX509UnsupportedAlgorithmException {
        // The digest follows the signature algorithm chosen for the certificate's public key, not
        // the algorithm that signed the certificate.
        PublicKey publicKey = cert.getPublicKey();
        String sigAlgName = getSigAlgNameFromKey(publicKey, adaptiveDigestSize);

        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, publicKey);
    }


    /**
     * Получить id-алгоритма дайджеста, согласно ключа.
     *
     * @param key
     * @return
     */
    public AlgorithmIdentifier getDigestAlgFromKey(Key key) throws CCX509UnsupportedAlgorithmException {
        // The static ADAPT_DIGEST_SIZE_TO_KEY_SIZE is false and is not changed in this class, so
        // this path uses fixed-size digests for EC keys.
        String sigAlgName = getSigAlgNameFromKey(key, ADAPT_DIGEST_SIZE_TO_KEY_SIZE);

        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, key);
    }

    /**
     * Получить дайджат, соответствующий OID алгоритма подписывания и открытого ключа
     *
     * @param sigAlgOid
     * @param key
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getDigestAlgId(ASN1ObjectIdentifier sigAlgOid, Key key)
            throws CCX509UnsupportedAlgorithmException {

        // Translates the OID to a name because the shared helper branches on signature algorithm
        // names.
        String sigAlgName = JCEHelper.sigAlgOidToName(sigAlgOid);
        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, key);
    }

    /**
     * Получить дайджат, соответствующий OID алгоритма подписывания и сертификата
     *
     * @param sigAlgOid
     * @param cert
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getDigestAlgId(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {

        String sigAlgName = JCEHelper.sigAlgOidToName(sigAlgOid);
        PublicKey key = cert.getPublicKey();
        return getDigestAlgIdFromSigAlgNameAndKey(sigAlgName, key);
    }

    /**
     * Получить дайджат, соответствующий имени алгоритма подписывания и значению ключа.
     *
     * @param sigAlgName
     * @param key
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public static AlgorithmIdentifier getDigestAlgIdFromSigAlgNameAndKey(String sigAlgName, Key key)
        throws CCX509UnsupportedAlgorithmException {

        AlgorithmIdentifier digestAlgId;

        // Only the GOST 34.311 with DSTU 4145 pairing needs the key. Its digest identifier carries
        // the S-box from the key's signing parameters, and every other algorithm takes its digest
        // from the descriptor table.
        if (sigAlgName.equalsIgnoreCase("GOST34311withDSTU4145")) {

            G28147Sblock sbox;

            // Определить тип ключа, и достать таблицу замен исходя из этого
            if (key instanceof DSTUKey) {
                // Three key classes are accepted and all yield the same kind of identifier. They
                // differ only in where the DSTUSignParams live.
                DSTUKey dstuKey = (DSTUKey)key;
                DSTUSignParams params = dstuKey.getParams();

                sbox = params.getSblock();
                digestAlgId = G34311AlgorithmIdentifier.getInstance(sbox);
            } else if (key instanceof DSTU4145PublicKey)  {
                DSTU4145PublicKey dstuKey = (DSTU4145PublicKey)key;
                DSTUSignParams params = dstuKey.getParams();

                sbox = params.getSblock();
                digestAlgId = G34311AlgorithmIdentifier.getInstance(sbox);
            } else if (key instanceof DSTU4145PrivateKey) {
                DSTU4145PrivateKey dstuKey = (DSTU4145PrivateKey)key;
                // A private key's parameters sit inside its spec's inner private key, not on the
                // key object itself.
                DSTUSignParams params = dstuKey.getSpec().get_prikey().getParams();

                sbox = params.getSblock();
                digestAlgId = G34311AlgorithmIdentifier.getInstance(sbox);
            } else {
                // Any other key type is rejected with an unchecked exception, unlike the checked
                // lookup failures elsewhere.
                throw new IllegalArgumentException("Неприпустимий тип ключ для алгоритма: "+sigAlgName);
            }

        } else {
            SigAlgDescriptor sigAlgDesc = getSigAlgDescriptor(sigAlgName);
            // The identifier holds only the digest OID, with no parameters.
            digestAlgId = new AlgorithmIdentifier(sigAlgDesc.getDigestAlgDesc().getOid());
        }

        return digestAlgId;
    }


    /**
     * Получить дайджест для ESSCertIDv2 сертификата.
     *
     * @param cert
     * @return
     */
    public AlgorithmIdentifier getDigestAlgIdForESSCertIDv2(CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {

        AlgorithmIdentifier digestAlgId;

        // The choice follows the certificate's signature algorithm OID. For the plain DSTU 4145
        // OIDs, the S-box comes from the subject key's parameters.
        ASN1ObjectIdentifier sigAlgOid = cert.getSignatueAlgOid();

        if (sigAlgOid.equals(CryptoOids.id_dstu4145_pb_le) || sigAlgOid.equals(CryptoOids.id_dstu4145_pb_be)) {
            // Если подпись сертификата делалась на ДСТУ-4145, используем алгоритм дайджеста,
            // указанный в сертификате
            SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
            AlgorithmIdentifier algId = spki.getAlgorithmId();
            DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);

            // A null S-box selects the identifier's default-table constructor instead of passing
            // null.
            G28147Sblock sbox = dstuAlgId.get_parameters().getSblock();
            if (null == sbox) {
                // Таблица замен не задана - используем стандартную
                digestAlgId = new G34311AlgorithmIdentifier();
            } else {
                digestAlgId = new G34311AlgorithmIdentifier(sbox);
            }
        } else if (sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna256PB)
                || sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna384PB)
                || sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna512PB)) {

            // All three Kupyna-based DSTU 4145 signature OIDs map to the 256-bit Kupyna
            // identifier, whatever their own digest size.
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);

        } else {
            // Для остальных сертификатов используем дайджест по умолчанию
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha256);
        }

        return digestAlgId;
    }


    /**
     * Получить хешер, который можно использовать для хеширования сертификата.
     *
     * @param cert
     * @return хешер
     * @throws IllegalArgumentException
     */
    public Hash getHasherForESSCertIDv2(CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {

        AlgorithmIdentifier digestAlgId = getDigestAlgIdForESSCertIDv2(cert);

        try {
            // The checked factory failure is turned into an unchecked IllegalArgumentException
            // that names the OID.
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException(String.format("Помилка створення дайджесту OID=%s.",
                digestAlgId.getAlgorithm().getId()));
        }
    }


    /**
     * Получить хешер, который можно использовать для хеширования идентификатора
     * сертификата или персональных ключей. В зависимости от типа ключа, здесь может применяться
     * разные хеширующие алгоритмы.
     *
     * @param spki
     * @param nonDSTUDigestAlgOid Алгоритм дайджеста для случая, когда ключ не использует ДСТУ
     * @return хешер
     * @throws IllegalArgumentException
     */
    public Hash getHasherForCertOrKeyId(SubjectPublicKeyInfo spki,
            ASN1ObjectIdentifier nonDSTUDigestAlgOid) throws CCX509UnsupportedAlgorithmException {

        AlgorithmIdentifier digestAlgId;

        AlgorithmIdentifier algId = spki.getAlgorithmId();
        // Here the subject key's algorithm decides the digest, not a certificate signature
        // algorithm.
        ASN1ObjectIdentifier algOid = algId.getAlgorithm();

        // Определяем дайджест, согласно типа ключа
        if (algOid.equals(CryptoOids.id_dstu4145_pb_le) || algOid.equals(CryptoOids.id_dstu4145_pb_be)) {

            // For DSTU keys the digest OID is this config's choice for its default family at its
            // minimum signature length. Only GOST 34.311 and the Kupyna OIDs are handled after
            // that.
            DigestAlgDescriptor digestAlgDesc
                    = getSigDigestOfMinLength(this, getDefaultDigestFamilyForDSTU4145());
            ASN1ObjectIdentifier defDigestAlgOid = digestAlgDesc.getOid();

            if (defDigestAlgOid.equals(CryptoOids.id_gost34311)) {
                // Для ключа ДСТУ-4145 используем таблицу замен,
                // указанную в ключе
                DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);

                // A GOST 34.311 hasher reuses the S-box from the key's own DSTU 4145 parameters,
                // falling back to the default table when none is set.
                G28147Sblock sbox = dstuAlgId.get_parameters().getSblock();
                if (null == sbox) {
                    // Таблица замен не задана - используем стандартную
                    digestAlgId = new G34311AlgorithmIdentifier();
                } else {
                    digestAlgId = new G34311AlgorithmIdentifier(sbox);
                }
            } else if (defDigestAlgOid.equals(CryptoOids.id_Kupyna256)
                        || defDigestAlgOid.equals(CryptoOids.id_Kupyna384)
                        || defDigestAlgOid.equals(CryptoOids.id_Kupyna512)) {

                // Any Kupyna length maps to the 256-bit Kupyna identifier.
                digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            } else {
                // A default family whose digest is neither GOST 34.311 nor Kupyna gives an
                // unchecked exception, not a CCX509UnsupportedAlgorithmException.
                throw new IllegalArgumentException("Непідтримуваний алгоритм дайджесту: "+
                                        defDigestAlgOid);
            }

        } else {
            // Для остальных ключей используем заданный дайджест
            digestAlgId = new AlgorithmIdentifier(nonDSTUDigestAlgOid);
        }

        // For non-DSTU keys the caller's OID is used unchecked, so an unknown OID only fails here,
        // as IllegalArgumentException.
        try {
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException(String.format("Помилка створення дайджесту OID=%s.",
                digestAlgId.getAlgorithm().getId()));
        }
    }


    /**
     * Получить Id-алгоритма дайджеста для генерации идентификатора сертификата в OCSP запросе
     * по OID алгоритма подписи.
     *
     * @param sigAlgOid OID алгоритма подписи
     * @return Id-алгоритма дайджеста
     */
    public static AlgorithmIdentifier getDigestAlgIdForOcspCertIdBySigAlgOid(
            ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException {

        AlgorithmIdentifier digestAlgId = null;

        // Throws if the signature OID is not in the descriptor table. The choice depends only on
        // the descriptor's signature family and digest family.
        SigAlgDescriptor sigAlgDesc = getSigAlgDescriptor(sigAlgOid);
        String sigAlgFamily = sigAlgDesc.getSigAlgFamilyName();
        if (sigAlgFamily.equalsIgnoreCase("DSTU4145")) {
            // Если подпись сертификата делалась на ДСТУ-4145, используем алгоритм дайджеста,
            // указанный в алгоритме сертификата
            String digestAlgFamily = sigAlgDesc.getDigestAlgDesc().getAlgFamilyName();
            // GOST 34.311 always uses the default-table identifier here, because no key is
            // available to supply an S-box.
            if (digestAlgFamily.equalsIgnoreCase("GOST34311")) {
                digestAlgId = new G34311AlgorithmIdentifier();
            } else if (digestAlgFamily.equalsIgnoreCase("DSTU7564")) {
                // The DSTU 7564 family maps to the 256-bit Kupyna identifier regardless of the
                // signature's digest length.
                digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            } else {
                throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуване сімейство алгоритмів гешування %s.",
                    digestAlgFamily));
            }

        } else {
            // Для остальных сертификатов используем дайджест по умолчанию
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha1);
        }

        // Non-DSTU signature families, such as RSA or ECDSA, fall to SHA-1 here, while the ESS and
        // key-identifier helpers use SHA-256.
        return digestAlgId;
    }

    /**
     * Получить Id-алгоритма дайджеста для генерации идентификатора сертификата в OCSP запросе,
     * если он собирается выполняться по спецификации.
     *
     * @param cert CCX509Certificate
     * @return Id-алгоритма дайджеста
     */
    public static AlgorithmIdentifier getDigestAlgIdForOcspCertId(CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {

        ASN1ObjectIdentifier sigAlgOid = cert.getSignatueAlgOid();

        // The issuer's signature algorithm on the certificate drives the choice, not the subject
        // key.
        return getDigestAlgIdForOcspCertIdBySigAlgOid(sigAlgOid);
    }

    /**
     * Получить Id-алгоритма дайджеста по алгоритму подписи ответа OCSP.
     *
     * @param basicOcspResp
     * @return Id-алгоритма дайджеста
     */
    public static AlgorithmIdentifier getDigestAlgIdForOcspResponseId(BasicOcspResponse basicOcspResp)
            throws CCX509UnsupportedAlgorithmException {

        // Uses the signature algorithm of the OCSP response itself, with the same mapping as for
        // certificate identifiers.
        ASN1ObjectIdentifier sigAlgOid = basicOcspResp.getSignatureAlgorithm().getAlgorithm();

        return getDigestAlgIdForOcspCertIdBySigAlgOid(sigAlgOid);
    }


    /**
     * Получить хешер, который можно использовать для хеширования идентификатора
     * сертификата по спецификации OCSP запроса.
     *
     * @param cert CCX509Certificate
     * @return хешер
     * @throws IllegalArgumentException
     */
    public static Hash getHasherForOcspCertId(CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {

        AlgorithmIdentifier digestAlgId = getDigestAlgIdForOcspCertId(cert);

        try {
            // As in the other hasher helpers, a factory failure surfaces as
            // IllegalArgumentException.
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException(String.format("Помилка створення дайджесту OID=%s.",
                digestAlgId.getAlgorithm().getId()));
        }
    }

    /**
     * Получить хешер, который можно использовать для хеширования идентификатора
     * сертификата пользователя или персональных ключей. В зависимости от типа ключа, здесь может применяться
     * разные хеширующие алгоритмы.
     *
     * @param spki
     * @return хешер
     * @throws IllegalArgumentException
     */
    public Hash getHasherForCertOrKeyId(SubjectPublicKeyInfo spki)
            throws CCX509UnsupportedAlgorithmException {

        AlgorithmIdentifier digestAlgId;

        AlgorithmIdentifier algId = spki.getAlgorithmId();
        ASN1ObjectIdentifier algOid = algId.getAlgorithm();

        // Определяем дайджест, согласно типа ключа
        if (algOid.equals(CryptoOids.id_dstu4145_pb_le) || algOid.equals(CryptoOids.id_dstu4145_pb_be)) {

            // Same DSTU handling as the two-argument overload. The only difference is that
            // non-DSTU keys always get SHA-256 instead of a caller-chosen OID.
            DigestAlgDescriptor digestAlgDesc
                    = getSigDigestOfMinLength(this, getDefaultDigestFamilyForDSTU4145());
            ASN1ObjectIdentifier defDigestAlgOid = digestAlgDesc.getOid();

            if (defDigestAlgOid.equals(CryptoOids.id_gost34311)) {
                // Для ключа ДСТУ-4145 используем таблицу замен,
                // указанную в ключе
                DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);

                G28147Sblock sbox = dstuAlgId.get_parameters().getSblock();
                if (null == sbox) {
                    // Таблица замен не задана - используем стандартную
                    digestAlgId = new G34311AlgorithmIdentifier();
                } else {
                    digestAlgId = new G34311AlgorithmIdentifier(sbox);
                }
            } else if (defDigestAlgOid.equals(CryptoOids.id_Kupyna256)
                        || defDigestAlgOid.equals(CryptoOids.id_Kupyna384)
                        || defDigestAlgOid.equals(CryptoOids.id_Kupyna512)) {

                digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            } else {
                throw new IllegalArgumentException("Непідтримуваний алгоритм дайджесту: "+
                                        defDigestAlgOid);
            }

        } else {
            // Для остальных сертификатов используем дайджест по умолчанию
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha256);
        }


        try {
            Hash digest = DigestFactory.getInstance(digestAlgId);
            return digest;
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new IllegalArgumentException(String.format("Помилка створення дайджесту OID=%s.",
                digestAlgId.getAlgorithm().getId()));
        }
    }

    /**
     * Получить алгоритм дайджеста, который можно использовать для подписывания ответа TSA на
     * основании сертификата подписывающего.
     *
     * @param cert
     * @return Id-алгоритма дайджеста
     * @throws IllegalArgumentException
     */
    public AlgorithmIdentifier getDigestAlgorithmForTSAFromCertificate(CCX509Certificate cert)
            throws CCX509UnsupportedAlgorithmException {

        getHasherForOcspCertId(cert);
        AlgorithmIdentifier digestAlgId;

        // The mapping below matches getDigestAlgIdForESSCertIDv2: plain DSTU 4145 gives GOST
        // 34.311 with the subject key's S-box, the Kupyna DSTU OIDs give Kupyna-256, and
        // everything else gives SHA-256.
        ASN1ObjectIdentifier sigAlgOid = cert.getSignatueAlgOid();

        if (sigAlgOid.equals(CryptoOids.id_dstu4145_pb_le) || sigAlgOid.equals(CryptoOids.id_dstu4145_pb_be)) {
            // Если подпись сертификата делалась на ДСТУ-4145, используем алгоритм дайджеста,
            // указанный в сертификате
            SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
            AlgorithmIdentifier algId = spki.getAlgorithmId();
            DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);

            // A null S-box selects the default-table identifier.
            G28147Sblock sbox = dstuAlgId.get_parameters().getSblock();
            if (null == sbox) {
                // Таблица замен не задана - используем стандартную
                digestAlgId = new G34311AlgorithmIdentifier();
            } else {
                digestAlgId = new G34311AlgorithmIdentifier(sbox);
            }
        } else if (sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna256PB)
                || sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna384PB)
                || sigAlgOid.equals(CryptoOids.id_Dstu4145PBWithKupyna512PB)) {

            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_Kupyna256);

        } else {
            // Для остальных сертификатов используем дайджест по умолчанию
            digestAlgId = new AlgorithmIdentifier(CryptoOids.id_sha256);
        }

        return digestAlgId;
    }


    /**
     * Получить идентификатор алгоритма, который задает алгоритм дайджеста, который
     * будет использован для получения идентификатора ключа при создании сертификата
     * открытого ключа.
     *
     * @param keyGenAlgId
     * @return
     * @throws CCX509UnsupportedAlgorithmException
     */
    public AlgorithmIdentifier getKeyIdAlgIdFromAlgId(AlgorithmIdentifier keyGenAlgId)
            throws CCX509UnsupportedAlgorithmException {

        // The identifier may name either a signature algorithm or a bare key algorithm. The unsafe
        // lookup returns null for the latter instead of throwing.
        ASN1ObjectIdentifier keyGenAlgOid = keyGenAlgId.getAlgorithm();
        SigAlgDescriptor sigAlgDesc
                = getSigAlgDescriptorUnsafe(keyGenAlgOid);

        if (null != sigAlgDesc) {
            SigKeyAlgDescriptor sigKeyAlgDesc
                = sigAlgDesc.getSigKeyAlgDesc();

            // EC and RSA signature algorithms always identify keys with SHA-1, whatever digest the
            // signature uses.
            if (sigKeyAlgDesc.getAlgName().equalsIgnoreCase("EC")
                || sigKeyAlgDesc.getAlgName().equalsIgnoreCase("RSA")) {

                // Для алгоритмов ECDSA & RSA в качестве алгоритма идентификации ключа
                // всегда используем дайджест по умолчанию
                return new AlgorithmIdentifier(CryptoOids.id_sha1);
            } else if (sigKeyAlgDesc.getAlgName().equalsIgnoreCase("DSTU4145BE")
                || sigKeyAlgDesc.getAlgName().equalsIgnoreCase("DSTU4145")) {

                // For DSTU 4145 signature algorithms, the signature's own digest family decides
                // the key-identifier digest, not this config's default family.
                DigestAlgDescriptor digestAlgDesc = sigAlgDesc.getDigestAlgDesc();
                if (digestAlgDesc.getAlgFamilyName().equalsIgnoreCase("GOST34311")) {
                    G28147Sblock sbox;

                    try {
                        // The S-box is read from the identifier's DSTU 4145 parameters. Absent
                        // parameters give a freshly built default table.
                        DSTU4145AlgorithmIdentifier dstu4145AlgId = DSTU4145AlgorithmIdentifier.getInstance(keyGenAlgId);

                        DSTUSignParams sigParams = dstu4145AlgId.get_parameters();
                        if (null != sigParams) {
                            sbox = dstu4145AlgId.get_parameters().getSblock();
                        } else {
                            // По умолчанию используем стандартную таблицу замен
                            sbox = new G28147Sblock();
                        }

                    } catch (Exception e) {
                        DebugHelper.println("getKeyIdAlgIdFromKeyGenAlgId: Error parsing DSTU4145 algorithm parameters: "+e.getLocalizedMessage());
                        DebugHelper.println(e);

                        // Any parse failure, including malformed parameters, is reported as an
                        // unsupported DSTU 4145 format, with the cause kept.
                        throw new CCX509UnsupportedAlgorithmException("Помилка у форматі параметрів алгоритму ДСТУ 4145: "+e.getLocalizedMessage(), e);
                    }

                    return new G34311AlgorithmIdentifier(sbox);
                } else if (digestAlgDesc.getAlgFamilyName().equalsIgnoreCase("DSTU7564")) {
                    return new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
                } else {
                    throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування для ДСТУ 4145: "+digestAlgDesc.getAlgFamilyName());
                }
            } else {
                // A signature algorithm with some other key type is reduced to its key algorithm
                // OID. It then falls through to the key-OID checks below, which reject it unless
                // it is EC, RSA or DSTU 4145.
                keyGenAlgOid = sigKeyAlgDesc.getAlgOid();
            }
        }

        // Bare DSTU 4145 key OIDs carry no digest hint, so this config's default family decides.
        // GOST 34.311 then uses a default S-box, not one from the identifier.
        if (keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_be)
            || keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_le)) {

            String digestFamilyName = getDefaultDigestFamilyForDSTU4145();
            if (digestFamilyName.equalsIgnoreCase("GOST34311")) {
                G28147Sblock sbox = new G28147Sblock();
                return new G34311AlgorithmIdentifier(sbox);
            } else if (digestFamilyName.equalsIgnoreCase("DSTU7564")) {
                return new AlgorithmIdentifier(CryptoOids.id_Kupyna256);
            } else {
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм гешування для ДСТУ 4145: "+digestFamilyName);
            }

        } else if (keyGenAlgOid.equals(CryptoOids.id_ecPublicKey)
            || keyGenAlgOid.equals(CryptoOids.id_rsaEncryption)) {

            // Bare EC and RSA key OIDs get SHA-1, as in the signature-algorithm branch above.
            return new AlgorithmIdentifier(CryptoOids.id_sha1);
        } else {
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм вироблення ключів: "+keyGenAlgOid);
        }
    }




    /**
     * Получить OID алгоритма подписывания, соответствующего алгоритму
     * генерации.
     * 
     * @param keyGenAlg
     * @return
     */
    public ASN1ObjectIdentifier getSigAlgOidFromKeyGenAlg(KeyGenAlgorithm keyGenAlg)
        throws CCX509UnsupportedAlgorithmException {

        // The key length matters only when the OID is a bare key algorithm. When it already names
        // a signature algorithm, that algorithm is returned unchanged.
        int keyLength = keyGenAlg.getKeyLength();
        ASN1ObjectIdentifier keyGenAlgOid = keyGenAlg.getAlgId().getAlgorithm();

        SigAlgDescriptor sigAlgDesc = getSigAlgDescriptorUnsafe(keyGenAlgOid);
        if (null != sigAlgDesc) {
            return sigAlgDesc.getSigAlgOid();
        }

        String sigAlgName=null;

        if (keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_be)
            || keyGenAlgOid.equals(CryptoOids.id_dstu4145_pb_le)) {

            String digestFamilyName = getDefaultDigestFamilyForDSTU4145();
            // For DSTU keys the digest is sized to the requested key length within the default
            // family. Example: with members of 256, 384 and 512 bits, a minimum of 256 and a
            // 431-bit key, the largest member under 431, 384, is chosen.
            DigestAlgDescriptor sigDigestAlgDesc=suggestDigestForKeyLength(digestFamilyName, keyLength);
            sigAlgName = JCEHelper.createSigAlgName("DSTU4145", sigDigestAlgDesc.getSigAlgName());

        } else {

            // The key descriptor is looked up only to tell EC from RSA. Any other key type is
            // rejected below.
            SigKeyAlgDescriptor sigKeyAlgDesc = getSigKeyDescriptor(keyGenAlgOid);

            // EC and RSA keys are sized within the SHA2 family, so a large RSA modulus can yield a
            // long digest. Example: with members of 256, 384 and 512 bits, a 2048-bit RSA key gets
            // 512, while getSigAlgNameFromKey fixes RSA at SHA-256.
            DigestAlgDescriptor sigDigestAlgDesc
                    = suggestDigestForKeyLength("SHA2",
                        keyLength);

            String sigCryptoAlgName;

            if (sigKeyAlgDesc.getAlgOid().equals(CryptoOids.id_ecPublicKey)) {
                sigCryptoAlgName = "ECDSA";
            } else if (sigKeyAlgDesc.getAlgOid().equals(CryptoOids.id_rsaEncryption)) {
                sigCryptoAlgName = "RSA";
            } else {
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм вироблення ключів: "+keyGenAlgOid);
            }

            sigAlgName = JCEHelper.createSigAlgName(sigCryptoAlgName, sigDigestAlgDesc.getSigAlgName());
        }

        // The composed name must exist in the descriptor table, or this throws.
        SigAlgDescriptor newSigAlgDesc = getSigAlgDescriptor(sigAlgName);

        return newSigAlgDesc.getSigAlgOid();
    }

    /**
     * Предложить дайджест согласно данного хеширующего семейства алгоритмов и
     * длины ключа. Длина полученного дайджеста желательно должна быть меньшей,
     * чем длина ключа.
     *
     * @param digestFamilyName Семейство алгоритмов дайджеста
     * @param aKeyLength Длина ключа
     * @return Наибольший допустимый дайджест короче ключа, иначе наименьший допустимый
     */
    public DigestAlgDescriptor suggestDigestForKeyLength(String digestFamilyName, int aKeyLength)
            throws CCX509UnsupportedAlgorithmException {

        // Picks the longest family member strictly shorter than the key and not shorter than the
        // minimum. If there is none, it picks the shortest member not shorter than the minimum.
        // Example: with members of 256, 384 and 512 bits and a minimum of 256, key 521 gives 512,
        // key 384 gives 256, and key 256 or 160 gives 256 through the fallback.
        int foundDigestLength;
        DigestAlgDescriptor desc;

        int keyLength = aKeyLength;

        Set<? extends String> digestFamily = getDigestFamily(digestFamilyName);
        // A missing or empty family is rejected before the search, so the loop always has names to
        // check.
        if (null == digestFamily || digestFamily.isEmpty()) {
            throw new CCX509UnsupportedAlgorithmException(
                    String.format("Непідтримуване сімейство алгоритмів гешування %s.", digestFamilyName));
        }

        DigestAlgDescriptor bestFoundDigest = null;
        DigestAlgDescriptor smallestFoundDigest = null;

        int minSigDigestLength = getMinimumSigDigestLength();

        for (String digestAlgName : digestFamily) {
            desc = getDigestDescriptorByJceNameUnsafe(digestAlgName);
            // Names in the family without a registered descriptor are skipped instead of failing
            // the whole search.
            if (null == desc) continue;

            foundDigestLength = desc.getValueBitLength();

            // The strict less-than keeps the digest shorter than the key. When several members tie
            // on length, the first one met in the set's iteration order is kept.
            if ((foundDigestLength < keyLength) && (foundDigestLength >= minSigDigestLength)) {
                if (null != bestFoundDigest) {
                    if (foundDigestLength > bestFoundDigest.getValueBitLength()) {
                        bestFoundDigest = desc;
                    }
                } else {
                    bestFoundDigest = desc;
                }
            }

            // The fallback tracks the shortest member that still meets the minimum, independently
            // of the key length.
            if (null != smallestFoundDigest) {
                if (foundDigestLength < smallestFoundDigest.getValueBitLength()
                        && (foundDigestLength >= minSigDigestLength)){
                    smallestFoundDigest = desc;
                }
            } else {
                if (foundDigestLength >= minSigDigestLength) {
                    smallestFoundDigest = desc;
                }
            }
        }

        if (null == bestFoundDigest) bestFoundDigest = smallestFoundDigest;
        // Both candidates are null only when every family member is below the minimum or lacks a
        // descriptor.
        if (null == bestFoundDigest) {
            throw new CCX509UnsupportedAlgorithmException(
                    String.format("Не знайдено алгоритм гешування із сімейства '%s' прийнятної довжини для ключа"
                            + " підпису довжини %d.",
                            digestFamilyName, keyLength));
        }

        return bestFoundDigest;
    }


    /**
     * Заменить OID алгоритма ключа (RSA, EC) на OID соответствующего
     * алгоритма подписи с SHA-256.
     *
     * @param sigAlgOid
     * @return
     */
    public ASN1ObjectIdentifier fixSigAlgOid(ASN1ObjectIdentifier sigAlgOid) {
        // Key-algorithm OIDs used where a signature OID is expected are mapped to their SHA-256
        // signature OIDs. Any other OID, including real signature OIDs, is returned unchanged.
        ASN1ObjectIdentifier modSigAlgOid = sigAlgOid;

        if (sigAlgOid.equals(CryptoOids.id_rsaEncryption)) {
            modSigAlgOid = CryptoOids.id_sha256withRSAEncryption;
        } else if (sigAlgOid.equals(CryptoOids.id_ecPublicKey)) {
            modSigAlgOid = CryptoOids.id_sha256WithECDSA;
        }

        return modSigAlgOid;
    }

    /**
     * Установить флаг: предпочитать шифрование Калина (true).
     * @param enable Установить или сбросить флаг
     * @return Предыдущее значение флага
     */
    public boolean setPreferKalynaEncryption(boolean enable) {
        // Returning the old value lets a caller restore it after a temporary change.
        boolean prevValue = preferKalynaEncryption;

        preferKalynaEncryption = enable;

        return prevValue;
    }

    public boolean getPreferKalynaEncryption() {
        return preferKalynaEncryption;
    }

    @Override
    public final String toString() {
        // Only the three construction-time settings are printed. The Kalyna flag is left out, and
        // the text ends with a newline.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("{ DSTU4145DigestFamilyNAme: %s", getDefaultDigestFamilyForDSTU4145()));
        sb.append(String.format(", adaptiveDigestLength: %s", getAdaptDigestLengthToKey()));
        sb.append(String.format(", minDigestLength: %s", getMinimumSigDigestLength()));
        sb.append("}\n");

        return sb.toString();
    }
}
