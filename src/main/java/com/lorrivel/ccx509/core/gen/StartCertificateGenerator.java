/*
 * Issues a short-lived start certificate for a new key owner, signed with an existing signer key.
 * The constructor finds the signer's active signature key, builds the certification path for it
 * and validates that path for start-certificate issuing with revocation checking on, so only a
 * signer that passes this check yields an instance. generateCertificate has the subject's key
 * generated on the subject key media, then builds the to-be-signed certificate and signs it with
 * the signer key media. It parses the result back into a certificate object and stores it on the
 * subject key media, together with the template certificates and the signer path certificates.
 */
package com.lorrivel.ccx509.core.gen;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.utils.X509ExtensionsHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.gen.NewKeyType;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTCTime;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Name;

public class StartCertificateGenerator {

    private CertificateRequestParameters certRequestParams;         // Параметри створення стартового сертифікату: субєкт, розширення
    private CertificateTemplateImpl certTemplate;                   // Шаблон стартового сертифікату
    private KeyMediaProvider subjectKeyMedia, signerKeyMedia;       // Контекст субєкта і контекст видавця
    /**
     * Built once in the constructor. generateCertificate reuses it for the issuer name, the
     * authority key identifier, the signing key and the chain stored with the new certificate.
     */
    private CertificationPath signerCertPath;                       // Сформований ланцюжок сертифікації для видавця
    /**
     * Converted once from the request parameters and written unchanged as the certificate subject.
     */
    private X509Name subject;
    private final X509Manager x509Mgr;

    /**
     * Added as calendar days to the issue time. For example, a certificate issued on the 25th of a
     * 30-day month expires on the 5th of the next month at the same time of day. The field is
     * static, so every instance shares it.
     */
    private static int defaultValidityPeriod = 10; // По умолчанию - 10 дней.

    /**
     * Verify rights of signer certificate to create start certificate
     * @param signerCertPath Cert path for signer certificate
     */
    private void verifySignerCertRights(CertificationPath signerCertPath) throws CCX509ActionNotAllowedException, CCX509CertificateNotValidException, CCX509Exception {
    	// The same purpose value is used both to obtain the validator and in the validate call.
    	CertificationPathValidator.ValidFor validFor = CertificationPathValidator.ValidFor.ISSUE_START_CERTIFICATE;
    	CertificationPathValidator validator = x509Mgr.getCertPathValidator(validFor);
    	// A signer whose certificate is revoked has no right to issue start certificates.
    	validator.getParameters().setSkipRevocationCheck(false); // Перевіряємо статус відкликання
    	// The path is validated against the current time. Any exception from validate is not
    	// caught, so it propagates out of the constructor.
    	validator.validate(validFor, signerCertPath, new Date());
    }

    /**
     * Start certificate generator for new key owner.
     * @param signerKeyMedia Key media of start certificate signer
     * @param subjectKeyMedia Key media of new key owner
     * @param x509Mgr Core X.509 Manager
     * @param certRequestParams Parameters of certificate request.
     */
    public StartCertificateGenerator(KeyMediaProvider signerKeyMedia, KeyMediaProvider subjectKeyMedia, X509Manager x509Mgr, CertificateRequestParameters certRequestParams)
            throws CCX509ActionNotAllowedException, CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509Exception {
        this.signerKeyMedia = signerKeyMedia;
        this.subjectKeyMedia = subjectKeyMedia;
        this.certRequestParams = certRequestParams;
        // The cast requires the request's template to be a CertificateTemplateImpl; any other
        // implementation raises ClassCastException here.
        this.certTemplate = (CertificateTemplateImpl) certRequestParams.getTemplate();
        this.x509Mgr = x509Mgr;
        this.subject = X509NameUtils.toX509Name(certRequestParams.getSubject());
        // Only the signer's active signature key is considered. Media with no such key are
        // rejected before any path building.
        KeyIdentifier activeSignerKeyId = signerKeyMedia.getActiveKeyId(KeyType.SIGNATURE);
        if (null == activeSignerKeyId) {
            throw new CCX509NoActiveKeyException("\u0412\u0456\u0434\u0441\u0443\u0442\u043d\u0456\u0439 \u0434\u0456\u044e\u0447\u0438\u0439 \u043a\u043b\u044e\u0447 \u0446\u0438\u0444\u0440\u043e\u0432\u043e\u0433\u043e \u043f\u0456\u0434\u043f\u0438\u0441\u0443.");
        }
        CertificateSelector selector = new CertificateSelector(activeSignerKeyId);
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        // The path is built from whatever certificate the selector matches for the active key
        // identifier.
        this.signerCertPath = pathBuilder.buildPath(selector);
        // Signer rights are checked only here, once; generateCertificate does not validate the
        // path again.
        verifySignerCertRights(signerCertPath);
    }

    /**
     * Строить цепочку сертификатов для нового сертификата из сертификатов шаблона и сертификата центра сертификации
     * @return коллекция сертификатов, составляющих цепочку сертификации
     *
     */
    private Collection<CCX509Certificate> createCertList() throws CCX509CertificateLoadException {
        // This is a HashSet, so the order in which these certificates are later stored on the
        // subject media is unspecified.
        Collection<CCX509Certificate> certList = new HashSet<CCX509Certificate> ();
        // берем список сертификатов из шаблона
        certList.addAll(this.certTemplate.getCertificates());
        // присоединяем к нему сертификаты, составляющие цепочку сертификации для создаваемого сертификата
        certList.addAll(this.signerCertPath.getCertificates());
        return certList;
    }

    /**
     * Generate start certificate.
     * @param newKeyType New Key Usage Type: Signature or Signature and Agreement.
     * @return Created (generated) start certificate.
     */
    public CCX509CertificateInfo generateCertificate(NewKeyType newKeyType)
            throws IllegalStateException, CCX509UnsupportedAlgorithmException, CCX509Exception {
        // SIGNATURE and SIGNATURE_AND_AGREEMENT both generate a signature key; any other value
        // generates a key agreement key.
        KeyType    keyType = ((newKeyType == NewKeyType.SIGNATURE) || (newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT)) ? KeyType.SIGNATURE : KeyType.KEY_AGREEMENT;
        // Both collections are copies, so the additions below do not change the request
        // parameters' own map and set.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(certRequestParams.getExtensions());
        LinkedHashSet<KeyPurposeId> extendedKeyUsage = new LinkedHashSet<KeyPurposeId>(certRequestParams.getExtendedKeyUsage());

        // if needed extend dh parameters extension
        if (newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT) {
            // For a combined key, the agreement-key parameters are required even though the
            // generated key is a signature key. Their DER encoding is carried in the DH parameters
            // extension.
            KeyAlgorithmIdentifier agreementKeyGenAlgorithm = (KeyAlgorithmIdentifier) certRequestParams.getKeyGenAlgorithm(KeyType.KEY_AGREEMENT);
            if (null == agreementKeyGenAlgorithm) {
                throw new IllegalStateException("\u041d\u0435 \u0432\u043a\u0430\u0437\u0430\u043d\u0456 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0438 \u0430\u043b\u0433\u043e\u0440\u0438\u0442\u043c\u0443 \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0456\u0457 \u043a\u043b\u044e\u0447\u0430 \u0437\u0432'\u044f\u0437\u043a\u0443.");
            }
            X509Extension ext = new X509Extension(false, new DEROctetString(agreementKeyGenAlgorithm.getDEREncoded()));
            extensions.put(DSTUObjectIdentifiers.id_ext_cipher_DHParameters, ext);
            if (newKeyType == NewKeyType.SIGNATURE_AND_AGREEMENT) {
                extendedKeyUsage.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys.getId()));
            }
        }
        // Added unconditionally, so every start certificate carries the temporary-certificate key
        // purpose, whatever the key type.
        extendedKeyUsage.add(new KeyPurposeId(DSTUObjectIdentifiers.tempCertificate.getId()));

        // The helper generates the subject's key on the subject key media. getExtensions and
        // getSubjectPubKeyInfo are read from it only after generateKey has run.
        RequestAndCertGenHelper genHelper = new RequestAndCertGenHelper(this.subjectKeyMedia, this.certRequestParams);
        KeyGenAlgorithm keyGenAlgorithm = certRequestParams.getKeyGenAlgorithm(keyType);
        // If the parameters for the chosen key type are missing, the method stops before any key
        // is generated. The message includes the key type.
        if (null == keyGenAlgorithm) {
            throw new IllegalStateException(String.format("\u041d\u0435 \u0432\u043a\u0430\u0437\u0430\u043d\u043e \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0438 \u0430\u043b\u0433\u043e\u0440\u0438\u0442\u043c\u0443 \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0456\u0457 \u043a\u043b\u044e\u0447\u0430 %s.", keyType.toString()));
        }
        genHelper.generateKey(keyType, extendedKeyUsage, keyGenAlgorithm);
        // From here on, the map is the one the helper returns, and the authority key identifier
        // below is added to it.
        extensions = genHelper.getExtensions();
        extendedKeyUsage = null; //Для контроля, что переменная extendedKeyUsage больше не используется, будем обнулять...
        // Сохраняем информацию о том каким ключом подписан стартовый сертификат
        CCX509Certificate signerCert = signerCertPath.getUserCert();
        X509Extension ext = new X509Extension(false, new DEROctetString(new AuthorityKeyIdentifier(signerCert.getSubjectKeyID())));
        extensions.put(X509Extension.authorityKeyIdentifier, ext);
        // Create TBS for Start Certificate
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        gen.setIssuer(signerCert.getCertificate().getSubject());
        // The serial number is the current time in milliseconds since the epoch.
        gen.setSerialNumber(new DERInteger(BigInteger.valueOf(System.currentTimeMillis())));
        gen.setSubject(this.subject);
        // The start and end dates each take their own new Date(), so besides the validity period
        // they can differ by the milliseconds between the two calls.
        gen.setStartDate(new DERUTCTime(new Date()));
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, defaultValidityPeriod);
        gen.setEndDate(new DERUTCTime(cal.getTime()));
        SubjectPublicKeyInfo subjectPubKeyInfo = genHelper.getSubjectPubKeyInfo();
        gen.setSubjectPublicKeyInfo(subjectPubKeyInfo);
        gen.setExtensions(X509ExtensionsHelper.generateExtensions(extensions));

        // Sign Start Certificate
        KeyIdentifier signerKeyId = signerCert.getSubjectKeyId();
        // The subject media's crypto configuration chooses the algorithm from the signer
        // certificate. The signature itself is made by the signer media, using the signer
        // certificate's key ID.
        CryptoConfig cryptoConfig = subjectKeyMedia.getCryptoConfig(); // Получаем криптопровайдеры и генераторы
        ASN1ObjectIdentifier sigAlgOid = cryptoConfig.getSigAlgOidFromKeyCert(signerCert, true);
        SignatureProvider sigProv = signerKeyMedia.initSign(sigAlgOid, signerKeyId);
        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(sigProv.getSigAlgorithmOid());
        // The algorithm must be set before the TBS structure is generated. It is part of the
        // signed bytes and is the same object as the outer algorithm identifier added below.
        gen.setSignature(sigAlgId);
        TBSCertificateStructure tbsCert = gen.generateTBSCertificate();
        // The DER encoding of the TBS structure is exactly what gets signed.
        sigProv.update(tbsCert.getDEREncoded());
        byte[] sigBytes = sigProv.sign();

        // Generate Start Certificate Structure
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // The order is TBS, then algorithm, then signature value, matching the X.509 Certificate
        // SEQUENCE.
        vector.add(tbsCert);
        vector.add(sigAlgId);
        vector.add(new DERBitString(sigBytes));
        CCX509Certificate startCert;
        try {
            // Parsing the assembled DER back gives the certificate object that is stored and
            // returned. A parsing failure is rethrown as CCX509Exception, with the cause attached.
            startCert = CCX509Certificate.getInstance(new DERSequence(vector));
        } catch (CertificateParsingException e) {
            throw new CCX509Exception("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0443 \u0441\u0444\u043e\u0440\u043c\u043e\u0432\u0430\u043d\u043e\u043c\u0443 \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0456: " + e.getLocalizedMessage(), e);
        }

        // Save Start Certificate and ServiceCertificates in Subject's Key Media
        subjectKeyMedia.addCertificate(startCert, true);
        Iterator<CCX509Certificate> itCertificates = createCertList().iterator();
        while (itCertificates.hasNext()) {
            CCX509Certificate cert = itCertificates.next();
            subjectKeyMedia.addCertificate(cert, true);
        }
        return startCert;
    }

}
