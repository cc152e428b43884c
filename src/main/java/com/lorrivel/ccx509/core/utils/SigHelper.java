package com.lorrivel.ccx509.core.utils;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** Signature helper class.  */
public class SigHelper {

  /** Method to select signature algorithm.
   *
   * @param cryptoConfig - the crypto configuration
   * @param cert - certificate
   * @param digestAlgOidStr - digest algorithm
   * @return signature algorthm identifier
   * @throws CCX509UnsupportedAlgorithmException -  unknown algorithm or not allow
   */
  public static final
      Pair<ASN1ObjectIdentifier, AlgorithmIdentifier>
      selectSigAlgorithm(CryptoConfig cryptoConfig,
                         CCX509Certificate cert,
                         String digestAlgOidStr)
                             throws CCX509UnsupportedAlgorithmException {
    ASN1ObjectIdentifier sigAlgOid;
    AlgorithmIdentifier digestAlgId;
    // With no digest given, the signature algorithm comes from the certificate key and the digest
    // is derived from it.
    if (digestAlgOidStr == null) {
      sigAlgOid = cryptoConfig.getSigAlgOidFromKeyCert(cert, true);
      digestAlgId = cryptoConfig.getDigestAlgId(sigAlgOid, cert);
    } else {
      // get from input parameters
      ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(digestAlgOidStr);
      digestAlgId = new AlgorithmIdentifier(oid);
      // check is a suitable digest algorithm specified
      CryptoAlgsConfig.SigAlgDescriptor certSigAlgDesc =
              CryptoAlgsConfig.getSigAlgDescriptor(cryptoConfig.getSigAlgOidFromKeyCert(cert, true));
      CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc =
              CryptoAlgsConfig.getDigestDescriptor(digestAlgId.getAlgorithm());
      // The requested digest is combined with the certificate's signature family into one name,
      // and that name must match a known signature algorithm.
      String sigAlgName = JCEHelper.createSigAlgName(
              certSigAlgDesc.getSigAlgFamilyName(),
              digestAlgDesc.getSigAlgName());
      // is existed?
      CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc =
              CryptoAlgsConfig.getSigAlgDescriptorUnsafe(sigAlgName);
      // A null result means the combination is unknown, meaning the digest cannot be used with
      // this key.
      if (null == sigAlgDesc)
        throw new CCX509UnsupportedAlgorithmException(
                String.format("Вказаний алгоритм гешування %s(%s) несумісний з алгоритмом ключа підпису %s.",
                digestAlgDesc.getSigAlgName(),
                digestAlgDesc.getOid(),
                certSigAlgDesc.getSigAlgFamilyName()));
      sigAlgOid = sigAlgDesc.getSigAlgOid();
    } //else
    return new Pair<>(sigAlgOid, digestAlgId);
  } // selectSigAlgorithm()


  /** Method to set digest algorithm.
   *
   * @param digestAlgOidStr digest algorithm
   * @return digest algorithm OID
   * @throws IllegalArgumentException - unknown digest algorithm */
  public static final ASN1ObjectIdentifier
      setDigestAlgorithm(String digestAlgOidStr)  {
    ASN1ObjectIdentifier digestAlgOid;
    if (null != digestAlgOidStr) {
      try {
        // A malformed OID string is reported with the offending value instead of the parser's
        // message.
        digestAlgOid = new ASN1ObjectIdentifier(digestAlgOidStr);
      } catch (IllegalArgumentException e) {
        throw new IllegalArgumentException(
                String.format("Неприпустиме значення алгоритму гешування: %s.",
                        digestAlgOidStr));
      }
      CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc =
              CryptoAlgsConfig.getDigestDescriptorUnsafe(digestAlgOid);
      if (null == digestAlgDesc)
        throw new IllegalArgumentException(
                String.format("Непідтримуваний алгоритм гешування: %s.",
                        digestAlgOidStr));
    } // if
    else
      digestAlgOid = null;
    return digestAlgOid;
  } // setDigestAlgorithm

}  // SigHelper class
