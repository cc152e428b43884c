/*
 * Wraps an OCSP response around its basic-response body. The factory and constructors accept
 * streams, byte arrays, an OCSPResponse or a ready BasicOcspResponse. The decoding paths pass the
 * outer OCSPResponse to std_init, which rejects anything but a successful response carrying
 * id-pkix-ocsp-basic bytes. After that, the accessors, signature check, equals and hashCode all
 * read the shared basic field. toASN1Object works the other way, rebuilding the outer structure
 * from status and basic.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.OCSPResponse;
import ply.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import ply.bouncycastle.asn1.ocsp.ResponseBytes;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A data object representing OCSP response.
 */
public class CCX509OCSPResponse extends ASN1Encodable {

    public static final int OCSP_RESPONSE_LENGTH_LIMIT=65536;

    /**
     * Outer structure cached by toASN1Object; the constructors leave it null, so the first
     * encoding is rebuilt from status and basic rather than taken from received bytes.
     */
    private OCSPResponse ocspResponse=null;
    /**
     * Any instance that finishes construction holds 0 here, since std_init throws on every other
     * value and the BasicOcspResponse constructor sets 0.
     */
    private int status;
    private BasicOcspResponse basic;

    /**
     * Dispatches on the runtime type. null gives null, and an existing instance is returned as is.
     * Streams and byte arrays are decoded through the ASN1InputStream constructor, while a
     * BasicOcspResponse is wrapped without decoding. Anything else raises CCX509OCSPException
     * naming the class.
     */
    public static CCX509OCSPResponse getInstance(Object o) throws CCX509OCSPException {

        if(null==o) {
            return null;
        }

        if(o instanceof CCX509OCSPResponse) {
            return (CCX509OCSPResponse)o;
        }

        // Tested before the general InputStream case so an existing ASN.1 stream is used directly
        // rather than wrapped a second time.
        if(o instanceof ASN1InputStream) {
            return new CCX509OCSPResponse((ASN1InputStream)o);
        }

        if(o instanceof InputStream) {
            ASN1InputStream ais = new ASN1InputStream((InputStream)o);
            return new CCX509OCSPResponse(ais);
        }

        if(o instanceof BasicOcspResponse) {
            return new CCX509OCSPResponse((BasicOcspResponse)o);
        }

        if(o instanceof byte[]) {
            ASN1InputStream ais = new ASN1InputStream((byte[])o);
            return new CCX509OCSPResponse(ais);
        }

        throw new CCX509OCSPException("Непідтримуваний об'єкт у фабриці: "+o.getClass().getName());
    }

    /**
     * Checks run in a fixed order: status, then presence of responseBytes, then response type, and
     * only then parsing of the inner octets. This way a failure status is reported as such even
     * when no body is present. ClassCastException or IllegalArgumentException from malformed ASN.1
     * structures becomes CCX509OCSPException.
     */
    private void std_init(OCSPResponse resp) throws CCX509OCSPException {

        try {
            OCSPResponseStatus respStatus = resp.getResponseStatus();
            status = respStatus.getValue().intValue();
            // 0 is the successful status; a server answering with status 1, for example, makes
            // construction fail with that code in the message.
            if (status != 0) {
                throw new CCX509OCSPException("Сервер OCSP повернув код помилки "+status);
            }

            ResponseBytes rb = resp.getResponseBytes();
            if(null==rb) {
                throw new CCX509OCSPException("Сервер OCSP повернув пусту відповідь.");
            }

            if (!rb.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
                throw new CCX509OCSPException("Підтримуються тільки OCSP-basic відповіді.");
            }

            // The response field is an OCTET STRING holding the DER of the basic response, so its
            // contents are decoded as a separate ASN.1 object.
            try(ASN1InputStream aIn = new ASN1InputStream(rb.getResponse().getOctets())) {
                DERObject der = aIn.readObject();
                if(null==der) {
                    throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.");
                }
                basic = BasicOcspResponse.getInstance(der);
            }
            catch(IOException e) {
                throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера: "+e, e);
            }
        }
        catch(ClassCastException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера", e);
        }
        catch(IllegalArgumentException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера", e);
        }
    }

    public CCX509OCSPResponse(BasicOcspResponse basicResp) {
        status=0;
        basic = Objects.requireNonNull(basicResp);
    }

    public CCX509OCSPResponse(OCSPResponse resp) throws CCX509OCSPException {
        std_init(resp);
    }

    public CCX509OCSPResponse(ASN1InputStream asn1Is) throws CCX509OCSPException {

        try {

            OCSPResponse resp = OCSPResponse.getInstance(asn1Is.readObject());
            // A null result, as from an exhausted stream, is reported as a format error instead of
            // reaching std_init.
            if(null==resp) {
                throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.");
            }

            std_init(resp);
        }
        catch(IOException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);
        }
        catch(ClassCastException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);
        }
        catch(IllegalArgumentException e) {
            throw new CCX509OCSPException("Неприпустимий формат відповіді OCSP-сервера.", e);
        }

    }

    public byte[] getNonce() {
        return basic.getNonce();
    }

    public int getVersion() {
        return basic.getTbsResponseData().getVersion().getValue().intValue();
    }

    public KeyIdentifier getSignerKeyID() {
        return basic.getSignerKeyId();
    }

    public AlgorithmIdentifier getSignatureAlg() {
        return basic.getSignatureAlgorithm();
    }

    /**
     * Any RuntimeException while extracting the certificate's key is logged and counted as a
     * failed verification, so callers see only true or false.
     */
    public boolean verify(CCX509Certificate cert) {
        try {
            PublicKey pub_key = cert.getPublicKey();
            return verify(pub_key);
        }
        catch(RuntimeException e) {
            DebugHelper.error("Unsupported public key algorithm in certificate: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Recomputes the signature over the DER encoding of tbsResponseData, using the response's own
     * signature OID string as the JCA algorithm name. An unknown algorithm, an unusable key or a
     * signature error is logged and yields false rather than an exception.
     */
    public boolean verify(PublicKey pubKey) {

        boolean result=false;
        byte[] sigBytes = basic.getSignature().getBytes();
        String sigAlgName = basic.getSignatureAlgorithm().getAlgorithm().getId();

        try {

            Signature sigEngine = Signature.getInstance(sigAlgName);
            sigEngine.initVerify(pubKey);

            byte[] tbsBytes = basic.getTbsResponseData().getDEREncoded();
            sigEngine.update(tbsBytes);

            result = sigEngine.verify(sigBytes);
            return result;
        }
        catch(NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            DebugHelper.error("Error verifying OCSP response signature: "+e.getLocalizedMessage());
            DebugHelper.error(e);
            return false;
        }
    }

    public Date getProducedAt() {
        return basic.getProducedAt();
    }

    public SingleResponse[] getResponses() throws CCX509OCSPException {
        return basic.getResponses();
    }

    public int get_status() {
        return status;
    }

    public Collection<? extends CCX509Certificate> getCertificates() {
        return basic.getCertificates();
    }

    public X500Principal get_responder_name() {
        return basic.getSignerName();
    }

    public BasicOcspResponse getBasicOcspResponse() {
        return basic;
    }

    /**
     * Wraps the DER of basic as id-pkix-ocsp-basic bytes under the stored status and reuses the
     * cached result on later calls. basic is assigned only during construction, so the cache
     * cannot go stale.
     */
    @Override
    public DERObject toASN1Object() {
        if(null==ocspResponse) {
            OCSPResponseStatus respStatus = new OCSPResponseStatus(status);
            ResponseBytes respBytes = new ResponseBytes(
                    OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                    new DEROctetString(basic.getDEREncoded())
            );
            ocspResponse = new OCSPResponse(respStatus, respBytes);
        }
        return ocspResponse.toASN1Object();
    }

    /**
     * Equality depends only on basic, so status and the cached encoding are ignored, and a bare
     * BasicOcspResponse with equal content also compares equal.
     */
    @Override
    public boolean equals(Object obj) {

        if(null==obj) {
            return false;
        }

        if(obj instanceof CCX509OCSPResponse) {
            CCX509OCSPResponse other = (CCX509OCSPResponse)obj;
            return basic.equals(other.basic);
        }

        if(obj instanceof BasicOcspResponse) {
            BasicOcspResponse other = (BasicOcspResponse)obj;
            return basic.equals(other);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, keeping the two consistent.
        return basic.hashCode();
    }
}
