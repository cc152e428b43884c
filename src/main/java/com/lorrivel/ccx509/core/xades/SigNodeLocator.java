/*
 * Tells a caller which DOM node holds the signature elements of a document. The base method
 * returns the document itself when no element name was given, or otherwise the child matching the
 * full name; AsicEXades looks for asic:XAdESSignatures and XadesDetached uses the document.
 * Generic overrides the lookup, ignores the document and returns the element it was constructed
 * with.
 */
package com.lorrivel.ccx509.core.xades;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Locates xmldsig:signature nodes
 */
public abstract class SigNodeLocator {

    public static class Generic extends SigNodeLocator {
        /**
         * Returned as is on every call, whatever document is passed.
         */
        private final Element signaturesNode;

        public Generic(Element signaturesNode) {
            super(null);
            this.signaturesNode = signaturesNode;
        }

        @Override
        public Node getSignaturesNode(Document doc) {
            return signaturesNode;
        }
    }

    public static class AsicEXades extends SigNodeLocator {
        public AsicEXades() {
            super("asic:XAdESSignatures");
        }
    }

    public static class XadesDetached extends SigNodeLocator {
        public XadesDetached() {
            super(null);
        }
    }


    protected final String signaturesNodeName;

    protected SigNodeLocator(String signaturesNodeName) {
        this.signaturesNodeName = signaturesNodeName;
    }

    /**
     * Повертає батьківську ноду підписів; без імені вузла - сам документ
     */
    public Node getSignaturesNode(Document doc) {
        // A null name, as used by Generic and XadesDetached, selects the document itself;
        // otherwise the child is matched by its prefixed name.
        if (null == signaturesNodeName) {
            return doc;
        } else {
            Element signaturesNode = MyXMLUtils.getChildWithFullName(doc, signaturesNodeName);
            return signaturesNode;
        }
    }
}
