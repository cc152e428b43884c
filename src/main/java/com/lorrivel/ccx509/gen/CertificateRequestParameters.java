package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.gen.CertificateTemplateImpl;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * Параметры запроса на сертификат.
 */
public class CertificateRequestParameters {
    /**
     * Client and server roles for TLS; NONE means neither is requested.
     */
    public static enum TLSSupportType {
        NONE,
        TLS_CLIENT,
        TLS_SERVER,
        TLS_CLIENT_SERVER
    }

    private X500Principal subject;
    private Set<KeyPurposeId> userExtendedKeyUsage;
    private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions;
    private X509AttributeSet attributes;
    
    private final boolean digitalStamp;
    private final TLSSupportType tlsSupport;
    private final CertificateTemplateImpl certTemplate;
    private final CertificateTemplateImpl.ProfileDescriptor profile;
	private final Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap;
    private final CryptoPolicy cryptoPolicy;
    
    /**
     * Copy constructor. Extended key usage, extensions and attributes are copied into new
     * collections so the copy can change them independently; the template, profile, algorithm map
     * and policy are shared with the source.
     */
    public CertificateRequestParameters(CertificateRequestParameters right) {
    	subject = right.subject;
    	// Read from the field directly, so the source's set must be non-null.
    	userExtendedKeyUsage = new LinkedHashSet<KeyPurposeId>(right.userExtendedKeyUsage);
    	extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(right.getExtensions());
    	attributes = new X509AttributeSet(right.getAttributes());
    	digitalStamp = right.digitalStamp;
    	tlsSupport = right.tlsSupport;
    	certTemplate = right.certTemplate;
    	profile = right.profile;
    	keyGenAlgorithmMap = right.keyGenAlgorithmMap;
    	cryptoPolicy = right.cryptoPolicy;
    }
    
    CertificateRequestParameters(CertificateTemplateImpl certTemplate, CertificateTemplateImpl.ProfileDescriptor profile,
    		X500Principal subject, Set<KeyPurposeId> userExtendedKeyUsage,
    		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions, 
    		X509AttributeSet attributes, boolean digitalStamp, TLSSupportType tlsSupport,
    		Map<KeyType, ? extends KeyGenAlgorithm> keyGenAlgorithmMap, CryptoPolicy cryptoPolicy) 
    {
    	this.subject = subject;
    	// Set and map arguments must be non-null; attributes may be null and then become an empty
    	// set.
    	this.userExtendedKeyUsage = new LinkedHashSet<KeyPurposeId>(userExtendedKeyUsage);
    	this.extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(extensions);
    	this.attributes = new X509AttributeSet();
    	if(null != attributes) this.attributes.addAll(attributes);
    	this.digitalStamp = digitalStamp;
    	this.tlsSupport = tlsSupport;
    	this.certTemplate = certTemplate;
    	this.profile = profile;
        // The map is stored as given and not copied, so later changes to it by the caller are
        // visible here.
        this.keyGenAlgorithmMap = keyGenAlgorithmMap;
    	this.cryptoPolicy = cryptoPolicy;
    }

    /**
     * Шаблон сертификата.
     * @return Шаблон сертификата.
     */
    public CertificateTemplate getTemplate() {
    	return certTemplate;
    }
    
    /**
     * Профиль сертификата.
     * @return Профиль сертификата.
     */
    public CertificateProfile getProfile() {
    	return profile;
    }

    /**
     * X500Principal субъекта.
     * @return X500Principal субъекта.
     */
    public X500Principal getSubject() {
        return subject;
    }

    /**
     * Дополнительные расширения сертификата.
     * @return Расширения сертификата.
     */
    public LinkedHashMap<ASN1ObjectIdentifier, X509Extension> getExtensions() {
        // Returns the internal map itself, so changes by the caller change these parameters.
        return extensions;
    }

    /**
     * Расширение <i>Extended Key Usage</i>, помещаемое в запрос на сертификат.
     * @return Расширение Extended Key Usage.
     */
    public Set<KeyPurposeId> getExtendedKeyUsage() {
    	// Returns the internal set; edits go straight into the request.
    	return userExtendedKeyUsage;
    }
    
    /**
     * Атрибуты, помещаемые в запрос на сертификат.
     * @return Атрибуты запроса.
     */
    public X509AttributeSet getAttributes() {
    	return attributes;
    }
    
    /**
     * Признак цифрового штампа.
     * @return <b>True</b> в случае, если установлен признак цифрового штампа.
     */
    public boolean isDigitalStamp() {
    	return digitalStamp;
    }
    
    /**
     * Признак поддержки TLS.
     * @return Поддержка TLS (клиент и/или сервер или ничего не указано).
     */
    public TLSSupportType getTLSSupport() {
    	return tlsSupport;
    }
    
    /**
     * Получить билдер (строитель) параметров запроса на сертификат.
     * @return Билдер параметров запроса на сертификат.
     */
    public static CertificateRequestParametersBuilder getBuilder() {
        return new CertificateRequestParametersBuilder();
    }
    
    /**
     * Алгоритм генерации ключей указанного типа.
     * @param keyType Тип ключей. Указывается явно через перечисление {@linkplain KeyType}.
     * @return Алгоритм генерации ключей.
     */
    public KeyGenAlgorithm getKeyGenAlgorithm(KeyType keyType) {
    	// Returns null for a key type that has no entry in the map.
    	return keyGenAlgorithmMap.get(keyType);
    }

    public final CryptoPolicy getCryptoPolicy() {
    	return cryptoPolicy;
    }
}
