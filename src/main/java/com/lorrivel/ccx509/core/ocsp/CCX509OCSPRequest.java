package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateManager;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPRequest;
import ply.bouncycastle.asn1.ocsp.Request;
import ply.bouncycastle.asn1.ocsp.TBSRequest;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * OCSP запит.
 */
public class CCX509OCSPRequest extends ASN1Encodable {
	
	private OCSPRequest m_request;

    private boolean cacheable;
    
    private final ArrayList<OcspCertID> certIdList = new ArrayList<OcspCertID>();
    
    /**
     * Мінімально допустима дата producedAt у відповіді OCSP.
     */
    private Date minimumRequiredOcspRespProducedAt = null;

	/**
	 * Factory rules: null gives null, an existing instance is returned as it is, and a sequence or
	 * byte array is parsed. Any other type throws IllegalArgumentException.
	 */
	public static CCX509OCSPRequest getInstance (Object aObject) {
		if (null == aObject) {
            return null;
        }
        if (aObject instanceof CCX509OCSPRequest) {
            return (CCX509OCSPRequest)aObject;
        }
        if (aObject instanceof ASN1Sequence) {
            return new CCX509OCSPRequest((ASN1Sequence)aObject);
        }
        if (aObject instanceof byte[]) {
            return new CCX509OCSPRequest((byte[])aObject);
        }
        
        throw new IllegalArgumentException(
        		"CCX509OCSPRequest: непідтримуваний об'єкт у фабриці: " +  aObject.getClass().getName());
	}

    /**
     * This method allows to determine if the OCSP response containing this OCSP Request can be cached on an OCSP Server.
     * @param ocspReq - A request to determine cacheability from.
     * @return true if the request can have its response cached by a caching OCSP proxy; false if it should not be cached.
     */
    private static final boolean isCacheableRequest(OCSPRequest ocspReq) {
        
        // The request counts as cacheable unless a check-time extension is present, either the
        // top-level id_iit_ocsp_time or a per-request id_ocsp_time. Any parse error makes it
        // non-cacheable.
        TriStateBoolean cacheable = TriStateBoolean.TRUE;
    
        // Check the requestExtensions element.
        X509Extensions requestExtensions = ocspReq.getTbsRequest().getRequestExtensions();
        if (null != requestExtensions && null != requestExtensions.getExtension(id_iit_ocsp_time)) {
            cacheable = TriStateBoolean.FALSE;
        }
        
        // Check the singleRequestExtensions sub-elements of each request in the requestList element.
        if (cacheable.asBoolean(true)) {
            try {
                ASN1Sequence req_list = ocspReq.getTbsRequest().getRequestList();
                for (int i = 0; i < req_list.size(); ++i) {
                    DEREncodable dereq = req_list.getObjectAt(i);
                    Request req = Request.getInstance(dereq);
                    requestExtensions = req.getSingleRequestExtensions();
                    if (null != requestExtensions && null != requestExtensions.getExtension(id_ocsp_time)) {
                        cacheable = TriStateBoolean.FALSE;
                    }
                }
            } catch (Exception e) {
                // On any error, assume it's not cacheable.
                cacheable = TriStateBoolean.FALSE;
            }
        }
        
        return cacheable.asBoolean();
    }
    
    /**
     * Besides working out cacheability, this fills certIdList, so it must run exactly once per
     * parsed request or the IDs would be duplicated.
     */
    private final boolean parseCacheableInfo() {
        
        TriStateBoolean cacheable = TriStateBoolean.TRUE;
    
        // Check the requestExtensions element.
        X509Extensions requestExtensions = m_request.getTbsRequest().getRequestExtensions();
        if (null != requestExtensions && null != requestExtensions.getExtension(id_iit_ocsp_time)) {
            cacheable = TriStateBoolean.FALSE;
        }
        
        // Check the singleRequestExtensions sub-elements of each request in the requestList element.
        {
            ASN1Sequence req_list = m_request.getTbsRequest().getRequestList();
            for (int i = 0; i < req_list.size(); ++i) {
                DEREncodable dereq = req_list.getObjectAt(i);
                Request req = Request.getInstance(dereq);
                // A malformed entry fails the whole construction, and the message gives the
                // entry's index.
                if (null == req) {
                    throw new IllegalArgumentException(String.format(
                            "Помилка у форматі структури Request (індекс %d) запиту до OCSP.", i));
                }
                OcspCertID certId = OcspCertID.getInstance(req.getReqCert());
                certIdList.add(certId);
                requestExtensions = req.getSingleRequestExtensions();
                if (null != requestExtensions && null != requestExtensions.getExtension(id_ocsp_time)) {
                    cacheable = TriStateBoolean.FALSE;
                }
            }
        }
        
        return cacheable.asBoolean();
    }

	/**
	 * Создает запрос из DER-сериализации.
	 */
	public CCX509OCSPRequest (byte[] der_bytes) {
		try {
            // Only the first ASN.1 object is read, and it must be a SEQUENCE. Read and cast
            // failures are both reported as IllegalArgumentException.
            ASN1InputStream ais =  new ASN1InputStream(der_bytes);
            DERObject aObj = ais.readObject();
            ais.close();
			if (null == aObj) {
				throw new IllegalArgumentException("Неприпустимий формат запиту до OCSP.");
			}
            if (!(aObj instanceof ASN1Sequence)) {
		        throw new IllegalArgumentException(
		        		"CCX509OCSPRequest: невірний об'єкт у запиті: " +  aObj.getClass().getName());
            }
			m_request = new OCSPRequest((ASN1Sequence) aObj);
            cacheable = parseCacheableInfo();
		} catch (IOException e) {
	        throw new IllegalArgumentException(
	        		"CCX509OCSPRequest: неприпустимий формат запиту.");
		} catch (ClassCastException e) {
	        throw new IllegalArgumentException(
	        		"CCX509OCSPRequest: неприпустимий формат запиту.");
		}
	}
	
	/**
	 * Создает запрос из ASN1Sequence
	 */
	public CCX509OCSPRequest (ASN1Sequence aSequence) {
        try {
			m_request = new OCSPRequest(aSequence);
            cacheable = parseCacheableInfo();
		} catch (ClassCastException e) {
	        throw new IllegalArgumentException(
	        		"CCX509OCSPRequest: неприпустимий формат запиту.");
		}
	}
	
	/**
	 * Создает запрос зная сертификат
	 * @param cprov Хранилище сертификатов.
	 * @param checkCert Проверяемый сертификат.
	 * @param nonce_required Указывает необходимость случайного числа в запросе.
	 */
	public CCX509OCSPRequest (CCX509CertificateManager cprov, CCX509Certificate checkCert, Date aCheckTime,
            boolean nonce_required)
            throws CCX509CertificateLoadException, CCX509UnsupportedAlgorithmException {
		// A root certificate is its own issuer. Otherwise the issuer is loaded from the store by
		// the issuer key identifier.
		this(OcspCertID.getInstance(checkCert,
                checkCert.isRoot() ? checkCert : cprov.loadCertificate(checkCert.getIssuerKeyId())),
                aCheckTime, nonce_required);
	}
	
	/**
	 * Создает запрос зная сертификат и сертификат издателя.
	 * @param checkedcert Проверяемый сертификат.
	 * @param issuercert Сертификат издателя.
	 * @param nonce_required Указывает необходимость случайного числа в запросе.
	 */
	public CCX509OCSPRequest (CCX509Certificate checkedcert, CCX509Certificate issuercert,
            Date aCheckTime, boolean nonce_required) throws CCX509UnsupportedAlgorithmException {
		this(OcspCertID.getInstance(checkedcert, issuercert), aCheckTime, nonce_required);
	}
	
	/**
	 * Создает запрос с помощью отдельных аргументов.
     * @param algid
     * @param aissuer
     * @param serial
     * @param subjkeyid
     * @param nonce_required
     * @throws CCX509UnsupportedAlgorithmException
     */
	public CCX509OCSPRequest (AlgorithmIdentifier algid, X500Principal aissuer,
            BigInteger serial, KeyIdentifier subjkeyid, Date aCheckTime, boolean nonce_required)
            throws CCX509UnsupportedAlgorithmException {
		this(OcspCertID.getInstance(algid, aissuer, serial, subjkeyid),
                aCheckTime, nonce_required);
	}
	
	/**
	 * Создает запрос в OCSP с использованием объекта CertID и даты проверки.
     * @param cert_id
     * @param use_nonce
     */
	public CCX509OCSPRequest (CertID cert_id, Date aCheckTime, boolean use_nonce) {
        // The check time is written twice: as id_ocsp_time inside the single request and as
        // id_iit_ocsp_time at the top level. A null time adds neither and marks the request
        // non-cacheable.
        Date currentTime = aCheckTime;
		Request one_req = createOneRequest(cert_id, currentTime);
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(one_req);
		DERSequence requests = new DERSequence(vector);
		GeneralName requestor_name = null;
		X509Extensions extensions = null;
		X509ExtensionsGenerator extgen = new X509ExtensionsGenerator();
        
        TriStateBoolean cacheable = TriStateBoolean.TRUE;
    
		// The nonce is 20 random bytes in a non-critical extension. It does not change
		// cacheability.
		if (use_nonce) {
			SecureRandom randgen = new SecureRandom();
			byte[] nbytes = new byte [ NONCE_LENGTH ];
			randgen.nextBytes(nbytes);
			extgen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nbytes));
		}
        
        if (null != currentTime) {
            DERGeneralizedTime derTime = new DERGeneralizedTime (currentTime);
            extgen.addExtension(id_iit_ocsp_time, false, derTime);
        } else {
            cacheable = TriStateBoolean.FALSE;
        }

		// When no extension was added, requestExtensions stays absent instead of being an empty
		// sequence.
		if (!extgen.isEmpty()) {
			extensions = extgen.generate();
		}

		TBSRequest tb_request = new TBSRequest(requestor_name, requests, extensions);
		// The request is built with a null signature, so it goes out unsigned.
		m_request = new OCSPRequest(tb_request, null);
        this.cacheable = cacheable.asBoolean(true);
        // This constructor does not call parseCacheableInfo, so the single CertID is added here by
        // hand.
        certIdList.add(OcspCertID.getInstance(cert_id));
	}
	
	public OCSPRequest getRequest() {
        return m_request;
    }

    /**
     * NONCE_LENGTH - nonce length for each request.
     */
    public static final int NONCE_LENGTH = 20;


	/**
	 * id_ocsp_time &ndash; OCSP single request extension OID which carries a GeneralizedTime identifying the check moment.
	 */
	public static final ASN1ObjectIdentifier id_ocsp_time = new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.2.1.14");

    /**
     * id_iit_ocsp_time &ndash; OCSP extension OID which carries a GeneralizedTime identifying current moment in time.
     */
    public static final ASN1ObjectIdentifier id_iit_ocsp_time = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.3.6");
    
    private static Request createOneRequest(CertID cert_id, Date aCheckTime) {
        Request one_req;
        X509Extensions extensions = null;
        if (null != aCheckTime) {
            X509ExtensionsGenerator extgen = new X509ExtensionsGenerator();
            DERGeneralizedTime derTime = new DERGeneralizedTime(aCheckTime);
            // The time is given as its DER encoding, and the generator wraps those bytes as the
            // extension value.
            extgen.addExtension(id_ocsp_time, false, derTime.getDEREncoded());
            extensions = extgen.generate();
        }
        one_req = new Request(cert_id, extensions);
        return one_req;
    }

	@Override
	public DERObject toASN1Object() {
		return m_request.toASN1Object();
	}

    
    /**
     * Returns null when there are no extensions, no nonce, or a malformed one. The value is the
     * DER of the inner OCTET STRING as the generator stored it, so a 20-byte nonce comes back as
     * 22 bytes starting with 04 14.
     */
    public byte[] getNonce() {
        TBSRequest tbs_req = m_request.getTbsRequest();
        X509Extensions exts = tbs_req.getRequestExtensions();
        if (null != exts) {
			X509Extension ext = exts.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		    if (null != ext) {
                try {
                    ASN1OctetString octets = ext.getValue();
                    if (null == octets) {
                        return null;
                    }
                    return octets.getOctets();
                } catch (IllegalArgumentException e) {
            			DebugHelper.println("OCSPRequest: помилка у форматі випадкового параметра nonce");
                		return null;
                } catch (ClassCastException e) {
            			DebugHelper.println("OCSPRequest: помилка у форматі випадкового параметра nonce");
                		return null;
            		}
			}
        }
        return null;
    }

    /**
     * Defines whether the OCSP Response to this OCSP Request may be cached.
     * @return {@code true} if the response may be cached, {@code false} otherwise.
     */
    public final boolean isCacheable() { return cacheable; }

    /**
     * @return An unmodifiable list of OcspCertID instances of this OCSP Request.
     */
    public final List<OcspCertID> getCertIdList() {
        // This is a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(certIdList);
    }
    
    /**
     * @return The minimum required date for {@code ProducedAt} value in an OCSP Response.
     */
    public final Date getMinimumRequiredOcspRespProduceddAt() {
        // Stays null unless it has been set. Nothing in this class sets it on its own.
        return this.minimumRequiredOcspRespProducedAt;
    }
    
    /**
     * Sets the minimum required date for {@code ProducedAt} value in an OCSP Response.
     * @param newValue A date to set the minimum required producedAt value to.
     */
    public final void setMinimumRequireOcspRespProducedAt(Date newValue) {
        this.minimumRequiredOcspRespProducedAt = newValue;
    }
    
    /**
     * Explicitly set cacheability of this CCX509OCSPRequest to some value, may be needed if the request contains some unknown extensions requiring
     * some other value than the default.<p>
     * Do not use unless you know what are you doing.
     * @param enable A value to set the cacheability of this OCSP Request.
     */
    public final void setCacheable(boolean enable) {
        // This overrides the value worked out from the extensions. Later parsing does not
        // recompute it.
        this.cacheable = enable;
    }
    
}
