/*
 * Models the asic:SigReference element that points a manifest at its signature or time-stamp file.
 * unmarshal looks for that child under a given parent, requires a URI, and accepts only the PKCS#7
 * signature and ETSI time-stamp token MIME types. marshal writes the stored values into a new
 * element appended to a parent.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * asic:SigReference.
 */
public class SigReference
{
	/**
	 * Unmarshal the asic:SigReference child element.
	 */
	public static SigReference unmarshal(Node parent)
		throws CCX509InvalidSignatureFormatException
	{
		Node sigRefNode = MyXMLUtils.getChildWithFullName(parent, "asic:SigReference");
		if (null == sigRefNode)
		{
			throw new CCX509InvalidSignatureFormatException("Відсутній елемент asic:SigReference.");
		}
		String uri = MyXMLUtils.getNodeAttributeString(sigRefNode, "URI");
		if (null == uri)
		{
			throw new CCX509InvalidSignatureFormatException("Відсутній атрибут 'URI' в asic:SigReference.");
		}
		String mimeType = MyXMLUtils.getNodeAttributeString(sigRefNode, "MimeType");
		// Only these two MIME types pass, so any other value, such as application/octet-stream, is
		// rejected.
		if (!(mimeType.equals("application/x-pkcs7-signature") ||
			mimeType.equals("application/vnd.etsi.timestamp-token")))
		{
			throw new CCX509InvalidSignatureFormatException(String.format("Неприпустимий тип даних в SigReference: MimeType='%s'.", mimeType));
		}
		return new SigReference(uri, mimeType);
	}

	private final String uri;
	private final String mimeType;

	/* Конструктор. */
	public SigReference(String uri, String mimeType)
	{
		this.uri = Objects.requireNonNull(uri, "'uri' cannot be null.");
		// The MIME type is not checked here, so objects built directly may hold any value or null.
		this.mimeType = mimeType;
	}

	public String getUri()
	{
		return uri;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public boolean isTimeStamp()
	{
		// The null check is needed because the constructor accepts a null MIME type.
		if (null != mimeType && mimeType.equals("application/vnd.etsi.timestamp-token"))
		{
			return true;
		}
		return false;
	}

	/* Сохранить в DOM структуру. Возвращает вставленный в DOM элемент. */
	public Element marshal(Node parentNode)
	{
		Document doc = parentNode.getOwnerDocument();

		// create tag
		Element sigRef = doc.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "asic:SigReference");

		// insert attributes
		sigRef.setAttribute("MimeType", mimeType);
		// Unlike DataObjectReference, the URI is written as stored, with no escaping.
		sigRef.setAttribute("URI", uri);

		// insert parent
		parentNode.appendChild(sigRef);

		return sigRef;
	}
}
