/*
 * Wraps a parsed OCSP basic response and exposes its signed response data, signature, embedded
 * certificates, nonce and single responses, and checks the signature against a public key. The
 * constructor works out the responder identity and production time up front. It also parses and
 * caches the embedded certificates, then fixes a hash code from the nonce and signature, which
 * equals() uses as a fast first check. Single responses are parsed lazily into one cached list,
 * which is shared by the certificate lookup, cacheability check and toString. A successful
 * signature check records the key, so a later check with an equal key returns at once.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.ResponderID;
import ply.bouncycastle.asn1.ocsp.ResponseData;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * BasicOCSPResponse ::= SEQUENCE {<br>
 * tbsResponseData      ResponseData,<br>
 * signatureAlgorithm   AlgorithmIdentifier,<br>
 * signature            BIT STRING,<br>
 * certs                [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }
 */
public class BasicOcspResponse extends ASN1Encodable {
  /**
   * Underlying ASN.1 structure. The accessors and the DER encoding delegate to it, so the wrapper
   * adds nothing that changes the encoding.
   */
  private final BasicOCSPResponse basicResp;

  private final ResponseData respData;
  /**
   * Filled lazily by getCertificates. It stays null when the response carries no certificates, so
   * that case is rechecked on each call.
   */
  private Collection<CCX509Certificate> certificates;
  private OcspResponderID responderId;
  private final Date producedAt;

  /**
   * Filled once under this object's lock by getResponseList. Later calls hand back the same list
   * instance.
   */
  private ArrayList<SingleResponse> singleResponses;
  /**
   * Set only after a signature checks out, together with verifiedKey, and never reset afterwards.
   */
  private volatile boolean signatureVerified = false;
  private volatile PublicKey verifiedKey = null;
  /**
   * Computed once in the constructor from the nonce and signature only. Equal responses share
   * both, so the hash stays consistent with equals.
   */
  private final int hashCodeValue;

  /**
   * Starts from the nonce bytes' hash, or 0 when there is no nonce, then applies the usual 31
   * multiplier and adds the signature's hash. With no nonce the result is just the signature's
   * hash code.
   */
  private static final int calcHashCode(BasicOcspResponse basicResp) {
    int hashCodeValue = 0;
    byte[] nonce = basicResp.getNonce();
    if (null != nonce) {
      hashCodeValue = Arrays.hashCode(nonce);
    }
    hashCodeValue = hashCodeValue * 31 + basicResp.getSignature().hashCode();
    return hashCodeValue;
  }

  public BasicOcspResponse(BasicOCSPResponse basicResp) {

    this.basicResp = basicResp;
    certificates = null;
    respData = basicResp.getTbsResponseData();

    ResponderID respId = respData.getResponderID();
    responderId = new OcspResponderID(respId);

    try {
      // An unparseable producedAt makes the response unusable. Construction therefore fails with
      // IllegalArgumentException rather than leaving the final field unset.
      producedAt = respData.getProducedAt().getDate();
    } catch (ParseException e) {
      throw new IllegalArgumentException(
          "BasicOcspResponse: нприпустимй формат часу формування відповіді OCSP.", e);
    }

    // Parses the embedded certificates now so later calls return the cached collection.
    // Certificates that fail to parse are logged and left out instead of failing construction.
    getCertificates();
    // Must run last, because calcHashCode reads the nonce through respData and the signature
    // through basicResp, both set above.
    hashCodeValue = calcHashCode(this);
  }

  public BasicOcspResponse(ASN1Sequence seq) {
    this(new BasicOCSPResponse(seq));
  }

  @Override
  public DERObject toASN1Object() {
    return basicResp.toASN1Object();
  }

  /**
   * Accepts an existing instance (returned as is), an ASN1Sequence, raw DER bytes or a stream, and
   * returns null for null input. Bytes are wrapped in a stream, and the decoded DER object is fed
   * back into this method. Recursion therefore ends at the ASN1Sequence case or at the
   * unsupported-type exception.
   */
  public static BasicOcspResponse getInstance(Object o) {
    if (null == o) {
      return null;
    }

    if (o instanceof BasicOcspResponse) {
      return (BasicOcspResponse) o;
    }

    if (o instanceof ASN1Sequence) {
      return new BasicOcspResponse((ASN1Sequence) o);
    }

    if (o instanceof byte[]) {
      return getInstance(new ByteArrayInputStream((byte[]) o));
    }

    if (o instanceof InputStream) {
      // try-with-resources closes the ASN1InputStream, and with it the stream it wraps.
      try (ASN1InputStream ais = new ASN1InputStream((InputStream) o);) {
        DERObject der = ais.readObject();
        // readObject yields null at end of input, for example for an empty byte array, and this is
        // reported as a format error.
        if (null == der) {
          throw new IOException("прочитано пустий об'єкт.");
        }
        return getInstance(der);
      } catch (IOException e) {
        throw new IllegalArgumentException(
            "BasicOcspResponse: помилка у форматі даних: " + e.getLocalizedMessage(), e);
      }
    }

    throw new IllegalArgumentException(
        "BasicOcspResponse: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
  }

  public ResponseData getTbsResponseData() {
    return basicResp.getTbsResponseData();
  }

  public AlgorithmIdentifier getSignatureAlgorithm() {
    return basicResp.getSignatureAlgorithm();
  }

  public DERBitString getSignature() {
    return basicResp.getSignature();
  }

  public ASN1Sequence getCerts() {
    return basicResp.getCerts();
  }

  /**
   * An empty or absent certs field yields an empty set without caching. Each entry is parsed on
   * its own, so one malformed certificate does not discard the others. The kept certificates stay
   * in their original order and are wrapped as unmodifiable.
   */
  public Collection<? extends CCX509Certificate> getCertificates() {
    if (null != certificates) {
      return certificates;
    }

    ASN1Sequence seq = basicResp.getCerts();
    if ((null == seq) || (0 == seq.size())) {
      return Collections.emptySet();
    }

    ArrayList<CCX509Certificate> certificates = new ArrayList<>();
    for (int index = 0; index < seq.size(); index++) {
      ASN1Encodable der = seq.getObjectAt(index).getDERObject();
      CCX509Certificate cert;
      try {
        cert = CCX509Certificate.getInstance(der);
        certificates.add(cert);
      } catch (CertificateParsingException | IllegalArgumentException e) {
        DebugHelper.println(String.format(
            "BasicOcspResponse: invalid certificate at index %d: %s", index, e.getLocalizedMessage()));
        DebugHelper.println(e);
      }
    }

    this.certificates = Collections.unmodifiableCollection(certificates);
    return this.certificates;
  }

  public Date getProducedAt() {
    return producedAt;
  }

  public KeyIdentifier getSignerKeyId() {
    return responderId.getKeyId();
  }

  public X500Principal getSignerName() {
    return responderId.getName();
  }

  public OcspIdentifier getResponderId() {
    return new OcspIdentifier(responderId, producedAt);
  }

  /**
   * Returns the raw octets of the nonce response extension. It returns null when there are no
   * extensions, no nonce extension, or the value cannot be read, and format errors are logged
   * rather than thrown.
   */
  public byte[] getNonce() {
    X509Extensions extensions = respData.getResponseExtensions();
    if (null == extensions) {
      return null;
    }

    X509Extension ext = extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (null == ext) {
      return null;
    }

    try {
      ASN1OctetString octets = ext.getValue();
      if (null == octets) {
        return null;
      }
      return octets.getOctets();

    } catch (IllegalArgumentException e) {
      DebugHelper.println(
          "BasicOcspResponse: Помилка у форматі випадкового параметра 'nonce': " + e.getLocalizedMessage());
      return null;
    } catch (ClassCastException e) {
      DebugHelper.println("BasicOcspResponse: Помилка у форматі 'nonce': " + e.getLocalizedMessage());
      return null;
    }
  }

  /**
   * Builds a fresh array on every call, unlike getResponseList. A malformed entry becomes
   * CCX509OCSPException.
   */
  public SingleResponse[] getResponses() throws CCX509OCSPException {
    try {
      ASN1Sequence s = respData.getResponses();
      SingleResponse[] responses = new SingleResponse[s.size()];
      for (int i = 0; i < responses.length; i++) {
        responses[i] = SingleResponse.getInstance(s.getObjectAt(i));
      }

      return responses;

    } catch (IllegalArgumentException e) {
      throw new CCX509OCSPException(
          "Неприпустимий формат відповіді сервера OCSP.", e);
    }
  }

  public List<SingleResponse> getResponseList() throws CCX509OCSPException {
    // Locking on this also serialises the method with verify(PublicKey), which synchronizes on the
    // same monitor.
    synchronized (this) {
      if (null != singleResponses) {
        return singleResponses;
      }

      try {
        ASN1Sequence seq = respData.getResponses();

        ArrayList<SingleResponse> responses = new ArrayList<>();
        for (int i = 0; i < seq.size(); i++) {
          SingleResponse resp = SingleResponse.getInstance(seq.getObjectAt(i));
          responses.add(resp);
        }

        singleResponses = responses;
        return singleResponses;

      } catch (IllegalArgumentException e) {
        throw new CCX509OCSPException(
            "Неприпустимий формат відповіді сервера OCSP.", e);
      }
    }
  }

  /**
   * Matches by serial number only, reading the CertID serial as a positive value. The first match
   * wins, and null is returned when no single response names the serial.
   */
  public SingleResponse getResponseForCert(CCX509Certificate cert) throws CCX509OCSPException {
    List<SingleResponse> responses = getResponseList();

    SingleResponse foundResponse = null;
    BigInteger certSerial = cert.getCertificate().getSerial();
    for (SingleResponse respose : responses) {
      CertID respCertId = respose.getCertID();
      if (respCertId.getSerialNumber().getPositiveValue().equals(certSerial)) {
        foundResponse = respose;
        break;
      }
    }

    return foundResponse;
  }

  /**
   * A signature that has already been verified with the same public key short-circuits.
   */
  public boolean verify(X509Certificate cert) {
    // Fast path taken without the lock. verify(PublicKey) repeats the same check while holding it.
    if (signatureVerified && verifiedKey.equals(cert.getPublicKey())) {
      return true;
    }

    try {
      PublicKey pub_key = cert.getPublicKey();
      return verify(pub_key);
    } catch (RuntimeException e) {
      DebugHelper.print("Unsupported public key algorithm in certificate: " + e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * The signature algorithm is looked up by its OID string, so a JCA provider must know that OID.
   * The signed data is the DER encoding of tbsResponseData. On success the key is remembered; a
   * failed check leaves an earlier success in place. A missing algorithm, an unusable key or a
   * malformed signature all return false.
   */
  public synchronized boolean verify(PublicKey pubKey) {
    if (signatureVerified && verifiedKey.equals(pubKey)) {
      return true;
    }

    String sigAlgName = getSignatureAlgorithm().getAlgorithm().getId();

    try {
      Signature sigEngine = Signature.getInstance(sigAlgName);
      byte[] signature = getSignature().getBytes();
      sigEngine.initVerify(pubKey);

      byte[] data = getTbsResponseData().getDEREncoded();
      sigEngine.update(data);

      boolean sigValid = sigEngine.verify(signature);
      if (sigValid) {
        // verifiedKey is written before the volatile flag, so the unlocked fast path never sees
        // the flag set without a key.
        verifiedKey = pubKey;
        signatureVerified = true;
      }

      return sigValid;
    } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      DebugHelper.println("Error verifying OCSP response signature.");
      DebugHelper.println(e);
      return false;
    }
  }

  /**
   * Picks the responder certificate by subject name when the responder ID carries a name, and
   * otherwise by subject key identifier; the first match wins. If nothing matches, the new
   * instance carries no certificates. The signed data and signature are reused unchanged, but the
   * new instance starts unverified.
   */
  public BasicOcspResponse limitCertificatesToServerOnly() {
    // nothing to limit if the list contains 1 or 0 certificates
    Collection<? extends CCX509Certificate> certificates = getCertificates();
    if (certificates.isEmpty() || (certificates.size() == 1)) {
      return this;
    }

    KeyIdentifier responderKeyId = responderId.getKeyId();
    X500Principal responderName = responderId.getName();

    CCX509Certificate responderCert = null;
    for (CCX509Certificate cert : certificates) {
      if (null != responderName) {
        if (!responderName.equals(cert.getSubjectX500Principal())) {
          continue;
        }
        responderCert = cert;
      } else {
        if ((null == responderKeyId) || !responderKeyId.equals(cert.getSubjectKeyId())) {
          continue;
        }
        responderCert = cert;
      }
      break;
    }

    ASN1Sequence certSeq = responderCert != null ? new DERSequence(responderCert) : null;
    return new BasicOcspResponse(new BasicOCSPResponse(
        basicResp.getTbsResponseData(),
        basicResp.getSignatureAlgorithm(),
        basicResp.getSignature(),
        certSeq));
  }

  /**
   * Returns false when the response-level extensions contain id_iit_ocsp_time, when any single
   * response carries id_ocsp_time, or when the single responses cannot be parsed. Otherwise it
   * returns true.
   */
  public final boolean isCacheable() {

    // check for time stamp at basic response level
    X509Extensions x509Ext = basicResp.getTbsResponseData().getResponseExtensions();
    if (null != x509Ext) {
      if (null != x509Ext.getExtension(CCX509OCSPRequest.id_iit_ocsp_time)) {
        return false;
      }
    }

    // check for time stamp at single response level
    List<SingleResponse> responseList;
    try {
      responseList = getResponseList();
    } catch (CCX509OCSPException e) {
      return false;
    }
    for (SingleResponse singleResp : responseList) {
      x509Ext = singleResp.getSingleExtensions();
      if (null == x509Ext) {
        continue;
      }

      if (null != x509Ext.getExtension(CCX509OCSPRequest.id_ocsp_time)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    return hashCodeValue;
  }

  @Override
  public boolean equals(Object o) {
    if ((null == o) || !(o instanceof BasicOcspResponse)) {
      return false;
    }

    BasicOcspResponse other = (BasicOcspResponse) o;
    // Cheap rejection through the precomputed hash, before nonces and signatures are decoded.
    if (hashCode() != other.hashCode()) {
      return false;
    }

    // Requires the same count of single responses; their contents are not compared.
    if (respData.getResponses().size() != other.respData.getResponses().size()) {
      return false;
    }

    // Both responses must lack a nonce or carry identical nonces, and their signature bytes must
    // match. If one has a nonce and the other does not, the result is false.
    byte[] nonce = getNonce();
    byte[] otherNonce = other.getNonce();
    if ((nonce == null) && (otherNonce == null)) { // no nonce
      if (Arrays.equals(getSignature().getBytes(), other.getSignature().getBytes())) {
        return true;
      }
    } else if ((nonce != null) && (otherNonce != null)) { // nonce present
      if (Arrays.equals(nonce, otherNonce)) {
        if (Arrays.equals(getSignature().getBytes(), other.getSignature().getBytes())) {
          return true;
        }
      }
    }

    return false;
  }

  public final boolean isSigVerified() {
    return signatureVerified;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append(String.format("responderId: %s\n", getResponderId()));
    sb.append(String.format("producedAt: %s\n", X509CertHelper.getCertDateText(producedAt)));

    sb.append("SingleResponses:");
    // Errors from the single responses are appended as text rather than thrown, so toString still
    // works on malformed data.
    try {
      String tabs = "\t";
      int srIndex = 0;

      List<SingleResponse> singleResponseList = getResponseList();

      for (SingleResponse singleResponse : singleResponseList) {
        sb.append(String.format("%s[%d]:\n", tabs, srIndex++));

        OcspCertID certId = OcspCertID.getInstance(singleResponse.getCertID());
        sb.append(String.format("%sCertID: %s\n", tabs, certId));

        Date thisUpdate = singleResponse.getThisUpdate().getDate();
        sb.append(String.format("%sthisUpdate: %s\n", tabs, X509CertHelper.getCertDateText(thisUpdate)));
      }
    } catch (Exception e) {
      sb.append("Error in SingleResponses format: " + e.getLocalizedMessage());
    }

    return sb.toString();
  }
}
