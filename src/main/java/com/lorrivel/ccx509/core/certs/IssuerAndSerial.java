package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Issuer and Serial number of a certificate.
 */
public class IssuerAndSerial implements Comparable<IssuerAndSerial>
{
  /**
   * Instances are immutable; hashCode is fixed at construction and usable as a map key.
   */
  private final X500Principal issuer;
  private final BigInteger serial;
  private final int hashCode;

  /**
   * Helper for IssuerAndSerial fields.
   *
   * @param issuer Certificate issuer.
   * @param serial Certificate serial number.
   * @return hashCode from issuer & serial
   */
  private static final int calcHashCode(X500Principal issuer, BigInteger serial)
  {
    // Hashes the issuer with the same comparator used in equals, so names that compare equal hash
    // equally even if encoded differently.
    return 31 * X509NameUtils.getX500PrincipalComparator().nameHash(issuer) + serial.hashCode();
  }

  /**
   * Create an IssuerAndSerial object from user certificate {@link CCX509Certificate}.
   *
   * @param cert user certificate.
   */
  public IssuerAndSerial(CCX509Certificate cert)
  {
    issuer = cert.getIssuerX500Principal();
    serial = cert.getSerialNumber();

    hashCode = calcHashCode(issuer, serial);
  }

  /**
   * Create an IssuerAndSerial object from {@link X500Principal} issuer & serial number.
   *
   * @param issuer Certificate issuer.
   * @param serial Certificate serial number.
   */
  public IssuerAndSerial(X500Principal issuer, BigInteger serial)
  {
    this.issuer = issuer;
    this.serial = serial;

    hashCode = calcHashCode(issuer, serial);
  }

  /**
   * Create an IssuerAndSerial object from {@link X500Name} issuer & serial number.
   *
   * @param issuer Certificate issuer.
   * @param serial Certificate serial number.
   */
	public IssuerAndSerial(X500Name issuer, BigInteger serial)
	{
		this.issuer = new X500Principal(issuer.getDEREncoded());
		this.serial = serial;

		hashCode = calcHashCode(this.issuer, serial);
	}

  /**
   * Create an IssuerAndSerial object from {@link X509Name} issuer & serial number.
   *
   * @param issuer Certificate issuer.
   * @param serial Certificate serial number.
   */
  @SuppressWarnings("deprecation")
	public IssuerAndSerial(X509Name issuer, BigInteger serial)
  {
    this.issuer = new X500Principal(issuer.getDEREncoded());
    this.serial = serial;

    hashCode = calcHashCode(this.issuer, serial);
  }

  /**
   * Create an IssuerAndSerial object from {@link IssuerAndSerialNumber} issuer & serial number.
   *
   * @param issuerAndSerial ASN1 structure IssuerAndSerial.
   */
  public IssuerAndSerial(IssuerAndSerialNumber issuerAndSerial)
  {
    this.issuer = new X500Principal(issuerAndSerial.getName().getDEREncoded());
    // getPositiveValue reads the encoded serial as unsigned, keeping serials from this constructor
    // comparable with those taken from certificates.
    this.serial = issuerAndSerial.getSerialNumber().getPositiveValue();

    hashCode = calcHashCode(issuer, serial);
  }

  /**
   * Get issuer field.
   *
   * @return issuer field.
   */
  public final X500Principal getIssuer()
  {
    return issuer;
  }

  /**
   * Get serial field.
   *
   * @return serial field.
   */
  public final BigInteger getSerial()
  {
    return serial;
  }

  @Override
  public final int hashCode()
  {
    return hashCode;
  }

  @Override
  public int compareTo(IssuerAndSerial obj)
  {
    if (this == obj)
      return 0;

    IssuerAndSerial right = obj;

    // Orders by serial first, then issuer, because serial comparison is cheap and usually decides.
    int result = serial.compareTo(right.getSerial());
    if (0 != result)
      return result;

    return X509NameUtils.getX500PrincipalComparator().compareTo(issuer, right.getIssuer());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (null == obj) return false;
    if (!(obj instanceof IssuerAndSerial)) return false;
    if (this == obj) return true;

    IssuerAndSerial right = (IssuerAndSerial)obj;
    // Cached hash codes differ only for unequal objects, so this rejects most mismatches before
    // the costlier name comparison.
    if (hashCode != right.hashCode) return false;
    if (!serial.equals(right.serial)) return false;

    return X509NameUtils.getX500PrincipalComparator().equals(issuer, right.getIssuer());
  }

  @Override
  public String toString() {
    return issuer.toString() + " #" + serial.toString();
  }
}
