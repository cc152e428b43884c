/*
 * Models an OCSP response identifier as an ASN.1 sequence of the responder identifier and an
 * optional OtherHash over the response's DER encoding. Instances come from the field constructor,
 * from a decoded sequence through the sequence constructor or getInstance, or are computed from a
 * BasicOcspResponse by hashing the whole response with the digest that CryptoConfig picks.
 * getOtherHash does the hashing and chooses the OtherHash form, toASN1Object writes back the
 * sequence the decoder accepts, and equals compares the identifier and the hash.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.esf.OtherHash;
import ply.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Ідентифікатор відповіді OCSP: OcspIdentifier та, необов'язково,
 * хеш-значення DER-кодування відповіді OCSP.
 * 
 *  OcspResponsesID ::= SEQUENCE {
 *    ocspIdentifier       OcspIdentifier,
 *    ocspRepHash          OtherHash OPTIONAL
 *  }
 *    
 */
public class OcspResponsesID extends ASN1Encodable {
  private final OcspIdentifier ocspIdentifier;
  /**
   * Null when the optional hash is absent; equals, toASN1Object and the decoder all treat null as
   * absent.
   */
  private final OtherHash      ocspRepHash;
  
  /**
   * The identifier is required, and a null hash builds an identifier without ocspRepHash.
   */
  public OcspResponsesID(OcspIdentifier ocspIdentifier, OtherHash ocspRepHash) {
    if (null == ocspIdentifier) {
      throw new NullPointerException("ocspIdentifier");
    }
    this.ocspIdentifier = ocspIdentifier;
    this.ocspRepHash = ocspRepHash;
  }
  
  /**
   * Accepts only one or two elements: the identifier, then the optional hash. A parse error in
   * either element is rethrown with the type name prefixed and the cause kept.
   */
  public OcspResponsesID(ASN1Sequence seq) {
    int seqSize = seq.size();
    
    if (seqSize < 1 || seq.size() > 2) {
      throw new IllegalArgumentException("OcspResponsesID: неприпустима довжина послідовності: " + seqSize); 
    }
    try {
      this.ocspIdentifier = OcspIdentifier.getInstance(seq.getObjectAt(0));
      
      if (seqSize > 1 ) {
        this.ocspRepHash = OtherHash.getInstance(seq.getObjectAt(1));
      } else {
        this.ocspRepHash = null;
      }
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Неприпустимий формат OcspResponsesID: " + e.getLocalizedMessage(), e);
    }
  }
  
  /**
   * Takes the responder identifier from the response and hashes the response's DER encoding. A
   * NoSuchAlgorithmException from hashing is rethrown as IllegalArgumentException.
   */
  public OcspResponsesID(BasicOcspResponse ocspResp) throws CCX509UnsupportedAlgorithmException {
    this.ocspIdentifier = ocspResp.getResponderId();
    AlgorithmIdentifier algId = CryptoConfig.getDigestAlgIdForOcspResponseId(ocspResp);
    
    try {
      this.ocspRepHash = getOtherHash(ocspResp, algId);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Hashes the DER encoding of any ASN.1 object. GOST 34.311 is computed by Gost34311Hash built
   * from algId, so its parameters are used. Every other algorithm is looked up through
   * MessageDigest by its OID string, which throws NoSuchAlgorithmException if no provider knows
   * it.
   */
  public static OtherHash getOtherHash(ASN1Encodable obj, AlgorithmIdentifier algId) throws NoSuchAlgorithmException {
    byte[] encoding = obj.getDEREncoded();
    byte[] hashValue;
    
    if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash)) {
      G34311AlgorithmIdentifier gost3411AlgId = G34311AlgorithmIdentifier.getInstance(algId);
      Gost34311Hash hasher = new Gost34311Hash(gost3411AlgId);
      hasher.update(encoding);
      hashValue = hasher.doFinal();
    } else {
      MessageDigest digest = MessageDigest.getInstance(algId.getAlgorithm().getId());
      digest.update(encoding);
      hashValue = digest.digest();
    }
    
    OtherHash ocspRepHash;
    
    // SHA-1 uses the bare-hash choice of OtherHash, which carries no algorithm because SHA-1 is
    // implied; any other algorithm is stored with its identifier so a reader can tell which digest
    // was used.
    if (algId.getAlgorithm().equals(CryptoOids.id_sha1)) {
      ocspRepHash = new OtherHash(hashValue);
    } else {
      ocspRepHash = new OtherHash(new OtherHashAlgAndValue(algId, new DEROctetString(hashValue)));
    }
    return ocspRepHash;
  }
  
  /**
   * Фабрика для створення об'єкта класу OcspResponsesID.
   * 
   * @param o об'єкт, з якого створюється об'єкт OcspResponsesID
   * @return новий об'єкт OcspResponsesID
   */
  public static OcspResponsesID getInstance(Object o) {
    // Null is returned as null, and an existing instance is returned as it is.
    if (null == o || o instanceof OcspResponsesID) {
      return (OcspResponsesID)o;
    } else if (o instanceof ASN1Sequence) {
      return new OcspResponsesID((ASN1Sequence)o);
    } else if (o instanceof ASN1InputStream) {
      try {
        // Only the first object in the stream is read; anything after it is ignored.
        DERObject der = ((ASN1InputStream)o).readObject();
        if (null == der) {
          throw new IllegalArgumentException("OcspResponsesID: неприпустимий формат.");
        } else if (der instanceof ASN1Sequence) {
          return new OcspResponsesID((ASN1Sequence)der);
        } else {
          throw new IllegalArgumentException("OcspResponsesID: неприпустимий тип об'єкта у ASN.1 потоці: " + der.getClass().getName());
        }
      } catch (IOException e) {
        throw new IllegalArgumentException("Неприпустимий формат OcspResponsesID: " + e.getLocalizedMessage(), e);
      }
    } else if (o instanceof InputStream) {
      // The wrapper is closed after decoding, and with it the given stream.
      try (ASN1InputStream ais = new ASN1InputStream((InputStream)o)) {
        return getInstance(ais);
      } catch (IOException e) {
        throw new IllegalArgumentException("Неприпустимий формат OcspResponsesID: " + e.getLocalizedMessage(), e);
      }
    } else if (o instanceof byte[]) {
      // A byte array is handled by the InputStream branch above.
      return getInstance(new ByteArrayInputStream((byte[])o));
    } else {
      throw new IllegalArgumentException("OcspResponsesID: непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
    }
  }
  
  public OcspIdentifier getOcspIdentifier() {
    return ocspIdentifier;
  }
  
  public OtherHash getOcspRepHash() {
    return ocspRepHash;
  }
  
  @Override
  public boolean equals(Object o) {
    // The classes must match exactly, so a subclass instance never equals this one.
    if (null == o || o.getClass() != getClass()) {
      return false;
    } else {
      OcspResponsesID right = (OcspResponsesID)o;
      
      if (!getOcspIdentifier().equals(right.getOcspIdentifier())) {
        return false;
      }
      // Two hashes are equal only if both algorithm and value match. When one side has a hash and
      // the other does not they are unequal, and two absent hashes count as equal.
      if ((null != getOcspRepHash() && null != right.getOcspRepHash()) ) {
        if(ocspRepHash.getHashAlgorithm().equals(right.getOcspRepHash().getHashAlgorithm())) {
          if (Arrays.equals(ocspRepHash.getHashValue(), right.getOcspRepHash().getHashValue())) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else {
        if (null == getOcspRepHash() && null == right.getOcspRepHash()) {
          return true;
        } else {
          return false;
        }
      }
    }
  }

  @Override
  public DERObject toASN1Object() {
    ASN1EncodableVector v = new ASN1EncodableVector();

    // The identifier always comes first and the hash is written only when present, which gives the
    // one- or two-element sequence the decoder expects.
    v.add(ocspIdentifier);
    
    if (null != ocspRepHash) {
      v.add(ocspRepHash);
    }
    return new DERSequence(v);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // A responder is named either by X.500 name or by key hash, so a null name means the key hash
    // form is used.
    OcspResponderID ocspRespId = getOcspIdentifier().getResponderId();
    X500Principal ocspName = ocspRespId.getName();

    if (null == ocspName) {
      KeyIdentifier keyHash = ocspRespId.getKeyId();
      sb.append("Хеш ключа: " + keyHash.toString());
    } else {
      sb.append("Ім'я: '" + ocspName.toString() + "'");
    }
    sb.append(String.format(", час: %s", getOcspIdentifier().getProducedAt()));

    return sb.toString();
  }
}
