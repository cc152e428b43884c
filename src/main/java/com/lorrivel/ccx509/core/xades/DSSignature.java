/*
 * Represents one XAdES ds:Signature element. It can parse one from DOM, build and sign a new one,
 * verify it, and raise it to higher baseline levels by adding signature and archive timestamps.
 * Parsed and newly built objects hold the same fields, and marshal turns them into DOM nodes only
 * once. Later edits, such as the real signature value or new timestamps, go into the
 * SignatureValue node or through QualifyingProperties. Verification runs validateCore and then
 * lets SignedInfo check its references. Creation validates the signer's path, hashes the data,
 * hashes SignedProperties once it sits in the document, signs the canonical SignedInfo, and then
 * adds timestamps as the requested level needs.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.XAdESSignature;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.SignatureProviderStreamedUpdate;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.DigestOutputStream;
import com.lorrivel.ccx509.core.crypto.digests.DigestUtils;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MimeTypes;
import com.lorrivel.ccx509.core.utils.Pair;
import com.lorrivel.ccx509.core.utils.SigHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.xades.dom.DOMSubTreeData;
import com.lorrivel.ccx509.core.xades.utils.XAdESTimestampMessageDigestBuilder;
import com.lorrivel.ccx509.xades.FileDataSource;
import com.lorrivel.ccx509.xades.XAdESSignatureCreateOptions;
import com.lorrivel.ccx509.xades.XAdESSignatureVerifyOptions;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPResponse;
import ply.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import ply.bouncycastle.asn1.ocsp.ResponseBytes;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Holds the parsed or freshly built parts of one signature. The owning SignedXmlInt supplies the
 * X509Manager, the validate contexts and the DOM Document, so a DSSignature cannot do anything
 * useful without its parent.
 */
public class DSSignature implements XAdESSignature {
	
	/**
	 * Максимально допустиме розходження часу підпису та часу позначки часу
	 * для випадку, коли позначка часу згенерована до моменту створення цифрового підпису.
	 */
	public static final int SIG_TIMESTAMP_MAX_TIME_DISCREPANCY = 30;
	
	/**
	 * Максимально допустиме розходження часу підпису та часу позначки часу
	 * для випадку, коли позначка часу згенерована після створення цифрового підпису.
	 */
	public final static int MAX_SIG_TIMESTAMP_TIME_DIFFERENCE = 600;

	/**
	 * The ds:Signature element. It is null for a freshly built object until marshal creates it,
	 * which is why the field is not final. replaceSignatureValue and the timestamp methods work on
	 * this node.
	 */
	private Element thisNode;
	/**
	 * Value of the Id attribute. marshal writes the attribute only when this is non-null.
	 */
	private final String id;
	private final SignedInfo signedInfo;
	/**
	 * Raw signature bytes, already Base64-decoded. The field is not final so that
	 * replaceSignatureValue can swap in the real value after signing.
	 */
	private byte[] signatureValue;
	private final KeyInfo keyInfo;
	private final QualifyingProperties qualifyingProperties;
	/**
	 * Owning signed document. It is the source of the X509Manager, the validate contexts and the
	 * DOM Document.
	 */
	private final SignedXmlInt signedXml;
	
	/**
	 * Десеріалізація об'єкта цифрового підпису з вузла DOM (Element) ds:Signature
	 * @param parent Об'єкт документа підпису.
	 * @param signatureNode Вузол ds:Signature
	 * @return Новий об'єкт цифрового підпису.
	 * @throws CCX509InvalidSignatureFormatException Помилка формату підпису.
	 */
	public static DSSignature unmarshal(final SignedXmlInt parent, final Element signatureNode)
		throws CCX509InvalidSignatureFormatException {
		
		// These locals are filled step by step. Each missing or malformed part ends parsing with
		// CCX509InvalidSignatureFormatException before the object is built.
		SignedInfo signedInfo = null;
		byte[] signatureValue = null;
		KeyInfo keyInfo = null;
		
		final String id = MyXMLUtils.getNodeAttributeString(signatureNode, "Id");

		// SignedInfo and SignatureValue are looked up by the prefixed names ds:SignedInfo and
		// ds:SignatureValue, while KeyInfo and Object are looked up by their plain names.
		final Element nodeSignedInfo = MyXMLUtils.getChildWithFullName(signatureNode, "ds:SignedInfo");
		if( null == nodeSignedInfo )
			throw new CCX509InvalidSignatureFormatException(String.format(
					"Неприпустимий формат електронного підпису в документі: відсутня інформація SignedInfo."));
		
		// An unsupported algorithm inside SignedInfo is reported as a format error, so callers of
		// unmarshal see a single exception type.
		try {
			signedInfo = SignedInfo.unmarshal(nodeSignedInfo);
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new CCX509InvalidSignatureFormatException(
					"Непідтримуваний алгоритм: "+e.getLocalizedMessage(), e);
		}
		
		final Element nodeSignatureValue = MyXMLUtils.getChildWithFullName(signatureNode, "ds:SignatureValue");
		if( null == nodeSignatureValue )
			throw new CCX509InvalidSignatureFormatException(String.format(
					"Неприпустимий формат електронного підпису в документі: відсутня інформація ds:SignatureValue."));
		
		// Missing or empty text is rejected before decoding is tried.
		final String value = nodeSignatureValue.getTextContent();
		if( null == value || value.isEmpty())
			throw new CCX509InvalidSignatureFormatException(String.format(
					"Неприпустимий формат електронного підпису в документі: відсутня значення ds:SignatureValue."));
		
		// Any decoder failure, for example a character outside the Base64 alphabet, is wrapped as
		// a format error that carries the decoder's message.
		try {
			signatureValue = Base64.getDecoder().decode(value);
		} catch(Exception e) {
			throw new CCX509InvalidSignatureFormatException(String.format(
					"Неприпустимий формат електронного підпису в документі: помилка у значенні підпису: %s",
					e.getLocalizedMessage()), e);
		}
		
		final Element nodeKeyInfo = MyXMLUtils.getChildWithName(signatureNode, "KeyInfo");
		if( null == nodeKeyInfo)
			throw new CCX509InvalidSignatureFormatException(String.format(
					"Неприпустимий формат електронного підпису в документі: відсутня інформація про ключ цифрового підпису KeyInfo."));
				
		keyInfo = KeyInfo.unmarshal(nodeKeyInfo);
		// The certificate listing runs only while debugging is on and has no effect on the parsed
		// result.
		if( DebugHelper.debugging() ) {
			final Collection<? extends CCX509Certificate> certificates = keyInfo.getCertificates();
			DebugHelper.println("Certificates:");
			int index = 0;
			for(CCX509Certificate cert : certificates)
				DebugHelper.println(String.format("[%d]: %s", index++, cert));
		}
				
		// The Object element is required, because the qualifying properties (signing time, signer
		// certificate ID, timestamps) are read from it.
		Element objectNode = MyXMLUtils.getChildWithName(signatureNode, "Object");
		if( null == objectNode )
			throw new CCX509InvalidSignatureFormatException("Відсутня структура Object у Signature.");
		
		final QualifyingProperties qualifyingProperties = QualifyingProperties.unmarshal(objectNode);
		
		// The parsing constructor keeps signatureNode, so a later marshal call leaves the existing
		// DOM untouched.
		return new DSSignature(parent, signatureNode, id, signedInfo, signatureValue, keyInfo, qualifyingProperties);
	}
	
	
	/**
	 * Заповнює вузол ds:Signature у DOM-документі.
	 * Якщо об'єкт підпису вже має вузол, він не переписується.
	 * @param doc Документ DOM
	 * @return true, якщо вузол ds:Signature був створений, false - якщо вузол вже існує.
	 */
	public boolean marshal(Document doc) {
		// Nodes are created only once. A parsed signature, or one that is already marshalled,
		// keeps its node, and field changes made afterwards are not rebuilt here.
		final boolean wasCreated = null == thisNode;
		if( wasCreated ) {
			// The element is created but not attached. The caller must append getNode() where the
			// signature belongs, as create does with sigRootNode.
			thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Signature");
			
			if( null != id ) {
				thisNode.setAttribute("Id", this.id);
			}
			
			// Children are appended in the order SignedInfo, SignatureValue, KeyInfo, Object. Each
			// part marshals its own node before that node is read through getNode().
			signedInfo.marshal(doc);
			thisNode.appendChild(signedInfo.getNode());
					
			Element el = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureValue");			
			// signatureValue must be non-null at this point, because Base64 encoding a null array
			// throws NullPointerException.
			final String sigValue = Base64.getEncoder().encodeToString(signatureValue);
			el.setTextContent(sigValue);
			thisNode.appendChild(el);
			
			keyInfo.marshal(doc);
			// KeyInfo and QualifyingProperties are attached only when they produced a node. The
			// ds:Object wrapper is appended in either case.
			if( null != keyInfo.getNode() )
				thisNode.appendChild(keyInfo.getNode());
			
			Element dsObject = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Object");
			qualifyingProperties.marshal(doc);
			if( null != qualifyingProperties.getNode() )
				dsObject.appendChild(qualifyingProperties.getNode());
			
			thisNode.appendChild(dsObject);
		}
		return wasCreated;
	}

	/**
	 * Used by unmarshal. It keeps the given DOM node, so marshal becomes a no-op for parsed
	 * signatures.
	 */
	private DSSignature(SignedXmlInt parent, Element nodeSignature, String id,
			SignedInfo signedInfo, byte[] signatureValue, KeyInfo keyInfo,
			QualifyingProperties qualifyingProperties) throws CCX509InvalidSignatureFormatException {
		thisNode = nodeSignature;
		this.id = id;
		this.signedInfo = signedInfo;
		this.signatureValue = signatureValue;
		this.keyInfo = keyInfo;
		this.qualifyingProperties = qualifyingProperties;
		
		this.signedXml = parent;
	}
	
	/**
	 * Used by create. There is no node yet, so the first marshal call builds the whole element
	 * tree.
	 */
	private DSSignature(SignedXmlInt parent, String id, SignedInfo signedInfo,
			byte[] signatureValue, KeyInfo keyInfo,
			QualifyingProperties qualifyingProperties) {
		this.id = id;
		this.thisNode = null;
		
		this.signedInfo = signedInfo;
		this.signatureValue = signatureValue;
		this.keyInfo = keyInfo;
		this.qualifyingProperties = qualifyingProperties;
		
		this.signedXml = parent;
	}
	
	public final X509Manager getX509Mgr() {
		return this.signedXml.getX509Mgr();
	}

	public String getId() {
		return id;
	}

	public byte[] getSignatureValue() {
		return signatureValue;
	}

	public KeyInfo getKeyInfo() {
		return keyInfo;
	}

	public Element getNode() {
		return thisNode;
	}
	
	public SignedInfo getSignedInfo() {
		return signedInfo;
	}

	public QualifyingProperties getQualifyingProperties() {
		return qualifyingProperties;
	}
	
	/**
	 * Returns a context rooted at this signature node. With a FileDataSource, the dereferencer is
	 * replaced by a Dereferencer bound to this node that resolves local file references through
	 * the source, so detached files can be rehashed. With null, the context keeps the dereferencer
	 * that signedXml supplied.
	 */
	public XadesValidateContext getValidateContext(FileDataSource fileDataSource) {
		XadesValidateContext valContext = this.signedXml.getValidateContext(this.thisNode);
		if( null != fileDataSource ) {
			LocalFileDereferencer localFileDereferencer = new LocalFileDereferencer(fileDataSource);
			valContext.setURIDereferencer(new Dereferencer(this.getNode(), localFileDereferencer));
		}
		return valContext;
	}
	
	/**
	 * Same context, but without the local file dereferencer. References to detached files then
	 * depend on signedXml's default dereferencer.
	 */
	public XadesValidateContext getValidateContext() {
		XadesValidateContext valContext = this.signedXml.getValidateContext(this.thisNode);
		return valContext;
	}
		
	/**
	 * Returns the union of every CertificateValues element in the unsigned signature properties,
	 * whereas getCertificateValues reads only the single element the getter exposes. Duplicates
	 * collapse in the HashSet, order is not kept, and the result is empty when there are no
	 * unsigned signature properties.
	 */
	public Set<CCX509Certificate> getAllCertificateValues() {
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		if( null != unsignedProps ) {
			final UnsignedSignatureProperties unsignedSigProps = unsignedProps.getSignatureProperties();
			if( null != unsignedSigProps ) {
				final HashSet<CCX509Certificate> certList = new HashSet<>();
				final List<? extends CertificateValuesType> certificateValuesList = unsignedSigProps.getCertificateValuesList();
				for(CertificateValuesType certValues : certificateValuesList ) {
					certList.addAll(certValues.getCertValues());
				}
				return certList;
			}
		}
		return Collections.emptySet();
	}
	
	/**
	 * Returns the set from the single CertificateValues element, or an empty set when any level of
	 * the property chain is missing. This set is merged into the signer lookup and into path
	 * building.
	 */
	public Set<? extends CCX509Certificate> getCertificateValues() {
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		if( null != unsignedProps ) {
			final UnsignedSignatureProperties unsignedSigProps = unsignedProps.getSignatureProperties();
			if( null != unsignedSigProps ) {
				final CertificateValuesType certValues = unsignedSigProps.getCertificateValues();
				if( null != certValues ) {
					final Set<? extends CCX509Certificate> certList = certValues.getCertValues();
					return certList;
				}
			}
		}
    	return Collections.emptySet();
	}
	
	/**
	 * Повертає сертифікат підписувача.
	 * @throws CCX509UnsupportedAlgorithmException
	 * @throws CCX509InvalidSignatureFormatException
	 */
	public CCX509Certificate getSignerCertificate() throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureFormatException {
		// Finds the signer by recomputing each candidate's ESSCertIDv2 with the hash algorithm
		// named in SigningCertificateV2 and comparing it with the stored ID. The first match wins
		// and null means none matched; callers turn null into their own exception.
		final SignedProperties signedProps = qualifyingProperties.getSignedProperties();
		final SigningCertificateV2 signingCertificateV2 = 
				signedProps.getSignedSignatureProperties().getSigningCertificateV2();
		if( null == signingCertificateV2 ) {
			throw new CCX509InvalidSignatureFormatException("Відсутня інформація про сертифікат підписувача (SigningCertificateV2).");	
		}
    	
    	// The LinkedHashSet keeps KeyInfo certificates ahead of embedded ones and drops repeats,
    	// so a certificate found in both places is hashed once.
    	final HashSet<CCX509Certificate> allCerts = new LinkedHashSet<>(this.keyInfo.getCertificates());
    	allCerts.addAll(this.getCertificateValues());
    	
		final ESSCertIDv2 signerCertIDv2 = signingCertificateV2.getSignerCertID().getESSCertIdV2();
		
    	for (CCX509Certificate cert : allCerts) {
			// If SigningCertificateV2 names SHA-256, every candidate's ID is computed with
			// SHA-256, so the comparison never depends on how a candidate's own ID might have been
			// stored elsewhere.
			final ESSCertIDv2 certIDv2 = cert.get_ESSCertIDv2(signerCertIDv2.getHashAlgorithm());
			if( X509CertHelper.equals(certIDv2, signerCertIDv2)) {
				return cert;
			}
		}
    	
    	return null;
	}
	
	/**
	 * Перевіряє значення цифрового підпису над SignedInfo, ланцюг сертифікатів підписувача
	 * та позначки часу (без перевірки посилань на підписані дані).
	 * @throws CCX509CertificateLoadException 
	 * @throws CCX509CertificateNotValidException 
	 * @throws CCX509UnsupportedAlgorithmException 
	 * @throws CCX509SignatureException 
	 * @throws CCX509TimeStampException 
	 * @throws CCX509OCSPException 
	 * @throws CCX509CertificateNotFoundException 
	 * @throws IllegalArgumentException 
	 * @throws CCX509InvalidSignatureFormatException 
	 */
	public boolean validateCore(final XAdESSignatureVerifyOptions options, 
			final XadesValidateContext context)
		throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509TimeStampException, 
				CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException,
				CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509InvalidSignatureFormatException {
		// Steps run in this order: archive timestamps for B-LTA, signer lookup and path building,
		// signature timestamps, path validation, and finally the signature over SignedInfo. A
		// failure in any step before the last throws rather than returning false.
		final String methodName = "DSSignature.validateCore";
		final SignatureLevel sigLevel = options.getSigLevel();
		final XadesValidateContext valContext = context;
		boolean skipSigTimestampVerification = false;
		X509Manager x509Mgr;

		// The X509Manager comes from the context, not from signedXml, so path building and key
		// media follow whatever manager the context carries.
		x509Mgr = context.getxX509Mgr();
		
		final SignedProperties signedProps = qualifyingProperties.getSignedProperties();
		// The claimed signing time drives two things below: the timestamp window checks, and the
		// date (signingDate) at which the certificate path is validated.
		final Instant signingTime = signedProps.getSignedSignatureProperties().getSigningTime();
		final Date signingDate = Date.from(signingTime);
		// Timestamp validation data use the current time by default. For B-LTA, this is moved back
		// to the time of the oldest verified archive timestamp.
		Date effectiveVerifyTime = new Date();

		// Archive timestamps are checked only when B-LTA is explicitly requested. That call throws
		// when none exist, and every archive token must verify and match its recomputed digest
		// before anything else runs.
		if( sigLevel == SignatureLevel.LEVEL_B_LTA) {
			final TimestampImpl oldestArchiveTimeStamp =
				this.verifyArchiveTimeStamps(x509Mgr, context, options);
			if( null != oldestArchiveTimeStamp )
				effectiveVerifyTime = oldestArchiveTimeStamp.getTime();
		}
		
		// Candidate certificates for path building, with the KeyInfo certificates first and the
		// embedded CertificateValues after them.
		final HashSet<CCX509Certificate> allCerts = new LinkedHashSet<>(this.keyInfo.getCertificates());
    	allCerts.addAll(this.getCertificateValues());
    	
		// Отримати сертифікат підписувача та побудувати шлях сертифікатів
		final CCX509Certificate signerCert = getSignerCertificate();
		if( null == signerCert ) {
			throw new CCX509CertificateNotFoundException(
					"Неможливо визначити сертифікат, яким було вироблен електронний підпис.");
		}
 
        final CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
		
        // Unless embedded certificates are ignored, they are handed to the builder as extra
        // candidates. This lets a path form from intermediates carried inside the signature.
        if( options.getEmbeddedCertsUsage() != IgnoreUseRequire.IGNORE) {
        	builder.getParameters()
        		.setCertificates(allCerts);
        }
        
        // The path is built once and reused both for matching embedded OCSP data and for
        // validation.
        final CertificationPath certPath = builder.buildPath(signerCert);
        
        // Перевірка позначки часу  
        // Допустимі значення – ігнорувати, використовувати якщо є, обов'язкове використання.
        if( options.getSigTimeStampUsage() != IgnoreUseRequire.IGNORE ) {
        	
        	// Validation data for the signature timestamps: the embedded certificates, plus the
        	// embedded basic OCSP responses only when embedded status use is enabled.
        	final List<? extends CCX509Certificate> embeddedCerts = getEmbeddedCertificates();
        	List<? extends BasicOcspResponse> embeddedOcspResps;
        	if( options.getEmbeddedCertStatusUsage().enabled() ) {
        		embeddedOcspResps = getEmbeddedBasicOcspResponses();
        	} else {
        		embeddedOcspResps = Collections.emptyList();
        	}
        	
        	final ValidationRelatedInfo vri = new ValidationRelatedInfo(embeddedCerts, embeddedOcspResps, effectiveVerifyTime);
        	
        	// Перевірка позначки часу цифрового підпису
        	final TimestampImpl sigTimeStamp = 
        		this.verifySignatureTimeStamps(x509Mgr, options, skipSigTimestampVerification, vri);
        	
        	// A null result means there were no signature timestamp elements. With REQUIRE this is
        	// an error; with USE, the window checks are skipped. Both checks below use the oldest
        	// token returned.
        	if( null != sigTimeStamp ) {
	    		// Перевірка, що час підпису (зазначений в підписі) не пізніший за час його позначки часу
		    	final Instant sigTimeStampTime = sigTimeStamp.getTime().toInstant();
		    	// Якщо позначка часу раніша за зазначений час підпису, то розходження
		    	// не може перевищувати SIG_TIMESTAMP_MAX_TIME_DISCREPANCY секунд.
		    	if( signingTime.isAfter(sigTimeStampTime) ) {
		    		// Example: a signing time of 12:00:40 and a timestamp of 12:00:00 give diff
		    		// 40, which exceeds 30 and fails; a signing time of 12:00:20 would pass.
		    		final long diff = sigTimeStampTime.until(signingTime, ChronoUnit.SECONDS);
		    		if( diff > SIG_TIMESTAMP_MAX_TIME_DISCREPANCY) {
		    			throw new CCX509TimeStampException(String.format(
		    					"Заявлений час формування електронного підпису (%s) пізніший на %d сек. за значення позначки часу електронного підпису (%s)",
		    					signingTime.toString(), diff, sigTimeStampTime.toString()));
		    		}
		    	}
	    		// Перевірка, що позначка часу отримана не пізніше ніж через MAX_SIG_TIMESTAMP_TIME_DIFFERENCE (10 хв.)
		    	// після зазначеного часу підпису.
		    	final int maxAllowedTimeStampTimeDifference = 10 * 60;
		    	// The second bound allows the timestamp to be at most 600 seconds after the
		    	// claimed signing time. With signing at 12:00:00, a token at 12:10:00 passes and
		    	// one at 12:10:01 fails.
		    	final Instant maxAllowedTimeStampTime = signingTime.plusSeconds(maxAllowedTimeStampTimeDifference);
		    	if( sigTimeStampTime.isAfter(maxAllowedTimeStampTime)) {
		    		throw new CCX509TimeStampException(String.format(
		    				"Позначка часу електронного підпису (%s) отримана більш ніж на %d секунд пізніше часу формування електронного підпису (%s).", 
		    				sigTimeStampTime.toString(), MAX_SIG_TIMESTAMP_TIME_DIFFERENCE, signingTime.toString()));
		    	}
        	} else {
        		if( options.getSigTimeStampUsage() == IgnoreUseRequire.REQUIRE )
        			throw new CCX509TimeStampException("Відсутня позначка часу цифрового підпису.");
        	}
        }
        
        // Path validation can be switched off entirely by the options. When it is on, it runs at
        // the claimed signing date, not at effectiveVerifyTime.
        if( !options.getSkipCertValidityCheck()) {
        	// Отримати об'єкт побудувача шляху сертифікатів
	        final CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
	        
			// Отримати об'єкт верифікації ланцюжка сертифікатів.
			final CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
			// The same SIGN_VERIFY purpose is used both to obtain the validator and in the
			// validate call below.
			final CertificationPathValidator certPathValidator = x509Mgr.getCertPathValidator(op);
			
			// Встановити різні параметри верифікації ланцюжка сертифікатів
			CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
			validatorParams.setCertPathBuilder(pathBuilder);
			
			final CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
			boolean revParamsModified = false;
			
			// Якщо не встановлена опція перевірки тільки для сертифіката підписувача,
			// то встановити перевірку статусу всіх сертифікатів
			if( !options.getLimitRevocationCheckToSignerOnly() ) {
				validatorParams.setSkipRevocationCheck(false);
					
				// Спочатку намагатися перевіряти за допомогою ОСSP, потім за допомогою CRL.
				revParams.removeOptions(CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
						CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
						CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
				
				revParamsModified = true;
			}
			
        	// Embedded OCSP responses from every RevocationValues element are matched to path
        	// certificates. They are installed only when at least one certificate matched, with
        	// ONLY_END_ENTITY added for signer-only checks and OFFLINE_ONLY added when embedded
        	// status is required.
        	if( options.getEmbeddedCertStatusUsage().enabled() ) {
				try {
					// Зібрати вбудовані відповіді ОСSP для сертифікатів шляху
					final Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = 
							this.buildRevocationCheckerInfo(options, certPath);
					
					// Використати вбудовані відповіді, якщо вони є
					if( !ocspResponses.isEmpty() ) {
						revParams.setOcspResponses(ocspResponses);
						
						if( options.getLimitRevocationCheckToSignerOnly() )
							revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
						
						if( options.getEmbeddedCertStatusUsage().required() )
							revParams.setOption(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY);
						
						revParamsModified = true;
					}
				} catch(Exception e) {
					if( DebugHelper.debugging() ) {
					}
					
					DebugHelper.error(String.format("%s: %s", methodName, e.getLocalizedMessage()));
					DebugHelper.println(e);
					
					if( options.getEmbeddedCertStatusUsage() == IgnoreUseRequire.REQUIRE)
						throw new CCX509InvalidSignatureFormatException(
								"Помилка у форматі вбудованої інформації про статус сертифіката: "+e.getLocalizedMessage(),e);
				}
			}
			// Parameters are written back only when something changed, so a signer-only check with
			// no embedded data keeps the validator's own settings.
			if( revParamsModified ) {
				validatorParams.setRevocationCheckerParams(revParams);
			}
			
			certPathValidator.setParameters(validatorParams);
			// Certificates are judged as of the claimed signing time, so a certificate that
			// expired after signing still passes this step.
			certPathValidator.validate(op, certPath, signingDate);
        }

		// Верифікація ЦП: канонізований SignedInfo передається на перевірку значення підпису.
		
		SignatureMethod sigMethod = this.signedInfo.getSignatureMethod();
		
		final SignatureProvider sigProvider1;
		
		// The descriptor from SignatureMethod decides both which verifier the key media opens and
		// how the stored signature bytes are reshaped for that verifier.
		final CryptoAlgsConfig.SigAlgDescriptor sigAlgDescriptor = sigMethod.getSigAlgDesc();
		final KeyMediaProvider mediaProvider = x509Mgr.getKeyMedia();
		
		final ASN1ObjectIdentifier sigAlgOid =  sigAlgDescriptor.getSigAlgOid();

		SignatureProviderStreamedUpdate sigProvider;

		try {
			// Verification goes through the key media provider using the signer certificate.
			// Initialization errors become CCX509SignatureException.
			sigProvider1 = mediaProvider.initVerify(sigAlgOid, signerCert);
			sigProvider = new SignatureProviderStreamedUpdate(sigProvider1);
		} catch (CCX509Exception e) {
			throw new CCX509SignatureException(
					"Помилка ініціалізації перевірки електронного підпису: "+e.getLocalizedMessage(), e);
		}
		
		// SignedInfo is canonicalized with the algorithm named in its own CanonicalizationMethod,
		// and the canonical bytes are streamed straight into the verifier through
		// SignatureProviderStreamedUpdate.
		DOMSubTreeData subTreeData = new DOMSubTreeData(this.signedInfo.getNode(), true);
		
		try {
			TransformService spi = TransformService.getInstance(this.signedInfo.getCanonicalizationAlgorithm(), "DOM");

			spi.init(new DOMStructure(this.signedInfo.getNode()), valContext);
			
			spi.transform(subTreeData, valContext, sigProvider);
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | TransformException e) {
			throw new CCX509SignatureException(
					"Помилка при обчисленні гешу електронного підпису: "+e.getLocalizedMessage(), e);
		}
		
		byte[] signature = this.signatureValue;
		// The XML signature value is converted into the encoding the verifier expects; DSTU 4145
		// and ECDSA values are reshaped, and other values pass through unchanged.
		signature = preprocessSignature(sigAlgDescriptor, signature);
		
		boolean signatureValid;
		try {
			// A mismatched value comes back as false, while provider errors propagate as
			// CCX509SignatureException. Reference digests are not checked here; validate does that
			// afterwards.
			signatureValid = sigProvider.verify(signature);
		} catch (CCX509SignatureException e) {
			throw e;
		}
		
		return signatureValid;
	}
	
	/**
	 * Converts an XML signature value into the verifier's input. DSTU 4145 values are wrapped in a
	 * DER OCTET STRING. ECDSA values are split into equal halves r and s, read as unsigned
	 * big-endian integers, and written as a DER SEQUENCE of two INTEGERs; for example, 64 bytes
	 * give a 32-byte r and a 32-byte s. An odd-length ECDSA value is rejected because it cannot be
	 * halved.
	 */
	private static byte[] preprocessSignature(final CryptoAlgsConfig.SigAlgDescriptor sigAlgDescriptor, 
			byte[] signature) 
		throws CCX509SignatureException {
		if( JCEHelper.isDSTU4145AlgOid(sigAlgDescriptor.getSigAlgOid())) {
			signature = new DEROctetString(signature).getDEREncoded();
		} else if (sigAlgDescriptor.getSigAlgFamilyName().equals("ECDSA")) {
			// Преобразование подписи
	        ASN1EncodableVector  v = new ASN1EncodableVector();
	        if( 0 != (signature.length & 1)) {
	        	throw new CCX509SignatureException("Довжина електронного підпису ECDSA не кратна 2: "+signature.length);
	        }
	        
	        final byte[] rBytes = new byte[signature.length / 2];
	        final byte[] sBytes = new byte[rBytes.length]; 
	        
	        System.arraycopy(signature, 0, rBytes, 0, rBytes.length);
	        System.arraycopy(signature, rBytes.length, sBytes, 0, rBytes.length);
	        
	        // Sign argument 1 stops a leading byte of 0x80 or more from making r or s negative.
	        final BigInteger r = new BigInteger(1, rBytes);
	        final BigInteger s = new BigInteger(1, sBytes);

	        v.add(new DERInteger(r));
	        v.add(new DERInteger(s));
	        			
	        signature = new DERSequence(v).getDEREncoded();
		}
		
		return signature;
	}

	/**
	 * Inverse of preprocessSignature, applied to the signer's output during create. DSTU 4145
	 * output is parsed as a DER OCTET STRING and its contents are kept. ECDSA output is parsed as
	 * a SEQUENCE of r and s. Any parse error becomes CCX509SignatureException, and other
	 * algorithms are returned unchanged.
	 */
	private static byte[] postprocessSignature(final CryptoAlgsConfig.SigAlgDescriptor sigAlgDescriptor, 
			final byte[] signature) 
		throws CCX509SignatureException {
		byte[] modSignature = signature;
		
		if( JCEHelper.isDSTU4145AlgOid(sigAlgDescriptor.getSigAlgOid())) {
			
			try {
				final ASN1OctetString ostr = 
					ASN1OctetString.getInstance(ASN1OctetString.fromByteArray(signature));

				modSignature = ostr.getOctets();
			} catch (Exception e) {
				throw new CCX509SignatureException(
						"Помилка перетворення цифрового підпису: "+e.getLocalizedMessage(), e);
			}
			
		} else if (sigAlgDescriptor.getSigAlgFamilyName().equals("ECDSA")) {
			// Преобразование подписи
	        final ASN1Sequence  seq;
			try {
				seq = (ASN1Sequence) ASN1Sequence.fromByteArray(signature);
		
		        final BigInteger   r = ((DERInteger)seq.getObjectAt(0)).getPositiveValue();
		        final BigInteger   s = ((DERInteger)seq.getObjectAt(1)).getPositiveValue();
		        
		        final byte[] rBytes = PLYUtils.BigIntegerToBigBytes(r);
		        final byte[] sBytes = PLYUtils.BigIntegerToBigBytes(s);
		        
		        // Both halves get the width of the longer value, and each is right-aligned with
		        // zero padding. Example: a 31-byte r and a 32-byte s give maxLen 32 and a 64-byte
		        // result, with r copied at offset 1 and s at offset 32.
		        final int maxLen = rBytes.length > sBytes.length ? rBytes.length : sBytes.length;
		        
		        modSignature = new byte[maxLen * 2];
		        Arrays.fill(modSignature, (byte)0);
		        
		        System.arraycopy(rBytes, 0, modSignature, (maxLen - rBytes.length), rBytes.length); 
		        System.arraycopy(sBytes, 0, modSignature, (maxLen + (maxLen - sBytes.length)), sBytes.length); 
		        
		        if( DebugHelper.debugging() ) {
		        	DebugHelper.trace(String.format("r: %s", r.toString(16)));
		        	DebugHelper.trace(String.format("s: %s", s.toString(16)));
		        }
			} catch (Exception e) {
				throw new CCX509SignatureException(
						"Помилка у форматі електронного підпису: "+e.getLocalizedMessage(), e);
			}
		}
		
		return modSignature;
	}

	/**
	 * Collects the encapsulated token values of all SignatureTimeStamp elements in document order,
	 * without parsing them. The list is empty when there are no unsigned signature properties.
	 */
	private Collection<EncapsulatedPKIDataType> getSignatureTimeStamps(final X509Manager x509Mgr) throws CCX509TimeStampException {
		final ArrayList<EncapsulatedPKIDataType> sigTimeStamps = new ArrayList<>();
		final UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
		if( null != unsignedProperties ) {
			final UnsignedSignatureProperties unsignedSigProperties = unsignedProperties.getSignatureProperties();
			if( null != unsignedSigProperties ) {
				final Collection<? extends XAdESTimeStampType> sigTimeStampProps = unsignedSigProperties.getSignatureTimeStamps();
				
				for(XAdESTimeStampType tsProp : sigTimeStampProps) {
					final List<EncapsulatedPKIDataType> tsList = tsProp.getTimeStampValues();
					sigTimeStamps.addAll(tsList);
				}
			}
		}
		return sigTimeStamps;
	}
	
	/**
	 * Parses every encapsulated token in every SignatureTimeStamp element and verifies each one
	 * unless timestamps are ignored. Returns the token with the earliest time, or null when there
	 * are none. One token that fails to parse or verify aborts the whole check with
	 * CCX509TimeStampException.
	 */
	private TimestampImpl verifySignatureTimeStamps(final X509Manager x509Mgr, 
			final XAdESSignatureVerifyOptions options, 
			final boolean skipSigTimestampVerification,
			final ValidationRelatedInfo vri) 
		throws CCX509TimeStampException {
		// Base options for each token: its own data and signature timestamp checks are off,
		// embedded certificates are used, and vri supplies certificates, OCSP responses and the
		// validation time.
		final SignatureVerifyOptions timeStampVerifyOptions = this.deriveTimestampVerifyOptions(options, vri);
		
		final UnsignedProperties unsigProps = qualifyingProperties.getUnsignedProperties();
		Collection<? extends XAdESTimeStampType> xadesTimeStampList = null;
		if( null != unsigProps ) {
			final UnsignedSignatureProperties unsigSigProps = unsigProps.getSignatureProperties();
			if( null != unsigSigProps ) {
				xadesTimeStampList = unsigSigProps.getSignatureTimeStamps();
				
			}
		} 
		
		if( null != xadesTimeStampList && !xadesTimeStampList.isEmpty() ) {
			Date oldestDate = null;
			TimestampImpl oldestTimeStamp = null;
			
			ValidationRelatedInfo currentVri = vri;
			for (XAdESTimeStampType xadesTs : xadesTimeStampList) {
				// A missing CanonicalizationMethod means the standard one, inclusive c14n.
				final String canonMethod = null == xadesTs.getCanonicalizationMethod() ? "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" : xadesTs.getCanonicalizationMethod();
				final Collection<EncapsulatedPKIDataType> tsList = xadesTs.getTimeStampValues();
				for (EncapsulatedPKIDataType pkiData : tsList) {
					TimestampImpl timeStamp;
					
					try {
						// A parse exception and a null parse result are both reported as a
						// timestamp format error.
						timeStamp = TimestampImpl.getInstance(x509Mgr, pkiData.getValue());
					} catch (Exception e) {
						throw new CCX509TimeStampException(
								"Помилка у форматі позначки часу електронного підпису: "+e.getLocalizedMessage(), e);
					}
					
					if( null == timeStamp ) {
						throw new CCX509TimeStampException(
								"Помилка у форматі позначки часу електронного підпису.");
					}
					
					// Keeps the earliest token. Because before is strict, the token seen first
					// stays when two tokens have equal times.
					if( null != oldestDate ) {
						final Date date = timeStamp.getTime();
						if( date.before(oldestDate)) {
							oldestDate = date;
							oldestTimeStamp = timeStamp;
						}
					} else {
						oldestDate = timeStamp.getTime();
						oldestTimeStamp = timeStamp;
					}
					
					if( null != timeStamp ) {					
						// A per-token options object is rebuilt from the shared base with
						// currentVri as its validation data.
						SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder();
						builder.set(timeStampVerifyOptions);
						builder.setValidationRelatedInfo(currentVri);
						final SignatureVerifyOptions verifyOptions = builder.build();
						
						if( options.getSigTimeStampUsage() != IgnoreUseRequire.IGNORE && 
							!skipSigTimestampVerification ) {
							this.verifySignatureTimestamp(canonMethod, timeStamp, verifyOptions);
						}
						
						currentVri = new ValidationRelatedInfo(currentVri.getCertificates(), 
								currentVri.getOcspResponses(), currentVri.getValidationTime()); 
					}
				}
			}
			return oldestTimeStamp;
		}
		return null;
	}
	
	/**
	 * Повертає список архівних позначок часу (Archive TimeStamps)
	 */
	@Override
	public List<? extends TimestampImpl> getArchiveTimeStamps() {
		// Parses every archive timestamp value in document order without verifying any of them.
		// The list is empty when there are no unsigned signature properties.
		final X509Manager x509Mgr = this.signedXml.getX509Mgr();
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		UnsignedSignatureProperties unsignedSigProps = null;
		if( null  != unsignedProps ) {
			unsignedSigProps = unsignedProps.getSignatureProperties();
		}
		if( null == unsignedSigProps ) {
			return Collections.emptyList();
		}
		
		final List<? extends XAdESTimeStampType> archiveTimeStampList = unsignedSigProps.getArchiveTimeStamps();
		
		final ArrayList<TimestampImpl> timeStamps = new ArrayList<>();
		for (XAdESTimeStampType tsType : archiveTimeStampList) {
			final Collection<? extends EncapsulatedPKIDataType> tsValues = tsType.getTimeStampValues();
			for (EncapsulatedPKIDataType pkiData : tsValues) {
				TimestampImpl timeStamp = TimestampImpl.getInstance(x509Mgr, pkiData.getValue());
				timeStamps.add(timeStamp);
			}
		}
		
		return timeStamps;
	}
	
	/**
	 * Перевірка архівних позначок часу (Archive TimeStamps), від останньої до першої.
	 * @param x509Mgr
	 * @param valContext
	 * @param verifyOptions
	 * @return Найраніша з перевірених архівних позначок часу. 
	 * @throws CCX509TimeStampException
	 */
	private TimestampImpl verifyArchiveTimeStamps(final X509Manager x509Mgr,
			final XadesValidateContext valContext, final XAdESSignatureVerifyOptions verifyOptions)
		throws CCX509TimeStampException {
		
		TimestampImpl oldestTimeStamp = null;
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		
		UnsignedSignatureProperties unsignedSigProps = null;
		if( null  != unsignedProps ) {
			unsignedSigProps = unsignedProps.getSignatureProperties();
		}
		// Missing unsigned properties, or a missing archive timestamp, is an error here, because
		// the caller asked for B-LTA.
		if( null == unsignedSigProps ) {
			throw new CCX509TimeStampException("В електронного підписі відсутні непідписані атрибути, які повинні містити архівну позначку часу.");
		}
		
		final List<? extends XAdESTimeStampType> archiveTimeStampList = unsignedSigProps.getArchiveTimeStamps();
		if( archiveTimeStampList.isEmpty()) {
			throw new CCX509TimeStampException("В електронного підписі відсутня архівна позначка часу.");
		}
		
		TimestampImpl lastVerifiedTimeStamp = null;
		// Elements are walked from last to first, and the values inside each element from last to
		// first, so the archive timestamp added last is checked first.
		for (ListIterator<? extends XAdESTimeStampType> it = 
				archiveTimeStampList.listIterator(archiveTimeStampList.size()); it.hasPrevious();) {
			final XAdESTimeStampType timeStampType = it.previous();
			final List<EncapsulatedPKIDataType> timeStampValueList = timeStampType.getTimeStampValues();
			String canonicalizationMethod = timeStampType.getCanonicalizationMethod();
			
			// An archive timestamp without CanonicalizationMethod is digested with exclusive c14n,
			// whereas signature timestamps default to inclusive c14n.
			if( null == canonicalizationMethod) {
				canonicalizationMethod = "http://www.w3.org/2001/10/xml-exc-c14n#";
			}
			
			for(ListIterator<EncapsulatedPKIDataType> itPkiData = 
					timeStampValueList.listIterator(timeStampValueList.size()); itPkiData.hasPrevious();) {
			
				EncapsulatedPKIDataType pkiData = itPkiData.previous();
				final TimestampImpl timeStamp = TimestampImpl.getInstance(x509Mgr, pkiData.getValue());
				
				final boolean sigValid;
				try {
					
					ValidationRelatedInfo vri = null;
					// The first token checked has a null vri, so the derived options carry no
					// validation-data override for it.
					if( null != lastVerifiedTimeStamp ) {
						// Для попередніх позначок часу: без вбудованих сертифікатів і статусів,
						// час перевірки - час самої позначки часу.
						vri = new ValidationRelatedInfo(Collections.<CCX509Certificate>emptyList(), 
							Collections.<BasicOcspResponse>emptyList(), timeStamp.getTime()); 
					}
					
					final SignatureVerifyOptions timeStampVerifyOptions 
						= this.deriveTimestampVerifyOptions(verifyOptions, vri);
					
					// Any exception during token verification, and a false result, both end the
					// check with CCX509TimeStampException.
					sigValid = timeStamp.verifySignature(timeStampVerifyOptions);
				} catch (Exception e) {
					throw new CCX509TimeStampException(
							"Неможливо перевірити електронний підпис позначки часу електронного підпису: "+e.getLocalizedMessage(), e);
				}
				if( !sigValid ) {
					throw new CCX509TimeStampException(
							"Недійсний електронний підпис позначки часу електронного підпису.");
				}
				
				// Обчислити геш архівних даних за алгоритмом позначки часу і порівняти з її значенням
				
				final MessageImprint msgImprint = timeStamp.getMessageImprint();
				final AlgorithmIdentifier digestAlgId = msgImprint.getHashAlgorithm();
				final byte[] tsContentHash = msgImprint.getHashedMessage();
				
				final DigestMethodAndValue digestMethodAndValue;
				try {
					digestMethodAndValue = 
						XAdESTimestampMessageDigestBuilder.getArchiveTimeStampMessageDigest(this, valContext, 
								timeStampType, canonicalizationMethod, digestAlgId);
				} catch (Exception e) {
					throw new CCX509TimeStampException(
							"Помилка перевірки архівної позначки часу: "+e.getLocalizedMessage(), e);
				}
				
				if( !Arrays.equals(digestMethodAndValue.getValue(), tsContentHash) ) {
					throw new CCX509TimeStampException(
							"Електронний підпис архівної позначки часу вірний, але не співпадає значення геша.");
				}
				
				final Date timeStampTime = timeStamp.getTime();
				// The oldest is picked by time, not by position. Tokens checked in the order T3,
				// T1, T2 leave T1 as the result, which validateCore then uses as its verification
				// time.
				if( null != oldestTimeStamp ) {
					final TimestampImpl oldTimeStamp = oldestTimeStamp;
					if( oldTimeStamp.getTime().after(timeStampTime) )
						oldestTimeStamp = timeStamp;
				} else {
					oldestTimeStamp = timeStamp;
				}
				
				// Оновити останню перевірену позначку часу
				lastVerifiedTimeStamp = timeStamp;
			}
		}
		
		return oldestTimeStamp;
	}
	
	/**
	 * Builds options for checking a timestamp token itself. The token's own data and signature
	 * timestamp checks are off and certificates embedded in the token are used; when vri is given
	 * it supplies the certificates, OCSP responses and validation time, and with null the
	 * builder's defaults stay.
	 */
	private SignatureVerifyOptions deriveTimestampVerifyOptions(
			final XAdESSignatureVerifyOptions sigVerifyOptions,
			final ValidationRelatedInfo vri) {
		
		SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder();
		builder
			.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
			.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
			.setEmbeddedCertsUsage(IgnoreUseRequire.USE);
	
		if( null != vri ) {
			builder.setValidationRelatedInfo(vri);
		}
		
        final SignatureVerifyOptions tsVerifyOptions = builder.build();
        return tsVerifyOptions;
	}
	
	/**
	 * Digests the canonical form of the ds:SignatureValue element, which is the data a signature
	 * timestamp covers. The canonicalizer is initialized with the whole signature node, and its
	 * output streams into the hash. A missing SignatureValue, an unknown algorithm or a transform
	 * failure surfaces as CCX509SignatureException.
	 */
	private static DigestInfo calcSignatureDigest(final SignedXmlInt signedXml, 
			final Element sigNode, final String canonAlg,
			final AlgorithmIdentifier digestAlgId) throws CCX509SignatureException {
		final Element signatureValueNode = MyXMLUtils.getChildWithFullName(sigNode, "ds:SignatureValue");
		if( null == signatureValueNode) {
			throw new CCX509SignatureException("Відсутнє значення електронного підпису 'ds:SignatureValue");
		}
		
		byte[] digestValue;
		final DOMSubTreeData subTreeData = new DOMSubTreeData(signatureValueNode, true);
		final XadesValidateContext context = signedXml.getValidateContext(signatureValueNode);
		
		try {
			final Hash digest = 
					DigestFactory.getInstance(digestAlgId);
			
			final DigestOutputStream dos = new DigestOutputStream(digest);
			
			TransformService spi = TransformService.getInstance(canonAlg, "DOM");
			spi.init(new DOMStructure(sigNode), context);
					
			spi.transform(subTreeData, context, dos);
			digestValue = dos.getDigestValue();
			return new DigestInfo(digestAlgId, digestValue);
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | TransformException
				| CCX509UnsupportedAlgorithmException e) {
			throw new CCX509SignatureException(
					"Помилка при підрахунку геша електронного підпису: "+e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Checks one signature timestamp token: first its own signature under the given options, then
	 * that its message imprint equals a fresh digest of this signature's ds:SignatureValue,
	 * computed with the imprint's hash algorithm and canonAlg. A failure at either step throws;
	 * success returns with no value.
	 */
	private void verifySignatureTimestamp(final String canonAlg, final TimestampImpl ts,
			final SignatureVerifyOptions options) throws CCX509TimeStampException {
		final boolean sigValid;
		try {
			sigValid = ts.verifySignature(options);
		} catch (Exception e) {
			throw new CCX509TimeStampException("Неможливо перевірити електронний підпис позначки часу електронного підпису: "
					+ e.getLocalizedMessage(), e);
		}
		if (sigValid) {
		} else {
			throw new CCX509TimeStampException("Недійсний електронний підпис позначки часу електронного підпису.");
		}

		final MessageImprint msgImprint = ts.getMessageImprint();
		final byte[] tsContentHash = msgImprint.getHashedMessage();

		try {
			final DigestInfo digestValue = calcSignatureDigest(signedXml, this.thisNode, canonAlg, msgImprint.getHashAlgorithm());	
			if( ! Arrays.equals(tsContentHash, digestValue.getDigest()) ) {
				throw new CCX509TimeStampException(
						"Цілісність позначки часу перевірено, але вона не не відповідає електронному підпису для якого вона отримана.");
			}
			
		} catch (CCX509SignatureException e) {
			// Digest errors are rethrown as timestamp errors, so callers see one exception type
			// from timestamp checks.
			throw new CCX509TimeStampException(e);
		}
	}

	/**
	 * Перевіряє цифровий підпис: сертифікат підписувача, ланцюг сертифікатів, позначки часу
	 * та цілісність підписаних даних за посиланнями.
	 * @param valContext Контекст перевірки.
	 * @throws CCX509CertificateNotFoundException 
	 * @throws CCX509InvalidSignatureFormatException 
	 * @throws CCX509CertificateLoadException 
	 * @throws CCX509CertificateNotValidException 
	 * @throws CCX509OCSPException 
	 * @throws CCX509TimeStampException 
	 * @throws CCX509SignatureException 
	 * @throws CCX509UnsupportedAlgorithmException 
	 * @throws IllegalArgumentException 
	 */
	public boolean validate(final XAdESSignatureVerifyOptions verifyOptions,
			final XadesValidateContext valContext,
			final FileDataSource fileDataSource) 
		throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, 
			CCX509TimeStampException, CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException, 
			CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509InvalidSignatureFormatException {
		// Core verification must succeed before references are checked; a false core result
		// returns false without reading any referenced data. SignedInfo then checks the reference
		// digests with the same context, so its dereferencer decides how local files are found.
		if( null == valContext ) {
			throw new NullPointerException("valContext cannot be null.");
		}
		if( !this.validateCore(verifyOptions, valContext) )
			return false;
				
		boolean refSigValid = this.signedInfo.validate(valContext, fileDataSource);
		return refSigValid;
	}
	
	@Override
	public boolean validate(final XAdESSignatureVerifyOptions options,
			final FileDataSource fileDataSource) 
		throws CCX509CertificateNotFoundException, CCX509InvalidSignatureFormatException, 
			CCX509CertificateLoadException, CCX509TimeStampException, CCX509CertificateNotValidException, 
			CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException, 
			CCX509SignatureException {
		
		// The context gets the file dereferencer only when fileDataSource is non-null.
		final XadesValidateContext valContext = this.getValidateContext(fileDataSource);		
		return this.validate(options, valContext, fileDataSource);
	}

	@Override
	public Instant getSigningTime() {
		// Returns null when SignedProperties or SignedSignatureProperties are absent, whereas
		// validateCore reads these without such checks.
		SignedProperties signedProps = this.qualifyingProperties.getSignedProperties();
		if( null != signedProps) {
			SignedSignatureProperties ssp = signedProps.getSignedSignatureProperties();
			if( null != ssp ) {
				return ssp.getSigningTime();
			}
		}
		return null;
	}

	/**
	 * Повертає загальну інформацію про сертифікат підписувача.
	 * @throws CCX509InvalidSignatureFormatException 
	 * @throws CCX509CertificateLoadException 
	 * @throws CCX509CertificateNotFoundException 
	 */
	@Override
	public CCX509CertificateInfo getSignerCertificateInfo() throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException {
    	// An unsupported hash algorithm in SigningCertificateV2 becomes a format error. A null
    	// result from getSignerCertificate is returned unchanged.
    	try {
			return getSignerCertificate();
		} catch (CCX509UnsupportedAlgorithmException e) {
			throw new CCX509InvalidSignatureFormatException(
					"Непідтримуваний алгоритм гешування ідентифікатора сертифіката: "+e.getLocalizedMessage(), e);
		}
	}

    /**
     * Повертає список локальних файлів, на які посилається електронний підпис.
     */
	@Override
	public Collection<String> getSignedFiles() {
    	// Lists only the references marked as local files, in SignedInfo order, using the URI
    	// exactly as stored in each Reference.
    	final Collection<? extends Reference> refs = this.signedInfo.getReferences();
    	final ArrayList<String> signedFiles = new ArrayList<>();
    	for (Reference ref : refs) {
    		if( ref.isLocalFile() ) {
    			final String decodedUri = ref.getURI();
    			signedFiles.add(decodedUri);
    		}
		}
    	return signedFiles;
	}

	/**
	 * Повертає список позначок часу електронного підпису.
	 * @throws CCX509TimeStampException 
	 */
	@Override
	public List<? extends TimestampImpl> getSignatureTimeStamps() throws CCX509TimeStampException {
		// Parses each collected token without verifying it. An IllegalArgumentException from
		// parsing becomes CCX509TimeStampException and stops the whole list.
		final Collection<EncapsulatedPKIDataType> sigTimeStampsEncap = 
				this.getSignatureTimeStamps(this.signedXml.getX509Mgr());

        final ArrayList<TimestampImpl> sigTimeStamps = new ArrayList<>();
        for (EncapsulatedPKIDataType encap : sigTimeStampsEncap) {
        	try {
				final TimestampImpl ts = TimestampImpl.getInstance(this.signedXml.getX509Mgr(), encap.getValue());
				sigTimeStamps.add(ts);
			} catch (IllegalArgumentException e) {
				throw new CCX509TimeStampException("Помилка у позначці часу: "+e.getLocalizedMessage(), e);
			}
		}
    	return sigTimeStamps;
	}
	
	/**
	 * Returns the OCSP responses from the single RevocationValues element exposed by the getter.
	 * buildRevocationCheckerInfo instead reads every RevocationValues element.
	 */
	public final List<? extends CCX509OCSPResponse> getEmbeddedOcspResponses() {
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		RevocationValuesType revValues = null;
		
		if( null != unsignedProps ) {
			final UnsignedSignatureProperties unsignedSigProps = unsignedProps.getSignatureProperties();
			if( null != unsignedSigProps ) {
				revValues = unsignedSigProps.getRevocationValues();
			}
		}
		if( null == revValues ) {
			return Collections.emptyList();
		}

		final List<? extends CCX509OCSPResponse> ocspResponses = revValues.getOcspResponses();
		return ocspResponses;
	}
	
	/**
	 * Same lookup, but returning basic responses; validateCore passes these into timestamp
	 * verification when embedded status use is enabled.
	 */
	public final List<? extends BasicOcspResponse> getEmbeddedBasicOcspResponses() {
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		RevocationValuesType revValues = null;
		
		if( null != unsignedProps ) {
			final UnsignedSignatureProperties unsignedSigProps = unsignedProps.getSignatureProperties();
			if( null != unsignedSigProps ) {
				revValues = unsignedSigProps.getRevocationValues();
			}
		}
		if( null == revValues ) {
			return Collections.emptyList();
		}

		final List<? extends BasicOcspResponse> ocspResponses = revValues.getBasicOcspResponses();
		return ocspResponses;
	}
	
	/**
	 * Повертає список доданих сертифікатів
	 */
	public final List<? extends CCX509Certificate> getEmbeddedCertificates() {
		// Copies the single CertificateValues set into a new list, so changing the result does not
		// touch the signature. The order follows the set's iteration order.
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		CertificateValuesType certValues = null;
		
		if( null != unsignedProps ) {
			final UnsignedSignatureProperties unsignedSigProps = unsignedProps.getSignatureProperties();
			if( null != unsignedSigProps ) {
				certValues = unsignedSigProps.getCertificateValues();
			}
		}
		if( null == certValues ) {
			return Collections.emptyList();
		}

		final Set<? extends CCX509Certificate> certs = certValues.getCertValues();
		final ArrayList<CCX509Certificate> certList = 
				new ArrayList<>(certs);

		return certList;
	}
	
	/**
	 * Будує карту сертифікатів шляху та відповідних їм вбудованих відповідей BasicOcspResponse.
	 * Якщо basic OCSP response відсутній для певного сертифіката, то цей сертифікат не буде
	 * представлено у результаті.
	 * @param verifyOptions параметри перевірки 
	 * @param certPath перевірюваний шлях сертифікатів;
	 * @return Map<CCX509Certificate, List<BasicOcspResponse>>
	 */
	public Map<CCX509Certificate, List<BasicOcspResponse>> buildRevocationCheckerInfo(
			final XAdESSignatureVerifyOptions verifyOptions, 
			final CertificationPath certPath) {
		
		/*
		 Спочатку зібрати всі вбудовані OCSP-відповіді, а потім для кожного сертифіката 
		 у certPath відібрати відповіді, що містять його статус.
		 */
		Map<CCX509Certificate, List<BasicOcspResponse>> map = new LinkedHashMap<>();
		
		// All OCSP responses are collected first. The LinkedHashMap above keeps path order, so map
		// entries appear in the order the path lists its certificates.
		final List<CCX509OCSPResponse> ocspResponses = new ArrayList<>(); 
		
		// Створити список OCSP-відповідей вбудованих в підпис для можливої перевірки статусу сертифікатів.
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		if( null != unsignedProps ) {
			final UnsignedSignatureProperties unsignedSignatureProperties = 
				unsignedProps.getSignatureProperties();
			if( null != unsignedSignatureProperties ) {
				final List<? extends RevocationValuesType> revocationValuesList = 
					unsignedSignatureProperties.getRevocationValuesList();
				
				for (RevocationValuesType revocationValue : revocationValuesList) {
					ocspResponses.addAll(revocationValue.getOcspResponses());
				}
			}
		}
		
		// Для кожного сертифіката шляху знайти OCSP-відповіді з його статусом.
		final List<? extends CCX509Certificate> certificates = certPath.getCertificates();
		
		// Every response is tested against every path certificate, so a response covering several
		// certificates is stored under each of them. A path of three certificates with two
		// responses means six lookups.
		for(CCX509Certificate cert : certificates) {
			for (CCX509OCSPResponse ocspResp : ocspResponses) {
				try {
					final BasicOcspResponse basicOcspResp = ocspResp.getBasicOcspResponse();
					final SingleResponse resp = basicOcspResp.getResponseForCert(cert);
					if( null != resp ) {
						List<BasicOcspResponse> responsesForCert = map.get(cert);
						if( null == responsesForCert ) {
							responsesForCert = new ArrayList<>();
							responsesForCert.add(basicOcspResp);
							map.put(cert,responsesForCert);
						} else {
							responsesForCert.add(basicOcspResp);
						}
					}
				} catch (CCX509Exception e) {
					// A response that cannot be read or searched is logged and skipped, and the
					// remaining responses are still used.
					DebugHelper.error("Error searching BasicOcspResponse for certificate: "+e.getLocalizedMessage());
					DebugHelper.println(e);
				}
			}
		}
	
		return map;
	}
	
	/**
	 * Додає позначку часу цифрового підпису (рівень B-T).
	 * @param sigOptions
	 * @return false, якщо підпис вже має рівень B-T або вищий.
	 * @throws CCX509SignatureException 
	 * @throws CCX509TimeStampException 
	 * @throws CCX509InvalidSignatureFormatException 
	 * @throws CCX509UnsupportedAlgorithmException 
	 */
	public boolean addSignatureTimeStamp(XAdESSignatureCreateOptions sigOptions)
			throws CCX509SignatureException, CCX509TimeStampException, CCX509UnsupportedAlgorithmException, 
			CCX509InvalidSignatureFormatException {
		// Levels compare by the enum's declared order, so any level at or above B-T leaves the
		// signature untouched and returns false.
		SignatureLevel sigLevel = this.getSigLevel();
		if( sigLevel.compareTo(SignatureLevel.LEVEL_B_T) >= 0 ) 
			return false;
		
		// A marshalled node is required; on a signature that was never marshalled, thisNode is
		// null.
		final Document doc = this.thisNode.getOwnerDocument();
		doc.normalizeDocument();
		
		// Exclusive c14n is used for the digest and written into the new SignatureTimeStamp, so
		// verification canonicalizes the same way instead of falling back to inclusive c14n.
		final String canonAlg = "http://www.w3.org/2001/10/xml-exc-c14n#";
		
		final X509Manager x509Mgr = this.signedXml.getX509Mgr();
		final CCX509Certificate signerCert = getSignerCertificate();
        
        final Collection<? extends String> serverList = sigOptions.getTSAServers();
        CCX509Certificate useTSAServersFromThisCert = null;
        
        // TSA servers come from the options. The signer certificate is also offered as a source of
        // TSA addresses when the option says so, or when the configured default applies and is
        // true.
        final boolean defaultUseTSAFromSigningCertificate = x509Mgr.getConfig().getTsaUseServersFromCertificate();
        if( sigOptions.getTimestampOptions()
        		.getUseTSAFromSigningCertificate()
        		.asBoolean(defaultUseTSAFromSigningCertificate) ) {
        	useTSAServersFromThisCert = signerCert;
        }
        
        final SignatureMethod sigMethod = this.signedInfo.getSignatureMethod();
    	final CryptoAlgsConfig.SigAlgDescriptor sigAlgDescriptor = sigMethod.getSigAlgDesc();
    	// The timestamp digest uses the digest algorithm paired with the signature algorithm in
    	// its descriptor.
    	final AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(sigAlgDescriptor.getDigestAlgDesc().getOid());
    	
		final DigestInfo digestValue = calcSignatureDigest(this.signedXml, this.thisNode, canonAlg, digestAlgId);
		
		TimestampRequestOptions tsaRequestOptions =
				x509Mgr.createTSARequestOptions(serverList, useTSAServersFromThisCert);
    	
        // The TSA request carries the DigestInfo of the canonical SignatureValue, which is exactly
        // what verifySignatureTimestamp recomputes later.
        final TimestampImpl timestamp = x509Mgr.createTimestamp(tsaRequestOptions, digestValue);   
        
        final byte[] timeStampBytes = timestamp.getDEREncoded();
        
		final EncapsulatedTimeStamp encapTimeStamp = new EncapsulatedTimeStamp(null, timeStampBytes);
		
		final ArrayList<EncapsulatedTimeStamp> encapTimeStampList =
				new ArrayList<>(); 
		encapTimeStampList.add(encapTimeStamp);
		
		final XAdESTimeStampType xadesTimeStamp = new XAdESTimeStampType(null, null, null, null, canonAlg,
				encapTimeStamp);
		
		// The new element is added through QualifyingProperties rather than by editing the DOM
		// here.
		this.qualifyingProperties.addSignatureTimeStamp(xadesTimeStamp);
		
		return true;
	}

	/**
	 * Replaces the value in the field and, once the signature is marshalled, in the
	 * ds:SignatureValue text. A null argument throws NullPointerException, and a marshalled node
	 * without SignatureValue throws IllegalStateException. It must run before any digest of
	 * SignatureValue is taken, as create does before adding timestamps.
	 */
	protected void replaceSignatureValue(byte[] newSignatureValue) {
		this.signatureValue = Objects.requireNonNull(newSignatureValue);
		
		if( null != this.thisNode ) {
			final Element sigValueNode = 
					MyXMLUtils.getChildWithFullName(this.thisNode, "ds:SignatureValue");

			if (null == sigValueNode) {
				throw new IllegalStateException("Missing 'ds:SignatureValue' node.");
			}

			final String sigValueBase64 = Base64.getEncoder().encodeToString(newSignatureValue);
			sigValueNode.setTextContent(sigValueBase64);
		}
	}
	
	/**
	 * Формує новий цифровий підпис.
	 * @param signedXml
	 * @param sigRootNode
	 * @param dataToBeSigned
	 * @param sigOptions
	 * @return
	 * @throws CCX509CertificateNotFoundException 
	 * @throws CCX509CertificateLoadException 
	 * @throws CCX509NoActiveKeyException 
	 * @throws CCX509UnsupportedAlgorithmException 
	 * @throws CCX509SignatureException 
	 * @throws CCX509CertificateNotValidException 
	 * @throws CCX509OCSPException 
	 * @throws IllegalArgumentException 
	 * @throws CCX509TimeStampException 
	 */
	public static DSSignature create(final SignedXmlInt signedXml, final Node sigRootNode, final SignableData dataToBeSigned,
			final XAdESSignatureCreateOptions sigOptions) 
					throws CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509NoActiveKeyException, 
							CCX509UnsupportedAlgorithmException, CCX509SignatureException, CCX509CertificateNotValidException, 
							CCX509OCSPException, IllegalArgumentException, CCX509TimeStampException {
        
        // The order of the steps matters: validate the active key's path, hash the signed data,
        // marshal and attach the signature so SignedProperties can be canonicalized in place, add
        // the SignedProperties reference, sign the canonical SignedInfo, write the real value, and
        // only then add timestamps, which hash that value.
        final Document doc = signedXml.getDocument();
        
        final SignatureLevel sigLevel = sigOptions.getSignatureLevel();
        
        final X509Manager x509Mgr = signedXml.getX509Mgr();
        final CryptoConfig cryptoConfig = x509Mgr.getConfig().getCryptoConfig();
        
        final KeyMediaProvider keyMedia = x509Mgr.getKeyMedia();
        
        // The signing key is the key media's active SIGNATURE key; without one, nothing is built.
        final KeyIdentifier signerKeyId = keyMedia.getActiveKeyId(KeyType.SIGNATURE);
        if( null == signerKeyId )
        	throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ електронного підпису.");
        
        CertificationPathBuilder certPathBuilder = x509Mgr.getCertPathBuilder();
        final CertificateSelector sel = new CertificateSelector(signerKeyId);
        
        // The path is built from the key identifier. Its user certificate becomes the signer
        // certificate, and its CA certificates seed the embedded certificate set.
        final CertificationPath certPath = certPathBuilder.buildPath(sel);
        
        final CCX509Certificate signerCert = certPath.getUserCert();
        
		final CertificateSelector selector = new CertificateSelector(signerKeyId);
		final CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
		
		// Validation runs on a separately built path for the same key selector, and the revocation
		// results read back below refer to that validation.
		final CertificationPath activeCertPath = pathBuilder.buildPath(selector);
		
		// Отримати об'єкт верифікації ланцюжка сертифікатів.
		final CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
		final CertificationPathValidator certPathValidator = x509Mgr.getCertPathValidator(op);
		
		// For levels that carry revocation values, revocation checking is forced on with OCSP
		// first and without soft fail. The statuses found during this validation are later read
		// back from the validator and embedded into RevocationValues.
		if( sigLevel.hasRevocationValues() ) {
			final CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
			validatorParams.setSkipRevocationCheck(false);
			
			final CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
			
			// Спочатку намагатися перевіряти за допомогою ОСSP, потім за допомогою CRL.
			revParams.removeOptions(CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
					CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
					CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
			
			// Не використовувати кеш ОСSP, щоб у підпис потрапили актуальні статуси сертифікатів
			revParams.setOption(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
			
			validatorParams.setRevocationCheckerParams(revParams);
		}
		
		final Date now = new Date();
		
		// Validation uses the current time. An invalid or revoked path throws here, before
		// anything is hashed or signed.
		certPathValidator.validate(op, activeCertPath, now);       

    	
    	String proposedDigestAlgOidStr = sigOptions.getDigestAlgorithm();
    	// SigHelper picks the signature OID and the digest algorithm from the config, the signer
    	// certificate and the requested digest. The same digestAlgId then hashes files, enveloped
    	// data and SignedProperties.
    	final Pair<ASN1ObjectIdentifier, AlgorithmIdentifier> sigAlgPair = 
    			SigHelper.selectSigAlgorithm(cryptoConfig, signerCert, proposedDigestAlgOidStr);
    	
    	final ASN1ObjectIdentifier sigAlgOid = sigAlgPair.getLeft();
    	final AlgorithmIdentifier digestAlgId = sigAlgPair.getRight();
    	
    	final CryptoAlgsConfig.SigAlgDescriptor sigAlgDescriptor = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
    	
	    final Random rnd = new Random();
		
		// Sixteen random bytes become the hex baseId shared by every id of this signature:
		// sig-<hex>, ref-<hex>-1, ref-<hex>-2 and so on, and sigprop-<hex>.
		final byte[] idRnd = new byte[16];
		
		rnd.nextBytes(idRnd);
		
		final String baseId = DSTUUtils.toHex(idRnd);
		final String signatureId = String.format("sig-%s", baseId);
		
		// The signing time is taken after path validation and is recorded in
		// SignedSignatureProperties, where validateCore later checks timestamps against it.
		final Instant signingTime = Instant.now();
		
		final ArrayList<CCX509Certificate> signingCertList = new ArrayList<>();
		signingCertList.add(signerCert);
		
		// KeyInfo carries only the signer certificate; CA certificates go into CertificateValues
		// when the level asks for them.
		final KeyInfo keyInfo = new KeyInfo(signerCert);

		final SigningCertificateV2 signingCertV2 = 
				SigningCertificateV2.getInstance(cryptoConfig, sigOptions, signingCertList);
		
		final SignedSignatureProperties signedSigProps = new SignedSignatureProperties(signingTime, signingCertV2);

		// Формування списку посилань на підписані елементи
		final ArrayList<Reference> references = new ArrayList<>();
		final ArrayList<DataObjectFormat> dataObjectFormatList = new ArrayList<>();
		Hash digest = DigestFactory.getInstance(digestAlgId);
		// Reference numbering starts at 1 and increases by one per file, so the first file gets
		// ref-<hex>-1.
		int index = 1;
		FileDataSource fileDataSource = null;
		
		// Two data shapes are accepted. A Files set gives one detached reference per file, and
		// null means an enveloped signature over the document itself. Any other SignableData type
		// is rejected.
		if( null != dataToBeSigned && dataToBeSigned instanceof SignableData.Files ) {
			final SignableData.Files filesToBeSigned = (SignableData.Files)dataToBeSigned;
			Set<String> fileList = filesToBeSigned.getFiles();
			fileDataSource = filesToBeSigned.getFileDataSource();
			// An empty file set is rejected, because there would be no reference to sign.
			if( fileList.isEmpty() ) {
				throw new IllegalArgumentException("Пустий список підписуваних файлів.");
			}
			
			// The data source is asked for digests under the encoded forms of digestAlgId. The
			// returned DigestInfo list is parsed and searched for that exact identifier, and a
			// missing or different algorithm fails.
			final Collection<byte[]> encodedDigestAlgIds = 
					MessageDigestFunctionHelper.getEncodedAlgIdsList(digestAlgId);
			
			for (String fileName : fileList) {
				final String refId = 
						String.format("ref-%s-%d", baseId, index++);

				try {
					final Collection<byte[]> encodedDigestValues = fileDataSource.getDigest(fileName, encodedDigestAlgIds);
					final Map<AlgorithmIdentifier,DigestInfo> digestValues = 
							MessageDigestFunctionHelper.parseDigestInfoList(encodedDigestValues);
					
					final DigestInfo digestValue = digestValues.get(digestAlgId);
					if( null == digestValue || !digestValue.getAlgorithmId().equals(digestAlgId) ) {
						throw new CCX509SignatureException(String.format(
								"Функція гешування файлу не повернула результат гешування для алгоритму %s.", 
								digestAlgId.getAlgorithm()));
					}
					
					final DigestMethodAndValue digestMethodAndValue = new DigestMethodAndValue(digestValue);
					
					final Reference ref = 
						Reference.createFileRef(refId, fileName, digestMethodAndValue);
					
					references.add(ref);
				} catch (CCX509ActionNotAllowedException | CCX509InvalidFormatException | IOException e) {
					throw new CCX509SignatureException(String.format(
							"Помилка обчислення геша файла '%s': %s", fileName, e.getLocalizedMessage()),e);
				}
				
		        // Each file also gets a DataObjectFormat linked by the same refId, with a MIME
		        // type derived from the file name.
		        final MimeType mimeType = new MimeType(MimeTypes.getFileMimeType(fileName));
		        final DataObjectFormat dataObjectFormat = new DataObjectFormat(refId, mimeType);
		        dataObjectFormatList.add(dataObjectFormat);
			}			
		} else if( null == dataToBeSigned ){
			
			// Тимчасовий елемент Signature у sigRootNode потрібен для перетворення enveloped-signature;
			// після обчислення геша він видаляється.
			final Element dummySigNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Signature");
			// The temporary node is removed in finally, so the DOM is restored even when hashing
			// fails.
			sigRootNode.appendChild(dummySigNode);
			try {
				final XadesValidateContext valContext = signedXml.getValidateContext(sigRootNode);
				final URIDereferencer deref = valContext.getURIDereferencer();
				
				final ArrayList<XMLTransform> transformList = new ArrayList<>();
				// The transforms are enveloped-signature and then exclusive c14n. The same list is
				// stored in the Reference, so a verifier repeats them in that order.
				XMLTransform transform = new XMLTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
				transformList.add(transform);
				transform = new XMLTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
				transformList.add(transform);
				
				final XMLTransforms transforms = 
						new XMLTransforms(transformList); 
				
				final DigestMethod digestMethod = DigestMethod.getInstance(digestAlgId);
				// A zero-filled array of the digest's size lets a Reference exist for
				// dereferencing; a 256-bit digest gives 32 bytes. The computed value replaces it
				// below.
				byte[] digestValue = new byte[digestMethod.getAlgDescriptor().getValueBitLength() / 8];
				
				DigestMethodAndValue digestMethodAndValue = 
					new DigestMethodAndValue(digestAlgId, digestValue);
				
				// The empty URI selects the document that contains the signature.
				Reference ref = new Reference(null, "", "", transforms, digestMethodAndValue);
	
				try {
					Data derefData = deref.dereference(ref, valContext);
					
					// The dereferencer may return a node set or an octet stream. Node sets go
					// through the transform chain, octet streams are hashed directly, and any
					// other Data type is rejected.
					if( ! (derefData instanceof OctetStreamData) ) {
						if( derefData instanceof DOMSubTreeData) {
							
							digest.reset();
							final DigestOutputStream dos = new DigestOutputStream(digest);
							
							if( !transformList.isEmpty() ) {
								try {					
									// Every transform except the last returns its Data for the
									// next one; the last streams its output into the digest. Each
									// transform is initialized with the temporary Signature node
									// as its context.
									for(Iterator<? extends XMLTransform> it=transformList.iterator();it.hasNext();) {
										transform = it.next();
										final String transAlg = transform.getAlgorithm();
										
										TransformService spi = TransformService.getInstance(transAlg, "DOM");
										spi.init(new DOMStructure(dummySigNode), valContext);
										Data transformResult;
										if( it.hasNext()) {
											transformResult = spi.transform(derefData, valContext);
										} else {
											transformResult = spi.transform(derefData, valContext, dos);
										}
										
										derefData = transformResult;
									}
								} catch (NoSuchAlgorithmException e) {
									throw new CCX509SignatureException(
											"Непідтримуваний алгоритм трансформації: "+e.getLocalizedMessage(), e);
								} catch (TransformException e) {
									throw new CCX509SignatureException(
											"Помилка при трансформації даних за посиланням (Reference): "+e.getLocalizedMessage(), e);
								} catch (InvalidAlgorithmParameterException e) {
									throw new CCX509SignatureException(
											"Помилка в параметрах алгоритма трансформації: "+e.getLocalizedMessage(), e);
								}
							}
							
							// The Reference is rebuilt with the computed digest value.
							digestValue = dos.getDigestValue();
							digestMethodAndValue = new DigestMethodAndValue(digestAlgId, digestValue);
							ref = new Reference(null, "", "", transforms, digestMethodAndValue);
							references.add(ref);
							try {
								dos.close();
							} catch (IOException e) {
								// Помилка закриття ігнорується
							}
						} else {
							throw new CCX509SignatureException(String.format(
									"Непідтримуваний тип результата при обчисленні геша: %s", derefData.getClass().getCanonicalName()));
						}
					} else {
						try {
							final OctetStreamData ostrData = (OctetStreamData)derefData;
							
							digestValue = DigestUtils.digestStream(ostrData.getOctetStream(), digest);
							
							digestMethodAndValue = new DigestMethodAndValue(digestAlgId, digestValue);
							ref = new Reference(null, "", "", transforms, digestMethodAndValue);
							references.add(ref);
						} catch (IOException e) {
							throw new CCX509SignatureException(String.format(
									"Помилка обчислення геша: %s", e.getLocalizedMessage()),e);
						}
					}
					
				} catch (URIReferenceException e) {
					throw new CCX509SignatureException(String.format(
							"Помилка обчислення геша: %s", e.getLocalizedMessage()),e);
				}
			} finally {
				sigRootNode.removeChild(dummySigNode);
			}
		} else {
			throw new IllegalArgumentException("Unknown data to be signed type: "+dataToBeSigned.getClass().getCanonicalName());
		}
		
		final String signedPropsId = String.format("sigprop-%s", baseId);
		
		final SignedDataObjectProperties signedDataObjectProperties = 
				new SignedDataObjectProperties(dataObjectFormatList);
		
		final SignedProperties signedProps = 
				new SignedProperties(signedPropsId, signedSigProps, signedDataObjectProperties);
		
        ArrayList<XAdESTimeStampType> signatureTimeStamps = null;
        ArrayList<XAdESTimeStampType> archiveTimeStamps = null;
        
        CertificateValuesType certificateValues = null;
		RevocationValuesType revocationValues = null;
		
		// Embedded certificates start with the path's CA certificates. The LinkedHashSet drops
		// repeats while keeping insertion order.
		final Set<CCX509Certificate> embeddedCertificates = new LinkedHashSet<>();
    	embeddedCertificates.addAll(certPath.getCACertList());
    	
		// Each certificate status from the validator contributes its basic OCSP response, wrapped
		// into a full OCSPResponse with status SUCCESSFUL and the id-pkix-ocsp-basic response
		// type, plus the certificates used for that revocation check.
		if( sigLevel.hasRevocationValues() ) {
			
			final ArrayList<CCX509OCSPResponse> ocspResponses = new ArrayList<>();
			final CertificateRevocationCheckResult revCheckResult = certPathValidator.getRevocationCheckResult();
			
			final Map<? extends CCX509Certificate, ? extends CCX509CertificateStatus> statusMap = 
					revCheckResult.getStatusMap();
			
			// The statuses come from the validator's validation of activeCertPath above.
			for(CCX509CertificateStatus status : statusMap.values()) {
				
				final BasicOcspResponse basicOcspResp = status.getOcspResponse();
				
				final ResponseBytes respBytes = new ResponseBytes(
							OCSPObjectIdentifiers.id_pkix_ocsp_basic, 
							new DEROctetString(basicOcspResp.getDEREncoded()));
				
				final OCSPResponse resp = 
						new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL), respBytes);
				
				final CCX509OCSPResponse ocspResp = new CCX509OCSPResponse(resp);
				ocspResponses.add(ocspResp);
				
		    	embeddedCertificates.addAll(status.getRevCheckCertificates());
			}
			
			revocationValues = new RevocationValuesType(ocspResponses);
		}
		
		// CertificateValues holds the CA and revocation-check certificates gathered above; the
		// signer certificate is not added here explicitly.
		if( sigLevel.hasCertificateValues() ) {
			certificateValues = new CertificateValuesType(embeddedCertificates);
		}
		
		
		// When a level omits a part, the lists stay empty rather than null. The timestamp lists
		// are passed as null because timestamps are added only after signing.
		final ArrayList<CertificateValuesType> certificateValuesList = new ArrayList<>();
		if( null != certificateValues ) {
			certificateValuesList.add(certificateValues);
		}
		
		final ArrayList<RevocationValuesType> revocationValuesList = new ArrayList<>();
		if( null != revocationValues ) {
			revocationValuesList.add(revocationValues);
		}
		
		final UnsignedSignatureProperties unsignedSigProps = new UnsignedSignatureProperties(
				signatureTimeStamps, certificateValuesList, revocationValuesList, archiveTimeStamps);
		final UnsignedProperties unsignedProps = new UnsignedProperties(unsignedSigProps); 

		// SignedInfo uses exclusive c14n and so far holds only the data references. The
		// SignedProperties reference is appended once its digest is known.
		final SignatureMethod sigMethod = new SignatureMethod(sigAlgOid);
		final SignedInfo signedInfo = 
				new SignedInfo("http://www.w3.org/2001/10/xml-exc-c14n#", sigMethod, references);
		
		// Тимчасове значення підпису для побудови вузлів DOM; замінюється після підписання.
		final byte[] dummySignature = new byte[] {(byte)0xA5, (byte)0x5A};
		
		// QualifyingProperties targets the signature's own Id, for example #sig-<hex>.
		final String qpTargetId = "#"+signatureId;
		final QualifyingProperties qualifyingProps = 
			new QualifyingProperties(null, qpTargetId, signedProps, unsignedProps);
		
		final DSSignature dsSig = new DSSignature(signedXml, signatureId, signedInfo, dummySignature, keyInfo, qualifyingProps);
		
		// Створення вузлів DOM (включаючи об'єкт QualifyingProperties)
		dsSig.marshal(doc);
		
		// The signature is attached where it will stay before SignedProperties and SignedInfo are
		// hashed, since both are canonicalized from the live DOM.
		sigRootNode.appendChild(dsSig.getNode());
		
		// Після додавання вузла підпису нормалізувати документ перед обчисленням геша SignedProperties
		doc.normalizeDocument();

		String transformAlg = "http://www.w3.org/2001/10/xml-exc-c14n#";
		
		final Element signedPropsNode = qualifyingProps.getSignedProperties().getNode();
		
		// The context is rooted at the SignedProperties node, and the transform is initialized
		// with that same node.
		final XadesValidateContext valContext = signedXml.getValidateContext(signedProps.getNode());
		
		digest = DigestFactory.getInstance(digestAlgId);
		final DigestOutputStream dos = new DigestOutputStream(digest);
		
		Data data = new DOMSubTreeData(signedPropsNode, true);
		
		try {
			final TransformService spi =
					TransformService.getInstance(transformAlg, "DOM");
			
			spi.init(new DOMStructure(valContext.getNode()), valContext);		
			spi.transform(data, valContext, dos);
			
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | TransformException e) {
			throw new CCX509SignatureException(
					"Помилка створення Reference для SignedProperties: "+e.getLocalizedMessage(), e);
		}
		
		final byte[] digestValue = dos.getDigestValue();
		// The digest method recorded is the hash object's own algorithm identifier.
		final DigestMethodAndValue digestMethodAndValue = new DigestMethodAndValue(digest.getAlgId(), digestValue);
		
		XMLTransform transform = new XMLTransform(transformAlg);
		XMLTransforms transforms = new XMLTransforms(transform);
		
		// The reference points at #sigprop-<hex> with the XAdES SignedProperties type and lists
		// the single exclusive c14n transform applied above.
		Reference ref = new Reference(null, "#"+signedProps.getId(), "http://uri.etsi.org/01903#SignedProperties", 
				transforms, digestMethodAndValue);
		signedInfo.addReference(ref);
		
    	final SignatureProviderStreamedUpdate sigProvider;
    	try {
			// Signing goes through the key media using the active key identifier, so no key object
			// is handled here.
			final SignatureProvider prov = keyMedia.initSign(sigAlgOid, signerKeyId);
			sigProvider = new SignatureProviderStreamedUpdate(prov);
		} catch (CCX509Exception e) {
			throw new CCX509SignatureException("Помилка ініціалізації створення електронного підпису: "+e.getLocalizedMessage(), e);
		}

		// The canonical SignedInfo, now holding every reference, is streamed into the signer; the
		// document is normalized just before this.
		data = new DOMSubTreeData(signedInfo.getNode(), true);
		
		try {
			doc.normalizeDocument();
			
			final Element signedInfoNode = signedInfo.getNode();
			final XadesValidateContext valContext1 = signedXml.getValidateContext(signedInfoNode);
			final TransformService spi =
					TransformService.getInstance(signedInfo.getCanonicalizationAlgorithm(), "DOM");
			spi.init(new DOMStructure(signedInfoNode), valContext1);
			spi.transform(data, valContext1, sigProvider);
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | TransformException e) {
			throw new CCX509SignatureException(
					"Помилка при обчисленні гешу SignedInfo: "+e.getLocalizedMessage(), e);
		}
		
		// The raw signer output is converted to the XML value layout and then written into both
		// the field and the DOM.
		byte[] signature = sigProvider.sign();
		signature = postprocessSignature(sigAlgDescriptor, signature);

		dsSig.replaceSignatureValue(signature);
		
		// Timestamps come last because they hash the final ds:SignatureValue. A format error from
		// that step is rethrown as a signature error.
		if( sigLevel.hasSignatureTimestamp() ) {
			try {
				dsSig.addSignatureTimeStamp(sigOptions);
			} catch (CCX509InvalidSignatureFormatException e) {
				throw new CCX509SignatureException(e);
			}
		}
		
		// Only B-LTA gets an archive timestamp at creation. addArchiveTimeStamp throws unless the
		// computed level has reached B-LT.
		if( sigLevel == SignatureLevel.LEVEL_B_LTA ) {
			try {
				dsSig.addArchiveTimeStamp(sigOptions, fileDataSource);
			} catch (CCX509InvalidSignatureFormatException e) {
				throw new CCX509SignatureException(e);
			}
		}
		
		return dsSig;
	}
	
	/**
	 * Takes the last value of the last ArchiveTimeStamp element and asks its signer info to add
	 * complete validation data. When that changed the token, the token is replaced in the
	 * properties. Returns with no change when there is no archive timestamp or the token has no
	 * signer info; a failure while adding data throws.
	 */
	private void upgradePreviousArchiveTimeStamp() throws CCX509SignatureException {
		final UnsignedProperties unsigProps = qualifyingProperties.getUnsignedProperties();
		if( null == unsigProps )
			return;
		
		final UnsignedSignatureProperties unsigSigProps = unsigProps.ensureExistUnsignedSignatureProperties();
		if( null == unsigSigProps )
			return;
		
		final List<? extends XAdESTimeStampType> archiveTimeStampList = unsigSigProps.getArchiveTimeStamps();
		if( archiveTimeStampList.isEmpty() )
			return;
		
		final XAdESTimeStampType archiveTimeStampType = 
				archiveTimeStampList.get(archiveTimeStampList.size()-1);
				
		final List<EncapsulatedPKIDataType> pkiDataList = archiveTimeStampType.getTimeStampValues();
		// The cast relies on the stored value being an EncapsulatedTimeStamp, which is the type
		// addArchiveTimeStamp stores.
		final EncapsulatedTimeStamp pkiData = 
				(EncapsulatedTimeStamp) pkiDataList.get(pkiDataList.size()-1);
		
		final TimestampImpl timeStamp = TimestampImpl.getInstance(signedXml.getX509Mgr(), pkiData.getValue());
		final SignedDocumentImpl.SignerInfo signerInfo = timeStamp.getSignerInfo();
		if( null == signerInfo )
			return;
		
		final boolean tsUpdated;
		try {
			tsUpdated = signerInfo.addCompleteValidationInfo();
		} catch (Exception e) {
			throw new CCX509SignatureException(String.format(
					"Помилка додавання інформації для перевірки до останньої архівної позначки часу: %s",
					e.getLocalizedMessage()), e);
		}
		if( tsUpdated ) {
			unsigSigProps.replaceArchiveTimeStamp(pkiData, timeStamp);
		}
	}
	
	/**
	 * Adds complete validation info to each signature timestamp token and swaps any updated token
	 * into the properties. Nothing is done once an archive timestamp exists. Errors are logged per
	 * token and the loop continues, so one bad token does not stop the others.
	 */
	private final void upgradeSignatureTimeStamps() {
		final X509Manager x509Mgr = this.signedXml.getX509Mgr();
		
		final UnsignedProperties unsigProps = qualifyingProperties.getUnsignedProperties();
		if( null == unsigProps )
			return;
		
		final UnsignedSignatureProperties unsigSigProps = unsigProps.ensureExistUnsignedSignatureProperties();
		if( null == unsigSigProps )
			return;
		
		final List<? extends XAdESTimeStampType> archiveTimeStampList = unsigSigProps.getArchiveTimeStamps();
		if( !archiveTimeStampList.isEmpty() ) {
			// Якщо вже є архівна позначка часу, позначки часу підпису не оновлюються
			return;
		}
		
		final List<? extends XAdESTimeStampType> sigTimeStampTypeList = unsigSigProps.getSignatureTimeStamps();
		
		for (XAdESTimeStampType timeStampType : sigTimeStampTypeList) {
			final List<EncapsulatedPKIDataType> tsValueList = timeStampType.getTimeStampValues();
			for(EncapsulatedPKIDataType tsValue : tsValueList) {
				
				try {
					final TimestampImpl timeStamp = TimestampImpl.getInstance(x509Mgr, tsValue.getValue());
					
					if( timeStamp.addCompleteValidationInfo() )
					{
						unsigSigProps.replaceSignatureTimeStamp((EncapsulatedTimeStamp) tsValue, timeStamp);
					}
				} catch (Exception e) {
					DebugHelper.error(String.format(
							"Error upgrading signature timeStamp validation info: %s", e.getLocalizedMessage()));
					DebugHelper.error(e);
				}
				
			}
		}
	}
	
	@Override
	public void addArchiveTimeStamp(XAdESSignatureCreateOptions sigOptions, FileDataSource fileDataSource) 
			throws CCX509InvalidSignatureFormatException, CCX509SignatureException, CCX509UnsupportedAlgorithmException, 
			CCX509TimeStampException {
		// The computed level must be at least B-LT, meaning a signature timestamp, certificate
		// values and OCSP responses must all be present.
		SignatureLevel sigLevel = this.getSigLevel();
		if( sigLevel.compareTo(SignatureLevel.LEVEL_B_LT) < 0 ) {
			throw new CCX509SignatureException("Для створення архівної позначки часу потрібен рівень підпису LEVEL_B_LT, наявний: "+sigLevel);
		}

		// Перед створенням архівної позначки часу додати повну інформацію для перевірки
		// до наявних позначок часу підпису та до останньої архівної позначки часу
		
		upgradeSignatureTimeStamps();
		
		// Both upgrades change the unsigned properties before the archive digest below is
		// computed.
		upgradePreviousArchiveTimeStamp();
		
		final XadesValidateContext valContext = this.getValidateContext();
		
		// With a file source, file references can be dereferenced through it while the archive
		// digest is built.
		if( null != fileDataSource ) {
			LocalFileDereferencer localFileDereferencer = new LocalFileDereferencer(fileDataSource);
			valContext.setURIDereferencer(new Dereferencer(this.getNode(), localFileDereferencer));
		}
		
		final String canonAlg = "http://www.w3.org/2001/10/xml-exc-c14n#";
		
		final X509Manager x509Mgr = this.signedXml.getX509Mgr();
		final CCX509Certificate signerCert = getSignerCertificate();
        
        final Collection<? extends String> serverList = sigOptions.getTSAServers();
        CCX509Certificate useTSAServersFromThisCert = null;
        
        final boolean defaultUseTSAFromSigningCertificate = x509Mgr.getConfig().getTsaUseServersFromCertificate();
        if( sigOptions.getTimestampOptions()
        		.getUseTSAFromSigningCertificate()
        		.asBoolean(defaultUseTSAFromSigningCertificate) ) {
        	useTSAServersFromThisCert = signerCert;
        }

        final SignatureMethod sigMethod = this.signedInfo.getSignatureMethod();
    	final CryptoAlgsConfig.SigAlgDescriptor sigAlgDescriptor = sigMethod.getSigAlgDesc();
    	final AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(sigAlgDescriptor.getDigestAlgDesc().getOid());
    	
		final DigestMethodAndValue digestMethodAndValue;
		// A null timestamp element asks the builder for the digest of a new archive timestamp,
		// whereas verification passes the existing element to be checked.
		try {
			// Геш даних для архівної позначки часу
			digestMethodAndValue = 
					XAdESTimestampMessageDigestBuilder.getArchiveTimeStampMessageDigest(this, valContext, null, canonAlg, digestAlgId);
		} catch (CCX509InvalidSignatureFormatException | CCX509SignatureException | InvalidAlgorithmParameterException
				| NoSuchAlgorithmException | TransformException | URIReferenceException e) {
			throw new CCX509SignatureException(
					"Помилка створення архівної позначки часу: "+e.getLocalizedMessage(), e);
		}
		
		final DigestInfo digestValue = new DigestInfo(digestAlgId, digestMethodAndValue.getValue());	
        
        TimestampRequestOptions tsaRequestOptions =
				x509Mgr.createTSARequestOptions(serverList, useTSAServersFromThisCert);
        
        // The request also asks the TSA to include its own certificate in the token.
        tsaRequestOptions = TimestampRequestOptions.getBuilder()
        		.deriveFrom(tsaRequestOptions)
        		.enableRequestServerCertificate(true)
        		.build();
    	
        final TimestampImpl timestamp = x509Mgr.createTimestamp(tsaRequestOptions, digestValue);   
        
        final byte[] timeStampBytes = timestamp.getDEREncoded();
        
		final EncapsulatedTimeStamp encapTimeStamp = new EncapsulatedTimeStamp(null, timeStampBytes);
		
		final ArrayList<EncapsulatedTimeStamp> encapTimeStampList =
				new ArrayList<>(); 
		encapTimeStampList.add(encapTimeStamp);
		
		final XAdESTimeStampType xadesTimeStamp = new XAdESTimeStampType(null, null, null, null, canonAlg,
				encapTimeStamp);
		
		this.qualifyingProperties.addArchiveTimeStamp(xadesTimeStamp);
	}
	
	@Override
	public SignatureLevel getSigLevel() {
		// Derives the level only from which unsigned properties are present, without verifying any
		// of them. No signature timestamp gives B-B; a timestamp without both certificate values
		// and OCSP responses gives B-T; both present gives B-LT, and B-LTA with an archive
		// timestamp added. Example: a timestamp and certificates but no OCSP responses give B-T,
		// and an archive timestamp alone still gives B-B.
		boolean hasSigTimeStamp = false;
		boolean hasCertValues = false;
		boolean hasCertStatuses = false;
		boolean hasArchiveTimeStamp = false;
		
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		UnsignedSignatureProperties unsignedSigProps = null;
		if( null != unsignedProps ) {
			unsignedSigProps = unsignedProps.getSignatureProperties();
			if( null != unsignedSigProps ) {
				
				// Only the single CertificateValues and RevocationValues elements exposed by the
				// getters are consulted, and only OCSP responses count as certificate statuses.
				hasSigTimeStamp = unsignedSigProps.getSignatureTimeStamps().size() > 0;
				
				CertificateValuesType certValues = unsignedSigProps.getCertificateValues();
				if( null != certValues ) {
					hasCertValues = certValues.getCertValues().size() > 0;
				}
				hasArchiveTimeStamp = unsignedSigProps.getArchiveTimeStamps().size() > 0;
				
				RevocationValuesType revValues = unsignedSigProps.getRevocationValues();
				if( null != revValues ) {
					hasCertStatuses = revValues.getOcspResponses().size() > 0;
				}
			}
		}
		
		final SignatureLevel sigLevel;

		if( hasSigTimeStamp ) {
			if( hasCertValues && hasCertStatuses ) {
				if( hasArchiveTimeStamp ) {
					sigLevel = SignatureLevel.LEVEL_B_LTA;
				} else {
					sigLevel = SignatureLevel.LEVEL_B_LT;
				}
			} else {
				sigLevel = SignatureLevel.LEVEL_B_T;
			}
		} else {
			sigLevel = SignatureLevel.LEVEL_B_B;
		}
		
		return sigLevel;
	}

	/**
	 * Повертає рівень підпису.
	 * @param checkSyntax Якщо true, то рівень визначається ретельною перевіркою формату підпису
	 * @param report Повідомлення, які видає алгоритм перевірки.
	 */
	@Override
	public SignatureLevel getSignatureLevel(boolean checkSyntax, Collection<String> report) {
		// With checkSyntax false, the quick presence test is used and report is left untouched.
		// Otherwise the level checker inspects the format and adds its findings to report.
		if( !checkSyntax ) {
			return this.getSigLevel();
		}
		
		final XAdESSignatureLevelChecker checker = new XAdESSignatureLevelChecker(this);
		SignatureLevel sigLevel = checker.getBaselineLevel(report);
		return sigLevel;
	}

	/**
	 * Видаляє всі архівні позначки часу.
	 */
	@Override
	public void removeArchiveTimeStamps() {
		// Does nothing when there are no unsigned signature properties. After removal, getSigLevel
		// reports at most B-LT.
		final UnsignedProperties unsignedProps = qualifyingProperties.getUnsignedProperties();
		UnsignedSignatureProperties unsignedSigProps = null;
		if( null != unsignedProps ) {
			unsignedSigProps = unsignedProps.getSignatureProperties();
			if( null != unsignedSigProps ) {
				unsignedSigProps.removeArchiveTimeStamps();
			}
		}
	}

	/**
	 * Повертає ідентифікатор OID алгоритму цифрового підпису.
	 */
	@Override
	public final String getSignatureAlgorithm() {
		// Returns the dotted-decimal OID of the algorithm in SignatureMethod, taken from its
		// descriptor.
		final SignatureMethod sigMethod = this.signedInfo.getSignatureMethod();
		final ASN1ObjectIdentifier sigAlgOid = sigMethod.getSigAlgDesc().getSigAlgOid();
		return sigAlgOid.getId();
	}
	
}
