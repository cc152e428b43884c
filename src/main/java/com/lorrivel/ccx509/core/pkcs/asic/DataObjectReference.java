/*
 * Holds one asic:DataObjectReference entry of an ASiC manifest: the referenced file's URI, its
 * MIME type and its digest method and value. unmarshal reads these from an existing DOM node, and
 * marshal writes them back as a new child element. The URI is kept unescaped in memory: it is
 * unescaped on reading and escaped again on writing.
 */
package com.lorrivel.ccx509.core.pkcs.asic;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.core.utils.URIEncoder;
import com.lorrivel.ccx509.core.xades.DigestMethodAndValue;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/* Структура asic:DataObjectReference. */
public class DataObjectReference
{
	public static DataObjectReference unmarshal(Node dataObjRefNode)
		throws CCX509InvalidSignatureFormatException
	{
		String uri = MyXMLUtils.getNodeAttributeString(dataObjRefNode, "URI");
		uri = URIEncoder.unescapeUri(uri);
		// An absent or empty URI is refused, and the check runs on the unescaped value.
		if (null == uri || uri.isEmpty())
		{
			throw new CCX509InvalidSignatureFormatException("Відсутнє або пусте значення атрибуту 'URI' в структурі SigReference.");
		}

		String mimeType = MyXMLUtils.getNodeAttributeString(dataObjRefNode, "MimeType");

		DigestMethodAndValue digestMethodAndValue;
		try
		{
			// Digest parsing errors of any type are wrapped in the format exception.
			digestMethodAndValue = DigestMethodAndValue.unmarshal(dataObjRefNode);
		}
		catch (Exception e)
		{
			throw new CCX509InvalidSignatureFormatException("Помилка у форматі структури SigReference: " + e.getLocalizedMessage(), e);
		}

		return new DataObjectReference(uri, mimeType, digestMethodAndValue);
	}

	private final String uri;
	private final String mimeType;
	private final DigestMethodAndValue digestMethodAndValue;

	/* Конструктор. */
	public DataObjectReference(String uri, String mimeType, DigestMethodAndValue digestMethodAndValue)
	{
		this.uri = Objects.requireNonNull(uri);
		// A null MimeType read from the node fails here with NullPointerException rather than with
		// the format exception.
		this.mimeType = Objects.requireNonNull(mimeType);
		this.digestMethodAndValue = Objects.requireNonNull(digestMethodAndValue);
	}

	public String getUri()
	{
		return uri;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public DigestMethodAndValue getDigestMethodAndValue()
	{
		return digestMethodAndValue;
	}

	/* Сохранить в DOM структуру. Возвращает вставленный в DOM элемент. */
	public Element marshal(Node parentNode)
	{
		Document doc = parentNode.getOwnerDocument();

		// create tag
		Element dataObjRef = doc.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "asic:DataObjectReference");

		// insert attributes
		dataObjRef.setAttribute("MimeType", mimeType);
		// The stored URI is unescaped, so it is escaped again before being written.
		String escapedUri = URIEncoder.escapeUri(uri);
		dataObjRef.setAttribute("URI", escapedUri);

		// insert child elements
		digestMethodAndValue.marshal(doc, dataObjRef);

		// insert parent
		parentNode.appendChild(dataObjRef);

		return dataObjRef;
	}
}
