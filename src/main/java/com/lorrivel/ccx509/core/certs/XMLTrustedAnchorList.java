/*
 * Loads trust-anchor certificates from an XML trust list that comes from a stream, a URL or a path
 * string, and exposes them as a collection that is set once at construction. The path variant
 * makes a URL, chooses a proxy and opens a connection. Every source ends up in the stream parser,
 * which turns off DTDs and external entities before it builds a DOM. Parsing goes down
 * TrustServiceProviderList, TrustServiceProvider, TSPServices, TSPService, ServiceInformation,
 * ServiceDigitalIdentity, DigitalId and X509Certificate, and collects the base64-decoded
 * certificates in document order. If a required container element is missing, an
 * IllegalArgumentException ends the whole load.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.TrustedAnchorList;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ply.bouncycastle.util.encoders.Base64;

/**
 * Набір сертифікатів довірчого центру в форматі XML
 */

public class XMLTrustedAnchorList implements TrustedAnchorList {

    private Collection<? extends CCX509Certificate> certificates;

    /**
     * Конструктор із потоку з XML документом.
     *
     * @param is  потік з XML
     * @return XMLTrustedAnchorList для потоку is
     * @throws java.io.IOException помилка читання
     * @throws org.xml.sax.SAXException помилка читання
     * @throws javax.xml.parsers.ParserConfigurationException помилка читання
     */
    public static XMLTrustedAnchorList getInstance(InputStream is) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        // Заборона DTD та зовнішніх сутностей
        setFeatureIfSupported(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        // setFeatureIfSupported ignores a feature the parser rejects, so parsing still works on
        // parsers that don't know these keys.
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);

        DocumentBuilder documentBuilder;
        documentBuilder = factory.newDocumentBuilder();

        Document document;
        document = documentBuilder.parse(is);

        return new XMLTrustedAnchorList(document);
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            // ParserConfigurationException is what setFeature reports for an unsupported feature,
            // and catching it lets the remaining settings still be applied.
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // парсер не підтримує цю ознаку
        }
    }

    /**
     * Конструктор із URL-а з XML документом.
     *
     * @param url URL до XML документу, який містить список сертифікатів
     * @return XMLTrustedAnchorList для URL-а
     * @throws java.io.IOException помилка читання
     * @throws org.xml.sax.SAXException помилка читання
     * @throws javax.xml.parsers.ParserConfigurationException помилка читання
     */
    public static XMLTrustedAnchorList getInstance(URL url) throws IOException, SAXException, ParserConfigurationException {
        // try-with-resources closes the URL stream after parsing, and also when parsing throws.
        try (InputStream is = url.openStream()) {
            return getInstance(is);
        }
    }

    /**
     * Конструктор із файлу або URL-а з XML документом.
     *
     * @param localProtectedPath шлях до файлу або URL XML документа, який містить список сертифікатів
     * @return XMLTrustedAnchorList для вказаного файлу
     * @throws java.net.URISyntaxException помилка читання
     * @throws java.io.IOException помилка читання
     * @throws org.xml.sax.SAXException помилка читання
     * @throws javax.xml.parsers.ParserConfigurationException помилка читання
     */
    public static XMLTrustedAnchorList getInstance(String localProtectedPath) throws URISyntaxException, IOException, SAXException, ParserConfigurationException {
        if (!localProtectedPath.contains("://")) {
            localProtectedPath = "file:///" + localProtectedPath;
        }

        URL url = new URL(localProtectedPath);

        Proxy proxy = Proxy.NO_PROXY;

        // Any exception while choosing a proxy, such as a failed toURI or a URI with no scheme,
        // sends control to the catch below, which falls back to a direct connection.
        try {
            ProxySelector proxy_selector = ProxySelector.getDefault();

            if (null != proxy_selector) {
                URI uri = url.toURI();

                // для локальних файлів проксі не обирається
                if (!uri.getScheme().equalsIgnoreCase("file")) {
                    List<Proxy> proxies = proxy_selector.select(uri);
                    if (!proxies.isEmpty()) {
                        // Only the first proxy the selector returns is used.
                        proxy = proxies.get(0);
                    }
                }
            }
        } catch (Exception e) {
            // The failure is printed only when debug output is on; otherwise the fallback happens
            // silently.
            if (DebugHelper.debugging()) {
                DebugHelper.println("XMLTrustedAnchorList: error selecting proxy: " + e.getLocalizedMessage());
                DebugHelper.println(e);
            }

            proxy = Proxy.NO_PROXY;
        }

        URLConnection connection = url.openConnection(proxy);

        try (InputStream is = connection.getInputStream()) {
            return getInstance(is);
        }
    }

    /**
     * Конструктор порожнього переліку сертифікатів
     */
    public XMLTrustedAnchorList() {
        // Collections.emptyList is immutable, so this empty list also can't be changed through
        // getCertificates.
        certificates = Collections.emptyList();
    }

    /**
     * Конструктор із XML документа.
     *
     * @param document Документ XML з списоком сертифікатів
     */
    protected XMLTrustedAnchorList(Document document) {
        Node root = document.getDocumentElement();

        // The wrapper stops callers from changing the parsed list through getCertificates.
        certificates = Collections.unmodifiableCollection(parseTrustServiceProviderList(root));
    }

    /**
     * Повертає колекцію сертифікатів
     *
     * @return колекція інформації про сертифікати
     */
    public Collection<? extends CCX509Certificate> getCertificates() {
        return certificates;
    }

    //
    // Методи для читання XML документу
    //

    private static Node getChildWithName(Node parent, String name) {
        // Only direct children are searched, and the first name match wins. Names are compared
        // case-insensitively and as whole node names, so a prefixed name such as tsl:DigitalId
        // does not match DigitalId.
        NodeList childList = parent.getChildNodes();

        for (int index = 0; index < childList.getLength(); index++) {
            Node child = childList.item(index);
            String childName = child.getNodeName();

            if (childName.equalsIgnoreCase(name)) {
                return child;
            }
        }

        return null;
    }

    private static Node getNextSiblingWithName(Node first, String name) {
        if (null == first) {
            return first;
        }

        // The starting node is checked too, so callers must pass the node after the last match, or
        // the same node would be found again.
        for (Node current = first; current != null; current = current.getNextSibling()) {
            String childName = current.getNodeName();

            if (childName.equalsIgnoreCase(name)) {
                return current;
            }
        }

        return null;
    }

    private static Collection<? extends CCX509Certificate> parseTSPService(
            Node root
    ) {
        ArrayList<CCX509Certificate> certList = new ArrayList<>();

        // Заходимо в ServiceInformation
        Node serviceInformationNode = getChildWithName(root, "ServiceInformation");
        // A TSPService without ServiceInformation aborts the whole load instead of being skipped.
        if (null == serviceInformationNode) {
            throw new IllegalArgumentException("TSPService не містить інформації про ServiceInformation.");
        }

        // Заходимо в ServiceDigitalIdentity
        Node serviceDigitalIdentityNode = getChildWithName(serviceInformationNode, "ServiceDigitalIdentity");
        if (null == serviceDigitalIdentityNode) {
            throw new IllegalArgumentException("TSPService не містить інформації про ServiceDigitalIdentity.");
        }

        // Цикл DigitalId. З кожного DigitalId береться перший X509Certificate
        for (Node digitalIdNodeCurrent = serviceDigitalIdentityNode.getFirstChild(); ;) {
            // Other siblings, such as whitespace text nodes or other element names, are skipped
            // until the next DigitalId.
            Node digitalIdNode = getNextSiblingWithName(digitalIdNodeCurrent, "DigitalId");
            if (null == digitalIdNode) {
                break;
            }

            // Moving the cursor past the found node is what lets the open-ended loop move forward
            // and stop when no DigitalId is left.
            digitalIdNodeCurrent = digitalIdNode.getNextSibling();

            // Заходимо в X509Certificate

            Node x509CertificateNode = getChildWithName(digitalIdNode, "X509Certificate");
            // A DigitalId without an X509Certificate child, for example one that holds only a key
            // value, adds nothing and the loop goes on.
            if (null == x509CertificateNode) {
                continue;
            }

            // Only the first child's value is decoded, which for a text node is the base64
            // certificate text. An empty element has no child and is skipped.
            Node childNode = x509CertificateNode.getFirstChild();

            if (null != childNode) {
                String value = childNode.getNodeValue();
                byte[] derEncoded = Base64.decode(value);

                try {
                    CCX509Certificate cert = CCX509Certificate.getInstance(derEncoded);

                    certList.add(cert);
                } catch (CertificateParsingException e) {
                    // Only a CertificateParsingException is caught: that certificate is reported
                    // to stderr and left out, and the rest of the list is still loaded.
                    System.err.println("Error parsing certificate: "
                            + e.getLocalizedMessage());

                    e.printStackTrace();
                }
            }
        }

        return certList;
    }

    private static Collection<? extends CCX509Certificate> parseTrustServiceProvider(Node root) {

        ArrayList<CCX509Certificate> certList = new ArrayList<>();

        // Заходимо в TSPServices
        Node tspServicesNode = getChildWithName(root, "TSPServices");
        // If TSPServices is missing, the provider and the whole list are rejected.
        if (null == tspServicesNode) {
            throw new IllegalArgumentException("TrustServiceProvider не містить інформації про TSPServices.");
        }

        Node tspService;

        // Цикл TSPService. Кожен TSPService може містити декілька X509Certificate
        for (Node tspServiceCurrent = tspServicesNode.getFirstChild(); ;) {
            tspService = getNextSiblingWithName(tspServiceCurrent, "TSPService");
            if (null == tspService) {
                break;
            }

            // As with DigitalId, the search starts after the current match so that each TSPService
            // is read exactly once.
            tspServiceCurrent = tspService.getNextSibling();

            Collection<? extends CCX509Certificate> certificates = parseTSPService(tspService);

            certList.addAll(certificates);
        }

        return certList;
    }

    private static Collection<? extends CCX509Certificate> parseTrustServiceProviderList(Node root) {
        ArrayList<CCX509Certificate> certList = new ArrayList<>();

        // Заходимо в TSL, TrustServiceProviderList
        Node trustedServiceProviderListNode = getChildWithName(root, "TrustServiceProviderList");

        // The root element must have a TrustServiceProviderList child; if it doesn't, no
        // certificates are loaded and the constructor throws.
        if (null == trustedServiceProviderListNode) {
            throw new IllegalArgumentException("XML не містить потрібної інформації.");
        }

        // Цикл TrustServiceProvider. Кожен TrustServiceProvider містить декілька послуг

        Node trustServiceProviderNode = trustedServiceProviderListNode.getFirstChild();
        Node trustServiceProvider;

        for (Node trustServiceProviderNodeCurrent = trustServiceProviderNode; ;) {
            trustServiceProvider = getNextSiblingWithName(trustServiceProviderNodeCurrent, "TrustServiceProvider");
            if (trustServiceProvider == null) {
                break;
            }

            // The cursor moves past the current provider, so providers come in document order and
            // each one adds its certificates after the ones before it.
            trustServiceProviderNodeCurrent = trustServiceProvider.getNextSibling();

            Collection<? extends CCX509Certificate> certificates = parseTrustServiceProvider(trustServiceProvider);

            certList.addAll(certificates);
        }

        return certList;
    }
}
