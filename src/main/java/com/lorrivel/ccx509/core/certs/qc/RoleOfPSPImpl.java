/*
 * Holds a PSP role as an OID plus a UTF8String name, built either from parsed ASN.1 or from the
 * RoleOfPspOids table. getInstance dispatches on the input type. A sequence goes to parse. An
 * InputStream is read as a single DER object and passed back through getInstance. A String or OID
 * is looked up in RoleOfPspOids, so the stored name comes from the table. toASN1Object writes the
 * same two-field SEQUENCE that parse reads. Both constructors are private, so every instance comes
 * from getInstance or parse.
 */
package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.cert.qc.RoleOfPSP;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * Implementation of Roles of PSP structure (ETSI TS 101 862; §4.1.5, ETSI TS 119 495).
 *
 */
public class RoleOfPSPImpl extends ASN1Encodable implements RoleOfPSP {
    
    /**
     * Factory.<p>
     * 
     * <pre>
     * RoleOfPSP ::= SEQUENCE {
     *         roleOfPspOid        RoleOid,
     *         roleOfPspName       UTF8String
     * }
     * 
     * RoleOid ::= OBJECT IDENTIFIER
     * </pre>
     * 
     * @param o source object, can be {@link RoleOfPSPImpl}, {@link ASN1Sequence}, {@link InputStream}, String, {@link ASN1ObjectIdentifier} or null.
     * 
     * @return {@link RoleOfPSPImpl} or <i>null</i>.
     */
    
    public static final RoleOfPSPImpl getInstance(Object o) {
        // A null input returns null. Unsupported non-null types throw at the end of the method.
        if (o == null) {
            return null;
        }

        // ---
        
        if (o instanceof RoleOfPSPImpl) {
            return (RoleOfPSPImpl)o;
        }

        // ---
        
        if (o instanceof ASN1Sequence) {
            return parse((ASN1Sequence)o);
        }
        
        // ---

        if (o instanceof InputStream) {
            // з вхідного потоку
            try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
                // Only the first DER object in the stream is read. Re-entering getInstance sends a
                // sequence on to parse and makes an unsupported type throw.
                DERObject der = ais.readObject();
                return RoleOfPSPImpl.getInstance(der);
                
            } catch (IOException e) {
                // The read failure is kept as the cause of the IllegalArgumentException.
                throw new IllegalArgumentException(
                    "RoleOfPSP: помилка читання об'єкта з потоку: " + e.getLocalizedMessage(),
                    e
                );
            }
        }
        
        // ---
        
        // по рядку
        if (o instanceof String) {
            // RoleOfPspOids.find upper-cases the input before the lookup, so "psp_pi" finds the
            // PSP_PI entry.
            RoleOfPspOids.RoleDesc roleDesc = RoleOfPspOids.find((String)o);
            if (null == roleDesc) {
                throw new IllegalArgumentException(
                    String.format("RoleOfPSP: непідтримувана роль '%s'.", o)
                );
            }
            
            // The stored name comes from the table, not the caller's string. For input "psp_pi"
            // the name is "PSP_PI".
            return new RoleOfPSPImpl(roleDesc);
        }
        
        // ---
        
        // по OID
        if (o instanceof ASN1ObjectIdentifier) {
            // This must match one of the four table OIDs exactly. Any other OID, even one under
            // 0.4.0.19495.1, throws.
            RoleOfPspOids.RoleDesc roleDesc = RoleOfPspOids.find((ASN1ObjectIdentifier)o);
            if (null == roleDesc) {
                throw new IllegalArgumentException(
                    String.format("RoleOfPSP: непідтримувана роль '%s'.", o)
                );
            }
            
            return new RoleOfPSPImpl(roleDesc);
        }
        
        throw new IllegalArgumentException(
            "RoleOfPSP: непідтримуваний об'єкт у фабриці: " + o.getClass().getName()
        );
    }
    
    /**
     * Parses object.
     * 
     * @param seq sequence.
     * 
     * @return object.
     */
    
    public static final RoleOfPSPImpl parse(ASN1Sequence seq) {
        // Exactly two items are required: the role OID, then the name.
        if (seq.size() != 2) {
            throw new IllegalArgumentException(
                String.format("RoleOfPSP: помилка у форматі, неприпустима кількість об'єктів у послідовності: %d.", seq.size())
            );
        }
        
        // =====================================================================
        // RoleOfPSP ::= SEQUENCE {
        // roleOfPspOid RoleOid,
        // roleOfPspName UTF8String }
        //
        // RoleOid ::= OBJECT IDENTIFIER
        
        try {
            // Any exception in this block, including the IllegalArgumentExceptions thrown by the
            // null checks, is rethrown as one IllegalArgumentException whose message embeds the
            // inner message.
            ASN1ObjectIdentifier pspOid = (ASN1ObjectIdentifier)ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
            if (null == pspOid) {
                throw new IllegalArgumentException(
                    "RoleOfPSP: помилка у форматі поля roleOfPspOId."
                );

            }
            
            DERUTF8String pspName = DERUTF8String.getInstance(seq.getObjectAt(1));
            if (null == pspName) {
                throw new IllegalArgumentException(
                    "RoleOfPSP: помилка у форматі поля roleOfPspName."
                );
            }

            // Parsed values are not checked against RoleOfPspOids, so an unknown role OID is
            // accepted here even though getInstance with an OID argument would reject it.
            return new RoleOfPSPImpl(pspOid, pspName);
            
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "RoleOfPSP: помилка у форматі: " + e.getLocalizedMessage()
            );
        }
    }
    
    // ---
    
    private final ASN1ObjectIdentifier pspOid;
    private final DERUTF8String pspName;
    
    /**
     * Constructor.
     * 
     * @param roleDesc source object.
     */
    
    private RoleOfPSPImpl(RoleOfPspOids.RoleDesc roleDesc) {
        // The table name is a plain String, so it is wrapped as a DERUTF8String to match the
        // parsed form.
        this.pspOid = roleDesc.getPspOid();
        this.pspName = new DERUTF8String(roleDesc.getPspName());
    }
    
    /**
     * Constructor.
     * 
     * @param pspOid PSP OID.
     * @param pspName PSP name.
     */
    
    private RoleOfPSPImpl(ASN1ObjectIdentifier pspOid, DERUTF8String pspName) {
        // Null checks keep getName, getId and toASN1Object free of null handling.
        this.pspOid = Objects.requireNonNull(pspOid);
        this.pspName = Objects.requireNonNull(pspName);
    }

    /**
     * @return PSP OID.
     */
    
    public final ASN1ObjectIdentifier getOid() {
        return pspOid;
    }

    /**
     * @return PSP name.
     */
    
    @Override
    public final String getName() {
        return pspName.getString();
    }

    /**
     * @return PSP ID.
     */
    
    @Override
    public String getId() {
        // This is the dotted form of the OID. For the PSP_AI role, built as branch "3" of
        // 0.4.0.19495.1, it is "0.4.0.19495.1.3".
        return pspOid.getId();
    }

    /**
     * @return ASN1 representation;
     */
    
    @Override
    public DERObject toASN1Object() {
        // =====================================================================
        // RoleOfPSP ::= SEQUENCE {
        // roleOfPspOid RoleOid,
        // roleOfPspName UTF8String }
        //
        // RoleOid ::= OBJECT IDENTIFIER
        
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The field order, OID first and name second, must match the order parse reads by index.
        v.add(pspOid);
        v.add(pspName);
        
        return new DERSequence(v);
    }

    @Override
    public String toString() {
        // For the PSP_PI table role this gives "roleOfPspOid: 0.4.0.19495.1.2, roleOfPspName:
        // 'PSP_PI'".
        return String.format("roleOfPspOid: %s, roleOfPspName: '%s'", pspOid.getId(), pspName.getString());
    }

}
