/*
 * Represents xades:EncapsulatedX509Certificate as a certificate plus its DER bytes, read from and
 * written to a DOM element holding the Base64 of that DER. unmarshal decodes the text and then
 * parses it into a CCX509Certificate, so a node is accepted only if both steps succeed. Any
 * failure is rethrown as MarshalException naming the element. The parsed certificate is kept, and
 * marshal encodes from it rather than from the stored value.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Base64;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Класс, имплементирующий &lt;xades:EncapsulatedX509Certificate&gt; для обертывания
 * сертификата х.509 (DER) в base64.
 */
public class EncapsulatedX509Certificate extends EncapsulatedPKIDataType {
	/**
	 * Kept alongside the DER bytes given to the parent; marshal asks it for its encoding again
	 * instead of using getValue.
	 */
	private CCX509Certificate cert; // cached

	private EncapsulatedX509Certificate(Element thisNode, String id, CCX509Certificate cert) {
		// cert must be non-null, since getDEREncoded is called on it before any check, and the
		// parent then rejects a null encoding.
		super(thisNode, id, cert.getDEREncoded());
		this.cert = cert;
	}
	
	public EncapsulatedX509Certificate(String id, CCX509Certificate cert) {
		this(null, id, cert);
	}

	/**
	 * Десериализация сертификата из DOM.
	 * @param thisNode
	 * @return
	 * @throws MarshalException
	 */
	static public EncapsulatedX509Certificate unmarshal(Element thisNode) throws MarshalException {
		String id = thisNode.getAttribute("Id");
		String valueBase64 = thisNode.getTextContent();
		if(null == valueBase64 || valueBase64.isEmpty())
			throw new MarshalException(String.format("Відсутнє або пусте значення елемента %s.", thisNode.getNodeName()));

		try {
			// Unlike the time-stamp variant, whitespace is not stripped here, so line-wrapped
			// Base64 fails to decode and becomes a MarshalException.
			byte[] value = Base64.getDecoder().decode(valueBase64);
			CCX509Certificate cert = CCX509Certificate.getInstance(value);
			return new EncapsulatedX509Certificate(thisNode, id, cert);
		} catch (Exception e) {
			throw new MarshalException(String.format("Помилка у форматі значення елемента %s: %s", thisNode.getNodeName(), e.getLocalizedMessage()), e);
		}
	}

	/**
	 * Сериализация сертификата в DOM.
	 */
	public boolean marshal(Document doc) {
		boolean wasCreated = (null == thisNode);
		if(wasCreated) {
			thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:EncapsulatedX509Certificate");
			if(null != getId())
				thisNode.setAttribute("Id", getId());

			String certBase64 = Base64.getEncoder().encodeToString(cert.getDEREncoded());
			thisNode.setTextContent(certBase64);
		}
		
		return wasCreated;
	}
}
