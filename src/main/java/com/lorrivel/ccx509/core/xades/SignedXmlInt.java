/*
 * Declares what a signed XML holder exposes: its certificate manager, its DOM document and root,
 * its parsed signatures, and per-signature-node validation contexts, optionally with a resource
 * dereferencer.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.core.X509Manager;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface SignedXmlInt {
    public X509Manager getX509Mgr();
    
    public XadesValidateContext getValidateContext(Node sigNode, LocalResourceDereferencer resourceDereferencer);
    
    public XadesValidateContext getValidateContext(Node sigNode);
    
    public Document getDocument();
    
    public Node getRoot();
    
    public Collection<? extends DSSignature> getSignatures();
}
