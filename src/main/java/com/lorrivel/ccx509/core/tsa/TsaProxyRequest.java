/*
 * Carries a raw TSA request to the proxy, together with an optional server string, as a DER
 * SEQUENCE of an OCTET STRING and an optional inner SEQUENCE that holds the server. getInstance
 * accepts an existing instance, a parsed sequence or DER bytes, and the sequence constructor does
 * the decoding. toASN1Object writes the same shape back and omits the parameters when server is
 * null.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;

/**
 * Запит до TSA через проксі.<br>
 * Формат запиту:<br>
 * <blockquote><pre><code>
 *     com.lorrivel.ccx509.core.tsa.TsaProxyRequest ::= SEQUENCE {
 *         request_bytes OCTET STRING,
 *         parameters SEQUENCE {
 *             server UTF8String -- строка подключения к серверу
 *         } OPTIONAL
 *     }
 * </code></pre></blockquote>
 */
public class TsaProxyRequest extends ASN1Encodable {
    /**
     * A null server means the parameters sequence is absent from the encoding.
     */
    protected String server;
    protected byte[] request_bytes;

    public String get_server() {
        return server;
    }

    public byte[] get_request_bytes() {
        return request_bytes;
    }

    /**
     * Returns null for null, the same object for an instance, and a decoded request for a sequence
     * or DER bytes; any other type throws IllegalArgumentException.
     */
    public static TsaProxyRequest getInstance(Object o) {
        if (null == o)
            return null;

        if (o instanceof TsaProxyRequest) {
            return (TsaProxyRequest)o;
        }
        else if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) o;
            return new TsaProxyRequest(seq);
        }
        else if (o instanceof byte[]) {
            try {
                ASN1InputStream ais = new ASN1InputStream((byte[]) o);
                // If the top-level object is not a sequence, the cast throws ClassCastException,
                // which is rethrown as IllegalArgumentException; a null read (no object) is
                // rejected the same way.
                ASN1Sequence seq = (ASN1Sequence)ais.readObject();
                ais.close();
                if (null == seq)
                    throw new IllegalArgumentException("Неприпустимий формат запиту дл TSA-проксі.");
                return new TsaProxyRequest(seq);
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("Неприпустимий формат запиту дл TSA-проксі.");
            } catch (IOException e) {
                throw new IllegalArgumentException("Неприпустимий формат запиту дл TSA-проксі.");
            }
        }
        throw new IllegalArgumentException("TsaProxyRequest: Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
    }

    /**
     * Запит до TSA через проксі.
     *
     * @param server    рядок підключення до TSA
     * @param request_bytes запит до TSA, поданий у вигляді масиву байтів
     */
    public TsaProxyRequest(String server, byte[] request_bytes) {
        // A blank server is stored as null, so no parameters are encoded for it.
        if (null != server) {
            this.server = server.trim();
            if (this.server.isEmpty()) {
                this.server = null;
            }
        }
        this.request_bytes = request_bytes;
    }

    /**
     * Запит до TSA через проксі.
     *
     * @param request_bytes запит до TSA, поданий у вигляді масиву байтів
     */
    public TsaProxyRequest(byte[] request_bytes) {
        this.server = null;
        this.request_bytes = request_bytes;
    }

    /**
     * Accepts one or two elements: the first must be a DEROctetString and the optional second a
     * sequence whose first element is a DERString. Unlike the string constructor, the decoded
     * server is not trimmed.
     */
    public TsaProxyRequest(ASN1Sequence seq) throws IllegalArgumentException {
        try {
            // A count outside 1 to 2 throws, e.g. a sequence of three elements.
            if (seq.size() < 1  ||  seq.size() > 2) {
                throw new IllegalArgumentException(
                        "Неприпустима кількість об'єктів у запиті до проксі TSA: " + seq.size());
            }
            //---
            DEROctetString ostr = (DEROctetString)seq.getObjectAt(0);
            this.request_bytes = ostr.getOctets();
            //---
            if (seq.size() > 1) {
                ASN1Sequence seq_params = (ASN1Sequence)seq.getObjectAt(1);
                //---
                DERString str_server;
                str_server = (DERString)seq_params.getObjectAt(0);
                this.server = str_server.getString();
            }
            //---
        } catch (ClassCastException e) {
            // Any element of the wrong type lands here as a generic format error.
            throw new IllegalArgumentException("Неприпустимий формат запиту до TSA-проксі.");
        }
        //---
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(request_bytes));
        //---
        if (null != server) {
            ASN1EncodableVector v_params = new ASN1EncodableVector();
            // The server is encoded through DERStringFactory; decoding accepts any DERString in
            // that position.
            v_params.add(DERStringFactory.getInstance(server));
            v.add(new DERSequence(v_params));
        }
        //---
        return new DERSequence(v);
    }
}
