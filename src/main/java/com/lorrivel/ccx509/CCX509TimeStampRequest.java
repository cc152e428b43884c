/*
 * Holds an RFC 3161 time-stamp request and the hash it carries, either parsed from an existing
 * encoding or built from a hash algorithm and digest. Parsing goes through getInstance and the
 * protected constructor, which turn malformed input into IllegalArgumentException. Building adds a
 * random nonce unless told not to and asks for the server's certificate only on request.
 * getEncoded gives the DER form for sending.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;

import java.io.IOException;
import java.math.BigInteger;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBoolean;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.tsp.TimeStampReq;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CCX509TimeStampRequest {
    

    private TimeStampReq tsRequest;
    private byte[] hash;
    
    /**
     * Accepts an existing instance (returned as is), an ASN1Sequence or encoded bytes. Null gives
     * null, and any other type gives an IllegalArgumentException.
     */
    public static CCX509TimeStampRequest getInstance(Object o) {
        if (null == o) {
            return null;
        } else if (o instanceof CCX509TimeStampRequest) {
            return (CCX509TimeStampRequest) o;
        } else if (o instanceof ASN1Sequence) {
            return new CCX509TimeStampRequest((ASN1Sequence) o);
        } else if (o instanceof byte[]) {
            try {
                ASN1InputStream ais = new ASN1InputStream((byte[]) o);
                ASN1Sequence seq = (ASN1Sequence) ais.readObject();
                ais.close();
                // readObject returns null for empty input, which is reported as a format error.
                if (null == seq) {
                    throw new IllegalArgumentException("Неприпустимий формат запиту на позначку часу." );
                }
                return new CCX509TimeStampRequest(seq);
            } catch (IOException ex) {
                throw new IllegalArgumentException("Неприпустимий формат запиту на позначку часу.", ex );
            }
        } else {
            throw new IllegalArgumentException( "CCX509TimeStampRequest: Непідтримуваний об'єкт у фабриці: " + o.getClass().getName() );
        }
    }
        
    /**
     * A ClassCastException from parsing the sequence is rethrown as IllegalArgumentException,
     * matching the factory's errors.
     */
    protected CCX509TimeStampRequest(ASN1Sequence seq) {
        try {
            this.tsRequest = new TimeStampReq(seq);
            this.hash = this.tsRequest.getMessageImprint().getHashedMessage();
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Неприпустимий формат запиту на позначку часу.", cce );
        }
    }
    
    public CCX509TimeStampRequest(AlgorithmIdentifier hashAlgId, byte[] hash, boolean requestCertificates) {
        MessageImprint msgImprint = new MessageImprint(hashAlgId, hash);
        // The nonce is a non-negative number below 2^128 from DSTUSecureRandom. certReq is either
        // TRUE or left out, and the policy and extensions are omitted.
        this.tsRequest = new TimeStampReq(msgImprint, null, new DERInteger(new BigInteger(128, new DSTUSecureRandom() )),
                requestCertificates ? new DERBoolean(true) : null, null );
        this.hash = hash;
    }
    
    /**
     * With addNonce false, the nonce is left out and getNonce returns null.
     */
    public CCX509TimeStampRequest(AlgorithmIdentifier hashAlgId, byte[] hash, boolean requestCertificates, boolean addNonce) {
        MessageImprint msgImprint = new MessageImprint(hashAlgId, hash);
        this.tsRequest = new TimeStampReq(msgImprint, null,
                addNonce ? new DERInteger(new BigInteger(128, new DSTUSecureRandom())) : null,
                requestCertificates ? new DERBoolean(true) : null, null );
        this.hash = hash;
    }

    public byte[] getEncoded() {
        return tsRequest.getDEREncoded();
    }

    public byte[] getHash() {
        return hash;
    }

    public BigInteger getNonce() {        
        DERInteger nonce = this.tsRequest.getNonce();
        if( null == nonce ) {
            return null;
        } else {
            return nonce.getValue();
        }
    }
}
