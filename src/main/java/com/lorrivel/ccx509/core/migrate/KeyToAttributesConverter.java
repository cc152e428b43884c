/*
 * Turns a parsed private or public key into a list of PKCS#11 CK_ATTRIBUTE templates, choosing an
 * RSA, DSTU 4145 or ECDSA converter by the key's algorithm OID. A caller gets a converter from
 * getInstance. It then asks that converter for private-key attributes keyed by a certificate's
 * subject key ID, public-key attributes, the key length, a key-generation mechanism code, or a DER
 * encoding of the private key. The two curve-based converters share one attribute layout through
 * ECTypeKey and differ in the key-type code each passes to its constructor; DSTU 4145 also
 * reverses key bytes for some media types. Every template carries class, key type, token, private
 * and ID, and holds key material only when addKeyValue is set.
 */
package com.lorrivel.ccx509.core.migrate;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.ixrodor.util.PLYUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaType;

/**
 * Конвертеры ключей.
 */
public abstract class KeyToAttributesConverter {

    /**
     * Фабричный метод.
     * @param mediaType тип носителя ключей
     * @param algId алгоритм открытого ключа
     * @return конвертер
     * @throws CCX509UnsupportedAlgorithmException 
     */
    public static KeyToAttributesConverter getInstance(ScmMediaType mediaType, AlgorithmIdentifier algId)
            throws CCX509UnsupportedAlgorithmException {
        // Only the OID picks the converter, and mediaType matters only for DSTU 4145, where it
        // decides byte reversal. Any OID other than the three tested here ends in
        // CCX509UnsupportedAlgorithmException, whose message names the OID.
        if (algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption))
            return new RSAKey();
        else if (algId.getAlgorithm().equals(CryptoOids.id_dstu4145_pb_le))
            return new DSTU4145Key(mediaType);
        else if (algId.getAlgorithm().equals(CryptoOids.id_ecPublicKey))
            return new ECDSAKey();
        else
            throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм особистого ключа %s.", algId.getAlgorithm()));
    }
    
    /**
     * Преобразует секретный ключ в дружественное представление.
     * @param priKeyInfo закрытый ключ
     * @param cert сертификат
     * @param addKeyValue флаг сохранения бинарника ключа в артибуты
     * @return массив атрибутов
     */
    public abstract List<CK_ATTRIBUTE> convertPrivateKey(PrivateKeyInfo priKeyInfo, CCX509Certificate cert, boolean addKeyValue) throws InvalidKeyException;

    /**
     * Преобразует открытый ключ в дружественное представление.
     * @param pubKeyInfo открытый ключ
     * @return массив атрибутов
     */
    public abstract List<CK_ATTRIBUTE> convertPublicKey(SubjectPublicKeyInfo pubKeyInfo, KeyIdentifier keyId, boolean addKeyValue, boolean deriveEnabled) throws InvalidKeyException;

    /**
     * Подготовка и сериализация секретного ключа.
     * @param priKeyInfo секретный ключ
     */
    public byte[] encodePrivateKey(PrivateKeyInfo priKeyInfo) {
        // The default encoding is the DER form of the PrivateKeyInfo as given. DSTU4145Key
        // overrides it to reverse the key bytes for some media.
        return priKeyInfo.getDEREncoded();
    }

    /**
     * Получить длину ключа.
     * @param priKeyInfo закрытый ключ
     * @return длина ключа в битах.
     */
    public abstract int getKeyLength(PrivateKeyInfo priKeyInfo) throws InvalidKeyException;

    /**
     * Получить идентификатор мехнизма генерации.
     * @return идентификатор мехнизма генерации.
     */
    public abstract long getKeyGenMechanism();
    
    /**
     * Приводит байты числа к беззнаковым.
     * @param bn число
     * @return байты числа
     */
    static byte[] forceUnsigned(BigInteger bn) {
        // BigInteger.toByteArray gives two's-complement big-endian bytes, so a positive value
        // whose top bit is set gains a leading 0x00 sign byte, and that byte is dropped here.
        // Example: 128 encodes as {0x00, 0x80} and the method returns {0x80}; 127 encodes as
        // {0x7F} and is returned unchanged.
        byte[] bytes = bn.toByteArray();
        // если первый байт 0, то это неотрицательное число, которое попало в
        // диапазон отрицательных, это надо убрать
        if (bytes[0] == 0) { 
            // Only one leading zero byte is removed. Zero itself encodes as {0x00}, so it comes
            // back as an empty array.
            byte[] modBytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, modBytes, 0, bytes.length - 1);
            return modBytes;
        }
        // A negative value keeps its two's-complement bytes unchanged.
        return bytes;
    }

    /**
     * Базовый конвертер ключей на эллиптических кривых.
     */
    private static abstract class ECTypeKey extends KeyToAttributesConverter {
        
        /**
         * Key-type code written as CKA_KEY_TYPE into both the private and public templates of the
         * subclass that supplied it.
         */
        protected final long ckkKeyType;

        ECTypeKey(long ckkKeyType) {
            this.ckkKeyType = ckkKeyType;
        }

        /**
         * Builds a private-key template whose ID comes from the certificate's subject key
         * identifier and whose CKA_DERIVE follows whether the certificate allows key agreement, so
         * the certificate must belong to this key. The key is marked token, private, sensitive,
         * sign-capable and non-extractable, without per-use authentication.
         */
        @Override
        public List<CK_ATTRIBUTE> convertPrivateKey(PrivateKeyInfo privateKey, CCX509Certificate cert, boolean addKeyValue) throws InvalidKeyException {
            KeyIdentifier privateKeyId = cert.getSubjectKeyId();
            boolean deriveEnabled = cert.canKeyAgreement();
            
            ArrayList<CK_ATTRIBUTE> priKeyAttrList = new ArrayList<CK_ATTRIBUTE>();
            // set CKA_CLASS
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(0L, 3L));
            // set CKA_KEY_TYPE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(256L, ckkKeyType));
            // set CKA_TOKEN
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(1L, true));
            // set CKA_PRIVATE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(2L, true));
            // set CKA_SENSITIVE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(259L, true));
            // set CKA_ID
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(258L, privateKeyId.getBytes()));
            // set CKA_ALWAYS_AUTHENTICATE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(514L, false));
            // set CKA_SIGN
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(264L, true));
            // set CKA_DERIVE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(268L, deriveEnabled));
            // set CKA_EXTRACTABLE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(354L, false));
            
            // Without addKeyValue the list stops at the ten descriptive attributes above and
            // carries neither key bytes nor curve parameters.
            if (addKeyValue) {
                byte[] priKeyBytes = null;
                try {
                // Any failure reading the key bytes is wrapped in an InvalidKeyException whose
                // message names the key ID, so callers see a single exception type.
                priKeyBytes = privateKey.getKeyBytes();
                
                } catch (Exception e ) {
                    throw new InvalidKeyException(String.format("Помилка у форматі особистого ключа keyId=%s: %s.", privateKeyId, e.getLocalizedMessage()), e);
                }
                // set CKA_EC_PARAMS
                DEREncodable derParams = privateKey.getAlgId().getParameters();
                // The curve parameters come from the private key's AlgorithmIdentifier and are
                // re-encoded as DER for CKA_EC_PARAMS. This step sits outside the try, so a
                // failure here is not turned into InvalidKeyException.
                byte[] encodedEcParams = derParams.getDERObject().getDEREncoded();
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(384L, encodedEcParams));
                // set CKA_VALUE
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(17L, priKeyBytes));
            }
            
            return priKeyAttrList;
            
        }

        /**
         * The public template mirrors the private one, but with class 2 instead of 3, CKA_PRIVATE
         * false and CKA_VERIFY in place of CKA_SIGN. Here the derive flag comes from the caller,
         * not from a certificate.
         */
        @Override
        public List<CK_ATTRIBUTE> convertPublicKey(SubjectPublicKeyInfo pubKeyInfo, KeyIdentifier keyId, boolean addKeyValue, boolean deriveEnabled) throws InvalidKeyException {
            ArrayList<CK_ATTRIBUTE> pubKeyAttrList = new ArrayList<CK_ATTRIBUTE>();
            // set CKA_CLASS
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(0L, 2L));
            // set CKA_KEY_TYPE
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(256L, ckkKeyType));
            // set CKA_TOKEN
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(1L, true));
            // set CKA_PRIVATE
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(2L, false));
            // set CKA_ID
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(258L, keyId.getBytes()));
            // set CKA_VERIFY
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(266L, true));
            
            // The private template always carries CKA_DERIVE, true or false, while this one
            // carries it only when derivation is allowed.
            if(deriveEnabled) {
                // set CKA_DERIVE
                pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(268L, true));
            }
            
            if (addKeyValue) {
                byte[] pubKeyBytes = null;
                try {
                    // CKA_EC_POINT receives the bytes of the subjectPublicKey bit string as held
                    // in the SubjectPublicKeyInfo.
                    pubKeyBytes = pubKeyInfo.getPublicKeyData().getBytes();
                } catch (Exception e) {
                    throw new InvalidKeyException(String.format("Помилка у форматі відкритого ключа keyId=%s: %s.", keyId, e.getLocalizedMessage()), e);
                }
                // set CKA_EC_PARAMS
                DEREncodable derParams = pubKeyInfo.getAlgorithmId().getParameters();
                // As on the private side, the parameters come from the key's algorithm identifier
                // and are encoded outside the try block.
                byte[] encodedEcParams = derParams.getDERObject().getDEREncoded();
                pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(384L, encodedEcParams));
                // set CKA_EC_POINT
                pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(385L, pubKeyBytes));
            }
            
            return pubKeyAttrList;
        }
        
    }
    
    /**
     * Конвертер закрытого ключа DSTU 4145.
     */
    public static class DSTU4145Key extends ECTypeKey {
        
        /**
         * True only for MEDIA_AUTHOR and CIPHER_HSM media. In that case both encodePrivateKey and
         * convertPrivateKey alter the private-key bytes before use.
         */
        private final boolean reverseKey;

        DSTU4145Key(ScmMediaType mediaType) {
            // Key-type code for DSTU 4145 templates, handed to ECTypeKey.
            super(2151809329L);
            this.reverseKey = mediaType == ScmMediaType.MEDIA_AUTHOR || mediaType == ScmMediaType.CIPHER_HSM;
        }

        /**
         * The length is the bit length of the base point order from the DSTU 4145 domain
         * parameters, not the field size; an order whose top set bit is bit 256 gives 257. Any
         * parse error becomes InvalidKeyException.
         */
        @Override
        public int getKeyLength(PrivateKeyInfo priKeyInfo) throws InvalidKeyException {
            int keyLength;
            DSTU4145PrivateKeyInfo dstuPriKeyInfo;
            try {
                dstuPriKeyInfo = new DSTU4145PrivateKeyInfo(priKeyInfo);
                DSTU4145AlgorithmIdentifier algId = dstuPriKeyInfo.getDSTU4145AlgId();
                keyLength = algId.get_parameters().getBasePointOrder().bitLength();
            } catch (Exception e) {
                throw new InvalidKeyException(String.format("Помилка у форматі особистого ключа: %s.", e.getLocalizedMessage()), e);
            }
            return keyLength;
        }

        @Override
        public long getKeyGenMechanism() {
            return 2151809090L;
        }

        @Override
        public byte[] encodePrivateKey(PrivateKeyInfo priKeyInfo) {
            // Without reversal the result equals the base-class encoding.
            byte[] encodedPriKeyBytes = priKeyInfo.getDEREncoded();
            if (reverseKey) {
                // The encoding is parsed again as a DSTU4145PrivateKeyInfo. reverse_array is
                // called over the full length of its key bytes, and the structure is then
                // DER-encoded again for the result.
                DSTU4145PrivateKeyInfo dstuPriKeyInfo = DSTU4145PrivateKeyInfo.getInstance(encodedPriKeyBytes);
                // переворачиваем ключ, если это нужно
                PLYUtils.reverse_array(dstuPriKeyInfo.getKeyBytes(), 0, dstuPriKeyInfo.getKeyBytes().length);
                encodedPriKeyBytes = dstuPriKeyInfo.getDEREncoded();
            } 
            return encodedPriKeyBytes;
        }

        /**
         * Repeats ECTypeKey's template so that the key value can pass through reversal before it
         * is stored in CKA_VALUE; the attributes and their order are otherwise the same.
         */
        @Override
        public List<CK_ATTRIBUTE> convertPrivateKey(PrivateKeyInfo privateKey, CCX509Certificate cert, boolean addKeyValue) throws InvalidKeyException {
            KeyIdentifier privateKeyId = cert.getSubjectKeyId();
            boolean deriveEnabled = cert.canKeyAgreement();
            
            ArrayList<CK_ATTRIBUTE> priKeyAttrList = new ArrayList<CK_ATTRIBUTE>();
            // set CKA_CLASS
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(0L, 3L));
            // set CKA_KEY_TYPE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(256L, ckkKeyType));
            // set CKA_TOKEN
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(1L, true));
            // set CKA_PRIVATE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(2L, true));
            // set CKA_SENSITIVE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(259L, true));
            // set CKA_ID
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(258L, privateKeyId.getBytes()));
            // set CKA_ALWAYS_AUTHENTICATE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(514L, false));
            // set CKA_SIGN
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(264L, true));
            // set CKA_DERIVE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(268L, deriveEnabled));
            // set CKA_EXTRACTABLE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(354L, false));
            
            if (addKeyValue) {
                byte[] priKeyBytes = null;
                try {
                priKeyBytes = privateKey.getKeyBytes();

                // Reversal needs both a reversing media type and a DSTU 4145 OID in the private
                // key's own AlgorithmIdentifier, as judged by JCEHelper; otherwise the bytes are
                // stored unchanged. The step runs inside the try, so a failure here is also
                // reported as InvalidKeyException with the key ID.
                if (reverseKey) {
                    AlgorithmIdentifier priKeyAlgId = privateKey.getAlgId();
                    if (JCEHelper.isDSTU4145AlgOid(priKeyAlgId.getAlgorithm())) {
                        // переворачиваем ключ, если это нужно
                        byte[] priKeyRawBytes = DSTUUtils.reverseArray(priKeyBytes);
                        priKeyBytes = priKeyRawBytes;
                    }
                }
                
                } catch (Exception e ) {
                    throw new InvalidKeyException(String.format("Помилка у форматі особистого ключа keyId=%s: %s.", privateKeyId, e.getLocalizedMessage()), e);
                }
                // set CKA_EC_PARAMS
                DEREncodable derParams = privateKey.getAlgId().getParameters();
                byte[] encodedEcParams = derParams.getDERObject().getDEREncoded();
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(384L, encodedEcParams));
                // set CKA_VALUE
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(17L, priKeyBytes));
            }
            
            return priKeyAttrList;
            
        }
        
    }
    
    /**
     * Конвертер закрытого ключа ECDSA.
     */
    private static class ECDSAKey extends ECTypeKey {

        ECDSAKey() {
            // ECDSA templates use key-type code 3 in both private and public attributes.
            super(3L);
        }

        @Override
        public int getKeyLength(PrivateKeyInfo priKeyInfo) throws InvalidKeyException {
            return 0;
        }

        @Override
        public long getKeyGenMechanism() {
            return 4160L;
        }

    }
    
    /**
     * Конвертер закрытого ключа RSA.
     */
    private static class RSAKey extends KeyToAttributesConverter {

        /**
         * Получить структуру секретного ключа.
         * Если CRT-экспоненты не совпадают с вычисленными, структура пересобирается.
         */
        public static RSAPrivateKeyStructure getPriKeyStruct(byte[] priKeyBytes) throws IOException {
            // Parses the DER RSAPrivateKey structure and recomputes the CRT exponents as d mod
            // (p-1) and d mod (q-1). When the comparison below fails, a new structure is built
            // from the same n, e, d, p, q and coefficient, using the recomputed exponents.
            // Otherwise the parsed structure is returned as it is.
            ASN1Object asn1Obj = ASN1Object.fromByteArray(priKeyBytes);
            RSAPrivateKeyStructure rsaPriKeyStruct = RSAPrivateKeyStructure.getInstance(asn1Obj);
            // полный способ проверки
            BigInteger n = rsaPriKeyStruct.getModulus();
            BigInteger p = rsaPriKeyStruct.getPrime1();
            BigInteger q = rsaPriKeyStruct.getPrime2();
            BigInteger d = rsaPriKeyStruct.getPrivateExponent();
            BigInteger e = rsaPriKeyStruct.getPublicExponent();
            BigInteger exponent1 = rsaPriKeyStruct.getExponent1();
            BigInteger exponent2 = rsaPriKeyStruct.getExponent2();
            BigInteger coefficient = rsaPriKeyStruct.getCoefficient();
            // Example: d = 23, p = 11 and q = 7 give recomputed exponents 23 mod 10 = 3 and 23 mod
            // 6 = 5; the coefficient is never recomputed.
            BigInteger exp1_calc = d.mod(p.subtract(BigInteger.ONE));
            BigInteger exp2_calc = d.mod(q.subtract(BigInteger.ONE));
            if (!exponent1.equals(exp2_calc) || !exponent2.equals(exp2_calc)) {
                RSAPrivateKeyStructure newStruct = new RSAPrivateKeyStructure(n, e, d, p, q, exp1_calc, exp2_calc, coefficient);
                return newStruct;
            }
            return rsaPriKeyStruct;
        }

        /**
         * The key is parsed before any attribute is added, so malformed key bytes raise
         * InvalidKeyException even when addKeyValue is false. The key ID and derive flag come from
         * the certificate, as they do for curve keys.
         */
        @Override
        public List<CK_ATTRIBUTE> convertPrivateKey(PrivateKeyInfo privateKeyInfo, CCX509Certificate cert, boolean addKeyValue) throws InvalidKeyException {
            RSAPrivateKeyStructure rsaPriKeyStructure = null;
            KeyIdentifier privateKeyId = cert.getSubjectKeyId();
            boolean deriveEnabled = cert.canKeyAgreement();
            
            try {
                byte[] priKeyBytes = privateKeyInfo.getKeyBytes();
                rsaPriKeyStructure = RSAKey.getPriKeyStruct(priKeyBytes);
            } catch (Exception e) {
                throw new InvalidKeyException(String.format("Помилка у форматі особистого ключа keyId=%s: %s.", privateKeyId, e.getLocalizedMessage()), e);
            } 
            
            // Besides the common attributes, an RSA private key is enabled for sign, sign-recover,
            // decrypt and unwrap; both RSA templates use key type 0.
            ArrayList<CK_ATTRIBUTE> priKeyAttrList = new ArrayList<CK_ATTRIBUTE>();
            // set CKA_CLASS
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(0L, 3L));
            // set CKA_TOKEN
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(1L, true));
            // set CKA_PRIVATE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(2L, true));
            // set CKA_SENSITIVE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(259L, true));
            // set CKA_ID
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(258L, privateKeyId.getBytes()));
            // set CKA_ALWAYS_AUTHENTICATE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(514L, false));
            // set CKA_KEY_TYPE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(256L, 0L));
            // set CKA_SIGN
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(264L, true));
            // set CKA_SIGN_RECOVER
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(265L,  true));
            // set CKA_DECRYPT
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(261L, true));
            // set CKA_UNWRAP
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(263L, true));
            // set CKA_DERIVE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(268L, deriveEnabled));
            // set CKA_EXTRACTABLE
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(354L, false));
            
            // The eight components come from the structure getPriKeyStruct returned, so the stored
            // exponents are the recomputed ones whenever it rebuilt the structure. Each value
            // passes through forceUnsigned to drop a sign byte.
            if (addKeyValue) {
                // set CKA_PUBLIC_EXPONENT
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(290L, forceUnsigned(rsaPriKeyStructure.getPublicExponent())));
                // set CKA_PRIVATE_EXPONENT
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(291L, forceUnsigned(rsaPriKeyStructure.getPrivateExponent())));
                // set CKA_MODULUS
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(288L, forceUnsigned(rsaPriKeyStructure.getModulus())));
                // set CKA_PRIME_1
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(292L, forceUnsigned(rsaPriKeyStructure.getPrime1())));
                // set CKA_PRIME_2
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(293L, forceUnsigned(rsaPriKeyStructure.getPrime2())));
                // set CKA_EXPONENT_1
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(294L, forceUnsigned(rsaPriKeyStructure.getExponent1())));
                // set CKA_EXPONENT_2
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(295L, forceUnsigned(rsaPriKeyStructure.getExponent2())));
                // set CKA_COEFFICIENT
                priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(296L, forceUnsigned(rsaPriKeyStructure.getCoefficient())));
            }
            
            return priKeyAttrList;
            
        }

        /**
         * The public template enables verify, verify-recover, encrypt and wrap, and gets
         * CKA_DERIVE only when the caller passes deriveEnabled.
         */
        @Override
        public List<CK_ATTRIBUTE> convertPublicKey(SubjectPublicKeyInfo pubKeyInfo, KeyIdentifier keyId, boolean addKeyValue, boolean deriveEnabled) throws InvalidKeyException {
            ArrayList<CK_ATTRIBUTE> pubKeyAttrList = new ArrayList<CK_ATTRIBUTE>();
            // set CKA_CLASS
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(0L, 2L));
            // set CKA_TOKEN
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(1L, true));
            // set CKA_PRIVATE
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(2L, false));
            // set CKA_ID
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(258L, keyId.getBytes()));
            // set CKA_KEY_TYPE
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(256L, 0L));
            // set CKA_VERIFY
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(266L, true));
            // set CKA_VERIFY_RECOVER
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(267L, true));
            // set CKA_ENCRYPT
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(260L, true));
            // set CKA_WRAP
            pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(262L, true));
            
            if(deriveEnabled) {
                // set CKA_DERIVE
                pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(268L, true));
            }
            
            if (addKeyValue) {
                RSAPublicKeyStructure rsaPubKeyStructure = null;
                try {
                    // getPublicKey parses the subjectPublicKey bits, and getInstance reads them as
                    // an RSA public key. Errors from either step are wrapped with the key ID.
                    rsaPubKeyStructure = RSAPublicKeyStructure.getInstance(pubKeyInfo.getPublicKey());
                } catch (Exception e) {
                    throw new InvalidKeyException(String.format("Помилка у форматі відкритого ключа keyId=%s: %s.", keyId, e.getLocalizedMessage()), e);
                }
                // set CKA_PUBLIC_EXPONENT
                pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(290L, forceUnsigned(rsaPubKeyStructure.getPublicExponent())));
                // set CKA_MODULUS
                pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(288L, forceUnsigned(rsaPubKeyStructure.getModulus())));
            }
            
            return pubKeyAttrList;
        }

        @Override
        public long getKeyGenMechanism() {
            return 0L;
        }

        /**
         * The length is the modulus bit length, so a 2048-bit modulus gives 2048. Parsing goes
         * through getPriKeyStruct, so a key that fails to parse raises InvalidKeyException instead
         * of returning a length.
         */
        @Override
        public int getKeyLength(PrivateKeyInfo priKeyInfo) throws InvalidKeyException {
            int keyLength;
            RSAPrivateKeyStructure rsaPriKeyStructure = null;
            try {
                byte[] priKeyBytes = priKeyInfo.getKeyBytes();
                rsaPriKeyStructure = getPriKeyStruct(priKeyBytes);
                keyLength = rsaPriKeyStructure.getModulus().bitLength();
            } catch (Exception e) {
                throw new InvalidKeyException(String.format("Помилка у форматі особистого ключа: %s.", e.getLocalizedMessage()), e);
            } 
            return keyLength;
        }

    }

}
