/*
 * Collects the data for a certificate signing request through chained setters, each of which
 * checks or normalizes its input and stores it, and turns that data into a
 * CertificateRequestParameters in build(). Nothing is combined until build(), so setters may be
 * called in any order, but setCertificateTemplate must be called first. build() copies the
 * subject's RDNs and appends organizationIdentifier and serialNumber RDNs derived from the EDRPOU,
 * DRFOU, EDDR and passport values. It also packs those identifiers and the phone numbers into a
 * subject directory attributes extension, adds QC statements for natural or legal persons, and
 * rewrites DSTU 4145 key generation algorithms to match the crypto policy's default digest.
 * User-supplied extended key usages and extensions are filtered against static deny sets, and each
 * filter has its own override set that wins over the deny rules.
 */
package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.qc.QCStatementOids;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.gen.KeyAlgorithmIdentifier;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.utils.DERStringFactory;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.DERUTF8String;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x500.AttributeTypeAndValue;
import ply.bouncycastle.asn1.x500.RDN;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x500.X500NameBuilder;
import ply.bouncycastle.asn1.x500.style.BCStyle;
import ply.bouncycastle.asn1.x500.style.RFC4519Style;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;
import ply.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers;
import ply.bouncycastle.asn1.x509.qualified.SemanticsInformation;

/**
 * Контейнер для параметров генерации запроса на сертификат.
 *
 */
public class CertificateRequestParametersBuilder {
    
    // если true - не выбрасывает исключение при наличии запрещенных OID при разборе userExtKeyUsages
    private static boolean silentlyIgnoreDisallowedKeyPurposeId = false; 
    
    // если true - не выбрасывает исключение при наличии запрещенных OID при разборе userExtensions
    private static boolean silentlyIgnoreDisallowedExtensions = true;
    
       
    
    /**
     * Set only by setSubjectName, which rejects null; build reads the country code from it and
     * copies its RDNs into a new name rather than changing it.
     */
    private X500Principal subject;
 
    
    /**
     * Starts as an empty HashMap from the constructor and is replaced by setCertificateTemplate;
     * build refuses an empty map and passes on a translated copy rather than this map.
     */
    private Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap;
    
    /**
     * Both stay null until setCertificateTemplate succeeds; profile is the descriptor found in the
     * template's profile map, not the CertificateProfile object the caller passed.
     */
    private CertificateTemplateImpl certTemplate;
    private CertificateTemplateImpl.ProfileDescriptor profile;
 
    
    /**
     * Keyed by OID and kept in call order; build starts its extension map from a copy of this, so
     * its own puts for an equal OID replace the user value while keeping that entry's position.
     */
    private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> userExtensions = new LinkedHashMap<>();
    /**
     * Filled only by setUserExtendedKeyUsages after the deny checks; the set drops an OID given
     * twice.
     */
    private LinkedHashSet<KeyPurposeId> userExtendedKeyUsages = new LinkedHashSet<>();

    /**
     * Dotted OID strings that setUserExtendedKeyUsages refuses; any OID whose string starts with
     * cipherBaseOid is refused as well, unless it is in the override set below.
     */
    private static final HashSet<String> disallowedUserExtendedKeyUsages= new HashSet<>();
    /**
     * Checked before the deny set and the prefix rule, so an OID listed here is always accepted by
     * setUserExtendedKeyUsages.
     */
    private static final HashSet<String> forciblyAllowedUserExtendedKeyUsages;
    
    static {
        // getId() strings are stored because the checks compare the dotted form of each parsed
        // OID, not OID objects.
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys.getId());      
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.dstu_dh_ext_privileged_user.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.dstu_dh_ext_secAdmin.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.dstu_dh_ext_tempCert.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId());
        disallowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.id_eku_public_certificate.getId());
        
        // Standard PKIX key purposes, anyExtendedKeyUsage among them, are refused as user input
        // just like the DSTU ones above.
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.anyExtendedKeyUsage.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_serverAuth.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_codeSigning.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_emailProtection.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecEndSystem.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecTunnel.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecUser.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_timeStamping.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_OCSPSigning.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_dvcs.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_sbgpCertAAServerAuth.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_scvp_responder.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_eapOverPPP.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_eapOverLAN.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_scvpServer.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_scvpClient.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_ipsecIKE.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_capwapAC.getId());
        disallowedUserExtendedKeyUsages.add(KeyPurposeId.id_kp_capwapWTP.getId());
        
        forciblyAllowedUserExtendedKeyUsages = new HashSet<>();
        // This entry lies under cipherBaseOid, so without it the prefix rule in
        // setUserExtendedKeyUsages would reject it.
        forciblyAllowedUserExtendedKeyUsages.add(DSTUObjectIdentifiers.cipherBaseOid.getId() + ".2.1.22");
    }
    
    
    

    /**
     * Extension OIDs that setUserExtensions refuses; these include subjectAlternativeName and the
     * cipher profile extension, which build writes itself, and extendedKeyUsage, which reaches the
     * result only through setUserExtendedKeyUsages.
     */
    private static final HashSet<String> disallowedUserExtensions= new HashSet<>();
    
    /**
     * Checked before the deny set and the cipherBaseOid prefix rule in setUserExtensions, so a
     * listed OID always passes the filter.
     */
    private static final HashSet<String> forciblyAllowedUserExtensions;
    
    
    
    static {
        disallowedUserExtensions.add(DSTUObjectIdentifiers.dstu_dh_ext.getId());
        disallowedUserExtensions.add(DSTUObjectIdentifiers.ext_secure_media_info.getId());
        disallowedUserExtensions.add(DSTUObjectIdentifiers.ext_cipher_profile.getId());
        disallowedUserExtensions.add(X509Extension.subjectKeyIdentifier.getId());
        disallowedUserExtensions.add(X509Extension.keyUsage.getId());
        disallowedUserExtensions.add(X509Extension.privateKeyUsagePeriod.getId());
        disallowedUserExtensions.add(X509Extension.subjectAlternativeName.getId());
        disallowedUserExtensions.add(X509Extension.issuerAlternativeName.getId());
        
        disallowedUserExtensions.add(X509Extension.basicConstraints.getId());
 
        disallowedUserExtensions.add(X509Extension.cRLNumber.getId());
        disallowedUserExtensions.add(X509Extension.reasonCode.getId());
        disallowedUserExtensions.add(X509Extension.instructionCode.getId());
        disallowedUserExtensions.add(X509Extension.invalidityDate.getId());
        disallowedUserExtensions.add(X509Extension.deltaCRLIndicator.getId());
        disallowedUserExtensions.add(X509Extension.certificateIssuer.getId());
        disallowedUserExtensions.add(X509Extension.issuingDistributionPoint.getId());
        disallowedUserExtensions.add(X509Extension.nameConstraints.getId());
        
        disallowedUserExtensions.add(X509Extension.cRLDistributionPoints.getId());
        disallowedUserExtensions.add(X509Extension.certificatePolicies.getId());
        disallowedUserExtensions.add(X509Extension.policyMappings.getId());
        disallowedUserExtensions.add(X509Extension.authorityKeyIdentifier.getId());
        
        disallowedUserExtensions.add(X509Extension.policyConstraints.getId());
        disallowedUserExtensions.add(X509Extension.extendedKeyUsage.getId());
        disallowedUserExtensions.add(X509Extension.freshestCRL.getId());
        disallowedUserExtensions.add(X509Extension.inhibitAnyPolicy.getId());
        
        disallowedUserExtensions.add(X509Extension.authorityInfoAccess.getId());
        disallowedUserExtensions.add(X509Extension.subjectInfoAccess.getId());
        
        
        forciblyAllowedUserExtensions = new HashSet<>();
        // The only override; it is accepted even if it would match the deny set or the prefix
        // rule.
        forciblyAllowedUserExtensions.add("1.3.6.1.4.1.7845.3.8");
    }
    
    
    /**
     * When true, createExtendedKeyUsage appends the stamp key purpose; the flag is also handed to
     * the result.
     */
    private boolean digitalStamp = false;
    /**
     * NONE until enableTLS is called; enableTLS does not accept null.
     */
    private CertificateRequestParameters.TLSSupportType tlsSupport;

    /**
     * Every SAN setter adds here in call order and no method removes entries; build writes all of
     * them into one subjectAlternativeName extension.
     */
    private LinkedHashSet<GeneralName> subjectAltNames;
    
    /**
     * EDRPOU code of 8 to 10 characters after trimming; when set, build adds a directory attribute
     * and an NTR organizationIdentifier and marks the subject as a legal person.
     */
    private String edrpou;
    
    /**
     * Stored already transliterated to Latin by setDRFOU, so the TIN serial number built from it
     * uses the Latin form.
     */
    private String drfou;
    
    /**
     * Exactly 14 PrintableString characters; build always adds it as a directory attribute, but as
     * a PNO serial number only when includeEDDRUNInSubjectIdInfo is true.
     */
    private String eddrun;
    
    /**
     * Stored as entered; build transliterates it only when forming the PAS serial number.
     */
    private String passport;
    
    
    /**
     * Copied from the static defaults in the constructor; each flag only has an effect when the
     * matching identifier has also been set.
     */
    private boolean includePassportInSubjectIdInfo;
    private boolean includeEDDRUNInSubjectIdInfo;
    
    private String dnsName;
    /**
     * Written by build only as a subject directory attribute; it never changes the subject name.
     */
    private String externalUserId;
    
    /**
     * Returns the class-wide default that each new builder copies in its constructor, not the
     * value of any instance.
     */
    public static boolean getDefaultIncludePassportInSubjectIdInfo() {
        return defaultIncludePassportInSubjectIdInfo;
    }
    
    public boolean getIncludePassportInSubjectIdInfo() {
        return includePassportInSubjectIdInfo;
    }
    
    /**
     * build reads the EDDR flag through this getter, while it reads the passport flag from the
     * field directly; both give the current instance value.
     */
    public boolean getIncludeEDDRUNInSubjectIdInfo() {
        return includeEDDRUNInSubjectIdInfo;
    }
    
    /**
     * Takes effect only at build, and only if setPassport was also called, because build checks
     * for a passport before it reads this flag.
     */
    public CertificateRequestParametersBuilder setIncludePassportInSubjectIdInfo(boolean include) {
        this.includePassportInSubjectIdInfo = include;
        return this;
    }
    
    public CertificateRequestParametersBuilder setIncludeEDDRUNInSubjectIdInfo(boolean include) {
        this.includeEDDRUNInSubjectIdInfo = include;
        return this;
    }
    
    
    
    /**
     * Replaced as a whole by either setTelephoneNumber overload; build writes all numbers into one
     * telephoneNumber attribute.
     */
    private LinkedHashSet<String> telephoneNumbers;
    /**
     * Null means no attribute; build adds a PKCS#9 challengePassword request attribute only when
     * this is non-null.
     */
    private String challengePassword;
    
    /**
     * setCryptoPolicy maps null to the default policy; build uses this value for key algorithm
     * translation and passes it on with the result.
     */
    private CryptoPolicy cryptoPolicy;
    
    /**
     * Read once per builder in the constructor, so only builders created after a change see it.
     */
    private static boolean defaultIncludePassportInSubjectIdInfo = false;
    private static boolean defaultIncludeEDDRUNInSubjectIdInfo = false;
    

    /**
     * Package-private, so only code in this package creates builders; the template and profile
     * stay null, which makes build fail until setCertificateTemplate is called.
     */
    CertificateRequestParametersBuilder() {
        telephoneNumbers = new LinkedHashSet<>();
        keyGenAlgorithmMap = new HashMap<>();
        subjectAltNames = new LinkedHashSet<>();        
        tlsSupport = CertificateRequestParameters.TLSSupportType.NONE;
        includePassportInSubjectIdInfo = defaultIncludePassportInSubjectIdInfo;
        includeEDDRUNInSubjectIdInfo = defaultIncludeEDDRUNInSubjectIdInfo;
        this.cryptoPolicy = CryptoPolicy.getDefaultPolicy();
    }
    
    /**
     * Установка шаблона сертификата и профиля сертификата.
     * 
     * Метод обязательно должен быть вызван во время создания запроса на сертификат.
     *
     * @param certTemplate           шаблон сертификата
     * @param profile                профиль сертификата
     * @param keyGenAlgorithmMap     параметры генерации ключа
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setCertificateTemplate(CertificateTemplate certTemplate, CertificateProfile profile, Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap) {
        
        // Null template or profile gives a bare NullPointerException, while a null or empty key
        // map below gives an IllegalArgumentException.
        if(null == certTemplate || null == profile)
            throw new NullPointerException();
        
        // Only the implementation type is accepted because the profile lookup below needs
        // getProfilesMap.
        if(!(certTemplate instanceof CertificateTemplateImpl))
            throw new IllegalArgumentException("Неприпустимий тип шаблона сертифікатів.");
        
        this.certTemplate = (CertificateTemplateImpl) certTemplate;
        
        if(null == keyGenAlgorithmMap || keyGenAlgorithmMap.isEmpty())
            throw new IllegalArgumentException("Не вказаний алгоритм генерації ключа.");
        
        // The profile id string is parsed into an OID so that it can be used as the key for the
        // template's profile map; a profile that the template does not list is rejected.
        ASN1ObjectIdentifier profileId = new ASN1ObjectIdentifier(profile.getId());
        CertificateTemplateImpl.ProfileDescriptor profileDesc = this.certTemplate.getProfilesMap().get(profileId);
        
        if(null == profileDesc)
            throw new IllegalArgumentException(String.format("Профіль сертифіката %s відсутній у шаблоні.", profile.getId()));
        
        this.profile = profileDesc;
        // The caller's map is kept by reference; build translates it when it runs, so entries the
        // caller changes before build are the ones used.
        this.keyGenAlgorithmMap = keyGenAlgorithmMap;
        
        return this;
    }
    
    /**
     * For DSTU 4145 keys only, makes the algorithm OID agree with the policy's default DSTU 4145
     * digest and keeps the existing parameters, so the curve does not change. If the default
     * digest is GOST 34.311 and the OID is not id_dstu4145_pb_le, the identifier is rebuilt with
     * id_dstu4145_pb_le. If the default digest is a Kupyna OID and the current OID's signature
     * descriptor has a digest family other than DSTU7564, it is rebuilt with
     * id_Dstu4145PBWithKupyna256PB. In every other case the same object comes back unchanged. For
     * example, a policy that defaults to Kupyna and a key algorithm using id_dstu4145_pb_le is
     * replaced, because that OID's digest family is not DSTU7564.
     */
    private KeyGenAlgorithm translateSingleKeyGenAlg(KeyGenAlgorithm keyGenAlg) throws CCX509UnsupportedAlgorithmException {
        
        KeyGenAlgorithm targetKeyGenAlg;
        
        if(JCEHelper.isDSTU4145AlgOid(keyGenAlg.getAlgorithmOid())) {
            CryptoConfig cryptoConfig = this.cryptoPolicy.getCryptoConfig();
            if(cryptoConfig.getDefaultDSTU4145DigestAlgOid().equals(CryptoOids.id_gost34311)) {
                DSTU4145AlgorithmIdentifier currentAlgId = DSTU4145AlgorithmIdentifier.getInstance(keyGenAlg.getAlgId());
                if(!currentAlgId.getAlgorithm().equals(CryptoOids.id_dstu4145_pb_le)) {
                    DSTU4145AlgorithmIdentifier newAlgId = new DSTU4145AlgorithmIdentifier(CryptoOids.id_dstu4145_pb_le, currentAlgId.getParameters());
                    targetKeyGenAlg = new KeyAlgorithmIdentifier(cryptoConfig, newAlgId);
                } else {
                    targetKeyGenAlg = keyGenAlg;
                }
            } else if(JCEHelper.isKupynaAlgOid(cryptoConfig.getDefaultDSTU4145DigestAlgOid())) {
                DSTU4145AlgorithmIdentifier currentAlgId = DSTU4145AlgorithmIdentifier.getInstance(keyGenAlg.getAlgId());
                CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(currentAlgId.getAlgorithm());
                if(!sigAlgDesc.getDigestAlgDesc().getAlgFamilyName().equalsIgnoreCase("DSTU7564")) {
                    DSTU4145AlgorithmIdentifier newAlgId = new DSTU4145AlgorithmIdentifier(CryptoOids.id_Dstu4145PBWithKupyna256PB, currentAlgId.getParameters());
                    targetKeyGenAlg = new KeyAlgorithmIdentifier(cryptoConfig, newAlgId);
                } else {
                    targetKeyGenAlg = keyGenAlg;
                }
            } else {
                targetKeyGenAlg = keyGenAlg;
            }
        } else {
            targetKeyGenAlg = keyGenAlg;
        }
        return targetKeyGenAlg;
    }
    
    /*
     * Приводит алгоритмы генерации ключей к алгоритму хеширования, заданному криптополитикой.
     */
    private Map<KeyType, ? extends KeyGenAlgorithm> translateKeyGenAlgMap(Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgMap) throws CCX509UnsupportedAlgorithmException {

        // A new map keeps the caller's map untouched; as a HashMap it does not keep the input
        // order.
        Map<KeyType, KeyGenAlgorithm> newKeyGenAlgMap = new HashMap<>();

        for (KeyType keyType : keyGenAlgMap.keySet()) {
            KeyGenAlgorithm keyGenAlg = keyGenAlgMap.get(keyType);
            // One unsupported algorithm aborts the whole translation; build turns that exception
            // into an IllegalStateException.
            KeyGenAlgorithm newKeyGenAlg = translateSingleKeyGenAlg(keyGenAlg);
            newKeyGenAlgMap.put(keyType, newKeyGenAlg);
        }
        
        return newKeyGenAlgMap;

    }

    /**
     * Задает адрес электронной почты владельца сертификата.
     * Этот метод может быть вызван несколько раз для добавления нескольких адресов владельца.
     *
     * @param emailStr     адрес электронной почты владельца сертификата.
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException если формат eMail не допустим
     * @throws NullPointerException если emailStr равен null
     */
    public CertificateRequestParametersBuilder setEmail(String emailStr) throws IllegalArgumentException {
        
        // A null argument fails here with NullPointerException. The check only needs an '@' and
        // three characters after trimming: "a@b" passes, while " a@ " trims to "a@" and fails.
        String email = emailStr.trim();
        if(-1 == email.indexOf('@', 0) || email.length() < 3)
            throw new IllegalArgumentException("Неприпустимий формат eMail.");
        
        ASN1Encodable str = DERStringFactory.getInstanceIA5orUTF8(email);
        
        GeneralName genName = new GeneralName(GeneralName.rfc822Name, str);
        // GeneralName compares by its encoding, so adding the same address twice leaves one SAN
        // entry.
        subjectAltNames.add(genName);
        return this;
    }
    
    /**
     * Задает имя сервера (Domain Name System).
     * Этот метод может быть вызван несколько раз для добавления нескольких имен.
     *
     * @param dnsNameStr     имя сервера
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException если имя содержит недопустимые символы
     * @throws NullPointerException если dnsNameStr равен null
     */
    public CertificateRequestParametersBuilder setDNSName(String dnsNameStr) throws IllegalArgumentException {
        // Only the character range is checked here, with no length limit, unlike
        // setSubjAltNameDNSName; the trimmed value is the one stored.
        String dnsName = dnsNameStr.trim();
        if(!DERIA5String.isIA5String(dnsName))
            throw new IllegalArgumentException("Неприпустимі символи у DNS-імені: " + dnsNameStr);
            
        
        DERIA5String derStr = new DERIA5String(dnsName);
        
        GeneralName genName = new GeneralName(GeneralName.dNSName, derStr);
        subjectAltNames.add(genName);
        return this;
    }
    
  
    /**
     * Добавляет расширение "UPN" (1.3.6.1.4.1.311.20.2.3)
     * для Subject Alternative Name.
     * 
     * <pre>
     * UPN ::= UTF8String
     * 
     * szOID_NT_PRINCIPAL_NAME ::= "1.3.6.1.4.1.311.20.2.3"
     * </pre>
     * 
     *
     * @param upn    User Principal Name (SAN GeneralName otherName)
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException если upn содержит недопустимые символы или слишком маленький
     *                                  для проверки формат.
     */
    public CertificateRequestParametersBuilder setSubjAltNameUPN(String upn) throws IllegalArgumentException {
        if(null == upn)
            throw new NullPointerException("UPN не може мати значення null.");
        
        String upnValue = upn.trim();
        if(upnValue.length() < 3)
            throw new IllegalArgumentException("Неприпустимий формат UPN.");
       
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            // Builds the otherName body as SEQUENCE { type-id, [0] EXPLICIT UTF8String }; the
            // explicit tag (true) wraps the string inside the context tag.
            v.add(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"));
            v.add(new DERTaggedObject(true, 0, new DERUTF8String(upnValue)));

            DERSequence seq = new DERSequence(v);
            
            GeneralName genName = new GeneralName(GeneralName.otherName, seq);
            subjectAltNames.add(genName);
            return this;
            
        } catch(Exception e) {
            throw new IllegalArgumentException(String.format("Неприпустиме значення UPN '%s': %s",
                    upn, e.getLocalizedMessage()), e);
        }
    }
    
    /**
     * Добавляет расширение ipAddress для Subject Alternative Name.
     * 
     *
     * @param ipAddress IP-address, например 127.0.0.1
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException если ipAdress невалиден.
     */
    public CertificateRequestParametersBuilder setSubjAltNameIPAddress(String ipAddress) throws IllegalArgumentException {
        if(null == ipAddress)
            throw new NullPointerException("ipAddress не може мати значення null.");
        
        // This length check only rejects very short strings; the value is not trimmed, and the
        // library constructor parses the address text, so its failure is rewrapped below.
        if(ipAddress.length() < 3)
            throw new IllegalArgumentException("Занадто коротке значення ipAddress.");
       
        try {
            GeneralName genName = new GeneralName(GeneralName.iPAddress, ipAddress);
            subjectAltNames.add(genName);
            return this;
            
        } catch(Exception e) {
            throw new IllegalArgumentException(String.format("Неприпустиме значення ipAddress '%s': %s",
                    ipAddress, e.getLocalizedMessage()), e);
        }
    }
    
    /**
     * Добавляет расширение uniformResourceIdentifier для Subject Alternative Name.
     * 
     *
     * @param uri URI
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException если URI невалид.
     */
    public CertificateRequestParametersBuilder setSubjAltNameURI(String uri) throws IllegalArgumentException {
        if(null == uri)
            throw new NullPointerException("uri не може мати значення null.");
        
        if(uri.length() < 3)
            throw new IllegalArgumentException("Занадто коротке значення uri.");
       
        try {
            // The library's String constructor encodes the value for this tag; unlike setEmail,
            // the input is not trimmed.
            GeneralName genName = new GeneralName(GeneralName.uniformResourceIdentifier, uri);
            subjectAltNames.add(genName);
            return this;
            
        } catch(Exception e) {
            throw new IllegalArgumentException(String.format("Неприпустиме значення uri '%s': %s",
                    uri, e.getLocalizedMessage()), e);
        }
    }
    
    
    /**
     * Добавляет расширение dNSName для Subject Alternative Name.
     * 
     *
     * @param dnsName dnsName, например google.com
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException если dnsName невалиден
     */
    public CertificateRequestParametersBuilder setSubjAltNameDNSName(String dnsName) throws IllegalArgumentException {
        if(null == dnsName)
            throw new NullPointerException("dnsName не може мати значення null.");
        
        if(dnsName.length() < 3)
            throw new IllegalArgumentException("Занадто коротке значення dnsName.");
       
        try {
            // Same SAN type as setDNSName, but the value is used untrimmed and must be at least 3
            // characters long.
            GeneralName genName = new GeneralName(GeneralName.dNSName, dnsName);
            subjectAltNames.add(genName);
            return this;
            
        } catch(Exception e) {
            throw new IllegalArgumentException(String.format("Неприпустиме значення dnsName '%s': %s",
                    dnsName, e.getLocalizedMessage()), e);
        }
    }
    
    

    /**
     * Задает код юридической лица ЭДРПОУ (предварительно проводится валидация).
     *
     * @param edrpou    код ЭДРПОУ
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setEDRPOU(String edrpou) throws IllegalArgumentException {
       
        // A null argument fails with NullPointerException. Only the length is checked, not the
        // characters: "12345678" is accepted and "1234567" is rejected.
        edrpou = edrpou.trim();
        if(edrpou.isEmpty())
            throw new IllegalArgumentException("Пусте значення ЄДРПОУ.");
        
        if(edrpou.length() < 8 || edrpou.length() > 10)
            throw new IllegalArgumentException("Неприпустима довжина номера ЄДРПОУ: " + edrpou);
               
        this.edrpou = edrpou;
        return this;
    }

    /**
     * Задает код налогоплательщика ДРФОУ.
     * Предварительно проводится валидация.
     * 
     * 
     * 
     *
     * @param drfou    код налогоплательщика ДРФОУ
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setDRFOU(String drfou) throws IllegalArgumentException {
        
        drfou = drfou.trim();
        
        if(drfou.isEmpty())
            throw new IllegalArgumentException("Пусте значення ДРФОУ.");
        
        // The value is checked for emptiness before transliteration and stored only in
        // transliterated form.
        this.drfou = UAToLatin.transliterateToLatin(drfou, true);
        return this;
    }

    /**
     * Задает номер ЕДДР клиента.
     * Предварительно проводится валидация номера ЕДДР.
     * 
     * 
     *
     * @param eddrun    номер ЕДДР физлица
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setEDDRUN(String eddrun) throws IllegalArgumentException {
        
        eddrun = eddrun.trim();
        
        if(eddrun.isEmpty())
            throw new IllegalArgumentException("Пусте значення номера ЄДДР.");
        
        // Length and character set are the only checks; for example, "19900101-12345" has 14
        // PrintableString characters and is accepted.
        if(eddrun.length() != 14) {
            throw new IllegalArgumentException("Неприпустима довжина номера ЄДДР.");
        }

        if(!DERPrintableString.isPrintableString(eddrun)) {
            throw new IllegalArgumentException("Неприпустимий формат номера ЄДДР.");
        }
        
        this.eddrun = eddrun;
        return this;
    }

    
    /**
     * Задает данные паспорта.
     * 
     * 
     * 
     * 
     * 
     * 
     * 
     *
     * @param passport    серия и номер паспорта
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setPassport(String passport) throws IllegalArgumentException {
        
        passport = passport.trim();
        
        if(passport.isEmpty())
            throw new IllegalArgumentException("Пусте значення номера паспорта.");
      
        // No format check beyond non-emptiness; build uses this raw value in the passport
        // attribute.
        this.passport = passport;
        return this;
    }
    
    
    /**
     * Пароль, применяемый при запросе на отзыв сертификата 
     * (для решения проблемы аутентификации отзыывающего)
     * 
     * Пустое значение сбрасывает пароль.
     *
     * @param password    пароль
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setChallengePassword(String password) throws IllegalArgumentException {
        
        // A null argument fails with NullPointerException; a blank one resets the password to
        // null, so build adds no attribute.
        password = password.trim();
       
        if(!password.isEmpty())
        {
            this.challengePassword = password;
        } else
            this.challengePassword = null;
             
        return this;
    }
    
    
    /**
     * Добавляет телефоны-идентификаторы владельца сертификата.
     * Существующые значения будут удалены.
     * 
     * 
     *
     * @param phoneNumbers  add hone number identifiers to certificate
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setTelephoneNumber(Set<? extends String> phoneNumbers) {
        
        // Clearing comes first, so a set that holds only blank strings leaves no numbers and build
        // writes no phone attribute.
        telephoneNumbers.clear();
        
        for(String telephone : phoneNumbers) {
            // Entries are trimmed before they are added, so "123 " and "123" collapse into one
            // number.
            telephone = telephone.trim();
            if(!telephone.isEmpty()) {
                telephoneNumbers.add(telephone);
            }
        }

        return this;
    }    
    
    

    
    /**
     * Задает телефон владельца сертификата.
     * Существующие телефоны будут удалены.
     * 
     * 
     *
     * @param telephoneNumber  adds telephone identifier to certificate
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setTelephoneNumber(String telephoneNumber) {
        
        // Replaces every number set earlier, including those from the Set overload; a blank
        // argument clears them all.
        telephoneNumbers.clear();
        
        String phone = telephoneNumber.trim();
        if(!phone.isEmpty()) {
            telephoneNumbers.add(phone);
        }

        return this;
    }
     
    
    
    
    /**
     * Задает внешний идентификатор пользователя
     * 
     * 
     *
     * @param externalUserId   внешний идентификатор пользователя
     * 
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setExternalUserId(String externalUserId) throws IllegalArgumentException {
        
        // A null argument fails with NullPointerException; a blank one is rejected instead of
        // clearing an earlier value.
        externalUserId = externalUserId.trim();
        
        if(externalUserId.isEmpty())
            throw new IllegalArgumentException("Пусте значення зовнішнього ідентифікатора.");
      
        this.externalUserId = externalUserId;
        return this;
    }
    
    /**
     * Задает опцию "цифровой штамп" .
     * 
     * 
     *
     * @param enabled     поддержка "цифровой штамп"
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setDigitalStamp(boolean enabled) {
        
        // createExtendedKeyUsage builds a new set on each build, so switching this back to false
        // also removes the stamp purpose.
        digitalStamp = enabled;

        return this;
    }

    /**
     * Устанавливает фактические данные владельца сертификата.
     *
     * @param subject       фактические данные владельца сертификата \ субъекта сертификата
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder setSubjectName(X500Principal subject) {
        
        if(null == subject)
            throw new NullPointerException();
        
        // Only the reference is stored; build reads its RDNs and country code when it runs.
        this.subject = subject;
        return this;
    }

    
    
    /**
     * Задает расширенные ключевые назначения.
     *
     * Некоторые расширенные ключевые назначения являются зарезервированными и не могут быть использованы.
     *
     * @param userExtendedKeyUsages             расширенные ключевые назначения
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException при некорректных значениях OID
     * @throws NullPointerException при значении null
     */
    public CertificateRequestParametersBuilder setUserExtendedKeyUsages(Collection<String> userExtendedKeyUsages) throws IllegalArgumentException {
                
        // Each call replaces the earlier key purposes rather than adding to them.
        this.userExtendedKeyUsages.clear();
        
        Iterator<String> it = userExtendedKeyUsages.iterator();
        while(it.hasNext()) {
            String oidStr = it.next();
            KeyPurposeId keyPurpose;
            try {
                // A malformed OID string is rethrown as IllegalArgumentException, with the string
                // in the message.
                keyPurpose = new KeyPurposeId(oidStr);
            } catch(Exception e) {
                throw new IllegalArgumentException("Неприпустимий формат OID розширеного призначення ключа: " + oidStr, e);
            }
            
            boolean addKeyPurpose = true;
            // Order of the decision: the override set wins; otherwise the deny set or a
            // string-prefix match on cipherBaseOid marks the OID as disallowed.
            if(!forciblyAllowedUserExtendedKeyUsages.contains(keyPurpose.getId()))
            {
                if(disallowedUserExtendedKeyUsages.contains(keyPurpose.getId()) ||
                   keyPurpose.getId().startsWith(DSTUObjectIdentifiers.cipherBaseOid.getId())) {
                    // The flag starts as false, so by default the first disallowed OID ends the
                    // call with an exception.
                    if(!silentlyIgnoreDisallowedKeyPurposeId) {
                        throw new IllegalArgumentException("Недозволене розширене призначення ключа: " + keyPurpose); 
                    } else {
                        addKeyPurpose = false;
                    }
                }
            }
            
            if(addKeyPurpose) {
                this.userExtendedKeyUsages.add(keyPurpose);
            }
        }
        
        return this;
    }
    
    /**
     * Устанавливает пользовательские расширения запроса на сертификат.
     * 
     * Зарезервированные расширения не могут быть заданы пользователем.
     * 
     *
     * @param userExtensions             пользовательские расширения в кодировке binary DER
     * @return объект CertificateRequestParametersBuilder
     * @throws IllegalArgumentException если один из параметров указан неверно
     * @throws NullPointerException при значении null
     */
    public CertificateRequestParametersBuilder setUserExtensions(Map<String, byte[]> userExtensions) throws IllegalArgumentException {
        
        // Each call replaces the earlier user extensions.
        this.userExtensions.clear();
        
        Iterator<Map.Entry<String, byte[]>> it = userExtensions.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, byte[]> entry = it.next();
            
            ASN1ObjectIdentifier oid;
            try {
                oid = new ASN1ObjectIdentifier(entry.getKey());
            } catch(Exception e) {
                throw new IllegalArgumentException("Неприпустимий формат OID розширення: " + entry.getKey(), e);
            }
            
            boolean prohibitedExtension = false;
            
            // Same order as for key purposes: the override set first, then the deny set or the
            // cipherBaseOid string prefix.
            if(!forciblyAllowedUserExtensions.contains(oid.getId()))
            {
                if(disallowedUserExtensions.contains(oid.getId()) ||
                   oid.getId().startsWith(DSTUObjectIdentifiers.cipherBaseOid.getId()))
                {
                    prohibitedExtension = true;
                }
            }
            
            if(prohibitedExtension)
            {
                // The flag starts as true, so a disallowed extension is skipped by default rather
                // than reported.
                if(!silentlyIgnoreDisallowedExtensions) {
                    throw new IllegalArgumentException("Недозволене користувацьке розширення: " + oid.getId());
                } else {
                    // просто молча игнорируем
                    continue;
                }
            }
            
            // The value is checked only after the deny test, so a disallowed extension with an
            // empty value is skipped without an error, while an allowed one with an empty value is
            // rejected.
            byte[] value = entry.getValue();
            if(null == value || value.length == 0)
                throw new IllegalArgumentException("Неприпустиме значення користувацького розширення: " + oid.getId());
            
            // Stored as a non-critical extension whose bytes go into an OCTET STRING as given;
            // they are not parsed as DER here.
            this.userExtensions.put(oid, new X509Extension(false, new DEROctetString(value)));
            
        }
        
        return this;
    }
    
    /**
     * Задеает поддержку данных для TLS
     * Тип поддержки указан в tlsType
     * 
     * По умолчанию поддержка TLS не включена.
     * 
     *
     * @param tlsType             Тип поддержки данных TLS
     * @return объект CertificateRequestParametersBuilder
     */
    public CertificateRequestParametersBuilder enableTLS(CertificateRequestParameters.TLSSupportType tlsType) {
        // Objects.requireNonNull throws NullPointerException for null, so the default NONE can
        // only be replaced by another value.
        this.tlsSupport = Objects.requireNonNull(tlsType);
        return this;
    }
    
    
    /**
     * Returns a new set on each call: the user key purposes in order, then the stamp purpose when
     * digitalStamp is set. Because it is added here, the stamp purpose never goes through the deny
     * filter, and building it never changes the builder's own set.
     */
    private LinkedHashSet<KeyPurposeId> createExtendedKeyUsage() {
        
        LinkedHashSet<KeyPurposeId> extendedKeyUsages = new LinkedHashSet<>();
    
        extendedKeyUsages.addAll(this.userExtendedKeyUsages);
        
        if(digitalStamp) {
            extendedKeyUsages.add(new KeyPurposeId(DSTUObjectIdentifiers.UAExtKeyUsage_Stamp.getId()));
        }

        return extendedKeyUsages;
    }
    
    
    /**
     * Returns cryptographic policy that will be applied to certificate issuance
     * according to these parameters.
     * 
     * @return cryptographic policy that will be applied to certificate issuance
     */
    public CryptoPolicy getCryptoPolicy() {
        return this.cryptoPolicy;
    }
    
    /**
     * Sets new cryptographic policy to apply when creating certificate signing request.
     * 
     * @param cryptoPolicy new cryptographic policy
     * @return link to this builder
     */
    public CertificateRequestParametersBuilder setCryptoPolicy(CryptoPolicy cryptoPolicy) {
        // Null resets to the default policy instead of being stored; the policy in place when
        // build runs is the one that steers key algorithm translation.
        if(null == cryptoPolicy) {
            this.cryptoPolicy = CryptoPolicy.getDefaultPolicy();
        } else {
            this.cryptoPolicy = cryptoPolicy;
        }
        return this;
    }
    
    
    
    /**
     * Создает объект CertificateRequestParameters
     *
     * @return объект CertificateRequestParameters.
     * @throws IllegalStateException если не все обязательные данные были заданы
     */
    public CertificateRequestParameters build() throws IllegalStateException {
        
        
        // The country code is embedded in every identifier value below; for example, with "UA" and
        // DRFOU "1234567890" the serial number becomes "TINUA-1234567890".
        String countryCode = X509NameUtils.getCountryCode(subject);
        
        // по умолчанию код страны - UA
        if(null == countryCode)
            countryCode = "UA";
        
        
        ArrayList<QCStatement> qcStatements = new ArrayList<>();
        // The new name uses RFC4519Style, and the subject's RDNs come first so that the identifier
        // RDNs added later end up after them.
        X500NameBuilder nameBuilder = new X500NameBuilder(RFC4519Style.INSTANCE);
        
        X500Name x500Name = X509NameUtils.toX500Name(subject);
        
        // Each RDN is copied with all its type-value pairs, so multi-valued RDNs in the subject
        // stay multi-valued.
        RDN[] x500rdns = x500Name.getRDNs();
        for(RDN x500rdn : x500rdns)
            nameBuilder.addMultiValuedRDN(x500rdn.getTypesAndValues());
        
        
        // These checks cover the state that setCertificateTemplate sets; the key map check also
        // catches a builder whose map is still the empty map from the constructor.
        if(null == certTemplate)
            throw new IllegalStateException("Не заданий шаблон сертифіката.");
        
        if(null == profile)
            throw new IllegalStateException("Не заданий ідентифікатор профіля сертифіката.");
        
        if(null == keyGenAlgorithmMap || keyGenAlgorithmMap.isEmpty())
            throw new IllegalStateException("Не заданий алгоритм генерації ключа.");
        
        
        
        // Starts from a copy so that build never changes the builder's user extensions; later puts
        // with an equal OID replace entries in place.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions = new LinkedHashMap<>(this.userExtensions);
 
        // subjectAltName
        if(!subjectAltNames.isEmpty()) {
            // All SAN entries go into one GeneralNames sequence in insertion order, inside a
            // non-critical extension.
            ASN1EncodableVector v = new ASN1EncodableVector();
            for(GeneralName genName : subjectAltNames) {
                v.add(genName);
            }
            DERSequence seq = new DERSequence(v);
            extensions.put(X509Extension.subjectAlternativeName, new X509Extension(false, new DEROctetString(seq)));
        }
       
       // Always added, whatever the user input: the profile id wrapped in a SEQUENCE, DER-encoded
       // and put into an OCTET STRING.
       extensions.put(DSTUObjectIdentifiers.ext_cipher_profile, new X509Extension(false, new DEROctetString(new DERSequence(profile.getProfileId()).getDEREncoded())));
       
       // создание Subject Directory Attributes
       Vector<Attribute> subjectDirAttrsVector = new Vector<>();
       // These lists become at most two extra RDNs, one multi-valued organizationIdentifier RDN
       // and one multi-valued serialNumber RDN.
       ArrayList<AttributeTypeAndValue> serialNumberAtvList = new ArrayList<>();
       ArrayList<AttributeTypeAndValue> oIdAtvList = new ArrayList<>();
       
       // These flags decide which QC statements are emitted; both can be true when personal and
       // EDRPOU identifiers are all set.
       boolean naturalPerson = false;
       boolean legalPerson = false;
       
       if(drfou != null) {
            
            // DRFOU always yields both a directory attribute and a TIN serial number, and it
            // always marks the subject as a natural person.
            subjectDirAttrsVector.add(new Attribute(DSTUObjectIdentifiers.DRFOU_Code, new DERSet(DERStringFactory.getInstancePrintableorUTF8(drfou))));
            
            // TIN - Tax Identification Number
            String s = String.format("TIN%s-%s", countryCode, drfou);
            serialNumberAtvList.add(new AttributeTypeAndValue(BCStyle.SERIALNUMBER, new DERPrintableString(s)));
            
            naturalPerson = true;
       }
       
       if(edrpou != null) {

            subjectDirAttrsVector.add(new Attribute(DSTUObjectIdentifiers.EDRPOU_Code, new DERSet(DERStringFactory.getInstancePrintableorUTF8(edrpou))));
            
            
            
            // For example, EDRPOU "12345678" with country "UA" gives the organizationIdentifier
            // "NTRUA-12345678".
            String s = String.format("NTR%s-%s", countryCode, edrpou);
            oIdAtvList.add(new AttributeTypeAndValue(X509NameUtils.organizationIdentifier,  new DERPrintableString(s)));
            
            legalPerson = true;
       }
       
       if(eddrun != null) {

            // The EDDR attribute is always written, but the PNO serial number and the
            // natural-person mark depend on the include flag.
            subjectDirAttrsVector.add(new Attribute(DSTUObjectIdentifiers.id_ce_EDDRUN, new DERSet(DERStringFactory.getInstancePrintableorUTF8(eddrun))));
            
            if(getIncludeEDDRUNInSubjectIdInfo()) {
                // PNO - Personal Number
                String s = String.format("PNO%s-%s", countryCode, eddrun);
                serialNumberAtvList.add(new AttributeTypeAndValue(BCStyle.SERIALNUMBER, new DERPrintableString(s)));

                naturalPerson = true;
            }

       }
       
       if(passport != null) {
            
            // The attribute keeps the passport as entered; only the PAS serial number uses the
            // transliterated form.
            subjectDirAttrsVector.add(new Attribute(DSTUObjectIdentifiers.passport, new DERSet(DERStringFactory.getInstance(passport))));
            
            if(includePassportInSubjectIdInfo) {
                // PAS - Passport Number
                String passportLatin = UAToLatin.transliterateAbbreviationToLatin(passport);
                String s = String.format("PAS%s-%s", countryCode, passportLatin);
                serialNumberAtvList.add(new AttributeTypeAndValue(BCStyle.SERIALNUMBER, new DERPrintableString(s)));

                naturalPerson = true;
            }
        }
       
       if(externalUserId != null) {
            // The external id is written only as a directory attribute.
            subjectDirAttrsVector.add(new Attribute(DSTUObjectIdentifiers.extUserID, new DERSet(DERStringFactory.getInstance(externalUserId))));
       }       
       
       if(null != telephoneNumbers && !telephoneNumbers.isEmpty()) {
           
           // One attribute holds all numbers as a SET of strings, one value per number.
           ASN1EncodableVector v = new ASN1EncodableVector();
            for(String telephone : telephoneNumbers) {
                ASN1Encodable enc = DERStringFactory.getInstancePrintableorUTF8(telephone);
                v.add(enc);
            }
            subjectDirAttrsVector.add(new Attribute(DSTUObjectIdentifiers.id_at_telephoneNumber,
                                                    new DERSet(v)));
            
       }
       
       // The extension is written only if at least one attribute exists, with the attributes in
       // the order DRFOU, EDRPOU, EDDR, passport, external id, phones.
       if(!subjectDirAttrsVector.isEmpty()) {
            SubjectDirectoryAttributes subjectDirAttrs = new SubjectDirectoryAttributes(subjectDirAttrsVector);
            extensions.put(X509Extension.subjectDirectoryAttributes, new X509Extension(false, new DEROctetString(subjectDirAttrs.getDEREncoded())));
       }
       
       
       X509AttributeSet attributes = new X509AttributeSet();

       // The challenge password goes into the request attributes, not into the extensions.
       if(null != this.challengePassword) {
           ASN1Encodable enc = DERStringFactory.getInstancePrintableorUTF8(this.challengePassword);

           X509Attribute attr = new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, enc);
           attributes.add(attr);
       }
       
       // The organizationIdentifier RDN is added before the serialNumber RDN, so both come after
       // the copied subject RDNs in that order.
       if(!oIdAtvList.isEmpty()) {
           nameBuilder.addMultiValuedRDN(oIdAtvList.toArray(new AttributeTypeAndValue[oIdAtvList.size()]));
       }
       
       // All serial numbers share one multi-valued RDN; for example, TIN, PNO and PAS values
       // together form a single RDN with three values.
       if(!serialNumberAtvList.isEmpty()) {
           nameBuilder.addMultiValuedRDN(serialNumberAtvList.toArray(new AttributeTypeAndValue[serialNumberAtvList.size()]));
       }
       
       
       
       // When both kinds of person apply, the natural-person statement comes before the
       // legal-person one.
       if(naturalPerson)
       {
            QCStatement qc = new QCStatement(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2,
                    new SemanticsInformation(QCStatementOids.id_etsi_qcs_semanticsId_Natural));
            qcStatements.add(qc);
       }

       if(legalPerson)
       {
            QCStatement qc = new QCStatement(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2,
                    new SemanticsInformation(QCStatementOids.id_etsi_qcs_semanticsId_Legal));
            qcStatements.add(qc);
       }
       
       // Each statement uses pkixQCSyntax-v2 with its semantics id, and all of them go into one
       // non-critical qcStatements extension.
       if(!qcStatements.isEmpty()) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for(QCStatement qc : qcStatements) {
                v.add(qc);
            }
            DERSequence seq = new DERSequence(v);
            X509Extension ext = new X509Extension(false, new DEROctetString(seq.getDEREncoded()));
            extensions.put(QCStatementOids.id_pe_qcStatements, ext);
       }

       
       Map<KeyType, ? extends KeyGenAlgorithm> modKeyGenAlgMap;
       try {
           // Translation runs only here, with the policy that is current at build time; an
           // unsupported algorithm is reported as IllegalStateException.
           modKeyGenAlgMap = translateKeyGenAlgMap(keyGenAlgorithmMap);
       } catch (CCX509UnsupportedAlgorithmException ex) {
           throw new IllegalStateException(ex.getMessage(), ex);
       }

       X500Name newSubject = nameBuilder.build();

       // The caller's X500Principal is not returned; the result carries this rebuilt name with the
       // added RDNs.
       X500Principal effectiveSubject = X509NameUtils.toX500Principal(newSubject);

       Set<KeyPurposeId> extendedKeyUsage = createExtendedKeyUsage();

       // build assigns no fields, so the builder can be changed and built again; extended key
       // usages are passed separately from the extension map.
       return new CertificateRequestParameters(certTemplate, profile, effectiveSubject, extendedKeyUsage,
               extensions, attributes, digitalStamp, tlsSupport, modKeyGenAlgMap, cryptoPolicy);
    
    }
    
}
