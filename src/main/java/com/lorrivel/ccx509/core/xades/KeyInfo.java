/*
 * Models ds:KeyInfo as a list of X.509 certificates, read from or written to the XML-DSig
 * namespace. unmarshal collects every ds:X509Certificate under every ds:X509Data child. It logs
 * and drops entries that cannot be decoded or parsed, so a bad certificate never makes reading
 * fail. marshal writes all certificates into one ds:X509Data element, and does nothing when a node
 * is already bound or the list is empty. Constructors copy the given collection, so later changes
 * to the caller's collection are not seen.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Класс, имплементирующий &lt;ds:KeyInfo&gt; для хранения списка сертификатов.
 */
public class KeyInfo {
	private Element thisNode;
	private ArrayList<CCX509Certificate> certificates = new ArrayList<>(); // cached

	/**
	 * Reads only the first child of the certificate element as Base64 text. An element with no
	 * children yields null, and any decode or parse error is logged and also yields null, so the
	 * caller can skip it.
	 */
	private static CCX509Certificate parseCertificate(Node nodeCert) {
		try {
			Node certValue = nodeCert.getFirstChild();
			if(null == certValue)
				return null;
			
			String certBase64Value = certValue.getNodeValue();
			// The basic decoder does not accept line breaks, so wrapped certificate text throws
			// here and the certificate is skipped.
			byte[] certBytes = Base64.getDecoder().decode(certBase64Value);

			CCX509Certificate cert = CCX509Certificate.getInstance(certBytes);
			return cert;					
		} catch(Exception e) {
			DebugHelper.println("Error parsing certificate: " + e.getLocalizedMessage());
			DebugHelper.println(e);
			
			return null;
		}		
	}
	
	/**
	 * Десериализация из XML-блока. Сертификаты, которые не удалось разобрать,
	 * пропускаются.
	 * @param thisNode
	 * @return
	 */
	public static KeyInfo unmarshal(Element thisNode) {		
		Element nodeKeyInfo = thisNode; // just rename
		
		List<Element> x509DataNodes = MyXMLUtils.getChildsWithLocalNameNSUri(nodeKeyInfo, "http://www.w3.org/2000/09/xmldsig#", "X509Data");
		
		// parse certificates
		ArrayList<CCX509Certificate> certificates = new ArrayList<>();
		
		// Certificates from all X509Data blocks are merged into one flat list; which block each
		// came from is not kept.
		for(Element dsX509Data : x509DataNodes) {
			
			List<Element> certNodes = MyXMLUtils.getChildsWithLocalNameNSUri(dsX509Data, "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
			
			for(Element certNode : certNodes) {
				CCX509Certificate cert = parseCertificate(certNode);
				if(null != cert)
					certificates.add(cert);
			}
		}
		
		return new KeyInfo(thisNode, certificates);
	}
	
	public KeyInfo(Element keyInfoNode, Collection<? extends CCX509Certificate> certificates) {
		this.thisNode = keyInfoNode;
		this.certificates = new ArrayList<>(certificates);
	}

	public KeyInfo(Collection<? extends CCX509Certificate> certificates) {
		this(null, certificates);
	}

	public KeyInfo(CCX509Certificate certificate) {
		this.thisNode = null;
		this.certificates = new ArrayList<>();
		this.certificates.add(certificate);
	}

	/**
	 * @return список сертификатов CCX509Certificate
	 */
	public List<? extends CCX509Certificate> getCertificates() {
        // Returns the internal list itself, so removals through it change this object, and after
        // marshal such changes no longer reach the DOM.
        return certificates;
    }
	
	/**
	 * Возвращает XML-блок данных KeyInfo.
	 * @return
	 */
	public Element getNode() { return thisNode; }
	
	/**
	 * Сериализация сертификатов в DOM.
	 * @return true if the element was serialized. false - if it was already serialized or there are no certificates
	 */
	public boolean marshal(Document doc) {
		// Returns false both when a node exists and when there is nothing to write; in the empty
		// case thisNode stays null.
		boolean wasCreated = (null == this.thisNode);
		if(wasCreated) {
			if(certificates.isEmpty())
				return false; // nothing to serialize
			
			thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:KeyInfo");

			// All certificates share one X509Data element; for example, three certificates give
			// one ds:X509Data with three ds:X509Certificate children.
			Element x509DataNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509Data");
			for(CCX509Certificate cert : certificates) {
				String certBase64 = Base64.getEncoder().encodeToString(cert.getDEREncoded());
				Element x509CertNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:X509Certificate");
				x509CertNode.setTextContent(certBase64);
				x509DataNode.appendChild(x509CertNode);
			}
			
			thisNode.appendChild(x509DataNode);
		}
		return wasCreated;
	}
}
