/*
 * Computes the digest that an archive time stamp covers for an XML signature. One running digest
 * receives, in a fixed order, the transformed output of every SignedInfo reference, then the
 * canonical forms of SignedInfo, SignatureValue and KeyInfo, then each element child of
 * UnsignedSignatureProperties that comes before the archive time stamp. A single canonicalization
 * service is obtained per call and re-initialized by digestNode for each node.
 */
package com.lorrivel.ccx509.core.xades.utils;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.DigestOutputStream;
import com.lorrivel.ccx509.core.xades.DSSignature;
import com.lorrivel.ccx509.core.xades.DigestMethodAndValue;
import com.lorrivel.ccx509.core.xades.MyXMLUtils;
import com.lorrivel.ccx509.core.xades.QualifyingProperties;
import com.lorrivel.ccx509.core.xades.Reference;
import com.lorrivel.ccx509.core.xades.SignedInfo;
import com.lorrivel.ccx509.core.xades.UnsignedSignatureProperties;
import com.lorrivel.ccx509.core.xades.XAdESTimeStampType;
import com.lorrivel.ccx509.core.xades.XadesValidateContext;
import com.lorrivel.ccx509.core.xades.dom.DOMSubTreeData;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Класс который умеет расчитывать хеш для xadesv141:ArchiveTimeStamp
 */
public class XAdESTimestampMessageDigestBuilder {

    /**
     * Returns the digest value paired with digestAlgId; reordering any step below changes the
     * bytes fed to the digest and so the result.
     */
    public static DigestMethodAndValue getArchiveTimeStampMessageDigest(DSSignature signature, 
    		XadesValidateContext valContext, XAdESTimeStampType archiveTimeStamp, String canonicalizationAlgorithm, AlgorithmIdentifier digestAlgId)
    throws CCX509SignatureException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, TransformException, URIReferenceException,
    CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureFormatException {
    	
    	DigestOutputStream digestStream = new DigestOutputStream(digestAlgId);
    	SignedInfo signedInfo = signature.getSignedInfo();
    	Collection<Reference> referenceList = signedInfo.getReferences();
        digestStream.reset();
        
    	// References are handled in the order getReferences yields them, each writing its
    	// transformed data straight into the digest stream.
    	for(Reference ref : referenceList) {
    		ref.transform(valContext, digestStream);
    	}
    	
    	// The canonicalization URI selects a DOM-mechanism TransformService; an unsupported URI
    	// fails here with NoSuchAlgorithmException.
    	TransformService spi = TransformService.getInstance(canonicalizationAlgorithm, "DOM");

        digestNode(signedInfo.getNode(), spi, valContext, digestStream);
        
        Element signatureNode = signature.getNode();
    	Node signatureValueNode = MyXMLUtils.getChildWithLocalNameNSUri(signatureNode, XMLSignature.XMLNS, "SignatureValue");
    	// A missing SignatureValue or KeyInfo aborts with a format exception instead of being left
    	// out of the digest.
    	if(null == signatureValueNode) throw new CCX509InvalidSignatureFormatException("У цифровому підписі відсутнє значення ds:SignatureValue.");
    	digestNode(signatureValueNode, spi, valContext, digestStream);
        
        Node keyInfoNode = signature.getKeyInfo().getNode();
        if(null == keyInfoNode) throw new CCX509InvalidSignatureFormatException("У цифровому підписі відсутнє значення ds:KeyInfo.");
        
        digestNode(keyInfoNode, spi, valContext, digestStream);
        
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        UnsignedSignatureProperties unsigProps = qualifyingProps.getUnsignedProperties().getSignatureProperties();
        Element unsigPropsNode = unsigProps.getNode();
        Node child = unsigPropsNode.getFirstChild();
        // With no archive time stamp given, the comparison never matches, so every element child
        // up to the end is digested; otherwise digesting stops just before the time stamp's own
        // node.
        Element archiveTimeStampNode = archiveTimeStamp == null ? null : archiveTimeStamp.getNode();
        while(null != child && child != archiveTimeStampNode) {
        	// Only element nodes are digested; whitespace text and other node kinds between them
        	// are skipped.
        	if(child.getNodeType() == Node.ELEMENT_NODE) {
        		digestNode(child, spi, valContext, digestStream);
        	}
        	child = child.getNextSibling();
        }
        
        byte[] digestValue = digestStream.doFinal();
        

        DigestMethodAndValue digestMethodAndValue = new DigestMethodAndValue(digestAlgId, digestValue);
        return digestMethodAndValue;
    }

    /**
     * Canonicalizes one node's subtree into os, initializing the service with the node's parent as
     * its parameter structure before each transform, since the caller reuses one instance.
     */
    public static void digestNode(Node node, TransformService spi, XadesValidateContext valContext, OutputStream os)
    throws InvalidAlgorithmParameterException, TransformException, CCX509SignatureException {
    	DOMSubTreeData subTreeData = new DOMSubTreeData(node, true);
	    spi.init(new DOMStructure(node.getParentNode()), valContext);
	    spi.transform(subTreeData, valContext, os);
	}
}
