package com.lorrivel.ccx509.core.utils;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERNumericString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * ASN1Object string factory assists in producing
 * the most compact ASN1 string for storing the 
 * character values of the string. Specifically, 
 * the most compact ASN1 string type among
 * NumericString, PrintableString, IA5String,
 * and UTF8String will be returned for the given
 * character string.
 */
public class DERStringFactory {

    /**
     * Returns the most compact ASN1 string for storing
     * the character values of the string.
     * 
     * @param str The character string to store.
     * @return The ASN.1 encoded string.
     */
    static public ASN1Object getInstance(String str)
    {
        if(null == str) {
            return null;
        }
        // The checks go from the most restrictive character set to the least, so "12345" becomes
        // NumericString and "Abc 1" becomes PrintableString.
        if(DERNumericString.isNumericString(str)) {
            return new DERNumericString(str); 
        }
        else if(DERPrintableString.isPrintableString(str)) {
            return new DERPrintableString(str); 
        }
        else if(DERIA5String.isIA5String(str)) {
            // IA5String is tried before UTF8String, so any ASCII-only text that fails the earlier
            // checks still gets a single-byte string type.
            return new DERIA5String(str); 
        }
        else {
            // UTF8String accepts any Java string, so every non-null input gets an encoding.
            return new DERUTF8String(str); 
        }
    }

    /**
     * Try to get the ASN1 string of IA5String
     * or UTF8String, depending on the string characters.
     * 
     * @param str The string to encode.
     * @return The ASN1 string containing the encoded
     *   string value.
     */
    static public ASN1Object getInstanceIA5orUTF8(String str)
    {
        // A null input gives null rather than an empty string object, so callers must handle null.
        if(null == str) {
            return null;
        }
        else if(DERIA5String.isIA5String(str)) {
            return new DERIA5String(str); 
        }
        else {
            return new DERUTF8String(str); 
        }
    }
   
    /**
     * Try to get the ASN1 string of PrintableString or
     * UTF8String, depending on the string characters.
     * 
     * @param str The string to encode.
     * @return The ASN1 string containing the encoded
     *   string value.
     */
    static public ASN1Object getInstancePrintableorUTF8(String str)
    {
        // A null input gives null, the same as in the other factory methods.
        if(null == str) {
            return null;
        }
        else if(DERPrintableString.isPrintableString(str)) {
            return new DERPrintableString(str); 
        }
        else {
            return new DERUTF8String(str); 
        }
    }
}
