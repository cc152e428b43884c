/*
 * Reads and builds the XML-DSig SignedInfo element and checks the digests of the references it
 * lists. unmarshal reads an existing element's CanonicalizationMethod, SignatureMethod and
 * Reference children, while the public constructor takes the same parts with no node until marshal
 * creates one in a document. validate computes each reference's digest again, either through a
 * FileDataSource for local-file references or by dereferencing the URI and running its transforms,
 * and compares it with the stored value. addReference extends the list and, once an element
 * exists, the element as well.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509ActionNotAllowedException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DigestOutputStream;
import com.lorrivel.ccx509.core.crypto.digests.JCEDigest;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.xades.FileDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class SignedInfo {

    /**
     * Set by unmarshal, or null until marshal creates the element; marshal builds nothing while
     * this is non-null.
     */
    private Element thisNode;

    private final SignatureMethod signatureMethod;

    @SuppressWarnings("FieldCanBeLocal")
    private final String canonicalizationMethodAlgorithm;

    /**
     * Kept in the order of the Reference elements or of the caller's list, and copied in both
     * constructors so later changes to the caller's list do not reach it.
     */
    private final ArrayList<Reference> referenceList;

    public static SignedInfo unmarshal(final Element signedInfoNode)
            throws CCX509InvalidSignatureFormatException, CCX509UnsupportedAlgorithmException {
        final Element canonicalizationMethodNode = MyXMLUtils.getChildWithLocalNameNSUri(
                signedInfoNode, "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod"
        );
        if (null == canonicalizationMethodNode) {
            throw new CCX509InvalidSignatureFormatException("У SignedInfo відсутній параметр CanonicalizationMethod.");
        }
        // DOM getAttribute returns an empty string rather than null for an absent attribute, so
        // the isEmpty check is what rejects a missing Algorithm.
        final String canonicalizationMethodAlgorithm = canonicalizationMethodNode.getAttribute("Algorithm");
        if (null == canonicalizationMethodAlgorithm || canonicalizationMethodAlgorithm.isEmpty()) {
            throw new CCX509InvalidSignatureFormatException("У SignedInfo не вказано значення Algorithm в параметрі CanonicalizationMethod.");
        }
        final Element signatureMethodNode = MyXMLUtils.getChildWithLocalNameNSUri(
                signedInfoNode, "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod"
        );
        if (null == signatureMethodNode) {
            throw new CCX509InvalidSignatureFormatException("У SignedInfo відсутній параметр SignatureMethod.");
        }
        final SignatureMethod signatureMethod = SignatureMethod.getInstance(signatureMethodNode);
        final ArrayList<Reference> referenceList = new ArrayList<>();
        // If there are no Reference children the list stays empty and is accepted here; validate
        // then returns true because nothing is counted as invalid.
        final List<Element> refNodes = MyXMLUtils.getChildsWithLocalNameNSUri(
                signedInfoNode,
                "http://www.w3.org/2000/09/xmldsig#", "Reference"
        );
        for (Element refNode : refNodes) {
            final Reference ref = Reference.getInstance(refNode);
            referenceList.add(ref);
        }
        return new SignedInfo(signedInfoNode, canonicalizationMethodAlgorithm, signatureMethod, referenceList);
    }

    /**
     * Used only by unmarshal, so the parsed element is kept and marshal will not rebuild it.
     */
    private SignedInfo(
            final Element signedInfoNode, final String canonicalizationMethodAlgorithm,
            final SignatureMethod signatureMethod, final List<Reference> refList
    ) {
        this.thisNode = signedInfoNode;
        this.canonicalizationMethodAlgorithm = canonicalizationMethodAlgorithm;
        this.signatureMethod = signatureMethod;
        this.referenceList = new ArrayList<>(refList);
    }

    /**
     * Builds an instance that has no element yet; marshal must be called with a document before
     * getNode returns anything.
     */
    public SignedInfo(
            final String canonicalizationMethodAlgorithm, final SignatureMethod signatureMethod,
            final List<Reference> refList
    ) {
        this.thisNode = null;
        this.canonicalizationMethodAlgorithm = canonicalizationMethodAlgorithm;
        this.signatureMethod = signatureMethod;
        this.referenceList = new ArrayList<>(refList);
    }

    public Element getNode() {
        return thisNode;
    }

    @SuppressWarnings("unused")
    public String getCanonicalizationAlgorithm() {
        return canonicalizationMethodAlgorithm;
    }

    public SignatureMethod getSignatureMethod() {
        return signatureMethod;
    }

    /**
     * Read-only view backed by the live list, so references added later through addReference show
     * up in it.
     */
    public Collection<Reference> getReferences() {
        return Collections.unmodifiableCollection(referenceList);
    }

    /**
     * Returns true only when every reference's computed digest equals its stored one; a mismatch
     * is counted, while failure to obtain or transform the data throws instead.
     */
    public boolean validate(final XadesValidateContext valContext, final FileDataSource fileDataSource)
            throws CCX509InvalidSignatureFormatException, CCX509SignatureException, CCX509UnsupportedAlgorithmException {
        int invalidRefCount = 0;
        for (Reference ref : referenceList) {
            byte[] calculatedDigestValue;
            final DigestMethodAndValue digestAlgAndValue = ref.getDigestAlgAndValue();
            if (ref.isLocalFile()) {
                if (null == fileDataSource) {
                    throw new CCX509SignatureException("Неможливо перевірити геш файла оскільки не вказано fileDataSource.");
                }
                // The same identifier, built from the reference digest algorithm's OID, is used to
                // request encodings from the data source and as the lookup key in the parsed
                // results.
                final AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(digestAlgAndValue.getAlg().getAlgDescriptor().getOid());
                final Collection<byte[]> encodedDigestAlgIds = MessageDigestFunctionHelper.getEncodedAlgIdsList(digestAlgId);
                String fileName;
                try {
                    // The URI is percent-decoded before use as a file name, so "my%20file.txt" is
                    // looked up as "my file.txt"; if UTF-8 is reported unsupported, the raw URI is
                    // used.
                    fileName = URLDecoder.decode(ref.getURI(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    fileName = ref.getURI();
                }

                try {
                    // The data source may return several digests; they are parsed into a map and
                    // only the entry for the requested algorithm is used, and if it is absent a
                    // signature exception is thrown.
                    final Collection<byte[]> encodedDigestResult = fileDataSource.getDigest(fileName, encodedDigestAlgIds);
                    Map<AlgorithmIdentifier, DigestInfo> digestResults = MessageDigestFunctionHelper.parseDigestInfoList(encodedDigestResult);
                    DigestInfo digestValue = digestResults.get(digestAlgId);
                    if (null == digestValue) {
                        throw new CCX509SignatureException(String.format(
                                "Помилка гешування файла '%s': функція гешування не повернула результат гешування для алгоритма %s.",
                                fileName, digestAlgId.getAlgorithm()
                        ));
                    }
                    calculatedDigestValue = digestValue.getDigest();

                } catch (CCX509InvalidFormatException | CCX509ActionNotAllowedException e) {
                    throw new CCX509SignatureException(String.format(
                            "Помилка обчислення геша файла '%s': %s",
                            fileName, e.getLocalizedMessage()
                    ), e);
                } catch (IOException e) {
                    throw new CCX509SignatureException(String.format(
                            "Помилка обчислення геша файла '%s': %s",
                            fileName, e.getLocalizedMessage()
                    ), e);
                }
            } else {
                try {
                    final XadesValidateContext context = valContext;
                    // Any reference that is not a local file is resolved through the dereferencer
                    // held by the validation context.
                    final URIDereferencer deref = valContext.getURIDereferencer();
                    Data data = deref.dereference(ref, context);
                    final JCEDigest jceDigest = JCEDigest.getInstance(
                            digestAlgAndValue.getAlg().getAlgDescriptor().getJCEAlgName()
                    );
                    // Receives bytes from the last transform directly, or from the octet-stream
                    // copy below, and accumulates the digest of everything written to it.
                    final DigestOutputStream dos = new DigestOutputStream(jceDigest);
                    @SuppressWarnings("unchecked")
                    Collection<? extends XMLTransform> transforms = ref.getTransforms().getTransforms();

                    if (!transforms.isEmpty()) {
                        Iterator<? extends XMLTransform> it = transforms.iterator();
                        while (it.hasNext()) {
                            XMLTransform transform = it.next();
                            String transAlg = transform.getAlgorithm();
                            // The transform is looked up by its algorithm URI with the DOM
                            // mechanism; an unknown algorithm raises NoSuchAlgorithmException,
                            // which is reported as an invalid signature format.
                            TransformService spi = TransformService.getInstance(transAlg, "DOM");
                            // Each transform is initialised from its own ds:Transform element,
                            // which holds its parameters.
                            spi.init(new DOMStructure(transform.getNode()), context);
                            Data transformResult;
                            // the last transform writes its output straight into the digest stream
                            if (it.hasNext()) {
                                // Intermediate transforms return their output as Data, which
                                // becomes the input of the next transform.
                                transformResult = spi.transform(data, context);
                            } else {
                                transformResult = spi.transform(data, context, dos);
                            }
                            data = transformResult;
                        }
                    }
                    // With no transforms, or when the final transform returns octet data instead
                    // of writing to the stream, the bytes are copied into the digest here; the
                    // javax.xml.crypto transform that takes an output stream may return null once
                    // it has written there.
                    if (data != null && data instanceof OctetStreamData) {
                        final InputStream osd = ((OctetStreamData) data).getOctetStream();
                        try {
                            int bytesRead;
                            byte[] buffer = new byte[4096];
                            // read returns -1 at end of stream; zero-length reads are skipped
                            // rather than ending the loop.
                            while ((bytesRead = osd.read(buffer)) >= 0) {
                                if (bytesRead > 0) {
                                    dos.write(buffer, 0, bytesRead);
                                }
                            }
                        } catch (IOException e) {
                            throw new CCX509SignatureException("Помилка гешування даних: " +
                                    e.getLocalizedMessage(), e);
                        } finally {
                            try {
                                // Closed in finally so the stream is released even when reading
                                // fails; a close error is ignored because the digest already holds
                                // the bytes read.
                                osd.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                    // The digest value is taken before the stream is closed.
                    calculatedDigestValue = dos.getDigestValue();
                    try {
                        dos.close();
                    } catch (IOException e) {
                        //  do nothing
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new CCX509InvalidSignatureFormatException("Непідтримуваний алгоритм трансформації: " +
                            e.getLocalizedMessage(), e);
                } catch (URIReferenceException e) {
                    throw new CCX509SignatureException("Помилка при обробці даних за посиланням (Reference): " +
                            e.getLocalizedMessage(), e);
                } catch (TransformException e) {
                    throw new CCX509SignatureException("Помилка при трансформації даних за посиланням (Reference): " +
                            e.getLocalizedMessage(), e);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CCX509SignatureException("Помилка в параметрах алгоритма трансформації: " +
                            e.getLocalizedMessage(), e);
                }
            }

            // Byte-by-byte comparison with the stored value; a mismatch does not stop the loop, so
            // every reference is still checked.
            boolean valid = Arrays.equals(calculatedDigestValue, digestAlgAndValue.getValue());
            if (!valid) invalidRefCount++;
            // In debug mode both the supplied and the calculated digests are logged as Base64 for
            // each mismatching reference.
            if (DebugHelper.debugging() && !valid) {
                DebugHelper.error(String.format(
                        "digest mismatch validating ref uri=%s. Supplied=%s, calculated=%s",
                        ref.getURI(),
                        new String(Base64.getEncoder().encode(digestAlgAndValue.getValue())),
                        new String(Base64.getEncoder().encode(calculatedDigestValue))
                ));
            }
        }
        return invalidRefCount == 0;
    }

    /**
     * Builds the element only when none exists and returns true only in that case; children are
     * added in order CanonicalizationMethod, SignatureMethod, then references in list order. The
     * new element is not attached to the document, so the caller must insert it.
     */
    public boolean marshal(final Document doc) {
        final boolean wasCreated = null == thisNode;
        if (wasCreated) {
            thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:" + "SignedInfo");
            Element canonMethod = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:" + "CanonicalizationMethod");
            canonMethod.setAttribute("Algorithm", canonicalizationMethodAlgorithm);
            thisNode.appendChild(canonMethod);
            // Each child is marshalled first so that its node exists; a child whose node is still
            // null is skipped.
            signatureMethod.marshal(doc);
            if (signatureMethod.getNode() != null) {
                thisNode.appendChild(signatureMethod.getNode());
            }
            for (Reference ref : referenceList) {
                ref.marshal(doc);
                if (ref.getNode() != null) {
                    thisNode.appendChild(ref.getNode());
                }
            }
        }
        return wasCreated;
    }

    /**
     * The reference always joins the list; if the element already exists, the reference is also
     * marshalled into the element's owner document and appended, keeping the XML and the list in
     * step.
     */
    @SuppressWarnings("unused")
    public void addReference(final Reference ref) {
        referenceList.add(ref);
        if (thisNode != null) {
            Document doc = thisNode.getOwnerDocument();
            ref.marshal(doc);
            Element refNode = ref.getNode();
            thisNode.appendChild(refNode);
        }
    }

}
