/*
 * Static helpers that use a PKCS#11 token through an ScmPKCS11Session. They write certificates,
 * list certificates and keys, delete keys and objects, find a known container data object, and
 * rebuild X.509 SubjectPublicKeyInfo values from token attributes. Each method takes the PKCS11
 * wrapper and the session handle from the session, and most of them turn PKCS11Exception into
 * ScmException. Key reading starts in readKeyParameters, which picks the DSTU 4145, RSA or EC
 * parameter reader by CKA_KEY_TYPE. readAscmPublicKeyInfo then fetches the key material and, for
 * an EC-style key with no CKA_ID, computes an identifier and writes it back to the token. Each
 * search runs C_FindObjectsInit, one C_FindObjects and C_FindObjectsFinal in that order, so it
 * returns at most a fixed number of handles.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.utils.ByteArray;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_DATE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.cert.CertificateParsingException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Holds no instance state; all members are static, and the only shared mutable data are the public
 * container-name fields.
 */
public class AscmHelper {
	
	private static final String className = "AscmHelper";

    /**
     * Vendor-defined PKCS#11 codes; CKK_DSTU4145 is compared with CKA_KEY_TYPE in
     * readKeyParameters to route a key to readDSTU4145Parameters.
     */
    public static final long CKK_DSTU4145          = 2151809329L;
    public static final long CKM_DSTU4145_WITH_GOST34311 = 2151809073L;
    public static final long CKM_DSTU4145_KEY_PAIR_GEN = 2151809090L;
	
	/**
	 * The base of the PKCS#11 vendor-defined key-type range (0x80000000); every vendor code in
	 * this class lies above it.
	 */
	public static final long CKK_VENDOR_DEFINED   = 2147483648L;
        
	public static final long CKK_GOST28147         = 2151809297L;	
	public static final long CKK_CIPHER_DSTU7624_128 = 2151809298L;
	public static final long CKK_CIPHER_DSTU7624_256 = 2151809299L;
	public static final long CKK_CIPHER_DSTU7624_512 = 2151809300L;
	public static final long CKK_CIPHER_DSTU7624_128_XTS = 2151809301L;
	public static final long CKK_CIPHER_DSTU7624_256_XTS = 2151809302L;
	public static final long CKK_CIPHER_DSTU7624_512_XTS = 2151809303L;
	public static final long CKK_CIPHER_DSTU7564_256_MAC = 2151809344L;
	public static final long CKK_CIPHER_DSTU7564_384_MAC = 2151809345L;
	public static final long CKK_CIPHER_DSTU7564_512_MAC = 2151809346L;
	
	public static final long CKD_VENDOR_DEFINED         = 2147483648L;
	public static final long CKD_GOST34311_KDF          = 2151809553L;
	public static final long CKD_CIPHER_DSTU7564_256_KDF = 2151809554L;
	public static final long CKD_CIPHER_DSTU7564_384_KDF = 2151809555L;
	public static final long CKD_CIPHER_DSTU7564_512_KDF = 2151809556L;
	
	public static final long CKM_DSTUDH_DERIVE         = 2151809091L;
	public static final long CKM_DSTUDH_COFACTOR_DERIVE = 2151809092L;
	public static final long CKM_GOST28147_KEY_GEN      = 2151809089L;
	public static final long CKM_GOST28147_WRAP         = 2151809046L;
	
	public static final long CKM_CIPHER_DSTU7624_128_KEY_GEN = 2151809093L;
	public static final long CKM_CIPHER_DSTU7624_256_KEY_GEN = 2151809094L;
	public static final long CKM_CIPHER_DSTU7624_512_KEY_GEN = 2151809095L;
	public static final long CKM_CIPHER_DSTU7624_128_XTS_KEY_GEN = 2151809099L;
	public static final long CKM_CIPHER_DSTU7624_256_XTS_KEY_GEN = 2151809100L;
	public static final long CKM_CIPHER_DSTU7624_512_XTS_KEY_GEN = 2151809101L;
	public static final long CKM_CIPHER_DSTU7624_ECB           = 2151809105L;
	public static final long CKM_CIPHER_DSTU7624_CTR           = 2151809106L;
	public static final long CKM_CIPHER_DSTU7624_CFB           = 2151809107L;
	public static final long CKM_CIPHER_DSTU7624_OFB           = 2151809108L;
	public static final long CKM_CIPHER_DSTU7624_CBC           = 2151809109L;
	public static final long CKM_CIPHER_DSTU7624_GCM           = 2151809110L;
	public static final long CKM_CIPHER_DSTU7624_CCM           = 2151809111L;
	public static final long CKM_CIPHER_DSTU7624_KW            = 2151809112L;
	public static final long CKM_CIPHER_DSTU7624_XTS           = 2151809113L;
	public static final long CKM_CIPHER_DSTU7624_CMAC          = 2151809114L;
	public static final long CKM_CIPHER_DSTU7624_CMAC_GENERAL  = 2151809115L;
	public static final long CKM_CIPHER_DSTU7624_GMAC          = 2151809116L;
	public static final long CKM_CIPHER_DSTU7624_CBC_PAD       = 2151809117L;
	public static final long CKM_CIPHER_DSTU7624_KW_PAD        = 2151809118L;
	public static final long CKM_CIPHER_DSTU7624_ECB_ENCRYPT_DATA = 2151809121L;
	public static final long CKM_CIPHER_DSTU7624_CBC_ENCRYPT_DATA = 2151809122L;
	
	public static final long CKA_GOST_SBOXES                         = 2151809809L;

    public static final String CONTAINER_LABEL_CIPHER     = "ascm";
	
	public static final String CONTAINER_LABEL_IIT = "KM AFC6";
	public static final String IIT_ACTIVE_KEY_LABEL_PREFIX = "KM AFD";	
    
    /**
     * A container name is a (CKA_LABEL, CKA_APPLICATION) pair; cipherOldContainerName differs from
     * cipherContainerName only by its application "ccx509".
     */
    public static AscmContainerName cipherContainerName = new AscmContainerName(CONTAINER_LABEL_CIPHER, null);
    public static AscmContainerName cipherOldContainerName = new AscmContainerName(CONTAINER_LABEL_CIPHER, "ccx509");
    public static AscmContainerName iitContainerName = new AscmContainerName(CONTAINER_LABEL_IIT, null);
    /**
     * Default set used by findContainer(session); it is turned into a HashSet, so the order here
     * does not rank matches.
     */
    public static final AscmContainerName[] knownContainerNames = {cipherOldContainerName, cipherContainerName, iitContainerName};
    
    public static final String iitContainerPassword = "<iit-container-password>";


    /**
     * Returns null when the attribute has no value, and text only when pValue is a char[]; any
     * other value type throws IllegalArgumentException. Callers use the null result for a missing
     * CKA_LABEL.
     */
    public static final String safeCharAttrToString(CK_ATTRIBUTE attr) {
    	if (null == attr.pValue) return null;
    	if (attr.pValue instanceof char[]) {
    		return new String((char[])attr.pValue);
    	}
    	throw new IllegalArgumentException("CK_ATTRIBUTE pValue cannot be converted to a String.");
    }
    
    /**
     * Formats one calendar field as at least two ASCII digits; Calendar.MONTH counts from 0, so it
     * is raised by one first. Example: month index 0 gives 1 and then "01"; day 9 gives "09"; day
     * 31 stays "31".
     */
    private static char[] to_char(Calendar cal, int field) {
        int  val = cal.get(field);
        if (field == Calendar.MONTH) val++;
        String s = Integer.toString(val);
        if (s.length() < 2) {
        	s = "0" + s;
	       }
	       return s.toCharArray();
    }
    
    /**
     * Builds a PKCS#11 CK_DATE in the default time zone of Calendar.getInstance(). Example: day 5
     * of month index 2 gives day "05" and month "03". The year is not padded, so only years from
     * 1000 to 9999 give the four characters CK_DATE holds.
     */
    public static CK_DATE to_CK_DATE(Date date) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);  	

    	// Day of month, between 01 and 31 (ASCII)
    	char[] day = to_char(cal, Calendar.DAY_OF_MONTH);
    	// Month of year, between 01 and 12 (ASCII)
    	char[] month = to_char(cal, Calendar.MONTH);
    	// Four digit year ("1900" - "9999") (ASCII)
    	char[] year = Integer.toString(cal.get(Calendar.YEAR)).toCharArray();
    	
    	// CK_DATE carries the three parts as separate char arrays.
    	CK_DATE ckDate = new CK_DATE();
    	ckDate.day   = day;
    	ckDate.month = month;
    	ckDate.year  = year;
    	
    	return ckDate;
    }
    
    /**
     * Asks for the slot's mechanism list, not the session's; the slot id comes from the session.
     * Duplicate codes collapse in the set, and an empty list gives an empty set.
     */
    public static Set<Long> getAvailableMechanisms(ScmPKCS11Session session) throws ScmException {
        try {
        	PKCS11 p11 = session.get_p11();
        	long slotId = session.getSlotId().get_id();
        	
			// A PKCS11Exception here, for example an invalid slot, is turned into ScmException.
			long[] mechs = p11.C_GetMechanismList(slotId);        	
			Set<Long> mechanisms = new HashSet<Long>();
			for (long mech : mechs) {
				mechanisms.add(mech);
			}
			return mechanisms;
	} catch (PKCS11Exception e) {
		throw new ScmException(e);
	}
    }
		
    /**
     * Uses the certificate's own subject key identifier as the CKA_ID that ties the certificate
     * object to a key pair on the token.
     */
    public static AscmCertificate writeCert(ScmPKCS11Session session, CCX509Certificate certificate) throws ScmException {
    	KeyIdentifier keyId = certificate.getSubjectKeyId();
    	return writeCert(session, certificate, keyId);
    }
	
	/**
	 * Builds an X.509 certificate template with CKA_TOKEN true, so the object persists on the
	 * token, and creates it in one C_CreateObject call. hwKeyId becomes CKA_ID, so it should equal
	 * the CKA_ID of the matching key objects for the link to hold. The returned AscmCertificate
	 * pairs the new handle with that id.
	 */
	public static AscmCertificate writeCert(ScmPKCS11Session session, CCX509Certificate certificate, KeyIdentifier hwKeyId) throws ScmException {
        try {
        	CCX509Certificate cert = certificate;
        	PKCS11 p11 = session.get_p11();
        	long session_handle = session.get_session_handle();
            byte[] keyIdBytes = hwKeyId.getBytes();
            byte[] der_cert = cert.getDEREncoded();
            byte[] issuerNameBytes = cert.getIssuerX500Principal().getEncoded();
            byte[] subjectNameBytes = cert.getSubjectX500Principal().getEncoded();
	           
            ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
            // CKA_CLASS
            temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));  
            // CKA_CERTIFICATE_TYPE
            temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509));
            // CKA_TOKEN
            temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));
            // CKA_ID
	        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyIdBytes));
	        // CKA_VALUE
	        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, der_cert));
	        // CKA_PRIVATE
	        if (session.get_media_type() == ScmMediaType.IIT_CRYSTAL1) {
	        	// Only IIT_CRYSTAL1 media gets CKA_PRIVATE true, which under PKCS#11 makes the
	        	// certificate readable only after login; other media keep the token default.
	        	temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true));	
	        }
	        // CKA_ISSUER
	        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, issuerNameBytes));
	        // CKA_SUBJECT
	        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, subjectNameBytes));
	        // Serial Number
	        byte[] der_serialBytes = new DERInteger(cert.getSerialNumber()).getDEREncoded();
	           
	        // CKA_SERIAL_NUMBER takes the full DER INTEGER with tag and length, not the raw serial
	        // bytes.
	        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER, der_serialBytes));
	        
	        // Start/end date
	        Date notBefore = cert.getNotBefore();
	        Date notAfter = cert.getNotAfter();
	        // The validity dates pass through to_CK_DATE, so day boundaries follow the local time
	        // zone.
	        CK_DATE start_date = to_CK_DATE(notBefore);	        	
	        CK_DATE end_date = to_CK_DATE(notAfter);

	        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_START_DATE, start_date));
	        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_END_DATE, end_date));

	        ScmMediaType media_type = session.get_media_type();
	        // Plastic-card media also get a CKA_LABEL made of the hex form of the first 8 bytes of
	        // the key id. An id shorter than 8 bytes makes arraycopy throw
	        // IndexOutOfBoundsException, which is not caught here.
	        if (media_type == ScmMediaType.PLASTICCARD) { 
		        byte[] labelBytes = new byte[8];
		        System.arraycopy(keyIdBytes, 0, labelBytes, 0, labelBytes.length);
		        String label = DSTUUtils.toHex(labelBytes);
		        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label));                
	        }

	        CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
	        // The attributes are passed in the order added; the returned handle is the token's
	        // object handle for later deletion.
	        long cert_handle = p11.C_CreateObject(session_handle, attrs, true);
            return new AscmCertificate(cert_handle, hwKeyId, certificate);
        } catch (PKCS11Exception e) {
        	throw new ScmException(e);
        }
	}
	

	/**
	 * Loads every X.509 certificate object into a map keyed by the AscmCertificate key id. Objects
	 * with no CKA_VALUE are skipped, and entries that fail to parse are logged and skipped. A
	 * later certificate with an equal key id replaces an earlier one. Any token error aborts the
	 * whole read as ScmException.
	 */
	public static Map<KeyIdentifier, AscmCertificate> readCertificates(ScmPKCS11Session session) throws ScmException {

		final String methodName = className+".readCertificates: ";
		
		try {
			HashMap<KeyIdentifier, AscmCertificate> cert_list = 
				new HashMap<KeyIdentifier, AscmCertificate>();
			
            PKCS11 p11 = session.get_p11();
		    long session_handle = session.get_session_handle();
            
            ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>(); 
            // CK_CLASS
            temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));
            // CKA_CERTIFICATE_TYPE
            temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509));
            
            CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);

            // Init, Find and Final must run in this order: PKCS#11 allows one active search per
            // session, and Final ends it so later searches can start. Only the first 1000 handles
            // from this single call are read.
            p11.C_FindObjectsInit(session_handle, attrs, true);
            long[] objects = p11.C_FindObjects(session_handle, 1000);
            p11.C_FindObjectsFinal(session_handle);             
            
            // Each object is queried for its value and its CKA_ID in one call.
            for (int index=0; index<objects.length; index++) {
                long objHandle = objects[index];
                CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[2];

                value_attr[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_VALUE);
                value_attr[1] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID);
                
                p11.C_GetAttributeValue(session_handle, objHandle, value_attr, true);                    
                // A null pValue means the token gave no DER bytes for this object.
                if (value_attr[0].pValue != null) {
                	
                	byte[] cert_bytes = ScmHelper.getAttrByteArray(value_attr[0]);                	
                	if (DebugHelper.debugging())
                	    DebugHelper.println(methodName+"certBytes: "+DSTUUtils.toHex(cert_bytes));
                	
                	try {
                		KeyIdentifier hwKeyId = null;
                		CCX509Certificate cert = CCX509Certificate.getInstance(cert_bytes);
                		// With no CKA_ID on the token, the id falls back to the subject key
                		// identifier inside the certificate.
                		if (value_attr[1].pValue != null) {
                			hwKeyId = new KeyIdentifier(ScmHelper.getAttrByteArray(value_attr[1]));
                		} else {
                			DebugHelper.println(String.format(methodName+"certificate at index %d has not keyId", index));
                			hwKeyId = cert.getSubjectKeyId();
                		}
                		AscmCertificate ascmCert = new AscmCertificate(objHandle, hwKeyId, cert);
                		// IllegalArgumentException is caught together with parse errors, so
                		// malformed DER is logged, not thrown.
                		cert_list.put(ascmCert.getKeyId(), ascmCert);
                	} catch (CertificateParsingException e) {
                		DebugHelper.println(methodName+"error parsing certificate from the media.");
                		DebugHelper.println(e);
                	} catch (IllegalArgumentException e) {
                		DebugHelper.println(methodName+"error parsing certificate from the media.");
                		DebugHelper.println(e);
                	}
                }
            }
            
            return cert_list;
		} catch (PKCS11Exception e) {
			throw new ScmException(e);
		}
	}

	
	/*
	 *   Функция работы с токеном, которая возвращает handle объектов.
	 * Входной filter имплементирует условие AND, поддержка OR не предусмотрена.
	 */
    public static long[] findObjects(ScmPKCS11Session session, 
			CK_ATTRIBUTE... attrFilter 
			) throws ScmException 
	{
		// Every attribute in attrFilter must match, as PKCS#11 templates are ANDed; an empty
		// filter matches every object the session can see. At most 1000 handles come back, because
		// the search is closed after one C_FindObjects call.
		final String methodName = className+".findObjects: ";
		PKCS11 p11 = session.get_p11();
		long session_handle = session.get_session_handle();  
		long[] objects;
		try {
			p11.C_FindObjectsInit(session_handle, attrFilter, true);
			// Вернем не больше 1000 объектов
			objects = p11.C_FindObjects(session_handle, 1000);
			p11.C_FindObjectsFinal(session_handle);
			
			DebugHelper.println(String.format(methodName+"done. Found %d objects.", objects.length));
			return objects;
		} catch (PKCS11Exception e) {
			throw new ScmException(e);
		}
	}
	
	
	/**
	 * Lists private keys in the handle order returned by findObjects. A key whose CKA_ID is not a
	 * byte array is logged and skipped. A key whose parameters cannot be read, for example an
	 * unsupported key type, is skipped and logged only when debugging. A PKCS11Exception outside
	 * that inner catch ends the whole call as ScmException.
	 */
	public static List<AscmPrivateKey> getAllPrivateKeyList(ScmPKCS11Session session) 
		throws ScmException {
	
		final String methodName = className+".getAllPrivateKeysList: ";
		List<AscmPrivateKey> privateKeyList = new ArrayList<AscmPrivateKey>(); 
		
		try {
            PKCS11 p11 = session.get_p11();
		    long session_handle = session.get_session_handle();
            
            DebugHelper.println(methodName+"reading private keys.");
            long[] objects = findObjects(session, 
            				ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY));
            
            for (int index=0; index<objects.length; index++) {
            	
                // Six attributes are read in one call; their index positions are used below.
                CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[6];

                value_attr[0] = new CK_ATTRIBUTE(); 
                value_attr[0].type = PKCS11Constants.CKA_ID;
                value_attr[1] = new CK_ATTRIBUTE(); 
                value_attr[1].type = PKCS11Constants.CKA_LABEL;
                value_attr[2] = new CK_ATTRIBUTE(); 
                value_attr[2].type = PKCS11Constants.CKA_KEY_TYPE;
                value_attr[3] = new CK_ATTRIBUTE(); 
                value_attr[3].type = PKCS11Constants.CKA_DERIVE;
                value_attr[4] = new CK_ATTRIBUTE(); 
                value_attr[4].type = PKCS11Constants.CKA_ALWAYS_AUTHENTICATE;
                value_attr[5] = new CK_ATTRIBUTE(); 
                value_attr[5].type = PKCS11Constants.CKA_LOCAL;
                
                p11.C_GetAttributeValue(session_handle, objects[index], value_attr, true);
                
                // Key type and CKA_DERIVE are cast straight from pValue. CKA_ALWAYS_AUTHENTICATE
                // and CKA_LOCAL go through ScmHelper.getAttrBoolean.
                long keyType = (Long)value_attr[2].pValue;
                boolean deriveEnabled = (Boolean)value_attr[3].pValue;
                boolean alwaysAuthentificate = ScmHelper.getAttrBoolean(value_attr[4]);
                boolean localKey = ScmHelper.getAttrBoolean(value_attr[5]);            
                
                String label = safeCharAttrToString(value_attr[1]);
                
	            KeyIdentifier private_key_id; 
                // Only a byte-array CKA_ID yields a KeyIdentifier.
                if (value_attr[0].pValue != null && value_attr[0].pValue instanceof byte[]) {
                    byte[] hwKeyId = (byte[]) value_attr[0].pValue; 
                    private_key_id = new KeyIdentifier(hwKeyId);
                } else {
                	private_key_id = null;
                }
                
                if (DebugHelper.debugging())
                    DebugHelper.println(String.format(methodName+"private key[%d]: label=%s hwid=%s type=%#x derive=%s.", 
                    		index, label, private_key_id == null ? "n/a" : private_key_id, keyType, deriveEnabled));
                
                if (private_key_id != null)
                    try {
                    	// The algorithm identifier comes from readKeyParameters, the same dispatch
                    	// the public-key reader uses. The generic catch below keeps one bad key
                    	// from dropping the rest of the list.
                    	AlgorithmIdentifier algId  = readKeyParameters(session, objects[index]); 
                    	AscmPrivateKey pri_key_info = new AscmPrivateKey(label, private_key_id, objects[index], algId, 
	                    		deriveEnabled, alwaysAuthentificate, localKey);
	                    privateKeyList.add(pri_key_info);
	                    if (DebugHelper.debugging())
	                    	DebugHelper.println(String.format(methodName+"private key %s", pri_key_info.toString()));
                    } catch (Exception e) {
                    	if (DebugHelper.debugging()) {
	                            DebugHelper.println(methodName+"Invalid key with id="+private_key_id+" : "+e.getLocalizedMessage());
	                            DebugHelper.println(e);
                    	}                    		
                    }
                else
                    DebugHelper.println(methodName+"На носителе обнаружен личный ключ без идентификатора.");
            }
		} catch (PKCS11Exception e) {
			throw new ScmException(e);
		}
		
		return privateKeyList;
	}
	

	/**
	 * Builds a map from getAllPrivateKeyList keyed by getKeyId(); keys without an id are logged
	 * and left out, and a later key with an equal id replaces an earlier one.
	 */
	public static Map<KeyIdentifier, AscmPrivateKey> getAllPrivateKeysMap(ScmPKCS11Session session) 
		throws ScmException {
    
		final String methodName = className+".getAllPrivateKeysMap: ";
		
		Map<KeyIdentifier, AscmPrivateKey> privateKeyMap = new HashMap<KeyIdentifier, AscmPrivateKey>();		
		List<? extends AscmPrivateKey> privateKeyList = getAllPrivateKeyList(session);
		for (AscmPrivateKey privateKey : privateKeyList) {
			KeyIdentifier keyId = privateKey.getKeyId();
			if (keyId != null) {
				privateKeyMap.put(keyId, privateKey);
			} else {
				DebugHelper.println(methodName+"encountered private key without ID - ignoring.");
			}				
		}
		
		return privateKeyMap;
	}
        	
	
	/**
	 * Lists public keys. readAscmPublicKey returns null for an unsupported or malformed key, and
	 * such keys are left out. Any exception for one key, including ScmException from a token
	 * error, is logged and that key is skipped. So this method only throws when the initial
	 * findObjects fails.
	 */
	public static List<AscmPublicKey> getAllPublicKeyList(CryptoConfig cryptoConfig, ScmPKCS11Session session) 
		throws ScmException {
		
		final String methodName = className+".getAllPublicKeysList: ";
		List<AscmPublicKey> publicKeyList = new ArrayList<AscmPublicKey>();		                            
		
		DebugHelper.println(methodName+"reading all public keys.");

        long[] objects = findObjects(session, 
        				ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY));
        
        for (int index=0; index<objects.length; index++) {
        	try {
        		
	        	// Reading can write to the token: an EC-style key with no CKA_ID gets a computed
	        	// id stored by readAscmPublicKeyInfo.
	        	AscmPublicKey pubKey = readAscmPublicKey(cryptoConfig, session, objects[index]);        		

	        	if (null != pubKey) {

	        		publicKeyList.add(pubKey); 
	        		
	                if (DebugHelper.debugging())
	                    DebugHelper.println(String.format(methodName+"public key %s", pubKey));
		        	
	        	}
	        	
        	} catch (Exception e) {
        		DebugHelper.println(String.format(methodName+"error reading public key at index %d.", index));
        		DebugHelper.println(e);
        	}
        }
		
		return publicKeyList;
	}

	
	
	/**
	 * Same map-building rules as getAllPrivateKeysMap, applied to public keys.
	 */
	public static Map<KeyIdentifier, AscmPublicKey> getAllPublicKeyMap(CryptoConfig cryptoConfig, ScmPKCS11Session session) 
		throws ScmException {
    
		final String methodName = className+".getAllPublicKeyMap: ";
		
		Map<KeyIdentifier, AscmPublicKey> publicKeyMap = new HashMap<KeyIdentifier, AscmPublicKey>();		
		List<? extends AscmPublicKey> publicKeyList = getAllPublicKeyList(cryptoConfig, session);
		for (AscmPublicKey publicKey : publicKeyList) {
			KeyIdentifier keyId = publicKey.getKeyId();
			if (null != keyId) {
				publicKeyMap.put(keyId, publicKey);				
			} else {
				DebugHelper.println(methodName+"encountered PUBLIC key withoud ID - ignoring.");
			}				
		}
		
		return publicKeyMap;
	}
	
	

	/**
	 * Прочитать параметры открытого ключа с носителя.
	 * 
	 * @throws CCX509UnsupportedAlgorithmException
	 * @throws InvalidKeyException 
	 */
	protected static AscmPublicKeyInfo readAscmPublicKeyInfo(CryptoConfig cryptoConfig, ScmPKCS11Session session, long keyHandle) 
		throws CCX509UnsupportedAlgorithmException, InvalidKeyException, ScmException {
		
		// A null keyIdAlgId makes a missing CKA_ID fall back to createTrustedKeyId with the
		// configured default algorithm.
		return readAscmPublicKeyInfo(cryptoConfig, session, keyHandle, null);
	}

	
	/**
	 * Прочитать параметры открытого ключа с носителя.
	 * 
	 * @throws CCX509UnsupportedAlgorithmException
	 * @throws InvalidKeyException 
	 */
	protected static AscmPublicKeyInfo readAscmPublicKeyInfo(CryptoConfig cryptoConfig, ScmPKCS11Session session, long keyHandle, AlgorithmIdentifier keyIdAlgId) 
		throws CCX509UnsupportedAlgorithmException, InvalidKeyException, ScmException {

		// Rebuilds a public key from token attributes. The branch is chosen by the OID that
		// readKeyParameters returns for the object's CKA_KEY_TYPE.
		final String methodName = className+".readPublicKey: ";
	        		        		    
		PKCS11 p11 = session.get_p11();
		long sessionHandle = session.get_session_handle();

		try {
            // Any PKCS11Exception from here on is turned into ScmException at the end.
            // CCX509UnsupportedAlgorithmException and InvalidKeyException pass to the caller
            // unchanged.
            AlgorithmIdentifier algId  = readKeyParameters(session, keyHandle);
            ASN1ObjectIdentifier algOid = algId.getAlgorithm();
            
			SubjectPublicKeyInfo spki = null;
            String label = null;
            KeyIdentifier hwKeyId = null;
	        CK_ATTRIBUTE[] value_attr;
            
	        // DSTU 4145 (little-endian OID) and generic EC keys both store the public point in
	        // CKA_EC_POINT, and both read CKA_ID and CKA_LABEL with it.
	        if (algOid.equals(CryptoOids.id_dstu4145_pb_le) || algOid.equals(CryptoOids.id_ecPublicKey)) {

	                value_attr = new CK_ATTRIBUTE[3];

	                // Взять открытый ключ
	                value_attr[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_EC_POINT);
	                value_attr[1] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID);	                
	                value_attr[2] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL);
	                
	                try {
	                	p11.C_GetAttributeValue(sessionHandle, keyHandle, value_attr, true);
	                } catch (PKCS11Exception e) {
	                	throw e;
	                }

	                byte[] hwKeyIdBytes = ScmHelper.getAttrByteArray(value_attr[1]);	                
                    hwKeyId = (hwKeyIdBytes == null) ? null : new KeyIdentifier(hwKeyIdBytes);
	                label = safeCharAttrToString(value_attr[2]);                
                
	                byte[] ecPointBytes = ScmHelper.getAttrByteArray(value_attr[0]);

	                if (DebugHelper.debugging())
	                	DebugHelper.println(String.format(methodName+"CKA_LABEL='%s', CKA_ID=%s, CKA_EC_POINT=%s", 
	                		label, hwKeyId == null ? "n/a" : hwKeyId.toString(), DSTUUtils.toHex(ecPointBytes)));
	                
	                // Аппаратно формат может быть разным для ECPublicKey
	                // и DSTUPublicKey.
	                byte[] derPubKeyValue;	                
                    // A DSTU 4145 point is used as the raw key bytes. An EC point is first
                    // unwrapped from its DER wrapper.
                    if (algOid.equals(CryptoOids.id_dstu4145_pb_le)) {
                        	derPubKeyValue = ecPointBytes;
                	} else {   	
	                	try {
	                		// fromByteArray parses any ASN.1 object. Besides a BIT STRING, the
	                		// code takes an OCTET STRING and uses its contents. Any other type
	                		// fails the cast, and the catch reports it as InvalidKeyException.
	                		ASN1Object obj = DERBitString.fromByteArray(ecPointBytes);
	                		if (obj instanceof DERBitString) {
	                			DERBitString bitStr = (DERBitString)obj;
	                			derPubKeyValue = bitStr.getBytes();
	                		} else {
	                			ASN1OctetString ostr = (ASN1OctetString)obj;
	                			derPubKeyValue = ostr.getOctets();
	                		}
	                		
	                	} catch (Exception e) {
	                		throw new InvalidKeyException("Помилка у форматі відкритого ключа ecPublicKey: "+e.getLocalizedMessage(), e);
	                	}
                	}

                	// The algorithm identifier from readKeyParameters, with its curve parameters,
                	// becomes the SubjectPublicKeyInfo algorithm.
                	spki = new SubjectPublicKeyInfo(algId, derPubKeyValue);
                		                	
                	// With no CKA_ID on the token, an id is computed from the rebuilt key and
                	// stored with C_SetAttributeValue, so later reads and matching certificates
                	// see the same id. If the token refuses the write, the PKCS11Exception becomes
                	// ScmException.
                	if (null == hwKeyId) {
	                	if (null == keyIdAlgId) {
		                	// hwKeyId is null here, so createTrustedKeyId computes the id with the
		                	// configured default algorithm.
		                	hwKeyId = createTrustedKeyId(cryptoConfig, spki, hwKeyId);           		
	                	} else {
	                		// An explicit keyIdAlgId from the caller replaces the configured
	                		// default.
	                		hwKeyId = KeyIdentifier.getInstance(spki, keyIdAlgId);
	                	}
	                	
                		value_attr = new CK_ATTRIBUTE[1];
                		value_attr[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID, hwKeyId.getBytes());
                		p11.C_SetAttributeValue(sessionHandle, keyHandle, value_attr, true);                	
	                }	                
	                
		        } else if (algOid.equals(CryptoOids.id_rsaEncryption)) {

		            // RSA keys are rebuilt from CKA_MODULUS and CKA_PUBLIC_EXPONENT; unlike the EC
		            // branch, a missing CKA_ID stays null and nothing is written to the token.
		            value_attr = new CK_ATTRIBUTE[4];

		            // Взять открытый ключ
		            value_attr[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS);
		            value_attr[1] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT);
		            value_attr[2] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID);
		            value_attr[3] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL);
		            
	                try {
	                	p11.C_GetAttributeValue(sessionHandle, keyHandle, value_attr, true);
	                } catch (PKCS11Exception e) {
	                	throw e;
	                }
	                
                    byte[] hwKeyIdBytes = ScmHelper.getAttrByteArray(value_attr[2]);	                
                    hwKeyId = (hwKeyIdBytes == null) ? null : new KeyIdentifier(hwKeyIdBytes);
		            label = safeCharAttrToString(value_attr[3]);
		            		            
		            DERInteger modulus = new DERInteger(ScmHelper.getAttrBigInteger(value_attr[0]));	            
		            DERInteger pubExp  = new DERInteger(ScmHelper.getAttrBigInteger(value_attr[1]));	            

	                if (DebugHelper.debugging())
	                	DebugHelper.println(String.format(methodName+"CKA_LABEL='%s', CKA_ID=%s, CKA_MODULUS=%s, CKA_PUBLIC_EXPONENT=%s",
	                			label, hwKeyId == null ? "n/a" : hwKeyId.toString(), modulus.getPositiveValue().toString(16), pubExp.getPositiveValue().toString(16)
	                			));

	                ASN1EncodableVector v = new ASN1EncodableVector();
	                v.add(modulus);
	                v.add(pubExp);
	                // SEQUENCE { modulus, publicExponent } is the PKCS#1 RSAPublicKey layout that
	                // goes inside the SubjectPublicKeyInfo bit string.
	                DERSequence derPubKeyValue = new DERSequence(v);
	                spki = new SubjectPublicKeyInfo(algId, derPubKeyValue);
		            
		        } else {
		            // Reached for any other OID, for example a DSTU 4145 identifier whose OID is
		            // not id_dstu4145_pb_le.
		            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм відкритого ключа: "+algId.getAlgorithm().getId());
		        }

                // keyIdAlgId goes to AscmPublicKeyInfo unchanged, null included.
                AscmPublicKeyInfo ascmPubKeyInfo = new AscmPublicKeyInfo(cryptoConfig, label, hwKeyId, keyHandle, spki, keyIdAlgId);
                
        	    return ascmPubKeyInfo;
            
		} catch (PKCS11Exception e) {
			// Only token errors are wrapped here; format and algorithm errors keep their own
			// types.
			throw new ScmException("Помилка читання відкритого ключа: "+e.getLocalizedMessage(), e);
		} 
	}	

	
	
	/**
	 * Returns null when the key is malformed (InvalidKeySpecException or InvalidKeyException) or
	 * uses an unsupported algorithm, so callers can skip it. ScmException from token access still
	 * propagates. Behaves like the four-argument form called with a null keyIdAlgId.
	 */
	protected static AscmPublicKey readAscmPublicKey(CryptoConfig cryptoConfig, ScmPKCS11Session session, long keyHandle) 
		throws ScmException	{

		try {
                        
			AscmPublicKeyInfo ascmPubKeyInfo = readAscmPublicKeyInfo(cryptoConfig, session, keyHandle, null);
					
			AscmPublicKey ascmPubKey = AscmPublicKey.getInstance(cryptoConfig, ascmPubKeyInfo);
			
                        return ascmPubKey;	                		                	
                        
		} catch (InvalidKeySpecException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		} catch (CCX509UnsupportedAlgorithmException e) {
			return null;
		}
	}
	
	
	/**
	 * Like the three-argument form, but a missing EC-style CKA_ID is computed with keyIdAlgId when
	 * that is not null.
	 */
	protected static AscmPublicKey readAscmPublicKey(CryptoConfig cryptoConfig, ScmPKCS11Session session, long keyHandle, AlgorithmIdentifier keyIdAlgId) 
	throws ScmException	{

		try {		                        

			AscmPublicKeyInfo ascmPubKeyInfo = readAscmPublicKeyInfo(cryptoConfig, session, keyHandle, keyIdAlgId);
					
			AscmPublicKey ascmPubKey = AscmPublicKey.getInstance(cryptoConfig, ascmPubKeyInfo);
			
            return ascmPubKey;	                		                	
        
		} catch (InvalidKeySpecException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		} catch (CCX509UnsupportedAlgorithmException e) {
			return null;
		}
	}
	
	
	/**
	 * Destroys the single object at the handle held by the key info. The handle must belong to
	 * this session's token; a token error becomes ScmException.
	 */
	public static void delete_object(ScmPKCS11Session session, AscmKeyInfo object) throws ScmException {
		try {		
			PKCS11 p11 = session.get_p11();
			long session_handle = session.get_session_handle();
			long object_handle = object.getHandle();
			p11.C_DestroyObject(session_handle, object_handle);
		} catch (PKCS11Exception e) {
			throw new ScmException(e);
		}
	}		

	/**
	 * Removes a key pair by its token CKA_ID: first every public key with that id, then every
	 * private key with it, up to 100 of each. Certificate objects with the same id are not
	 * touched. A failure after the first pass leaves the public keys destroyed while the private
	 * key remains.
	 */
	public static void deletePrivateKey(ScmPKCS11Session session, AscmPrivateKey priKey) 
		throws ScmException {

		// Both arguments are checked up front so a null fails before any token call.
		if (null == session || null == priKey) throw new NullPointerException();
		// The token id from getHwKeyId is used, since the search matches the stored CKA_ID
		// attribute.
		KeyIdentifier hwKeyId = priKey.getHwKeyId();
		byte[] keyId_bytes = hwKeyId.getBytes();
        try {
                PKCS11 p11 = session.get_p11();
                long session_handle = session.get_session_handle();
                
                ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>(); 
                // CK_CLASS
                temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY));
                temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyId_bytes));
                
                CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);

                p11.C_FindObjectsInit(session_handle, attrs, true);
                long[] objects = p11.C_FindObjects(session_handle, 100);
                p11.C_FindObjectsFinal(session_handle); 
                
                for (int index=0; index<objects.length; index++) {
                    p11.C_DestroyObject(session_handle, objects[index]);
                }

                // The same list is reused, so it must be cleared before the private-key template
                // is built.
                temp.clear();
                // CK_CLASS
                temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY));
                temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ID, keyId_bytes));
                
                attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);

                p11.C_FindObjectsInit(session_handle, attrs, true);
                objects = p11.C_FindObjects(session_handle, 100);
                p11.C_FindObjectsFinal(session_handle); 

                for (int index=0; index<objects.length; index++) {
                    p11.C_DestroyObject(session_handle, objects[index]);
                }
                
        } catch (PKCS11Exception e) {
			throw new ScmException(e);
        }
	}

	
	/**
	 * Destroys every public key and then every private key the session can see, up to 1000 of
	 * each. A failure on a single object is ignored and the loop goes on; only a failed search
	 * throws ScmException.
	 */
	public static void deleteAllPrivateKeys(ScmPKCS11Session session) 
		throws ScmException {
		
		final String methodName = "AscmHelper:deleteAllPrivateKeys: ";

        PKCS11 p11 = session.get_p11();
        long session_handle = session.get_session_handle();
        
        long[] objects;

        DebugHelper.println(methodName+"deleting public keys.");
        objects = findObjects(session, ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY));
        for (int index=0; index<objects.length; index++) {
            // An empty catch lets the remaining objects still be deleted when one destroy fails.
            try {
            	p11.C_DestroyObject(session_handle, objects[index]);
            } catch (PKCS11Exception e) {
            }
        }

        DebugHelper.println(methodName+"deleting private keys.");
        objects = findObjects(session, ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY));        
        for (int index=0; index<objects.length; index++) {
	            try {
	            	p11.C_DestroyObject(session_handle, objects[index]);
	            } catch (PKCS11Exception e) {
	            }
        }                
	}

	
	/**
	 * Searches with the default knownContainerNames.
	 */
	public static AscmContainerName findContainer(ScmPKCS11Session session) {
		return findContainer(session, knownContainerNames);
	}

	
	/*
	 *  findContainer(). 
	 *  
	 *  Ищем на носителе объект данных, у которого пара (label, application)
	 *  совпадает с одним из известных имён контейнеров.
	 */
	public static AscmContainerName findContainer(ScmPKCS11Session session, AscmContainerName[] knownContainerNames) { 

		// Returns the name of the first persistent data object whose (label, application) pair is
		// in the given set, or null. Null is also returned on any token error, so a missing
		// container and a failed read look the same.
		final String methodName = "AscmHelper:findContainer: ";

		try {
			// Membership is tested with the HashSet, which relies on AscmContainerName's equals
			// and hashCode.
			HashSet<AscmContainerName> knownNamesSet = new HashSet<AscmContainerName>(Arrays.asList(knownContainerNames));
						
        	PKCS11 p11 = session.get_p11();
            long session_handle = session.get_session_handle();
            
            DebugHelper.println(methodName+"looking for container.");
            
		    long[] objects = findObjects(session, 
            				ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA),
            				ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));            
            
            for (long objHandle : objects) {
                // Сначала ее label
                ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>(); 
                // CKA_LABEL
                temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL));
                // CKA_APPLICATION
                temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_APPLICATION));
                
                CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);

                p11.C_GetAttributeValue(session_handle, objHandle, attrs, true);
                                    
                // Objects with no CKA_LABEL are skipped; a label is required for a match.
                if (null != attrs[0].pValue) {
                	String label = new String(ScmHelper.getAttrCharArray(attrs[0]));
                	String application;
                	// A missing CKA_APPLICATION becomes null in the candidate name, the form used
                	// by cipherContainerName and iitContainerName.
                	if (null != attrs[1].pValue) {
                		application = new String(ScmHelper.getAttrCharArray(attrs[1]));
                	} else {
                		application = null;
                	}
                	 
                	AscmContainerName containerName = new AscmContainerName(label, application);
                	// The search stops at the first match; the order follows the handles returned
                	// by findObjects.
                	if (knownNamesSet.contains(containerName)) {// Нашли, фух
	                	return containerName;
                       
                	}
	            }
            }
            
            return null;
		} catch (PKCS11Exception e) {
			return null;
		} catch (ScmException e) {
			return null;
		}
	}

	
	/**
	 * Reads CKA_EC_PARAMS and parses it as a DSTU 4145 algorithm identifier; a parse error,
	 * signalled by IllegalArgumentException, becomes CCX509UnsupportedAlgorithmException.
	 */
	protected static AlgorithmIdentifier readDSTU4145Parameters(
		PKCS11 p11, long sessionHandle, long keyHandle
		)
		throws PKCS11Exception, CCX509UnsupportedAlgorithmException {

		CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[1];
		
		value_attr[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS);
	
		p11.C_GetAttributeValue(sessionHandle, keyHandle, value_attr, true);
                
        byte[] paramsBytes = ScmHelper.getAttrByteArray(value_attr[0]);
        
        try {
        	DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(true, paramsBytes);
            return algId;
        } catch (IllegalArgumentException e) {
             // Token errors from C_GetAttributeValue are not caught here and pass up as
             // PKCS11Exception.
             throw new CCX509UnsupportedAlgorithmException(
            		     "Помилка у форматі параметрів алгоритму ДСТУ-4145: "+e.getLocalizedMessage(), e);
        }
	}
	
	/**
	 * Читает параметры EC-ключа из атрибута CKA_EC_PARAMS.
	 * @param p11
	 * @param sessionHandle
	 * @param keyHandle
	 * @throws PKCS11Exception
	 * @throws CCX509UnsupportedAlgorithmException 
	 */
	protected static AlgorithmIdentifier readECPublicKeyParameters(PKCS11 p11, long sessionHandle, long keyHandle) 
		throws PKCS11Exception, CCX509UnsupportedAlgorithmException {

		// CKA_EC_PARAMS holds a DER object, usually a named-curve OID or explicit curve
		// parameters. It is read as one ASN.1 object and wrapped as the parameters of an
		// id_ecPublicKey AlgorithmIdentifier.
		CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[1];
		
		value_attr[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_EC_PARAMS);
	
		p11.C_GetAttributeValue(sessionHandle, keyHandle, value_attr, true);
                
                byte[] paramsBytes = ScmHelper.getAttrByteArray(value_attr[0]);

                try {
		    try {
			// try-with-resources closes the ASN.1 stream on every path; only the first object in
			// the bytes is read.
			try (ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(paramsBytes))) {
                            DERObject derParams = is.readObject();
                            // Both IOException and IllegalArgumentException from parsing are
                            // reported as CCX509UnsupportedAlgorithmException, so callers see a
                            // single error type for bad parameters.
                            AlgorithmIdentifier algId = new AlgorithmIdentifier(CryptoOids.id_ecPublicKey, derParams);
                            return algId;                            
                        }
		    } catch (IOException e) {
		        throw new CCX509UnsupportedAlgorithmException(
		        		"Помилка у форматі параметрів алгоритму EC: "+e.getLocalizedMessage(), e);
		    } 
                } catch (IllegalArgumentException e) {
		        throw new CCX509UnsupportedAlgorithmException(
		        		"Помилка у форматі параметрів алгоритму EC: "+e.getLocalizedMessage(), e);
                }
	}

	
	/**
	 * Reads CKA_KEY_TYPE and chooses the parameter source: the vendor DSTU 4145 type and CKK_EC
	 * read CKA_EC_PARAMS, and CKK_RSA needs no token parameters. Any other key type throws
	 * CCX509UnsupportedAlgorithmException, and the list readers use that to skip the key.
	 */
	protected static AlgorithmIdentifier readKeyParameters(ScmPKCS11Session session, long keyHandle) 
		throws PKCS11Exception, CCX509UnsupportedAlgorithmException {

		PKCS11 p11 = session.get_p11();
		long session_handle = session.get_session_handle();	
		
        ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>(); 
        // CKA_KEY_TYPE
        temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE));
        
        CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);

        p11.C_GetAttributeValue(session_handle, keyHandle, attrs, true);
                
        long keyType = ScmHelper.getAttrLong(attrs[0]);

		if (CKK_DSTU4145 == keyType) {
			return readDSTU4145Parameters(p11, session_handle, keyHandle);
		} else if (PKCS11Constants.CKK_RSA == keyType) {
			// The RSA identifier carries only the OID; the key size comes from the modulus read
			// later.
			return new AlgorithmIdentifier(CryptoOids.id_rsaEncryption);
		} else if (PKCS11Constants.CKK_EC == keyType) {
			return readECPublicKeyParameters(p11, session_handle, keyHandle);	    	
		} else {
	        throw new CCX509UnsupportedAlgorithmException(
	            "Непідтримуваний алгоритм ключа: keyType = "+keyType);
		}
	}
	
	/**
	 * Destroys up to 100 persistent objects of the given CKA_CLASS. The first failed destroy stops
	 * the loop, and the raw PKCS11Exception reaches the caller unwrapped.
	 */
	public static void deleteAllObjectsOfType(ScmPKCS11Session session, long objectType) 
		throws PKCS11Exception {

		PKCS11 p11 = session.get_p11();
		long session_handle = session.get_session_handle();
		
		Vector<CK_ATTRIBUTE> temp = new Vector<CK_ATTRIBUTE>();
		temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, objectType));
		// CKA_TOKEN true limits the search to persistent objects, so session objects are left
		// alone.
		temp.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));
		CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);

		p11.C_FindObjectsInit(session_handle, attrs, true);
		long[] objects = p11.C_FindObjects(session_handle, 100);
		p11.C_FindObjectsFinal(session_handle);
		
		for (long objectHandle : objects) {
			p11.C_DestroyObject(session_handle, objectHandle);
		}
		
	}
	
    /**
     * Formats one attribute for logs as "type=<name>, value=<value>". A Long is printed in decimal
     * and in hex, so 255 gives "255(0xff)". A byte array is printed through DSTUUtils.toHex, a
     * String in single quotes, and a null value as "null". Any other value type prints its class
     * name.
     */
    public static String toStringAttribute(CK_ATTRIBUTE attr) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	long type = attr.type;
    	sb.append("type="+ScmMediaInfo.getAttributeCodeText(type));
    	
    	
    	sb.append(", value=");
    	
    	Object pValue = attr.pValue;
    	if (null != pValue) {
    		if (pValue instanceof Long) {
    			// "value=%d(%#x)"
    			sb.append(((Long)pValue).toString());
    			sb.append('(');
    			sb.append("0x");
    			sb.append(Long.toString((Long)pValue, 16));
    			sb.append(')');
    		} else if(pValue instanceof Integer) {
    			// "value=%d", 
                sb.append(((Integer)pValue).toString());
    		} else if (pValue instanceof Boolean) {
                sb.append((Boolean)pValue ? "true" : "false");
    		} else if (pValue instanceof byte[]) {
                sb.append(DSTUUtils.toHex((byte[])pValue));
            } else if (pValue instanceof String) {
            	// "value='%s'"
            	sb.append('\'');
                sb.append((String)pValue);
                sb.append('\'');
            } else {
    			// "value=Unsupported type %s", 
                sb.append("Unsupported type "+pValue.getClass().getName());
    		}
    	} else {
    		sb.append("null");
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Writes one line per attribute as "[index]: ...", each ending in a newline; an empty
     * collection gives an empty string.
     */
    public static String toStringAttributes(Collection<CK_ATTRIBUTE> attrList) {
    	StringBuilder sb = new StringBuilder();
    	int index = 0;
    	for (CK_ATTRIBUTE attr : attrList) {
            String s = String.format("[%d]: %s", index, toStringAttribute(attr)); 
            sb.append(s);
            sb.append('\n');
	        index++;
	    }
    	return sb.toString();
    }

    /**
     * Array form of the collection formatter, with the same line layout and the same empty result.
     */
    public static String toStringAttributes(CK_ATTRIBUTE[] attrList) {
    	StringBuilder sb = new StringBuilder();
    	int index = 0;
    	for (CK_ATTRIBUTE attr : attrList) {
            String s = String.format("[%d]: %s", index, toStringAttribute(attr)); 
            sb.append(s);
            sb.append('\n');
	        index++;
	    }
    	return sb.toString();
    }

    /**
     * Reads the RSA modulus and public exponent from the private key object itself. This works
     * only when the token exposes those attributes on private keys. Returns null on a token error,
     * logged only when debugging.
     */
    public static RSAPublicKeyStructure readRSAPublicKey(ScmPKCS11Session session, AscmPrivateKey priKey) {

		long sessionHandle = session.get_session_handle();
        long keyHandle = priKey.getHandle();
    	    	    	
        PKCS11 p11 = session.get_p11();
        
        CK_ATTRIBUTE[] value_attr = new CK_ATTRIBUTE[2];

        // Взять открытый ключ
        value_attr[0] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS);
        value_attr[1] = ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT);
        
        try {
        	p11.C_GetAttributeValue(sessionHandle, keyHandle, value_attr, true);
        } catch (PKCS11Exception e) {
        	if (DebugHelper.debugging() ) {
        		DebugHelper.error(String.format("readRSAPublicKey: error reading RSA public key from private: %s", e.getLocalizedMessage()));
        		DebugHelper.println(e);
        	}
        	return null;
        }
        
        BigInteger modulus = ScmHelper.getAttrBigInteger(value_attr[0]);            
        BigInteger pubExp  = ScmHelper.getAttrBigInteger(value_attr[1]);
        
        RSAPublicKeyStructure rsaPriKeyStruct  = new RSAPublicKeyStructure(modulus, pubExp);            
    		        
        return rsaPriKeyStruct;        
    }
    
	
    /**
     * Picks the key identifier to trust for a public key. For DSTU 4145 keys, a token id of
     * exactly 32 bytes is kept unless it equals the GOST 34311 id and not the Kupyna id. In that
     * case, or when the id is missing or of another length, a new id is computed. For other
     * algorithms a present token id is kept; otherwise one is computed with the configured default
     * for that algorithm.
     */
    public static KeyIdentifier createTrustedKeyId(CryptoConfig cryptoConfig, SubjectPublicKeyInfo spki, KeyIdentifier hwKeyId) {

    	AlgorithmIdentifier algId = spki.getAlgorithmId();
    	KeyIdentifier keyId;
    	
    	if (JCEHelper.isDSTU4145AlgOid(algId.getAlgorithm())) {

    		boolean needToBeGenerated = false;

    		// Both candidate ids are computed from the same SubjectPublicKeyInfo up front so the
    		// token id can be compared with each.
    		KeyIdentifier gost34311KeyId = KeyIdentifier.getInstance(spki, CryptoConfig.DSTU4145_GOST34311_KEYID_ALGID);
            KeyIdentifier kupynaKeyId = KeyIdentifier.getInstance(spki, CryptoConfig.DSTU4145_KUPYNA_KEYID_ALGID);
            
            // Default algorithm for a recomputed DSTU id, unless the prefix checks below replace
            // it.
            AlgorithmIdentifier keyIdAlgId = cryptoConfig.getDefaultDSTU4145KeyIdAlgId();
            

            
            // Example: a 20-byte token id that equals the first 20 bytes of the GOST 34311 id is
            // recomputed as the full GOST 34311 id. A 40-byte id gets no prefix check and is
            // recomputed with the default algorithm.
            if (null == hwKeyId || hwKeyId.getBytes().length != 32) {
            	needToBeGenerated = true;
            	
            	// Only a shorter id can be a truncated form of a full id; the GOST 34311 prefix is
            	// tested first, so it wins when both match.
            	if (null != hwKeyId && hwKeyId.getBytes().length < 32) {
		            if (ByteArray.startsWith(gost34311KeyId.getBytes(), hwKeyId.getBytes())) {
		            	keyIdAlgId = CryptoConfig.DSTU4145_GOST34311_KEYID_ALGID;
		            } else if (ByteArray.startsWith(kupynaKeyId.getBytes(), hwKeyId.getBytes())) {
		            	keyIdAlgId = CryptoConfig.DSTU4145_KUPYNA_KEYID_ALGID;
		            }
            	}
            }
            else if (!hwKeyId.equals(kupynaKeyId) && hwKeyId.equals(gost34311KeyId)) {
            	// A 32-byte id equal to the GOST 34311 id is recomputed with the default
            	// algorithm. If the default is also GOST 34311, the result has the same bytes.
            	needToBeGenerated = true;
            }
    		
            
            if (needToBeGenerated) {
            	keyId = KeyIdentifier.getInstance(spki, keyIdAlgId);
            } else {
                keyId = hwKeyId;
            }
	            
    	} else {
    		
            // For non-DSTU keys an id already on the token is used as it is, with no check against
            // the key.
            if (null == hwKeyId) {
            	AlgorithmIdentifier keyIdAlgId = cryptoConfig.getDefaultKeyIdAlgId(algId);
            	keyId = KeyIdentifier.getInstance(spki, keyIdAlgId);        		
            } else {
            	keyId = hwKeyId;
            }
    	}
    	
    	return keyId;
    }


	/**
	 * Applies the same rules to the token id and SubjectPublicKeyInfo held by an
	 * AscmPublicKeyInfo.
	 */
	public static KeyIdentifier createTrustedKeyId(CryptoConfig cryptoConfig, AscmPublicKeyInfo ascmPubKey) {

		KeyIdentifier hwKeyId = ascmPubKey.getHwKeyId();
		SubjectPublicKeyInfo spki = ascmPubKey.getPublicKeyInfo();    	
    	
    	return createTrustedKeyId(cryptoConfig, spki, hwKeyId);
	}
}
