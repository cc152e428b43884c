package com.lorrivel.ccx509.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.pkcs.Attribute;

/**
 * A helper class for extracting values of attributes in
 * various formats.
 */
public class AttributesHelper
{
    private AttributesHelper()  {}

    /**
     * Get the single value of selected type attribute 
     * from the collection of attributes.
     * 
     * @param attributes The collection of attributes.
     * @param oid The attribute type OID to find in
     *        the collection.
     * @return The value of the first encountered attribute
     *         with specified type OID if that attribute has at 
     *         least one value, or {@code null} otherwise.
     */
    public static DEREncodable getSingleAttributeValue(
            Collection<? extends Attribute> attributes,
            ASN1ObjectIdentifier oid)
    {
        // An attribute of the matching type with an empty value set is skipped, so a later
        // attribute of the same type can still supply the value.
        for(Attribute attr : attributes) {
            if(attr.getAttrType().equals(oid)) {
                ASN1Set values = attr.getAttrValues();
                if(values.size() > 0) {
                    DEREncodable der = values.getObjectAt(0);
                    return der;
                }
            }
        }
        // Both an empty collection and a type present only with empty value sets end up here.
        return null;
    }

    /**
     * Get the single value of selected type attribute 
     * from the collection of attributes.
     * 
     * @param attributes The collection of attributes.
     * @param oid The attribute type OID to find in
     *        the collection.
     * @return The value of the first encountered attribute
     *         with specified type OID if that attribute has at 
     *         least one value, or {@code null} otherwise.
     */
    public static DEREncodable getSingleAttributeValue(ASN1Set attributes,
                                                  ASN1ObjectIdentifier oid) 
    {
        Enumeration en = attributes.getObjects();
        while(en.hasMoreElements()) {
            // Each element is converted with Attribute.getInstance, because the set holds generic
            // ASN.1 objects rather than Attribute instances.
            Attribute attr = Attribute.getInstance(en.nextElement());
            if(attr.getAttrType().equals(oid)) {
                ASN1Set values = attr.getAttrValues();
                if(values.size() > 0) {
                    DEREncodable der = values.getObjectAt(0);
                    return der;
                }
            }
        }
        return null;
    }

    /**
     * Convert the set of attributes into the {@code Collection} class.
     * 
     * @param set The set of attributes to convert.
     * @return The collection of the attributes.
     */
    public static Collection<Attribute> toCollection(ASN1Set set)
    {
        // Element order follows the set's own enumeration order, and an empty set yields an empty
        // list.
        Enumeration en = set.getObjects();
        ArrayList<Attribute> list = new ArrayList<Attribute>();
        while(en.hasMoreElements()) {
            Attribute attr = Attribute.getInstance(en.nextElement());
            list.add(attr);
        } 
        return list; 
    }

    /**
     * Convert the collection of attributes into the set of attributes.
     * 
     * @param attrList The list of attributes to convert.
     * @return The set of attributes.
     */
    public static ASN1Set toASN1Set(
            Collection<? extends Attribute> attrList)
    {
        ASN1EncodableVector av = new ASN1EncodableVector();
        for(Attribute attr : attrList) {
            av.add(attr);
        }
        // A DER set may store its members in sorted encoding order, so the source collection's
        // order is not guaranteed to survive.
        return new DERSet(av);
    }
}
