/*
 * Builds and signs PKCS #10 certificate requests. The first generateRequest overload derives the
 * extensions itself, through generateAttributes, then generateExtensions, then
 * generateExtendedKeyUsage. The second overload takes a ready extension map and extra attributes,
 * and it must find a subject key identifier there to look up the public key. Both overloads end in
 * createAndSignRequest. It wraps the subject, the public key and the attributes into a
 * CertificationRequestInfo, picks a signature algorithm from the media provider's crypto config,
 * and signs with the key that has the subject key id.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CreateCertRequestException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.gen.RequestAndCertGenHelper;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.security.PublicKey;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * PKCS #10 - клас-генератор строки запроса на сертифікат
 */
public class PKCS10Generator {

    /**
     * A private constructor stops instantiation, since every member is static.
     */
    private PKCS10Generator() {
        super();
    }

    /**
     * Classifies the key from its usage bits, then filters the requested OIDs. Signature wins when
     * digitalSignature or nonRepudiation is set, even if keyAgreement is also set. For example,
     * keyAgreement alone with a list of reinforced_cert_policy_oid plus one other OID keeps only
     * the other OID. Returns null when the list is null or empty, or when every entry is filtered
     * out.
     */
    public static ExtendedKeyUsage generateExtendedKeyUsage(KeyUsage keyUsage, List<String> extKeyUsages) {

        // Определяем тип сертификата по KeyUsage
        //
        int keyUsageInt = keyUsage.intValue();
        KeyType keyType;
        if ((keyUsageInt & (KeyUsage.digitalSignature | KeyUsage.nonRepudiation)) != 0) {
            // Сертификат выдается на ключ подписи
            keyType = KeyType.SIGNATURE;
        } else if ((keyUsageInt & KeyUsage.keyAgreement) != 0) {
            // Сертификат выдается на ключ согласования
            keyType = KeyType.KEY_AGREEMENT;
        } else {
            // Unchecked, so a usage such as keyCertSign alone escapes through generateRequest
            // uncaught by its CCX509Exception handling.
            throw new IllegalArgumentException("Неприпустиме значення keyUsage: 0x" + Integer.toHexString(keyUsageInt));
        }

        // Составляем список расширенных прав на ключ
        //
        if (!((extKeyUsages == null) || extKeyUsages.isEmpty())) {

            Iterator<String> it = extKeyUsages.iterator();
            Vector<DERObjectIdentifier> keyPurposes = new Vector<DERObjectIdentifier>();
            while (it.hasNext()) {

                ASN1ObjectIdentifier oid;
                // Each entry must be a dotted OID string; a malformed one makes construction fail
                // and aborts the whole call.
                oid = new ASN1ObjectIdentifier(it.next());

                if (ExtensionFilters.pkcs10FromCertificateExcludedExtendedKeyUsage.contains(oid)) {
                    continue;
                }

                // Отсечем reinforced_cert_policy_oid для любых ключей кроме подписи
                if (keyType != KeyType.SIGNATURE) {
                    if (oid.equals(DSTUObjectIdentifiers.reinforced_cert_policy_oid)) {
                        continue;
                    }
                }

                keyPurposes.add(oid);
            }

            // Null rather than an empty ExtendedKeyUsage, so the caller omits the extension
            // entirely.
            if (keyPurposes.isEmpty()) {
                return null;
            }

            ExtendedKeyUsage newExtKeyUsage;
            newExtKeyUsage = new ExtendedKeyUsage(keyPurposes);
            return newExtKeyUsage;
        } else {
            return null;
        }
    }

    /**
     * Генерация набора расширений, помещаемых под защиту подписи запроса.
     *
     * @param requestedKeyUsage Запрошенная конечным пользователем область применения ключа
     * @param requestedExtendedKeyUsage Запрошенные конечным пользователем расширенные области применения ключа
     * @param requestedExtensions Запрошенные расширения
     * @param subjectKeyId Идентификатор генерируемого ключа
     * @param keyMedia Медиа
     * @return Возвращает набор расширений, помещаемых под защиту подписи запроса
     */
    public static X509Extensions generateExtensions(KeyUsage requestedKeyUsage, List<String> requestedExtendedKeyUsage, X509Extensions requestedExtensions, KeyIdentifier subjectKeyId, KeyMediaProvider keyMedia) {

        // Фильтруем стандартные расширения - удаляем лишние по стандарту или непонятные для нас.
        //
        X509Extensions extensions = X509ExtensionsFilter.exclude(requestedExtensions, ExtensionFilters.pkcs10FromCertificateExcludedOids);

        // Insertion order is extendedKeyUsage, keyUsage, subjectKeyIdentifier, then whatever
        // createScmExtension adds. Only keyUsage is marked critical.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> newExtensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>();
        ExtendedKeyUsage newExtKeyUsage = generateExtendedKeyUsage(requestedKeyUsage, requestedExtendedKeyUsage);
        if (null != newExtKeyUsage) {
            newExtensions.put(X509Extension.extendedKeyUsage, new X509Extension(false, new DEROctetString(newExtKeyUsage.getDEREncoded())));
        }

        // requestedKeyUsage must be non-null; it was already dereferenced in
        // generateExtendedKeyUsage above.
        newExtensions.put(X509Extension.keyUsage, new X509Extension(true, new DEROctetString(requestedKeyUsage.getDEREncoded())));

        // The identifier bytes are taken as given from subjectKeyId, not recomputed from any
        // public key.
        newExtensions.put(X509Extension.subjectKeyIdentifier, new X509Extension(false, new DEROctetString(new SubjectKeyIdentifier(subjectKeyId.getBytes()).getDEREncoded())));

        // -- Генерация расширения SCM Media Info
        RequestAndCertGenHelper.createScmExtension(keyMedia, newExtensions);

        // Заменяем/добавляем сгенерированные расширения
        extensions = X509ExtensionsFilter.replace(extensions, newExtensions);

        return extensions;
    }

    /**
     * Puts the filtered and replaced extensions into one pkcs-9 extensionRequest attribute, the
     * only element of the returned set.
     */
    public static DERSet generateAttributes(KeyUsage requestedKeyUsage, List<String> requestedExtendedKeyUsage, X509Extensions requestedExtensions, KeyIdentifier subjectKeyId, KeyMediaProvider keyMedia) {

        X509Extensions extensions;
        extensions = generateExtensions(requestedKeyUsage,
                requestedExtendedKeyUsage,
                requestedExtensions,
                subjectKeyId,
                keyMedia);

        Attribute requestedExtensionsAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));

        DERSet attributeSet = new DERSet(requestedExtensionsAttribute);
        return attributeSet;
    }

    /**
     * Create and sign request
     *
     * @throws com.lorrivel.ccx509.CCX509CreateCertRequestException
     */
    private static PKCS10CertificateRequest createAndSignRequest(KeyMediaProvider media_provider, X500Principal subject, ASN1Set attributes, KeyIdentifier signerKeyId, PublicKey newPubKey, ASN1ObjectIdentifier keyGenAlgOid) throws CCX509CreateCertRequestException {

        // Формирование запроса на сертификат
        //
        // Получим 'внешний' открытый ключ для включения его в запрос
        //
        SubjectPublicKeyInfo newPki = JCEHelper.getSpkiFromPublicKey(newPubKey);

        // The JCE principal is converted to the Bouncy Castle name type that
        // CertificationRequestInfo needs.
        X500Name x500Subject = X509NameUtils.toX500Name(subject);

        // reqInfo must be complete before signing, because its DER encoding is exactly what the
        // signature covers.
        CertificationRequestInfo reqInfo = new CertificationRequestInfo(x500Subject, newPki, attributes);

        try {
            CryptoConfig cryptoConfig = media_provider.getCryptoConfig();

            boolean adaptDigestLengthToKey = cryptoConfig.getAdaptDigestLengthToKey();

            CCX509Certificate signerCert = media_provider.getCertificate(signerKeyId);

            ASN1ObjectIdentifier sigAlgOid;

            // If the media already holds a certificate for the signer key, the algorithm follows
            // that certificate. Otherwise it is derived from the new public key, honouring the
            // config's adapt-digest-length flag.
            if (signerCert != null) {
                sigAlgOid = cryptoConfig.getSigAlgOidFromKeyCert(signerCert, true);
            } else {
                sigAlgOid = cryptoConfig.getSigAlgOidFromKey(newPubKey, adaptDigestLengthToKey);
            }

            // The signature engine is bound to the private key that signerKeyId names on the
            // media.
            SignatureProvider sign_engine = media_provider.initSign(sigAlgOid, signerKeyId);

            sign_engine.update(reqInfo.getDEREncoded());

            byte[] sign = sign_engine.sign();
            DERBitString derSign = new DERBitString(sign);

            // The same sigAlgOid chosen for signing is recorded in the request, so a verifier
            // picks the matching algorithm.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(sigAlgOid);
            PKCS10CertificateRequest req = new PKCS10CertificateRequest(reqInfo, algId, derSign);

            // The hex dump is built only when debugging is on, which avoids encoding the request
            // for nothing.
            if (DebugHelper.debugging()) {
                DebugHelper.trace("PKCS10 request: " + DSTUUtils.toHex(req.getDEREncoded()));
            }

            return req;

        } catch (CCX509Exception e) {
            throw new CCX509CreateCertRequestException("Помилка створення запиту на сертифікат: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Формирование стандартного запроса на сертификат pkcs#10
     *
     * @throws CCX509CreateCertRequestException
     */
    public static PKCS10CertificateRequest generateRequest(KeyMediaProvider media_provider, X500Principal subject, KeyUsage requestedKeyUsage, List<String> requestedExtendedKeyUsage, X509Extensions requestedExtensions, KeyIdentifier subjectKeyId, PublicKey newPubKey, ASN1ObjectIdentifier keyGenAlgOid) throws CCX509CreateCertRequestException {

        // The media provider also serves as keyMedia, which supplies the data for the SCM media
        // extension.
        DERSet attributesSet = generateAttributes(requestedKeyUsage, requestedExtendedKeyUsage, requestedExtensions, subjectKeyId, media_provider);

        // subjectKeyId is passed as the signer id, so the request is signed by the key that has
        // the same id as the new public key.
        PKCS10CertificateRequest req = createAndSignRequest(media_provider, subject, attributesSet, subjectKeyId, newPubKey, keyGenAlgOid);

        return req;
    }

    /**
     * Генерация стандартного запроса на сертификат PKCS10
     *
     * @param _requestedExtensions Запрошенный набор стандартных расширений. Обязательно содержит Subject Key Identifier.
     * @throws com.lorrivel.ccx509.CCX509CreateCertRequestException
     */
    public static PKCS10CertificateRequest generateRequest(KeyMediaProvider media_provider, X500Principal subject, Map<ASN1ObjectIdentifier, X509Extension> _requestedExtensions, X509AttributeSet attributes, ASN1ObjectIdentifier keyGenAlgOid) throws CCX509CreateCertRequestException, IllegalArgumentException {

        // Copies the map, so adding the SCM extension below leaves the caller's map untouched; the
        // LinkedHashMap keeps the caller's order.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> requestedExtensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(_requestedExtensions);

        // Required because the key id inside it is the only way this overload finds the public key
        // and the signing key.
        X509Extension skidExt = requestedExtensions.get(X509Extension.subjectKeyIdentifier);
        if (skidExt == null) {
            throw new IllegalArgumentException("Відсутнє розширення subjectKeyIdentifier.");
        }

        KeyIdentifier subjectKeyId;
        try {
            // Content that does not parse as a SubjectKeyIdentifier is reported with a clearer
            // message; the original exception is not chained.
            SubjectKeyIdentifier skid = SubjectKeyIdentifier.getInstance(skidExt);
            subjectKeyId = new KeyIdentifier(skid.getKeyIdentifier());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Неприпустимий формат розширення subjectKeyIdentifier.");
        }

        // A missing key is a checked request-creation failure, unlike the argument errors above.
        PublicKey newPubKey = media_provider.getPublicKey(subjectKeyId);
        if (null == newPubKey) {
            throw new CCX509CreateCertRequestException("Не знайдено відкритий ключ. keyId=" + subjectKeyId.toString());
        }

        // -- Генерация расширения SCM Media Info
        RequestAndCertGenHelper.createScmExtension(media_provider, requestedExtensions);

        // Parallel vectors keep each OID aligned with its extension in map order, which is the
        // form the X509Extensions constructor takes.
        Vector<ASN1ObjectIdentifier> vOids = new Vector<ASN1ObjectIdentifier>();
        Vector<X509Extension> vExts = new Vector<X509Extension>();
        Iterator<ASN1ObjectIdentifier> itExtOid = requestedExtensions.keySet().iterator();
        while (itExtOid.hasNext()) {
            ASN1ObjectIdentifier extOid = itExtOid.next();
            X509Extension ext = requestedExtensions.get(extOid);
            // A key mapped to a null value is rejected here instead of failing later inside the
            // encoder.
            if (null == ext) {
                throw new NullPointerException("Неприпустиме значення розширення " + extOid.getId() + ".");
            }
            vOids.add(extOid);
            vExts.add(ext);
        }

        X509Extensions extensions = new X509Extensions(vOids, vExts);

        // Caller attributes come first and may be null; the extensionRequest attribute is always
        // appended last.
        X509AttributeSet attrSet = new X509AttributeSet();
        if (null != attributes) {
            attrSet.addAll(attributes);
        }
        attrSet.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions));

        // Преобразовывать набор из _расширений в атрибут, а его добавлять в набор атрибутов запроса, упакованных в DERSet
        //
        ASN1Set attributeSet = attrSet.toASN1Set();

        PKCS10CertificateRequest req = createAndSignRequest(media_provider, subject, attributeSet, subjectKeyId, newPubKey, keyGenAlgOid);

        return req;
    }
}
