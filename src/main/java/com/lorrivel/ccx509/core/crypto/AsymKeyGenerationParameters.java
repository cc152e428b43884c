package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Класс AsymKeyGenerationParameters определяет параметры внутреннего представления
 * генератора ключей асимметричных алгоритмов и хранилища вырабатываемых
 * ключей.
 * <p/>
 *
 * @see Builder
 */
public class AsymKeyGenerationParameters {

    /**
     * These bounds are enforced only by Builder.build for RSA keys; the package-private
     * constructor accepts any length without checking them.
     */
    public final static int RSA_MIN_KEYBITLENGTH = 1024;
    public final static int RSA_MAX_KEYBITLENGTH = 8 * 1024;

    private final AlgorithmIdentifier algId;
    private final int keyBitLength;
    private final KeyType keyType;
    private final X500Principal subject;
    private final AlgorithmIdentifier keyIdAlgId;
    private final CryptoPolicy cryptoPolicy;

    /**
     * Конструктор.
     * Помещает параметры создаваемого ключа в хранилище.
     */
    AsymKeyGenerationParameters(CryptoPolicy cryptoPolicy, X500Principal subject, AlgorithmIdentifier algId, KeyType keyType, int keyBitLength, AlgorithmIdentifier keyIdAlgId) {
        // Subject and crypto policy may be null here; only the algorithm, key type and key-id
        // algorithm are required.
        if(null == algId) throw new NullPointerException("null algId is not allowed");
        if(null == keyType) throw new NullPointerException("null keyType is not allowed");
        if(null == keyIdAlgId) throw new NullPointerException("null keyIdAlgId is not allowed");
        this.subject = subject;

        // An RSA identifier whose parameters are a DERInteger carries the key length inside it. It
        // is replaced by rsaEncryption with NULL parameters, so the length lives only in
        // keyBitLength. Any other parameters, or none at all, are kept unchanged.
        if(algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption)) {
            DEREncodable params = algId.getParameters();
            // если представление алгоритма RSA по старому формату, заменить на новое.
            if(null == params || !(params instanceof DERInteger)) {
                this.algId = algId;
            } else {
                this.algId = new AlgorithmIdentifier(CryptoOids.id_rsaEncryption, DERNull.INSTANCE);
            }
        } else this.algId = algId;
        this.keyType = keyType;
        this.keyBitLength = keyBitLength;
        this.keyIdAlgId = keyIdAlgId;
        this.cryptoPolicy = cryptoPolicy;
    }

    /**
     * Возвращает действующую криптографическую политику.
     * @return CryptoPolicy - криптографическая политика.
     */
    public CryptoPolicy getCryptoPolicy() {
        return cryptoPolicy;
    }

    /**
     * Возвращает идентификаторы алгоритма вырабатываемого ключа.
     * @return AlgorithmIdentifier - идентификатор алгоритма.
     */
    public AlgorithmIdentifier getAlgorithmId() {
        return algId;
    }

    /**
     * Тип вырабатываемого ключа (ключ цифровой подписи или установки ключа).
     * @return KeyType - тип ключа.
     */
    public KeyType getKeyType() {
        return keyType;
    }

    /**
     * Возвращает длину ключа в битах.
     * @return int - длина ключа в битах.
     */
    public int getKeyBitLength() {
        return keyBitLength;
    }

    /**
     * Возвращает идентификационные данные владельца.
     * @return X500Principal - идентификационные данные владельца.
     */
    public X500Principal getSubject() {
        return subject;
    }

    /**
     * Возвращает идентификатор алгоритма вычисления идентификатора ключа.
     * @return AlgorithmIdentifier - идентификатор алгоритма вычисления идентификатора ключа.
     */
    public AlgorithmIdentifier getKeyIdAlgId() {
        return keyIdAlgId;
    }

    /**
     * The returned builder uses CryptoPolicy.getDefaultPolicy().
     */
    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Класс Builder используется для установки параметров создаваемого ключа.
     */
    public static class Builder {

        /** Описатель алгоритма ключа */
        private AlgorithmIdentifier algId = null;
        /** Длина ключа в битах */
        private int keyBitLength = 0;
        /** Тип ключа */
        private KeyType keyType = null;
        /** Владелец */
        private X500Principal subject = null;
        private AlgorithmIdentifier keyIdAlgId = null;
        private CryptoPolicy cryptoPolicy;


        public Builder() {
            this(CryptoPolicy.getDefaultPolicy());
        }

        /**
         * Конструктор. Создает строитель с заданной криптографической политикой.
         */
        public Builder(CryptoPolicy cryptoPolicy) {
            this.cryptoPolicy = cryptoPolicy;
        }

        /**
         * Конструктор. Создает генератор ключа инициализируя его шаблоном и владельцем.
         * @param param AsymKeyGenerationParameters - шаблон параметров генератора ключа.
         */
        public Builder(AsymKeyGenerationParameters param) {
            // Copies every field of the template, including its already normalised RSA identifier,
            // so a DERInteger length is not seen again here.
            this.algId = param.getAlgorithmId();
            this.keyBitLength = param.getKeyBitLength();
            this.keyType = param.getKeyType();
            this.subject = param.getSubject();
            this.keyIdAlgId = param.getKeyIdAlgId();
            this.cryptoPolicy = param.getCryptoPolicy();
        }

        /**
         * Метод устанавливает в шаблоне генератора ключей тип алгоритма ключа.
         * @param algId AlgorithmIdentifier - идентификатор алгоритма.
         * @return Builder - строитель ключа.
         * @throws NullPointerException если algId равен null.
         */
        public Builder setAlgorithm(AlgorithmIdentifier algId) {
            if(null == algId) throw new NullPointerException("algId cannot be null.");
            this.algId = algId;
            // For RSA, a DERInteger parameter is read as the key length. For example, parameters
            // of 2048 set keyBitLength to 2048. A negative value becomes 0, and setKeyLength(0)
            // leaves any earlier length in place. Without an integer parameter the length is also
            // left unchanged.
            if(algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption)) {
                int keyBitLength = 0;
                DEREncodable derParams = algId.getParameters();
                if(derParams instanceof DERInteger) {
                    keyBitLength = ((DERInteger)derParams).getValue().intValue();
                    if(keyBitLength < 0) keyBitLength = 0;
                }
                setKeyLength(keyBitLength);
            }
            return this;
        }

        /**
         * Метод устанавливает в шаблоне генератора ключей тип алгоритма ключа.
         * @param keyGenAlg KeyGenAlgorithm - алгоритм генерации ключа.
         * @return Builder - строитель ключа.
         * @throws NullPointerException если keyGenAlg равен null.
         */
        public Builder setAlgorithm(KeyGenAlgorithm keyGenAlg) {
            if(null == keyGenAlg) throw new NullPointerException("keyGenAlg cannot be null.");
            // For RSA the identifier is rebuilt from the OID alone, which drops its parameters,
            // and the length is taken from keyGenAlg instead.
            if(keyGenAlg.getAlgorithmOid().equals(CryptoOids.id_rsaEncryption)) {
                AlgorithmIdentifier keyGenAlgId = keyGenAlg.getAlgId();
                this.algId = new AlgorithmIdentifier(keyGenAlgId.getAlgorithm());
                setKeyLength(keyGenAlg.getKeyLength());
            } else this.algId = keyGenAlg.getAlgId();
            return this;
        }

        /**
         * Метод устанавливает криптографическую политику алгоритма.
         * @param cryptoPolicy CryptoPolicy - установленная криптографическая политика.
         * @return Builder - строитель ключа.
         * @throws NullPointerException если cryptoPolicy равен null.
         */
        public Builder setCryptoPolicy(CryptoPolicy cryptoPolicy) {
            this.cryptoPolicy =  Objects.requireNonNull(cryptoPolicy);
            return this;
        }

        /**
         * Метод устанавливает в шаблоне генератора ключей класс ключа.
         * @param keyType KeyType - класс ключа (АСЦП, ключ установления ключа).
         * @return Builder - строитель ключа.
         * @throws NullPointerException если keyType равен null.
         */
        public Builder setKeyType(KeyType keyType) {
            if(null == keyType) throw new NullPointerException("keyType cannot be null.");
            this.keyType = keyType;
            return this;
        }

        /**
         * Метод устанавливает в шаблоне генератора ключей длину ключа.
         * Нулевое значение не изменяет ранее установленную длину.
         * @param keyBitLength int - длина ключа в битах.
         * @return Builder - строитель ключа.
         * @throws IllegalArgumentException если длина ключа отрицательна (<0).
         */
        public Builder setKeyLength(int keyBitLength) {
            // Zero means "keep the current length", so callers that do not know the length can
            // pass 0 without wiping an earlier value.
            if(keyBitLength < 0) throw new IllegalArgumentException("Довжина ключа не може бути від'ємною: " + keyBitLength);
            if(keyBitLength > 0) this.keyBitLength = keyBitLength;
            return this;
        }

        /**
         * Метод устанавливает параметры, присутствующие в ключе субъекта сертификата.
         * @param cert CCX509Certificate - сертификат субъекта.
         * @return Builder - строитель ключа.
         * @throws IllegalArgumentException если открытый ключ в сертификате отсутствует.
         */
        public Builder setAlgorithm(CCX509Certificate cert) {
            // A null cert throws NullPointerException here, not the documented
            // IllegalArgumentException.
            SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
            return setAlgorithm(spki);
        }

        /**
         * Метод устанавливает параметры, присутствующие в открытом ключе.
         * @param pubKey PublicKey - открытый ключ.
         * @return Builder - строитель ключа.
         * @throws IllegalArgumentException  если открытый ключ отсутствует или повреждён
         * @throws NullPointerException если pubKey равен null.
         */
        public Builder setAlgorithm(PublicKey pubKey)
        {
            SubjectPublicKeyInfo spki = JCEHelper.getSpkiFromPublicKey(pubKey);
            return setAlgorithm(spki);
        }

        /**
         * Метод устанавливает параметры, присутствующие в ключе заданного субъекта.
         * @param spki SubjectPublicKeyInfo - параметры ключа субъекта.
         * @return Builder - строитель ключа.
         * @throws NullPointerException если spki равен null.
         * @throws IllegalArgumentException если открытый ключ в сертификате отсутствует или повреждён.
         */
        public Builder setAlgorithm(SubjectPublicKeyInfo spki) {
            // algId is replaced before any check, so if this method throws, the builder still
            // holds the new identifier.
            algId = spki.getAlgorithmId();
            // The length is derived from the RSA modulus only when none is set yet; an explicitly
            // set length wins. RSA with a length already set falls through to the else branch,
            // which then requires parameters.
            if(algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption) && 0 == this.keyBitLength) {
                try {
                    PublicKey pubKey = JCEHelper.spkiToPublicKey(spki);
                    if(!(pubKey instanceof RSAKey)) throw new IllegalArgumentException("Помилка перетворення відкритого ключа в PublicKey, отриманий тип не сумісний з інтерфейсом RSAKey: " + pubKey.getClass().getName());
                    BigInteger modulus = ((RSAKey)pubKey).getModulus();
                    // Округлить битовую длину ключа до величины, кратной 8
                    setKeyLength((modulus.bitLength() + 7) & (~7));
                } catch(Exception ex) {
                    // Every failure in this block, including the type-mismatch
                    // IllegalArgumentException thrown above, is rewrapped with the RSA-specific
                    // message.
                    throw new IllegalArgumentException("Помилка встановлення параметрів RSA: " + ex.getLocalizedMessage(), ex);
                }
            } else {
                DEREncodable derParams = algId.getParameters();
                // Non-RSA identifiers must carry parameters, because the key cannot be generated
                // from the OID alone.
                if(null == derParams) {
                    throw new IllegalArgumentException("Відсутні параметри ідентифікатора алгоритма.");
                }
            }
            return this;
        }

        /**
         * Устанавливает идентификационные данные владельца.
         * @param subject X500Principal - идентификационные данные владельца.
         * @return Builder - строитель ключа.
         */
        public Builder setSubject(X500Principal subject) {
            // Null is accepted; the subject is optional in the built parameters.
            this.subject = subject;
            return this;
        }

        /**
         * Возвращает алгоритм вырабатываемого ключа.
         * @return AlgorithmIdentifier - идентификатор алгоритма вырабатываемого ключа.
         */
        public AlgorithmIdentifier getAlgorithm() {
            return algId;
        }

        /**
         * Возвращает длину вырабатываемого ключа.
         * @return int - длина ключа в битах.
         */
        public int getKeyLength() {
            return keyBitLength;
        }

        /**
         * Метод строит шаблон генератора ключей.
         * @return AsymKeyGenerationParameters - хранилище параметров вырабатываемого ключа.
         * @throws IllegalStateException если параметры ключа были заданы некорректно.
         */
        public AsymKeyGenerationParameters build() {
            // build always derives the key-id algorithm from algId, so a value copied from a
            // template does not carry over.
            keyIdAlgId = null;
            if(null == algId) throw new IllegalStateException("Не встановлені параметри алгоритму виробляємого ключа.");
            if(null == keyType) throw new IllegalStateException("Не встановлен тип виробляємого ключа.");
            if(null == cryptoPolicy)
                throw new IllegalStateException("Не встановлен криптографічна політика.");
            int keyBitLength = this.keyBitLength;
            // The length range is checked only for RSA. Other algorithms may be built with any
            // length, including 0.
            if(algId.getAlgorithm().equals(CryptoOids.id_rsaEncryption)) {
                if(0 == keyBitLength) {
                    throw new IllegalStateException("Не встановлена довжина виробляємого ключа.");
                } else if(keyBitLength < RSA_MIN_KEYBITLENGTH) {
                    throw new IllegalStateException(String.format("Довжина ключа RSA не може бути меншою %d, встановлена %d.", RSA_MIN_KEYBITLENGTH, keyBitLength));
                } else if(keyBitLength > RSA_MAX_KEYBITLENGTH) {
                    throw new IllegalStateException(String.format("Довжина ключа RSA не може бути більшою за %d, встановлена %d.", RSA_MAX_KEYBITLENGTH, keyBitLength));
                }
            }
            if(null == keyIdAlgId) {
                // DSTU 4145 keys take their key-id algorithm from the policy's crypto config;
                // every other algorithm gets SHA-1.
                if (JCEHelper.isDSTU4145AlgOid(algId.getAlgorithm())) {
                    keyIdAlgId = cryptoPolicy.getCryptoConfig().getDefaultDSTU4145KeyIdAlgId();
                } else keyIdAlgId = new AlgorithmIdentifier(CryptoOids.id_sha1);
            }
            AsymKeyGenerationParameters param;
            if(0 == keyBitLength) {
                param = new AsymKeyGenerationParameters(cryptoPolicy, subject, algId, keyType, 0, keyIdAlgId);
            } else {
                param = new AsymKeyGenerationParameters(cryptoPolicy, subject, algId, keyType, keyBitLength, keyIdAlgId);
            }
            return param;
        }
    }
}
