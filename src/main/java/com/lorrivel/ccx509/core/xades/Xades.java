/*
 * Loads signed XML and keeps one DSSignature for each ds:Signature child element of a chosen root
 * node. Each constructor first fixes the document and that root, either through a locator, from a
 * given element, or by parsing a stream, and then calls parse to fill signatureList. Validation
 * contexts built here use a key selector that always returns null and a Dereferencer bound to the
 * given node, optionally also backed by a local resource dereferencer. removeSignature drops one
 * signature from both the list and the DOM.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.XAdESSignature;
import com.lorrivel.ccx509.core.X509Manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Xades implements SignedXmlInt {

	protected Document xadesDoc;
	/**
	 * The node whose xmldsig Signature children are the signatures; it need not be the document
	 * element.
	 */
	protected Node xadesRoot;
	/**
	 * Список підписів
	 */
	protected ArrayList<DSSignature> signatureList = new ArrayList<>();
	/**
	 * Посилання на об'єкт для роботи з сертифікатами
	 */
	protected final X509Manager x509Mgr;
	/**
	 * Загрузчик програмних ресурсів
	 */
	protected LocalResourceDereferencer localResDereferencer;

	/**
	 * Конструктор
	 * @param doc
	 * @throws CCX509InvalidSignatureFormatException 
	 */
	protected Xades(X509Manager x509Mgr, Document doc, SigNodeLocator sigNodeLocator) 
			throws CCX509InvalidSignatureFormatException {
		this.x509Mgr = Objects.requireNonNull(x509Mgr);
		this.xadesDoc = Objects.requireNonNull(doc);
		// The locator decides which node holds the signatures, and a null result fails with this
		// message before any parsing.
		this.xadesRoot = Objects.requireNonNull(sigNodeLocator.getSignaturesNode(this.xadesDoc),
				"Помилка визначення кореневого елемента підписаного XML.");
		// parse runs last because it passes this to DSSignature.unmarshal, so every field it might
		// read is already set.
		parse();
	}

	/**
	 * Конструктор
	 * @param x509Mgr
	 * @param signedNode
	 * @param lrd
	 * @throws CCX509InvalidSignatureFormatException 
	 */
	protected Xades(X509Manager x509Mgr, Element signedNode, LocalResourceDereferencer lrd) 
			throws CCX509InvalidSignatureFormatException {
		this.x509Mgr = Objects.requireNonNull(x509Mgr);
		this.xadesRoot = Objects.requireNonNull(signedNode);
		// The document is taken from the element, so signatures are parsed within the element's
		// own document.
		this.xadesDoc = signedNode.getOwnerDocument();
		this.localResDereferencer = Objects.requireNonNull(lrd);
		parse();
	}	

	/**
	 * Конструктор
	 * @param x509Mgr
	 * @param signedNode
	 * @throws CCX509InvalidSignatureFormatException 
	 */
	protected Xades(X509Manager x509Mgr, Element signedNode) 
			throws CCX509InvalidSignatureFormatException {
		this.x509Mgr = Objects.requireNonNull(x509Mgr);
		this.xadesRoot = Objects.requireNonNull(signedNode);
		this.xadesDoc = signedNode.getOwnerDocument();
		// No local resource dereferencer is set here; setLocalResDereferencer can supply one
		// later.
		this.localResDereferencer = null;
		parse();
	}	
	
	/**
	 * Конструктор
	 * @param x509Mgr
	 * @param is
	 * @param sigNodeLocator
	 * @throws CCX509InvalidSignatureFormatException
	 * @throws IOException
	 */
	protected Xades(X509Manager x509Mgr, InputStream is, SigNodeLocator sigNodeLocator) 
			throws CCX509InvalidSignatureFormatException, IOException {
		this.x509Mgr = x509Mgr;
		// A parse failure of the stream becomes CCX509InvalidSignatureFormatException, while read
		// errors stay IOException.
		this.xadesDoc = openXml(is);
		this.xadesRoot = Objects.requireNonNull(sigNodeLocator.getSignaturesNode(this.xadesDoc),
				"Помилка визначення кореневого елемента підписаного XML.");
		parse();
	}

	
	/**
	 * Відкрити XML-документ з потоку
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws CCX509InvalidSignatureFormatException
	 */
	public static Document openXml(InputStream is) 
			throws IOException, CCX509InvalidSignatureFormatException {
		try {
			Document doc =  MyXMLUtils.openXml(is);
			return doc;
		} catch (ParserConfigurationException | SAXException e) {
			// The parser's message is appended after a fixed prefix and the original exception is
			// kept as the cause.
			throw new CCX509InvalidSignatureFormatException("Помилка в підписаному документі: "
				         +e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Повернути список підписів
	 * @return
	 * @throws CCX509InvalidSignatureFormatException 
	 */
	protected Collection<Element> getSignatureNodes() throws CCX509InvalidSignatureFormatException {
		return MyXMLUtils.getChildsWithLocalNameNSUri(xadesRoot, "http://www.w3.org/2000/09/xmldsig#", "Signature");
	}
	
	/**
	 * Визначити список підписів
	 * @throws CCX509InvalidSignatureFormatException 
	 */
	private void parse() throws CCX509InvalidSignatureFormatException {
		Collection<Element> signatureNodes = getSignatureNodes();
		for (Element dsSignature : signatureNodes) {
			// Each signature gets a back reference to this object; the first failure ends parsing
			// and the constructor.
			DSSignature signature = DSSignature.unmarshal(this, dsSignature);		
			this.signatureList.add(signature);
		}
	}

	public void setLocalResDereferencer(LocalResourceDereferencer dereferencer) {
		this.localResDereferencer = dereferencer;
	}

	@Override
	public XadesValidateContext getValidateContext(Node node) {
		// The key selector always returns null, so this context never picks a key from KeyInfo.
		XadesValidateContext valContext = new XadesValidateContext(x509Mgr, new KeySelector() {
			@Override
			public KeySelectorResult select(
					javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo,
					KeySelector.Purpose purpose,
					AlgorithmMethod method,
					XMLCryptoContext context)
					throws KeySelectorException {
				return null; // ключ тут не вибирається
			}
		}, node);
		// Same-document URIs are resolved against the node being validated.
		Dereferencer deref = new Dereferencer(node);
		valContext.setURIDereferencer(deref);
		return valContext;
	}
	
	@Override
	public XadesValidateContext getValidateContext(Node node, LocalResourceDereferencer lrd) {
		XadesValidateContext valContext = new XadesValidateContext(x509Mgr, new KeySelector() {
			@Override
			public KeySelectorResult select(
					javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo,
					KeySelector.Purpose purpose,
					AlgorithmMethod method,
					XMLCryptoContext context)
					throws KeySelectorException {
				return null; // ключ тут не вибирається
			}
		}, node);
		// Unlike the one-argument variant, URI resolution can also use the given local resource
		// dereferencer.
		Dereferencer deref = new Dereferencer(node, lrd);
		valContext.setURIDereferencer(deref);
		return valContext;	
	}

	@Override
	public Collection<? extends DSSignature> getSignatures() {
		// The live list is returned, so it reflects later removals.
		return this.signatureList;
	}

	@Override
	public Document getDocument() {
		return this.xadesDoc;
	}

	@Override
	public Node getRoot() {
		return this.xadesRoot;
	}

	@Override
	public X509Manager getX509Mgr() {
		return this.x509Mgr;
	}

	public boolean removeSignature(XAdESSignature sigToRemove) {
		for (int i = 0; i < this.signatureList.size(); i++) {
			DSSignature sig = this.signatureList.get(i);
			// Matches only the very object held in this list; an equal but distinct signature is
			// not removed.
			if (sig == sigToRemove) {
				this.signatureList.remove(i);
				// The cast succeeds because the object was found in the DSSignature list.
				Element node = ((DSSignature) sigToRemove).getNode();
				if (node != null) 
				    this.xadesRoot.removeChild(node);
				return true;
			}
		}
		// When nothing matched, both the list and the DOM are left unchanged.
		return false;
	}

}
