/*
 * Holds shared string constants for XML signature handling: namespace URIs for the manifest, ASiC,
 * XML-DSig, XML Encryption and XAdES vocabularies, algorithm and type URIs, and element names as
 * bare local names and in prefixed form.
 */
package com.lorrivel.ccx509.core.xades.dom;

/**
 * Namespace URIs, XML tags ...
 */

public interface DOMConstants {
    public static final String NS_MANIFEST	= "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

    public static final String NS_URI_ASIC		= "http://uri.etsi.org/02918/v1.2.1#";

    public static final String NS_URI_DS		= "http://www.w3.org/2000/09/xmldsig#";
    public static final String NS_URI_XMLENC	= "http://www.w3.org/2001/04/xmlenc#";
    public static final String NS_URI_DSIG11	= "http://www.w3.org/2009/xmldsig11#";
    public static final String NS_URI_DSIGMORE	= "http://www.w3.org/2001/04/xmldsig-more#";

    public static final String NS_URI_XADES		= "http://uri.etsi.org/01903/v1.3.2#";
    public static final String NS_URI_XADES_141	= "http://uri.etsi.org/01903/v1.4.1#";

    public static final String XML_ENC_C14N			= "http://www.w3.org/2001/10/xml-exc-c14n#";
    /**
     * Appends enveloped-signature to the XML-DSig namespace URI, so this value changes whenever
     * NS_URI_DS does.
     */
    public static final String TRANSFORM_ENVELOPED_SIG	= NS_URI_DS + "enveloped-signature";

    public static final String TYPE_SIGNED_PROPETIES = "http://uri.etsi.org/01903#SignedProperties";

    public static final String SIGNATURE = "Signature";
    /**
     * Because "ds" is a String, the char ':' is appended as text rather than added as a number,
     * giving ds:Signature, the same form as DS_SIGNEDINFO.
     */
    public static final String DS_SIGNATURE = "ds" + ':' + SIGNATURE;
    public static final String DS_SIGNEDINFO = "ds:SignedInfo";
    public static final String XADES_QUALIFIED_PROPERTIES = "xades:QualifyingProperties";
    public static final String XADES_SIGNED_PROPERTIES = "xades:SignedProperties";
    public static final String XADES_SIGNED_SIGNATURE_PROPERTIES = "xades:SignedSignatureProperties";
    public static final String XADES_UNSIGNED_PROPERTIES = "xades:UnsignedProperties";
    public static final String XADES_UNSIGNED_SIGNATURE_PROPERTIES = "xades:UnsignedSignatureProperties";
    /**
     * SIGNATURE and SIGNATURE_TIMESTAMP are bare local names, while the other tag constants fix a
     * specific prefix as part of the name.
     */
    public static final String SIGNATURE_TIMESTAMP = "SignatureTimeStamp";
    public static final String XADES_SIGNATURE_TIMESTAMP = "xades:SignatureTimeStamp";
    public static final String ASIC_XADESSIGNATURES = "asic:XAdESSignatures";
    public static final String XADESV141_ARCHIVE_TIMESTAMP = "xadesv141:ArchiveTimeStamp";
}
