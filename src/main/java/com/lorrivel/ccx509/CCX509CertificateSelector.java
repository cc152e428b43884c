/*
 * Holds one certificate search criterion and turns it into an LDAP filter and into a DER form. The
 * criterion is either an attribute name with a string, byte or integer value, or a raw filter
 * string. toASN1Object writes SEQUENCE { INTEGER 1, UTF8String name, value }, where value is an
 * INTEGER, OCTET STRING or UTF8String. getInstance reads that layout back through the matching
 * constructor. getLDAPFilter wraps the attribute test with the objectClass held in the static
 * defaultLDAPObjectClass, which every instance shares and reads at call time.
 */
package com.lorrivel.ccx509;

import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTF8String;

/***
 * CCX509CertificateSelector - объект для передачи параметров поиска сертификатов или объектов типа
 *                             запрос на сертификат.
 */
public class CCX509CertificateSelector {

    private String attrName;
    /**
     * Text used in the filter: the string as given, the escaped byte form, or the integer in
     * decimal; empty in raw mode.
     */
    private String attrValue;
    /**
     * Set only by the byte constructor, which keeps the same array; when non-null, attrValue is
     * already escaped and the value is encoded as OCTET STRING.
     */
    private byte [] attrBinaryValue;
    /**
     * Set only by the BigInteger constructor; checked first when encoding, so the value goes out
     * as INTEGER rather than as its decimal text.
     */
    private BigInteger attrIntegerValue;
    /**
     * When true, rawSearchFilter alone drives both encoding and getLDAPFilter, and the attribute
     * fields are ignored.
     */
    boolean raw = false;
    private String rawSearchFilter;

    public byte[] getEncoded() {
        DERObject o = toASN1Object();
        return o.getDEREncoded();
    }

    //struct CCX509CertificateSelectorASN1 (
    //    CCX509CertificateSelectorStructureVersion Integer,
    //      -- VersionInfo = 1
    //    CCX509CertificateSelectorCertificateAttributesUTF8STRING,
    //    CCX509CertificateSelectorCertificateAttributeUTF8STRING --UTF8STRING
    //                                UTF8STRING
    //                                Octets | Integer
    //)

    private DERObject toASN1Object() {
        // Element order is fixed: getInstance reads the version at index 0, the name at 1 and the
        // value at 2.
        ASN1EncodableVector v = new ASN1EncodableVector();
        //add VersionInfo
        v.add(new DERInteger(1));

        // A raw selector is written under the name "raw", which getInstance uses to recognise it.
        if( raw ) {
            DERUTF8String attr_name = new DERUTF8String("raw");
            v.add(attr_name);
            v.add(new DERUTF8String(this.rawSearchFilter));
        }
        else {
            DERUTF8String attr_name = new DERUTF8String(this.attrName);
            v.add(attr_name);
            // Integer and binary are tested before the string because their constructors also fill
            // attrValue; without these checks they would be encoded as text, the bytes in their
            // escaped form.
            if( null != this.attrIntegerValue ) 
                v.add(new DERInteger(this.attrIntegerValue));
            else if (null != this.attrBinaryValue)
                v.add(new DEROctetString(this.attrBinaryValue));
            else v.add(new DERUTF8String(this.attrValue));
        }
        DERSequence seq = new DERSequence(v);
        return seq;
    }


    /**
     * Null and existing selectors are returned as they are, a byte array is parsed as one DER
     * object and passed back in, and a sequence is decoded; anything else throws
     * IllegalArgumentException.
     */
    public static CCX509CertificateSelector getInstance(Object o) {
        if (o == null || o instanceof CCX509CertificateSelector) {
            return (CCX509CertificateSelector) o;
        } else if (o instanceof byte[]) {
        	try {
        		ByteArrayInputStream bIs = new ByteArrayInputStream((byte[])o);
        		ASN1InputStream   dIs = new ASN1InputStream(bIs);
        		// Only the first object is read, so bytes after it are ignored.
        		DERObject obj = dIs.readObject();
        		if( null == obj )
        			throw new IllegalArgumentException("Непідтримуваний формат структури." );
        		else
        			return getInstance(obj);
        		
        	} catch(java.io.IOException e) {
        		// The parse error becomes an IllegalArgumentException without the IOException
        		// attached as its cause.
        		throw new IllegalArgumentException("Непідтримуваний формат структури.");
        	}
        }

        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) o;
            // Fewer than three elements is rejected; elements past index 2 are not read.
            if( seq.size() < 3 ) {
                throw new IllegalArgumentException(
                        "Bad sequence size: "
                                + seq.size());
            }
            DERInteger version = DERInteger.getInstance(seq.getObjectAt(0));
            // Only version 1 is accepted, the value toASN1Object writes.
            if (version.getValue().intValue() != 1) {
                throw new IllegalArgumentException(
                        "Unsupported structure version: " + version.getValue().intValue());
            }

            DERUTF8String attr_name = DERUTF8String.getInstance(seq.getObjectAt(1));

            // The name "raw" always selects the raw form, so element 2 must then be a UTF8String
            // filter.
            if( attr_name.getString().equals("raw")) {
                DERUTF8String raw_ldap_filter = DERUTF8String.getInstance(seq.getObjectAt(2));
                return new CCX509CertificateSelector(raw_ldap_filter.getString());
            }

            DERObject obj = (DERObject)seq.getObjectAt(2);

            // The byte and integer constructors rebuild attrValue, so the decoded selector gives
            // the same LDAP filter as the one that was encoded.
            if( obj instanceof DERInteger )
                return new CCX509CertificateSelector(attr_name.getString(), ((DERInteger)obj).getValue());
            else if( obj instanceof DEROctetString )
                return new CCX509CertificateSelector(attr_name.getString(), ((DEROctetString)obj).getOctets());
            else if (obj instanceof DERUTF8String)
                return new CCX509CertificateSelector(attr_name.getString(), ((DERUTF8String)obj).getString());

            // Any other ASN.1 type in the value slot is rejected.
            throw new IllegalArgumentException("Unsupported object type: "+obj.getClass().getCanonicalName());
        }
        throw new IllegalArgumentException(
                "unknown object in factory");
    }


    /**
     * Public and non-final, so it can also be assigned directly; getLDAPFilter reads it on every
     * call, so a change affects selectors that already exist. With "*" the objectClass test
     * matches any entry that has an object class.
     */
    public static String defaultLDAPObjectClass = "*";

    /**
     * Attribute names passed to the constructors; isSearchBySubjectKeyID compares against
     * x509subjectKeyIdentifier.
     */
    public static final String x509authorityKeyIdentifier				= "x509authorityKeyIdentifier";
    /** x509subjectKeyIdentifier 
     * Используют этот параметр для поиска по идентификатору открытого ключа
     * Значение интерпретирует как Octets
     */
	public static final String x509subjectKeyIdentifier					= "x509subjectKeyIdentifier";
	public static final String x509EDRPOU 								= "EDRPOUCode";
	public static final String x509DRFOU 								= "DRFOUCode";
	public final static String x509CipherExtUserID                      = "cipherExternalUserID";





    /**
     * The value is kept unescaped; getLDAPFilter escapes it on each call.
     */
    public CCX509CertificateSelector(String attrName, String attrValue) {
        this.attrName = attrName;
        this.attrValue = attrValue;
    }

    /**
     * Keeps the caller's array itself, so later changes to it reach getEncoded but not the filter
     * text built below.
     */
    public CCX509CertificateSelector(String attrName, byte [] binaryValue) {
        this.attrName = attrName;
        this.attrBinaryValue = binaryValue;
        // Escapes every byte up front as a backslash followed by DSTUUtils.toHex of it, so
        // getLDAPFilter can use attrValue unchanged; a null array throws NullPointerException
        // here.
        StringBuilder sb = new StringBuilder(3*binaryValue.length);
        for( int i = 0; i < binaryValue.length; ++ i) {
            String hex = DSTUUtils.toHex( binaryValue[i]);
            sb.append("\\" + hex );
        }
        this.attrValue = sb.toString();
    }

    public CCX509CertificateSelector(String attrName, BigInteger value) {
        this.attrName = attrName;
        this.attrIntegerValue = value;
        // Decimal text, for example 255 gives "255", later escaped like any string; a null value
        // throws NullPointerException here.
        this.attrValue = value.toString();
    }

    public CCX509CertificateSelector(String searchFilter) {
        this.rawSearchFilter = searchFilter;
        this.raw = true;
        // The attribute fields are set to empty strings, so the getters and isSearchBySubjectKeyID
        // see "" rather than null.
        this.attrValue = "";
        this.attrName = "";
    }


    /**
     * Characters escaped anywhere in a value: comma, backslash, hash, plus, angle brackets,
     * semicolon, double quote, equals, asterisk, parentheses and NUL.
     */
    static String escape_chars = ",\\#+<>;\"=*()\0";

    /**
     * Escapes a value for an LDAP filter: each character in escape_chars becomes a backslash plus
     * DSTUUtils.toHex of it, and a space only at the very start or end becomes \20, while inner
     * spaces stay. For example " a b " gives "\20a b\20". An empty string is returned unchanged.
     */
    static String escape_ldap_string(String str) {
        StringBuilder sb = new StringBuilder( str.length());
        CharacterIterator it = new StringCharacterIterator(str);
        char ch = it.first(); //insert into result
        if( ch == CharacterIterator.DONE )
            return str;


        // The first character is checked for a leading space and for listed characters.
        if( ch == ' ' )
            sb.append("\\20");
        else if( -1 != escape_chars.indexOf(ch) ) {
            sb.append( '\\');
            sb.append(DSTUUtils.toHex(ch));
        }
        else sb.append(ch);

        // The first character gets its own check because only there does a space count as leading.
        ch = it.next();

        for( ;ch != CharacterIterator.DONE; ch = it.next()) {
            if( -1 != escape_chars.indexOf(ch) ) { //escape this one
                sb.append( '\\');
                sb.append(DSTUUtils.toHex(ch));
            } else {
                // getEndIndex()-1 is the last index, so only a trailing space is escaped; a
                // one-character string never reaches this loop, and a lone space becomes "\20"
                // once in the first-character branch.
                if( ch == ' ' && it.getIndex() == (it.getEndIndex()-1) ) //Last char
                    sb.append("\\20");
                else sb.append( ch);
            }
        }
        return sb.toString();
    }

    /**
     * Builds (&(objectClass=C)(name=value)) with C from defaultLDAPObjectClass; for example name
     * EDRPOUCode and value 12345678 with the default give
     * "(&(objectClass=*)(EDRPOUCode=12345678))". The attribute name and the object class are
     * inserted without escaping.
     */
    public String getLDAPFilter() {

        if( !this.raw ) {
            StringBuilder sb = new StringBuilder( 64 + this.attrValue.length() + this.attrName.length());

            sb.append("(&(objectClass=");
            sb.append(defaultLDAPObjectClass);
            sb.append(")(");
            sb.append(this.attrName);
            sb.append("=");
            // Byte values are already escaped; escaping them again would turn each backslash into
            // an escaped backslash.
            if( null == this.attrBinaryValue )
                sb.append(escape_ldap_string(attrValue));
            else sb.append(this.attrValue);
            sb.append("))");
            return sb.toString();
        } else {
            // Raw filters are returned verbatim, without the objectClass wrapper.
            return this.rawSearchFilter;
        }
    }

    /**
     * @return the attrBinaryValue
     */
    public byte[] getAttrBinaryValue() {
        // Returns the stored array itself, not a copy.
        return attrBinaryValue;
    }

    /**
     * @return the attrIntegerValue
     */
    public BigInteger getAttrIntegerValue() {
        return attrIntegerValue;
    }

    /**
     * @return the attrName
     */
    public String getAttrName() {
        return attrName;
    }

    /**
     * @return the attrValue
     */
    public String getAttrValue() {
        return attrValue;
    }

    @Override
    public String toString() {
        // Printing a selector shows its LDAP filter.
        return getLDAPFilter();
    }

    public static void setDefaultLDAPObjectClass(String objectClass) {
        // A null argument is ignored, so the class is never left without an object class.
        if( null != objectClass )
            CCX509CertificateSelector.defaultLDAPObjectClass = objectClass;
    }

    public static String getDefaultLDAPObjectClass() {
        return CCX509CertificateSelector.defaultLDAPObjectClass;
    }
    
    /** Флаг того, что производится поиск сертификата по идентификатору открытого ключа.
	 * 
	 * @return true, если поиск идентификатору открытого ключа.
	 * 
	 */
	public boolean isSearchBySubjectKeyID() {
		// True only for the subject key identifier name built with the byte constructor; the same
		// name with a string or integer value gives false.
		return( this.getAttrName().equals(CCX509CertificateSelector.x509subjectKeyIdentifier) &&
				this.getAttrBinaryValue( ) != null );
	}
    
}
