/*
 * Registers, in one JCA provider named by provider_name, the class names and aliases for GOST
 * 34.311 and DSTU 7564 digests, DSTU 4145 signatures, key factories, key-pair generation and key
 * agreement, the GOST 28147 cipher, MAC and parameters, a DSTU 4145 SecureRandom and an X.509
 * certificate factory. All entries are put in the constructor, and the JCA later instantiates the
 * named classes on lookup. The first object constructed is kept in the static instance, which
 * getInstance returns and init installs into Security.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.lorrivel.ccx509.core.crypto.digests.DSTU7564DigestLength;

import java.security.Provider;
import java.security.Security;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

/**
 * JCE криптопровайдер для поддержки ДСТУ 4145-2002.
 *
 */
public final class CipherJCEProvider
        extends Provider {
    /**
     * Provider is Serializable through its Properties base, so a fixed serialVersionUID is
     * declared.
     */
    private static final long serialVersionUID = 0L;


    /**
     * Наименование нашего криптопровайдера для доступа из объекта Security.
     */
    public static final String provider_name = "CipherJCE";

    /**
     * Текущая версия JCE криптопровайдера.
     */
    public static final String version = "1.0";

    /**
     * Версия криптопровайдера согласно JavaDoc.
     */
    public static final double versionOldStyle = 1.0;

    /**
     * Информационная строка для доступа из объекта Security.
     */
    public static final String info_string = "Cipher JCE Provider implements: DSTU 4145-2002 EC PB signature, GOST 28147-89;" +
            " GOST 34.311-95, DSTU 7564 hash, DSTU 4145-2002 SecureRandom.";

    /**
     * Holds the first provider object built; it is written only by the constructor while still
     * null, and read by getInstance.
     */
    public static CipherJCEProvider instance;

    public final static String getProviderName() {
        return provider_name;
    }

    public CipherJCEProvider() {
        // Provider's constructor takes the version as a double, which is why versionOldStyle is
        // passed here rather than the string version.
        super(provider_name, versionOldStyle, info_string);

        // доступ к специфическим алгоритмам по наименованию
        put("MessageDigest.GOST34311", Gost34311MessageDigest.class.getName());
        // An alias maps a dotted OID to the standard name GOST34311, so MessageDigest.getInstance
        // with that OID resolves to the same class.
        put("Alg.Alias.MessageDigest." + DSTUObjectIdentifiers.gost34311hash.getId(), "GOST34311");
        // The "OID." prefixed form lets lookups written as OID followed by the dotted id resolve
        // as well.
        put("Alg.Alias.MessageDigest.OID." + DSTUObjectIdentifiers.gost34311hash.getId(), "GOST34311");


        // для каждой из размерностей хеша ДСТУ 7564:
        for (DSTU7564DigestLength digestLength : DSTU7564DigestLength.values()) {
            // The SPI object is created only to read its runtime class name; the entry records
            // whatever class getInstance returns for this length, and the JCA later creates that
            // class itself through its no-argument constructor.
            DSTU7564DigestSpi digest = DSTU7564DigestSpi.getInstance(digestLength);
            // Each enum constant supplies its own algorithm name and OID, so n digest lengths
            // yield 3n entries: one name and two OID aliases each.
            put("MessageDigest." + digestLength.getAlgName(), digest.getClass().getName());

            // установим параметры OID
            put("Alg.Alias.MessageDigest." + digestLength.getOid().getId(), digestLength.getAlgName());
            put("Alg.Alias.MessageDigest.OID." + digestLength.getOid().getId(), digestLength.getAlgName());
        }

        // класс для получения криптографически-сильных псевдо-случайных ПСП:
        put("SecureRandom.DSTU4145", DSTU4145RandomSpi.class.getName());


        put("AlgorithmParameterSpec.GOST28147", Gost28147AlgorithmParameterSpecOld.class.getName());
        put("AlgorithmParameters.GOST28147", Gost28147AlgorithmParameters.class.getName());

        put("Mac.GOST28147", G28147MacSpi.class.getName());

        // параметры алгоритма ДСТУ 4145-2002:
        put("AlgorithmParameterSpec.DSTU4145", DSTU4145AlgorithmParameterSpec.class.getName());
        put("AlgorithmParameters.DSTU4145", DSTU4145AlgorithmParameters.class.getName());
        // The big-endian name is mapped to the same parameters class as DSTU4145.
        put("AlgorithmParameters.DSTU4145BE", DSTU4145AlgorithmParameters.class.getName());

        // спецификация открытого ключа:
        put("KeySpec.DSTU4145PublicKeySpec", DSTU4145PublicKeySpec.class.getName());
        put("Alg.Alias.KeySpec." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145PublicKeySpec");

        // спецификация закрытого ключа:
        put("KeySpec.DSTU4145PrivateKeySpec", DSTU4145PrivateKeySpec.class.getName());
        put("Alg.Alias.KeySpec." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145PrivateKeySpec");

        // фабрика ключей ДСТУ 4145:
        put("KeyFactory.DSTU4145", DSTU4145KeyFactory.class.getName());
        put("KeyFactory.DSTU4145BE", DSTU4145KeyFactory.class.getName());
        put("Alg.Alias.KeyFactory." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145");
        // Only the dstu4145_pb_dstu OID gets the "OID." prefixed alias here; the little-endian OID
        // above is registered in plain form only.
        put("Alg.Alias.KeyFactory.OID." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145");
        put("Alg.Alias.KeyFactory." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145");

        // класс для выработки/проверки электронно-цифровой подписи:
        put("Signature.GOST34311withDSTU4145", DSTU4145SignatureSpi.class.getName());
        put("Alg.Alias.Signature.DSTU4145", "GOST34311withDSTU4145");
        // SupportedKeyClasses is a pipe-separated list of key class names; the JCA checks a key's
        // class against it when choosing a provider for initSign or initVerify, so keys of other
        // classes are not matched to this service.
        put("Signature.GOST34311withDSTU4145 SupportedKeyClasses",
                DSTU4145PrivateKey.class.getName() + "|"
                        + DSTUPrivateKey.class.getName() + "|"
                        + DSTU4145PublicKey.class.getName() + "|"
                        + DSTUPublicKey.class.getName());
        put("Alg.Alias.Signature." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "GOST34311withDSTU4145");
        put("Alg.Alias.Signature.GOST34311withDSTU4145", "GOST34311withDSTU4145");
        // The key OID and hash OID are joined with "with" in both orders, so either composition of
        // the two identifiers resolves to GOST34311withDSTU4145.
        put("Alg.Alias.Signature." + DSTUObjectIdentifiers.dstu4145_pb_le.getId() + "with" + DSTUObjectIdentifiers.gost34311hash.getId(), "GOST34311withDSTU4145");
        put("Alg.Alias.Signature." + DSTUObjectIdentifiers.gost34311hash.getId() + "with" + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "GOST34311withDSTU4145");

        // специфические классы электронно-цифровой подписи с хешированием по ДСТУ 7564:
        try {
            String sigAlgName = AlgNames.DSTU4145_WITH_KUPYNA256;
            put("Signature." + sigAlgName, DSTU4145WithDigestSignatureSpi.DSTU4145WithKupyna256.class.getName());
            put("Signature." + sigAlgName + " SupportedKeyClasses",
                    DSTU4145PrivateKey.class.getName() + "|"
                            + DSTUPrivateKey.class.getName() + "|"
                            + DSTU4145PublicKey.class.getName() + "|"
                            + DSTUPublicKey.class.getName());
            // установка OID:
            ASN1ObjectIdentifier sigAlgOid = JCEHelper.sigAlgToOid(sigAlgName);
            // If sigAlgToOid does not know the name, it throws
            // CCX509UnsupportedAlgorithmException; the catch below turns that into a runtime
            // exception, so construction aborts instead of leaving a Kupyna signature without its
            // OID alias.
            put("Alg.Alias.Signature." + sigAlgOid.getId(), sigAlgName);

            // The same three entries as for the 256-bit variant are repeated for 384 and 512,
            // reusing sigAlgName and sigAlgOid.
            sigAlgName = AlgNames.DSTU4145_WITH_KUPYNA384;
            put("Signature." + sigAlgName, DSTU4145WithDigestSignatureSpi.DSTU4145WithKupyna384.class.getName());
            put("Signature." + sigAlgName + " SupportedKeyClasses",
                    DSTU4145PrivateKey.class.getName() + "|"
                            + DSTUPrivateKey.class.getName() + "|"
                            + DSTU4145PublicKey.class.getName() + "|"
                            + DSTUPublicKey.class.getName());
            // установка OID:
            sigAlgOid = JCEHelper.sigAlgToOid(sigAlgName);
            put("Alg.Alias.Signature." + sigAlgOid.getId(), sigAlgName);

            sigAlgName = AlgNames.DSTU4145_WITH_KUPYNA512;
            put("Signature." + sigAlgName, DSTU4145WithDigestSignatureSpi.DSTU4145WithKupyna512.class.getName());
            put("Signature." + sigAlgName + " SupportedKeyClasses",
                    DSTU4145PrivateKey.class.getName() + "|"
                            + DSTUPrivateKey.class.getName() + "|"
                            + DSTU4145PublicKey.class.getName() + "|"
                            + DSTUPublicKey.class.getName());
            // установка OID:
            sigAlgOid = JCEHelper.sigAlgToOid(sigAlgName);
            put("Alg.Alias.Signature." + sigAlgOid.getId(), sigAlgName);
        } catch (CCX509UnsupportedAlgorithmException e) {
            // если нет такого алгоритма - что-то пошло не так!
            throw new CCX509RuntimeException("Помилка ініціалізації криптопровайдера: " + e.getLocalizedMessage(), e);
        }

        // генератор пар ключей:
        put("KeyPairGenerator.DSTU4145", DSTU4145KeyPairGenerator.class.getName());
        put("KeyPairGenerator.DSTU4145BE", DSTU4145KeyPairGenerator.class.getName());
        put("Alg.Alias.KeyPairGenerator." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145");
        put("Alg.Alias.KeyPairGenerator." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145");
        // Stored as the string attribute KeySize of the DSTU4145 generator; the JCA treats
        // attribute values as plain strings.
        put("KeyPairGenerator.DSTU4145 KeySize", "257");

        // класс, поддерживающий взаимное согласование по протоколу Диффи-Хелмана:
        put("KeyAgreement.DSTU4145DH", DSTU4145DHKeyAgreement.class.getName());
        // Accepts the same four key classes as the signatures, listed in a different order.
        put("KeyAgreement.DSTU4145DH SupportedKeyClasses", DSTU4145PrivateKey.class.getName() + "|" + DSTU4145PublicKey.class.getName() +
                "|" + DSTUPrivateKey.class.getName() + "|" + DSTUPublicKey.class.getName());
        put("Alg.Alias.KeyAgreement." + DSTUObjectIdentifiers.dstu4145_pb_dstu.getId(), "DSTU4145DH");
        put("Alg.Alias.KeyAgreement." + DSTUObjectIdentifiers.dstu4145_pb_le.getId(), "DSTU4145DH");

        put("KeyGenerator.GOST28147", Gost28147KeyGenerator.class.getName());
        put("SecretKeyFactory.GOST28147", Gost28147SecretKeyFactory.class.getName());
        put("Cipher.GOST28147", Gost28147Cipher.class.getName());
        // Mode and padding names are pipe-separated attributes that the JCA matches
        // case-insensitively when a transformation such as GOST28147/CFB/NoPadding is requested.
        put("Cipher.GOST28147 SupportedModes", "ECB|SM|STREAM|CNTR|CFB|GOSTWRAP");
        put("Cipher.GOST28147 SupportedPaddings", "NOPADDING|PKCS5PADDING|ISO10126PADDING||");
        put("Cipher.GOST28147 SupportedKeyFormats", "RAW");

        put("AlgorithmParameterSpec.GOST28147", Gost28147AlgorithmParameterSpecOld.class.getName());
        put("AlgorithmParameters.GOST28147", Gost28147AlgorithmParameters.class.getName());


        // Certificate Factory для сертификатов X.509
        put("CertificateFactory.X.509", CipherJCECertificateFactorySpi.class.getName());
        // Makes "X509", without the dot, return this factory too.
        put("Alg.Alias.CertificateFactory.X509", "X.509");

        // Only the first construction sets instance; later objects are independent and do not
        // replace it.
        if (instance == null) {
            instance = this;
        }
    }


    public static final CipherJCEProvider getInstance() {
        // When none exists, the new object stores itself in instance through the constructor, so
        // later calls return that same object.
        if (instance == null) return new CipherJCEProvider();
        else return instance;
    }

    public static final void init() {
        Provider point = CipherJCEProvider.getInstance();
        // Security.addProvider appends the provider at the lowest preference and returns -1
        // without change if a provider with the same name is already installed, so repeated init
        // calls add it once.
        Security.addProvider(point);
    }
}
