package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Static helpers that map between key, digest and signature algorithm OIDs and JCE names, and that
 * convert keys between JCE objects and ASN.1 structures.
 */
public class JCEHelper {
    
    /**
     * Якщо увімкнено, під час відновлення RSA-ключа з PKCS#8 перевіряються експоненти CRT
     * (dP = d mod (p-1), dQ = d mod (q-1)) і, якщо вони не узгоджуються, ключ перезбирається
     * з перерахованими значеннями.
     */
    public static boolean repairInvalidRSAPrivateKey = true;
    
    private JCEHelper() {
    }

    public static String keyAlgOidToKeyAlgName(ASN1ObjectIdentifier algOid) throws CCX509UnsupportedAlgorithmException {
        CryptoAlgsConfig.SigKeyAlgDescriptor desc = CryptoAlgsConfig.getSigKeyDescriptor(algOid);
        return desc.getAlgName();
    }

    /**
     * Извлекает SubjectPublicKeyInfo из публичного ключа
     * @param pubKey публичный ключ в форме {@link PublicKey}
     * @return SubjectPublicKeyInfo
     * @throws IllegalArgumentException при ошибках извлечения SubjectPublicKeyInfo
     */
    public static SubjectPublicKeyInfo getSpkiFromPublicKey(PublicKey pubKey){
        try {
            byte[] derEncodedPubKey = pubKey.getEncoded();
            ASN1Sequence seq = ASN1Sequence.getInstance(derEncodedPubKey);
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(seq);
            return spki;
        } catch (IllegalArgumentException e){
            throw new IllegalArgumentException("Помилка конвертування відкритого ключа у SubjectPublicKeyInfo: "+e.getLocalizedMessage(),e);
        }
    }
    
    
    /**
     * Создает закрытый ключ из приватного ключа в формате PKCS#8 (PrivateKeyInfo)
     * @param priKeyInfo данные закрытого ключа в формате PKCS#8 (PrivateKeyInfo)
     * @return экземпляр закрытого ключа
     * @throws IllegalArgumentException при ошибках преобразования ключа
     */
    public static PrivateKey toPrivateKey (PrivateKeyInfo priKeyInfo){
        byte[] priKeyBytes = priKeyInfo.getDEREncoded();
        
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(priKeyBytes);
        try {
            ASN1ObjectIdentifier algOid = priKeyInfo.getAlgId().getAlgorithm();
            
            if(repairInvalidRSAPrivateKey){
                // Експоненти CRT мають відповідати формулам:
                // dP = d mod (p-1); dQ = d mod (q-1)
                if(algOid.equals(CryptoOids.id_rsaEncryption)){
                    // Any failure while parsing or rebuilding the RSA structure is caught and only
                    // logged, so toPrivateKey falls back to the original PKCS#8 bytes in keySpec.
                    try {
                        RSAPrivateKeyStructure rsaPriKeyStruct = RSAPrivateKeyStructure.getInstance(
                                ASN1Sequence.fromByteArray(priKeyInfo.getKeyBytes())
                        );
                        BigInteger n = rsaPriKeyStruct.getModulus();
                        BigInteger p = rsaPriKeyStruct.getPrime1();
                        BigInteger q = rsaPriKeyStruct.getPrime2();
                        BigInteger d = rsaPriKeyStruct.getPrivateExponent();
                        BigInteger e = rsaPriKeyStruct.getPublicExponent();
                        BigInteger exponent1 = rsaPriKeyStruct.getExponent1();
                        BigInteger exponent2 = rsaPriKeyStruct.getExponent2();
                        BigInteger coefficient = rsaPriKeyStruct.getCoefficient();
                        BigInteger exp1_calc = d.mod(p.subtract(BigInteger.ONE));
                        BigInteger exp2_calc = d.mod(q.subtract(BigInteger.ONE));
                        
                        // Only dP and dQ are recomputed; n, e, d, p, q and the coefficient are
                        // carried over unchanged, so a key with a wrong qInv is still passed on as
                        // it is.
                        if(!exponent1.equals(exp1_calc) || !exponent2.equals(exp2_calc)){
                            // Перезбираємо ключ з перерахованими експонентами
                            RSAPrivateKeyStructure newStruct = new RSAPrivateKeyStructure(n, e, d, p, q, exp1_calc,
                                    exp2_calc, coefficient);
                            byte[] newPriKeyBytes = newStruct.getDEREncoded();
                            // The algorithm identifier and attributes of the input are kept, so
                            // the rebuilt PrivateKeyInfo differs from the input only in the key
                            // bytes.
                            PrivateKeyInfo newPrivateKeyInfo = new PrivateKeyInfo(priKeyInfo.getAlgId(), newPriKeyBytes,
                                    priKeyInfo.getAttributes());
                          keySpec = new PKCS8EncodedKeySpec(newPrivateKeyInfo.getDEREncoded());
                        }
                    } catch (Exception e){
                        // не критичная ошибка
                        DebugHelper.println(e);
                    }
                }
            }
            
            // This runs after the repair block, so keySpec holds either the original encoding or
            // the rebuilt one.
            String algName = keyAlgOidToKeyAlgName(algOid);
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(algName);
                PrivateKey priKey = keyFactory.generatePrivate(keySpec);
                return priKey;
            } catch (NoSuchAlgorithmException e){
                throw new CCX509UnsupportedAlgorithmException(e);
            }
        } catch (CCX509UnsupportedAlgorithmException | InvalidKeySpecException e){
            throw new IllegalArgumentException("Помилка декодування особистого ключа: "+e.getLocalizedMessage(),e);
        }
    }
    
    /**
     * Извлекаеи из закрытого ключа его представление в формате PKCS#8 (PrivateKeyInfo)
     * @param privateKey закрытый ключ
     * @return представления закрытого ключа в формате PKCS#8 (PrivateKeyInfo)
     * @throws IllegalArgumentException если извлечение невозможно
     */
    public static PrivateKeyInfo toPrivateKeyInfo(PrivateKey privateKey) {
        byte[] priKeyBytes = privateKey.getEncoded();
        
        // A null result from getEncoded means the key has no encoded form, for example a key held
        // on a token; it is rejected before any parsing.
        if(null == priKeyBytes){
            throw new IllegalArgumentException("Особистий ключ не підтримує збереження у форматі PKCS#8.");
        }
        
        try {
            PrivateKeyInfo priKeyInfo = PrivateKeyInfo.getInstance(priKeyBytes);
            return priKeyInfo;
        } catch (Exception e){
            throw new IllegalArgumentException("Помилка перетворення особистого ключа у формат PKCS#8: "+e.getLocalizedMessage(),e);
        }
    }
    
    /**
     * Создает открытый ключ из открытого ключа, представленного как SubjectPublicKeyInfo
     * @param spki открытый ключ, представленный как SubjectPublicKeyInfo
     * @return  экземпляр открытого ключа
     * @throws IllegalArgumentException при ошибках извлечения PublicKey, в том числе если алгоритм не поддерживается
     */
    public static PublicKey spkiToPublicKey(SubjectPublicKeyInfo spki) throws CCX509UnsupportedAlgorithmException,
            InvalidKeySpecException{
        byte[] spkiBytes = spki.getDEREncoded();
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(spkiBytes);
        
        try {
            ASN1ObjectIdentifier algOid = spki.getAlgorithmId().getAlgorithm();
            String algName = keyAlgOidToKeyAlgName(algOid);
            // This null check only matters if the descriptor can return a null name; a missing
            // descriptor leads to an exception from keyAlgOidToKeyAlgName instead.
            if(null == algName){
                throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм відкритого ключа: "+algOid);
            }
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(algName);
                PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
                return pubKey;
            } catch (NoSuchAlgorithmException e){
                throw new CCX509UnsupportedAlgorithmException(e);
            }
        } catch (CCX509UnsupportedAlgorithmException | InvalidKeySpecException e){
            throw new IllegalArgumentException("Помилка декодування відкритого ключа: "+e.getLocalizedMessage(),e);
        }
    }

    public static boolean ADAPT_DIGEST_SIZE_TO_KEY_SIZE = false;

    public static final boolean USE_ADAPTIVE_SHA_LENGTH = false;

    /**
     * This is the default digest name in JCE form, as passed to MessageDigest.getInstance.
     */
    public static final String ALGNAME_DEFAULT_SHA_DIGEST = "SHA-256";
    
    /**
     * Маппирует название хеш-алгоритма, которое используется для получения
     * экземпляра хешер-алгоритма ({@link MessageDigest#getInstance(java.lang.String) }),
     * в название для использования в составе имени алгоритма {@link Signature#getInstance(java.lang.String)}.
     * 
     * Возвращает то же значение, что и передали, в случае, если не настроено маппирование 
     * между JCE и Sig (Signature) алгоритмами
     * @param digestName цифровой хеш-алгоритм
     * @return название хеш-алгоритма для использования в составе алгоритма подписи
     */
    public static String mapDigestNameToSigDigestName(String digestName) {
        CryptoAlgsConfig.DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorByJceNameUnsafe(digestName);
        if (null == desc) {
            return digestName;
        } else {
            return desc.getSigAlgName();
        }
    }

    /**
     * Обратное для {@link #mapDigestNameToSigDigestName(java.lang.String) }
     * 
     * <p>Корректное значение, для использования в {@link MessageDigest#getInstance(java.lang.String) }, получаем вот этим методом.
     * Если маппирование не настроено, возвращает переданное значение.</p>
     * @param sigDigestName название цифрового хеш-алгоритма, как оно используется в составе составного алгоритма
     * SigAlg.
     * @return название хеш-алгоритма для {@link MessageDigest#getInstance(java.lang.String) }
     */
    public static String mapSigDigestNameToDigestName(String sigDigestName){
        CryptoAlgsConfig.DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorBySigNameUnsafe(sigDigestName);
        if (null == desc) {
            return sigDigestName;
        } else {
            return desc.getJCEAlgName();
        }
    }

    /**
     * Возвращает размер поля кривой в битах
     * @param keyAlgId Параметры алгоритма, полученные из криптографически идентифицированного объекта
     * (ключа, сертификата, запроса, списка отзыва...)
     * @return размер поля кривой, в битах
     * @throws IllegalArgumentException в случае ошибки определения размера или
     * декодирования параметров
     */
    public static int getECFieldSize(AlgorithmIdentifier keyAlgId){
        try {
            ASN1ObjectIdentifier keyAlgOid = keyAlgId.getAlgorithm();
            String algName = keyAlgOidToKeyAlgName(keyAlgOid);
            // The key algorithm name is also used as the AlgorithmParameters name, so this works
            // only when the provider registers EC-style parameters under that name. Parameters
            // that are absent, or that do not decode to an ECParameterSpec, end in
            // IllegalArgumentException.
            AlgorithmParameters jceAlgParams = AlgorithmParameters.getInstance(algName);
             DEREncodable derAlgParams = keyAlgId.getParameters();
             byte[] derAlgParamsBytes = derAlgParams.getDERObject().getDEREncoded();
            jceAlgParams.init(derAlgParamsBytes);
            ECParameterSpec ecPubKeySpec = jceAlgParams.getParameterSpec(ECParameterSpec.class);
            int fieldSize = ecPubKeySpec.getCurve().getField().getFieldSize();
            return fieldSize;
        } catch (Exception e){
            throw new IllegalArgumentException("Помилка у параметрах алгоритму: "+e.getLocalizedMessage(),e);
        }
    }

    /**
     * Получает OID алгоритма цифровой подписи
     * @param sigAlg 
     * имя алгоритма, используемое в JCE, или OID в строковом виде (начинается с цифры)
     * @return OID алгоритма цифровой подписи 
     */
    public static ASN1ObjectIdentifier sigAlgToOid(String sigAlg) throws CCX509UnsupportedAlgorithmException {
        // A leading digit means the input is taken as a dotted OID string, for example
        // "1.2.840.113549.1.1.11". An empty string throws StringIndexOutOfBoundsException.
        if(Character.isDigit(sigAlg.charAt(0))){
            return new ASN1ObjectIdentifier(sigAlg);
        } else {
            CryptoAlgsConfig.SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlg);
            return desc.getSigAlgOid();
            
        }
    }

    /**
     * Определяет строковое значение имени алгоритма по его OID
     * @param sigAlgOid OID алгоритма
     * @return стринговое значение алгоритма
     */
    public static String sigAlgOidToName(ASN1ObjectIdentifier sigAlgOid) throws CCX509UnsupportedAlgorithmException {
        CryptoAlgsConfig.SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
        return desc.getSigAlgName();
    }
    
    /**
     * Формирует название составного алгоритма цифровой подписи по шаблону <b>{@code хеш-
     * алгоритм + "with" + алгоритм цифровой подписи }</b>.
     * 
     * Пример вызова: <pre>createSigAlgName("RSA","SHA-256");</pre>
     * @param sigCryptoAlgName стринговое имя алгоритма цифровой подписи
     * @param digestAlgName стринговое значение названия хеш-алгоритма, используемое в 
     * JCE-интерфейсе.
     * @return название составного алгоритма цифровой подписи
     */
    public static String createSigAlgName(String sigCryptoAlgName, String digestAlgName){
        String normalizedDigestAlgName = mapDigestNameToSigDigestName(digestAlgName);
        // mapDigestNameToSigDigestName returns its argument when there is no mapping, so this
        // branch runs only when a descriptor maps the name to null.
        if(null == normalizedDigestAlgName){
            normalizedDigestAlgName = digestAlgName;
        }
        // For example, "SHA-256" with "RSA" gives "SHA256withRSA" when the digest mapping turns
        // "SHA-256" into "SHA256".
        String sigAlgName = normalizedDigestAlgName+"with"+sigCryptoAlgName;
        return sigAlgName;
    }
    
    public static SigAndDigestAlgNames parseSigAlgName(String sigAlgName) throws CCX509UnsupportedAlgorithmException{
        CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgName);
        return new SigAndDigestAlgNames(sigAlgDesc.getDigestAlgDesc().getJCEAlgName(), sigAlgDesc.getSigJceCryptoAlgName());
    }
    
    /**
     * Only the 256, 384 and 512 Kupyna OIDs count; any other OID returns false.
     */
    public static boolean isKupynaAlgOid(ASN1ObjectIdentifier digestOid){
        if(digestOid.equals(CryptoOids.id_Kupyna256)||digestOid.equals(CryptoOids.id_Kupyna384)||digestOid.equals(CryptoOids.id_Kupyna512)){
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean isDSTU4145AlgOid(ASN1ObjectIdentifier algOid) {
            // The OID is looked up as a signature algorithm first, then as a key algorithm. An OID
            // that is neither throws IllegalArgumentException instead of returning false.
            CryptoAlgsConfig.SigAlgDescriptor desc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(algOid);
            if(null != desc){
                if(desc.getSigAlgFamilyName().equalsIgnoreCase("DSTU4145")){
                    return true;
                } else {
                    return false;
                }
            } else {
                CryptoAlgsConfig.SigKeyAlgDescriptor sigKeyAlgDesc = CryptoAlgsConfig.getSigKeyDescriptorUnsafe(algOid);
                if(null != sigKeyAlgDesc){
                    if(sigKeyAlgDesc.getAlgName().equalsIgnoreCase("DSTU4145")||
                            sigKeyAlgDesc.getAlgName().equalsIgnoreCase("DSTU4145BE")){
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    throw new IllegalArgumentException("Unknown algorithm OID: "+algOid);
                }
            }
    }

    public static String getDigestName(ASN1ObjectIdentifier algOid) throws CCX509UnsupportedAlgorithmException {
            CryptoAlgsConfig.DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptor(algOid);
            return desc.getJCEAlgName();
    }
    
    public static ASN1ObjectIdentifier getDigestOid(String digestAlgName) throws CCX509UnsupportedAlgorithmException {
        // A leading digit means the input is taken as an OID string, the same rule as in
        // sigAlgToOid.
        if(Character.isDigit(digestAlgName.charAt(0))){
            return new ASN1ObjectIdentifier(digestAlgName);
        } else {
            CryptoAlgsConfig.DigestAlgDescriptor desc = CryptoAlgsConfig.getDigestDescriptorByJceName(digestAlgName);
            return desc.getOid();
        }
    }

    public static boolean jceAlgorithmParametersNeedToBeSet(AlgorithmIdentifier keyAlgId) {
        // RSA parameters are always NULL, so RSA never needs JCE AlgorithmParameters, whatever the
        // identifier holds.
        if(keyAlgId.getAlgorithm().equals(CryptoOids.id_rsaEncryption)){
            return false;
        }
        DEREncodable derPubKeyAlgParams = keyAlgId.getParameters();
        // An absent parameters field and an explicit ASN.1 NULL both count as "no parameters".
        if(null == derPubKeyAlgParams || derPubKeyAlgParams instanceof DERNull){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Возвращает дайджест-алгоритм, который используется для генерации идентификатора ключа 
     * определенного сертификата, в зависимости от алгоритма подписи сертификата.
     * @param cert сертификат, чей ключ идентифицируется
     * @return дайджест-алгоритм, который используется для генерации идентификатора ключа 
     * определенного сертификата
     * @throws CCX509UnsupportedAlgorithmException если алгоритм не удалось определить
     */
    public static AlgorithmIdentifier getKeyIdGenAlgIdforCert(CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException{
        ASN1ObjectIdentifier sigAlgOid = cert.getSignatueAlgOid();
        try {
            // The digest used for the key identifier depends on the certificate's signature
            // algorithm, not on its key algorithm. The resulting AlgorithmIdentifier carries no
            // parameters.
            CryptoAlgsConfig.DigestAlgDescriptor digestDesc = CryptoAlgsConfig.getKeyIdGenerationAlgForSigAlg(sigAlgOid);
            return new AlgorithmIdentifier(digestDesc.getOid());
        } catch (CCX509UnsupportedAlgorithmException e){
            throw new CCX509UnsupportedAlgorithmException("Неможливо визначити алгоритм вироблення ідентифікатора ключа: "+e.getLocalizedMessage(),e);
        }
    }

    /**
     * A signature OID is mapped to its key algorithm OID. Any other OID, including an unknown one,
     * is returned unchanged.
     */
    public static ASN1ObjectIdentifier getKeyGenAlgOidFromOid(ASN1ObjectIdentifier algOid) {
        CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(algOid);
        if(null != sigAlgDesc){
            return sigAlgDesc.getSigKeyAlgDesc().getAlgOid();
        } else {
            return algOid;
        }
    }

}
