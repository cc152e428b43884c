/*
 * Models an XML-DSig ds:Reference, either parsed from an existing element by getInstance or built
 * from values by createFileRef or the public constructor and later written into a DOM by marshal.
 * getInstance reads the Id, URI and Type attributes, the digest method and value and the
 * transforms, and rejects more than MAXIMUM_TRANSFORM_COUNT transforms. marshal builds the element
 * only when none is held yet, escaping non-fragment URIs while the shared static ESCAPE_URI flag
 * is set. transform dereferences the URI through the validation context and runs each transform in
 * turn. Only the last transform writes into the caller's stream, and the method copies octet data
 * itself when that transform wrote nothing.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.utils.OutputStreamStat;
import com.lorrivel.ccx509.core.utils.URIEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Модель елемента ds:Reference:
 * <pre>
 *     &lt;complexType name="ReferenceType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Transforms" minOccurs="0"/>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}DigestMethod"/>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}DigestValue"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Id" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *       &lt;attribute name="URI" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;attribute name="Type" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     &lt;/complexType>
 * </pre>
 */
public class Reference implements DOMURIReference {

    /** Обмеження для кількості трансформацій */
    public static final int MAXIMUM_TRANSFORM_COUNT = 5;

    // Чи екранувати при маршалінгу URI, що не є посиланням на фрагмент ('#...')
    public static boolean ESCAPE_URI = true;

    /**
     * Null for objects built from values until marshal creates the element; marshal treats null as
     * the signal to build it.
     */
    private Element thisNode;

    private final String uri; // може бути відсутнім у декотрих звітах
    /**
     * The URI attribute node when parsed by getInstance, handed to the dereferencer through
     * getHere; null for objects built from values.
     */
    private final Node here; // може бути відсутнім у декотрих звітах
    private final String type; // тип, типу: SignedProperties, Object, ...
    private final String id;
    private final DigestMethodAndValue digestAlgAndValue;
    private final XMLTransforms transforms;


    /**
     * Створюємо екземпляр з уже існуючої DOM-ноди.
     * @param refNode Нода `Reference`.
     */
    public static Reference getInstance(Element refNode) throws CCX509InvalidSignatureFormatException {
        String id = null;
        String type = null;
        String uri = null;

        // Attributes are looked up through the NamedNodeMap so that an absent attribute leaves the
        // field null rather than an empty string.
        NamedNodeMap attrMap = refNode.getAttributes();
        Node idNode = attrMap.getNamedItem("Id");
        if (null != idNode) {
            id = idNode.getNodeValue();
            if (null != id) {
                id = id.trim();
            }
        }

        Node uriNode = attrMap.getNamedItem("URI");
        if (null != uriNode) {
            uri = uriNode.getNodeValue();
            if (null != uri) {
                // The URI is trimmed and then unescaped, so the field holds the decoded form;
                // marshal escapes it again through escapeUri.
                uri = URIEncoder.unescapeUri(uri.trim());
            }
        }

        Node typeNode = attrMap.getNamedItem("Type");
        if (null != typeNode) {
            type = typeNode.getNodeValue();
            if (null != type) {
                type = type.trim();
            }
        }

        // Digest parsing errors, unsupported algorithm or malformed content, are rethrown as a
        // signature-format error with the cause attached.
        DigestMethodAndValue digestAlgAndValue;
        try {
            digestAlgAndValue = DigestMethodAndValue.unmarshal(refNode);
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new CCX509InvalidSignatureFormatException("Непідтримуваний алгоритм гешування в Reference: " + e.getLocalizedMessage(), e);
        } catch (MarshalException e) {
            throw new CCX509InvalidSignatureFormatException("Помилка у форматі алгоритму гешування або його значенні у структурі Reference: " + e.getLocalizedMessage(), e);
        }

        XMLTransforms transforms;
        try {
            transforms = XMLTransforms.getInstance(refNode);
        } catch (MarshalException e) {
            throw new CCX509InvalidSignatureFormatException("Помилка у форматі Transforms: " + e.getLocalizedMessage(), e);
        }

        // Checked here as well as in the constructor so that parsed input fails with a format
        // exception instead of the constructor's IllegalArgumentException.
        if (transforms.getTransforms().size() > MAXIMUM_TRANSFORM_COUNT) {
            throw new CCX509InvalidSignatureFormatException("У Reference перевищено максимальну кількість трансформацій.");
        }

        // The URI attribute node becomes the here node; the parsed element is kept, so marshal
        // will not rebuild it.
        return new Reference(refNode, uriNode, id, uri, type, transforms, digestAlgAndValue);
    }

    /**
     * Type is the empty string, not null, which is the only type isLocalFile accepts; the
     * transform list is empty, so transform passes the dereferenced data straight through.
     */
    public static Reference createFileRef(String id, String uri, DigestMethodAndValue digestMethodAndValue) {
        final XMLTransforms transforms = new XMLTransforms(); // нічого ні з чим не переводимо
        return new Reference(null, null, id, uri, "", transforms, digestMethodAndValue);
    }

    private Reference(Element thisNode,
                      Node here,
                      String id,
                      String uri,
                      String type,
                      XMLTransforms transforms,
                      DigestMethodAndValue digestAlgAndValue) {
        this.thisNode = thisNode;
        this.here = here;
        this.id = id;
        this.uri = uri;
        this.type = type;
        this.transforms = transforms;
        this.digestAlgAndValue = digestAlgAndValue;

        // Covers the public constructor, where no parsing step has checked the count;
        // getTransforms() is called before any null check, so transforms must not be null.
        if (transforms.getTransforms().size() > MAXIMUM_TRANSFORM_COUNT) {
            throw new IllegalArgumentException("У Reference перевищено максимальну кількість трансформацій.");
        }
    }

    public Reference(String id, String uri, String type, XMLTransforms transforms, DigestMethodAndValue digestAlgAndValue) {
        this(null, null, id, uri, type, transforms, digestAlgAndValue);
    }

    public Element getNode() {
        return thisNode;
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Node getHere() {
        return here;
    }

    public String getId() {
        return id;
    }

    public DigestMethodAndValue getDigestAlgAndValue() {
        return digestAlgAndValue;
    }

    public XMLTransforms getTransforms() {
        return transforms;
    }

    /**
     * True only for a Type that is exactly empty and a non-empty URI that is neither a fragment
     * nor contains "://". For example, type "" with "docs/a.pdf" gives true; "#obj", a URI with a
     * scheme, or a null type gives false.
     */
    public boolean isLocalFile() {
        if (null == type || !type.isEmpty()) {
            return false;
        }
        if (null == uri || uri.length() == 0) {
            return false;
        }
        if (uri.charAt(0) == '#') {
            return false;
        }
        int index = uri.indexOf("://");
        if (index >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Empty strings and fragment references starting with '#' are returned unchanged; any other
     * URI is escaped only while ESCAPE_URI is true.
     */
    private static final String escapeUri(String uri) {
        if (ESCAPE_URI && !uri.isEmpty()) {
            if (uri.charAt(0) != '#') {
                return URIEncoder.escapeUri(uri);
            }
        }
        return uri;
    }

    /**
     * Returns true only when it created the element. The new element is not inserted into the
     * document; the caller attaches it via getNode. Children follow the schema order: Transforms
     * first, then DigestMethod and DigestValue.
     */
    public boolean marshal(Document doc) {
        boolean wasCreated = null == thisNode;
        if (wasCreated) {
            thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Reference");
            if (null != id) {
                thisNode.setAttribute("Id", id);
            }

            if (null != uri) {
                String escapedUri = escapeUri(uri);
                thisNode.setAttribute("URI", escapedUri);
            }

            if (null != type) {
                thisNode.setAttribute("Type", type);
            }

            if (null != transforms) {
                // The transforms are marshalled first and appended only if that produced a node.
                transforms.marshal(doc);
                if (transforms.getNode() != null) {
                    thisNode.appendChild(transforms.getNode());
                }
            }

            digestAlgAndValue.marshal(doc, thisNode);
        }
        return wasCreated;
    }

    /**
     * Streams the referenced data, after all transforms, into os, so that a digest can be computed
     * over it. Errors from dereferencing, transform lookup or transform execution propagate to the
     * caller.
     */
    public void transform(XadesValidateContext valContext, OutputStream os) throws
            CCX509SignatureException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, TransformException, URIReferenceException {
        URIDereferencer deref = valContext.getURIDereferencer();
        Data data = deref.dereference(this, valContext);

        // Records whether the final transform serialised its result into os itself, which decides
        // whether the code after the loop still has to write anything.
        boolean lastTransformWroteSomeBytesToStream = false;

        Collection<? extends XMLTransform> transforms = getTransforms().getTransforms();
        if (!transforms.isEmpty()) {
            Iterator<? extends XMLTransform> it = transforms.iterator();
            while (it.hasNext()) {
                XMLTransform transform = it.next();
                String transAlg = transform.getAlgorithm();

                // The DOM TransformService is looked up by the transform's algorithm URI; an
                // unknown algorithm raises NoSuchAlgorithmException.
                TransformService spi = TransformService.getInstance(transAlg, "DOM");
                // Each transform is initialised from its own ds:Transform element, which holds its
                // parameters, before it runs.
                spi.init(new DOMStructure(transform.getNode()), valContext);

                Data transformResult;
                // Intermediate transforms return Data for the next step; only the last one gets
                // the counting wrapper around os, so a byte count above zero shows that it wrote
                // its output directly.
                if (it.hasNext()) {
                    transformResult = spi.transform(data, valContext);
                } else {
                    OutputStreamStat oss = new OutputStreamStat(os);
                    transformResult = spi.transform(data, valContext, oss);
                    lastTransformWroteSomeBytesToStream = oss.getBytesWritten() > 0;
                }

                data = transformResult;
            }
        }

        // With no transforms, data is the dereferenced data itself and the flag stays false, so an
        // octet stream is copied as is.
        if (null != data) {
            if (!lastTransformWroteSomeBytesToStream) {
                // дія трансформації поки не завершена, виконуємо запис
                if (data instanceof OctetStreamData) {
                    InputStream osd = ((OctetStreamData) data).getOctetStream();
                    try {
                        // Copies in 4096-byte chunks until read returns -1; zero-length reads
                        // write nothing and the loop simply reads again.
                        byte buffer[] = new byte[4096];
                        while (true) {
                            int bytesRead = osd.read(buffer);
                            if (bytesRead < 0) {
                                break;
                            } else if (bytesRead > 0) {
                                os.write(buffer, 0, bytesRead);
                            }
                        }
                    } catch (IOException e) {
                        // A read or write failure becomes a signature exception; the finally block
                        // still closes the input, ignoring errors on close.
                        throw new CCX509SignatureException("Помилка гешування даних: " + e.getLocalizedMessage(), e);
                    } finally {
                        try {
                            osd.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            } else {
                // остання трансформація вже записала дані у потік
                if (!(data instanceof NodeSetData)) {
                    // Once the last transform has written bytes, its returned result must be a
                    // node set; any other type is reported as an error.
                    throw new CCX509SignatureException("Отримано неочікуваний тип даних після трансформації: " + data.getClass().getName());
                }
                if (!lastTransformWroteSomeBytesToStream) {
                    throw new CCX509SignatureException("Отримано неочікуваний тип даних після трансформації: " + data.getClass().getName());
                }
            }
        }
    } // transform

}
