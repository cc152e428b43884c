package com.lorrivel.ccx509.core.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers of the XML signature code: namespace-aware parsing and writing, and lookups of
 * direct child elements by local name, by qualified name (as written, with its prefix) or by
 * namespace URI and local name. Lookups of one element return the first match or null.
 */
public class MyXMLUtils {

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getNamespaceURI and getLocalName, which the lookups
		// below rely on.
		dbf.setNamespaceAware(true);
		// Secure processing, disabled external entities, no external DTD loading and no XInclude
		// mean that parsing never fetches or inlines content from outside the input stream.
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		return dbf.newDocumentBuilder();
	}

	/**
	 * Створює новий порожній документ
	 */
	public static Document createXml() {
		try {
			return newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// the default parser configuration is always available
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Відкриває XML-документ з потоку (з урахуванням просторів імен)
	 */
	public static Document openXml(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder().parse(is);
	}

	/**
	 * Записує документ до потоку в кодуванні UTF-8 без змін форматування
	 */
	public static void writeXml(Document doc, OutputStream os) throws IOException {
		try {
			// Only the encoding is set, so the tree is written without added indentation, and
			// existing whitespace text nodes are kept.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(os));
		} catch (TransformerException e) {
			throw new IOException("Помилка запису XML: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Local name of a node; for a document parsed without namespaces, the part of the node name
	 * after the prefix.
	 */
	private static String localName(Node node) {
		String name = node.getLocalName();
		// getLocalName is null for nodes created without namespace support, such as nodes from
		// createElement or from a parser that is not namespace-aware.
		if (null == name) {
			name = node.getNodeName();
			int index = name.indexOf(':');
			// For example, "ds:Signature" gives "Signature"; a name without a colon is returned
			// unchanged.
			if (index >= 0)
				name = name.substring(index + 1);
		}
		return name;
	}

	private interface ElementFilter {
		boolean matches(Element element);
	}

	private static List<Element> getChilds(Node parent, ElementFilter filter, boolean firstOnly) {
		ArrayList<Element> list = new ArrayList<>();
		for (Node child = parent.getFirstChild(); null != child; child = child.getNextSibling()) {
			// Only direct children are visited, and text, comment and other non-element nodes are
			// skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && filter.matches((Element)child)) {
				list.add((Element)child);
				if (firstOnly)
					break;
			}
		}
		return list;
	}

	private static Element first(List<Element> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Дочірні елементи з локальним ім'ям name (простір імен та префікс не враховуються)
	 */
	public static List<Element> getChildsWithName(Node parent, String name) {
		return getChilds(parent, e -> name.equals(localName(e)), false);
	}

	public static Element getChildWithName(Node parent, String name) {
		return first(getChilds(parent, e -> name.equals(localName(e)), true));
	}

	/**
	 * Дочірні елементи з повним ім'ям fullName, як воно записане в документі (з префіксом)
	 */
	public static List<Element> getChildsWithFullName(Node parent, String fullName) {
		// The prefix is matched as written, so ds:Signature and dsig:Signature in the same
		// namespace count as different names here.
		return getChilds(parent, e -> fullName.equals(e.getNodeName()), false);
	}

	public static Element getChildWithFullName(Node parent, String fullName) {
		return first(getChilds(parent, e -> fullName.equals(e.getNodeName()), true));
	}

	/**
	 * Дочірні елементи з простором імен nsUri та локальним ім'ям localName
	 */
	public static List<Element> getChildsWithLocalNameNSUri(Node parent, String nsUri, String localName) {
		// nsUri must not be null. An element with no namespace has a null URI and never matches.
		return getChilds(parent, e -> nsUri.equals(e.getNamespaceURI()) && localName.equals(localName(e)), false);
	}

	public static Element getChildWithLocalNameNSUri(Node parent, String nsUri, String localName) {
		return first(getChilds(parent, e -> nsUri.equals(e.getNamespaceURI()) && localName.equals(localName(e)), true));
	}

	/**
	 * Значення атрибута або null, якщо атрибут відсутній
	 */
	public static String getNodeAttributeString(Node node, String name) {
		// Only elements carry an attribute map; for other nodes getAttributes is null, which gives
		// null here.
		if (null == node.getAttributes())
			return null;
		Node attr = node.getAttributes().getNamedItem(name);
		return (null == attr) ? null : attr.getNodeValue();
	}

	/**
	 * Значення атрибута типу xsd:boolean ("true", "1", "false", "0") або null, якщо атрибут
	 * відсутній
	 */
	public static Boolean getAttributeBoolean(Node node, String name) {
		String value = getNodeAttributeString(node, name);
		if (null == value)
			return null;
		value = value.trim();
		// Any other value counts as false rather than being rejected. For example, " 1 " gives
		// true after trimming, while "TRUE" or "yes" gives false.
		return "true".equals(value) || "1".equals(value);
	}
}
