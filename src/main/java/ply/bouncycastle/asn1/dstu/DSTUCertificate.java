/*
 * Wraps one parsed ASN.1 X.509 certificate (the X509CertificateStructure) and answers questions
 * about its fields, extensions, key usage, validity period and signature. The getInstance
 * overloads turn streams, byte arrays, JCA certificates and ASN.1 objects into the single
 * constructor, which needs an ASN.1 SEQUENCE. That constructor reads principals, dates, serial,
 * key identifiers, basic constraints, the temporary flag and the key-usage bits up front, and it
 * fails if the subject key identifier is missing or, for a certificate that is not self-issued,
 * the authority key identifier is missing. The public key, extended key usage lists, KeyUsage
 * object, OCSP and TSA URLs and the last verifying key are built on first use and cached, each
 * guarded by its own lock object.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PublicKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.x509.AccessDescription;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.AuthorityInformationAccess;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.TBSCertificateStructure;
import ply.bouncycastle.asn1.x509.X509CertificateStructure;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.jce.X509Principal;

/**
 * класс преставлює сертифiкат X509
 *
 */
public class DSTUCertificate extends ASN1Encodable
{
	/**
	 * The full certificate; encoding, signature, signature algorithm and dates are read from it.
	 */
	private X509CertificateStructure m_cert_structure;
	/**
	 * TBS part of the certificate, the source for subject, issuer, unique id and extensions.
	 */
	private TBSCertificateStructure tbsCert;

	/**
	 * Set in the constructor and dereferenced there without a null check, so a certificate with no
	 * extensions block ends in the outer catch and is reported as a parsing error.
	 */
	private X509Extensions extensions;

	// ISS Идентификатор ключа издателя.
	private final KeyIdentifier issuerKeyId;

	/**
	 * Kept so a self-issued certificate without an authority key identifier can reuse its own key
	 * id as issuer key id.
	 */
	private SubjectKeyIdentifier subjectKeyId;
	// собственный иденификатор ключа.
	private final KeyIdentifier keyId;

	/**
	 * Stays null when the basicConstraints extension is absent, which makes isCA return false.
	 */
	private BasicConstraints basicConstraints = null;

	/**
	 * Built lazily by getPublicKey under signPubKeyLock; a failed conversion leaves it null so the
	 * next call retries.
	 */
	private PublicKey signPubKey = null;
	private Object signPubKeyLock = new Object();

	/**
	 * One flag per key-usage bit, indexed by the constants below; at least 9 entries when the
	 * extension exists, null when it does not.
	 */
	private boolean[] keyUsage;
	/**
	 * Cached by getKeyUsageObj; stays null when the extension is absent, so that case is looked up
	 * again on every call.
	 */
	private  KeyUsage keyUsageObj = null;
	private  Object keyUsageObjLock = new Object();
	/**
	 * True when the extended key usage allows the temporary-certificate purpose, computed once in
	 * the constructor.
	 */
	private boolean cert_is_temporary;

	private  Date notBefore;
	private  Date notAfter;

	/**
	 * Positive value of the serial, cached here; getSerialNumber recomputes the same value.
	 */
	private BigInteger serial_number;

	/**
	 * OCSP URLs from authority information access, cached as an array once getIssuerOcspUrls has
	 * run; an empty array also counts as cached.
	 */
	private String[] ocsp_servers = null;
	private Object ocsp_servers_lock = new Object();

	/**
	 * Time-stamp authority URLs from subject information access, cached the same way as
	 * ocsp_servers.
	 */
	private String[] tsa_servers = null;
	private Object tsa_servers_lock = new Object();

	/**
	 * Extended key usage OIDs as dotted strings; the constructor fills it through
	 * checkExtendedKeyUsage.
	 */
	private List<String> extendedKeyUsage = null;
	private Object extendedKeyUsageLock = new Object();

	/**
	 * Extended key usage as OID objects, kept apart from the string list and filled on the first
	 * call to getExtendedKeyUsageOids.
	 */
	private List<ASN1ObjectIdentifier> extendedKeyUsageOids = null;
	private Object extendedKeyUsageOidsLock = new Object();

	/**
	 * Decided only by equal issuer and subject names; no signature is checked.
	 */
	private final boolean selfSigned;

	/**
	 * Last key that verified this certificate; lets verifySign skip the signature check when
	 * called again with an equal key.
	 */
	private PublicKey certVerifyPubKey = null;
	private Object certVerifyPubKeyLock = new Object();

	private final X500Principal subjectX500Principal;
	private final X500Principal issuerX500Principal;

	// bit positions in the keyUsage array
	public static final int digitalSignature = 0;
	/**
	 * Indexes follow bit order in the DER BIT STRING, where bit 0 is the most significant bit of
	 * the first byte.
	 */
	public static final int nonRepudiation = 1;
	public static final int keyEncipherment = 2;
	public static final int dataEncipherment = 3;
	public static final int keyAgreement = 4;
	public static final int keyCertSign = 5;
	public static final int cRLSign = 6;
	public static final int encipherOnly = 7;
	public static final int decipherOnly = 8;

	/**
	 * Reads one ASN.1 object from the stream; an empty stream yields null and is reported as a
	 * parsing error rather than returned.
	 */
	public static DSTUCertificate getInstance(InputStream inputStream)
	throws CertificateParsingException, IOException
	{
		DERObject obj = null;
		try(ASN1InputStream ais = new ASN1InputStream(inputStream))
		{
			obj = ais.readObject();
			if (null == obj)
			{
				throw new CertificateParsingException("Помилка розбору сертифіката: прочитан null.");
			}
			return new DSTUCertificate(obj);
		}
	}

	/**
	 * I/O and ASN.1 read failures are wrapped as CertificateParsingException so callers handle a
	 * single exception type.
	 */
	public static DSTUCertificate getInstance(byte[] bytes)
		throws CertificateParsingException
	{
		try
		{
			DSTUCertificate cert = getInstance(new ByteArrayInputStream(bytes));
			return cert;
		}
		catch (IOException e)
		{
			throw new CertificateParsingException("Помилка у форматі сертифіката: " + e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Re-encodes the JCA certificate and parses those bytes, so any certificate whose encoding is
	 * a DER SEQUENCE is accepted.
	 */
	public static DSTUCertificate getInstance(Certificate cert)
		throws CertificateParsingException
	{
		try
		{
			byte[] encodedCert = cert.getEncoded();
			return getInstance(encodedCert);
		}
		catch (CertificateEncodingException e)
		{
			throw new CertificateParsingException("Помилка у форматі сертифіката: " + e.getLocalizedMessage(),e);
		}
	}


	/**
	 * Returns null for null input and the same object for an existing DSTUCertificate; anything
	 * else must be a SEQUENCE or the constructor rejects it.
	 */
	public static DSTUCertificate getInstance(ASN1Encodable derCert)
		throws CertificateParsingException
	{
		if (null == derCert || derCert instanceof DSTUCertificate)
		{
			return (DSTUCertificate)derCert;
		}
		return new DSTUCertificate(derCert);
	}

	/**
	 * Sequences are passed on directly; other encodables are converted with getDERObject, and that
	 * result must still be a SEQUENCE.
	 */
	public static DSTUCertificate getInstance(DEREncodable derCert)
		throws CertificateParsingException
	{
		if (null == derCert || derCert instanceof DSTUCertificate)
		{
			return (DSTUCertificate)derCert;
		}
		if (derCert instanceof ASN1Sequence)
		{
			return new DSTUCertificate((ASN1Sequence)derCert);
		}
		ASN1Encodable obj = derCert.getDERObject();
		return new DSTUCertificate(obj);
	}


	public DERObject toASN1Object()
	{
		return m_cert_structure.toASN1Object();
	}

	/**
	 * Builds a three-line subject, issuer and decimal serial text used only inside constructor
	 * error messages.
	 */
	private static String getCertInfoString(TBSCertificateStructure certStruct)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Власник: %s\n", certStruct.getSubject().toString()));
		sb.append(String.format("Видавець: %s\n", certStruct.getIssuer().toString()));
		sb.append(String.format("Серіний номер: %s", certStruct.getSerialNumber().getPositiveValue().toString()));
		return sb.toString();
	}

	/**
	 * Any failure inside, including a null extensions block or a malformed extension, surfaces as
	 * CertificateParsingException.
	 */
	public DSTUCertificate(ASN1Encodable obj)
		throws CertificateParsingException
	{
		if (!(obj instanceof ASN1Sequence))
		{
			throw new CertificateParsingException("Непідтримуваний об'єкт: " + obj.getClass().getName());
		}
		ASN1Sequence seq = (ASN1Sequence)obj;
		try
		{
			m_cert_structure = X509CertificateStructure.getInstance(seq);
			tbsCert = m_cert_structure.getTBSCertificate();
			// Principals are built from the DER encoding of the names, so selfSigned compares
			// encoded names through X500Principal.equals.
			issuerX500Principal = new X500Principal(getIssuer().getDEREncoded());
			subjectX500Principal = new X500Principal(getSubject().getDEREncoded());
			notBefore = m_cert_structure.getStartDate().getDate();
			notAfter = m_cert_structure.getEndDate().getDate();
			serial_number = m_cert_structure.getSerialNumber().getPositiveValue();

			selfSigned = issuerX500Principal.equals(subjectX500Principal);

			extensions = tbsCert.getExtensions();

			// The subject key identifier is mandatory for every certificate, self-issued ones
			// included.
			X509Extension ext = extensions.getExtension(X509Extension.subjectKeyIdentifier);
			if (ext == null)
			{
				throw new CertificateParsingException("У сертифікаті відсутній ідентифікатор ключа: " + getCertInfoString(tbsCert));
			}
			subjectKeyId = SubjectKeyIdentifier.getInstance(ext);
			byte[] keyIdBytes = subjectKeyId.getKeyIdentifier();
			keyId = new KeyIdentifier(keyIdBytes);

			byte[] issuerKeyIdBytes = null;
			// For a self-issued certificate a missing authorityKeyIdentifier extension, or one
			// without its keyIdentifier field, falls back to the subject key id, so getIssuerKeyId
			// then equals getSubjectKeyId.
			ext =  extensions.getExtension(X509Extension.authorityKeyIdentifier);
			if (null == ext)
			{
				if (!isSelfSigned())
				{
					throw new CertificateParsingException("У сертифікаті відсутній ідентифікатор ключа засвідчувального центра: " + getCertInfoString(tbsCert));
				}
			}
			else
			{
				AuthorityKeyIdentifier authorityKeyId = AuthorityKeyIdentifier.getInstance(ext);
				issuerKeyIdBytes = authorityKeyId.getKeyIdentifier();
			}
			if (null == issuerKeyIdBytes)
			{
				if (!isSelfSigned())
				{
					throw new CertificateParsingException("У сертифікаті відсутній ідентифікатор ключа засвідчувального центра: " + getCertInfoString(tbsCert));
				}
				issuerKeyIdBytes = subjectKeyId.getKeyIdentifier();
			}
			issuerKeyId = new KeyIdentifier(issuerKeyIdBytes);

			ext = extensions.getExtension(X509Extension.basicConstraints);
			if (ext != null)
			{
				basicConstraints = BasicConstraints.getInstance(ext);
			}

			// Runs getExtendedKeyUsage, so its cache is already filled after construction; an
			// extension holding only anyExtendedKeyUsage also marks the certificate temporary.
			cert_is_temporary = checkExtendedKeyUsage(DSTUObjectIdentifiers.tempCertificate.getId());

			try
			{
				ext = tbsCert.getExtensions().getExtension(X509Extension.keyUsage);

				if (ext != null)
				{
					// The extension value octets hold a DER BIT STRING, parsed here without going
					// through KeyUsage.
					byte[] bytes = ext.getValue().getOctets();
					DERBitString bits = DERBitString.getInstance(ASN1Object.fromByteArray(bytes));
					bytes = bits.getBytes();
					// Bit count is bytes times 8 minus unused bits; for example, 2 bytes with 7
					// pad bits give 9 bits and 1 byte with 1 pad bit gives 7, which the next line
					// pads to 9 so decipherOnly can always be indexed.
					int length = (bytes.length * 8) - bits.getPadBits();
					keyUsage = new boolean[(length < 9) ? 9 : length];
					for (int i = 0; i != length; i++)
					{
						// Bits run most significant first: i = 5 (keyCertSign) tests byte 0 with
						// mask 0x80 >>> 5 = 0x04.
						keyUsage[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
					}
				}
				else
				{
					keyUsage = null;
				}
			}
			catch (Exception e)
			{
				// This message is wrapped once more by the outer catch, so callers see two layers
				// of cause.
				throw new CertificateParsingException("cannot construct KeyUsage: " + e, e);
			}
		}
		catch (Exception e)
		{
			throw new CertificateParsingException("Помилка розбору сертифіката: " + e, e);
		}
	}

	/**
	 * Parses the keyUsage extension into a KeyUsage object on first call and caches it under
	 * keyUsageObjLock; returns null when the extension is absent.
	 */
	public KeyUsage getKeyUsageObj() throws CertificateParsingException
	{
		synchronized(keyUsageObjLock)
		{
			if (null == this.keyUsageObj)
			{
				try
				{
					X509Extension ext = tbsCert.getExtensions().getExtension(X509Extension.keyUsage);

					if (ext != null)
					{
						DERBitString bits = KeyUsage.getInstance(ext);
						if(bits instanceof KeyUsage)
						{
							this.keyUsageObj = (KeyUsage)bits;
						}
						else
						{
							this.keyUsageObj = new KeyUsage(KeyUsage.getInstance(bits));
						}
					}
					else
					{
						this.keyUsageObj = null;
					}

				}
				catch (Exception e)
				{
					throw new CertificateParsingException("cannot construct KeyUsage: " + e, e);
				}
			}
			return this.keyUsageObj;
		}
	}

	public int getVersion()
	{
		return m_cert_structure.getVersion();
	}

	public X509Name getSubject()
	{
		return tbsCert.getSubject();
	}

	public X509Name getIssuer()
	{
		return tbsCert.getIssuer();
	}

	public SubjectPublicKeyInfo getSubjectPKI()
	{
		return tbsCert.getSubjectPublicKeyInfo();
	}

	public TBSCertificateStructure getTBSCert()
	{
		return tbsCert;
	}

	/**
	 * For a self-issued certificate lacking an authority key identifier this is the subject key
	 * id.
	 */
	public KeyIdentifier getIssuerKeyId()
	{
		return issuerKeyId;
	}

	public KeyIdentifier getSubjectKeyId()
	{
		return keyId;
	}

	public boolean isCA()
	{
		if (null != basicConstraints)
		{
			return basicConstraints.isCA();
		}
		return false;
	}

	public BasicConstraints getBasicConstraints()
	{
		return basicConstraints;
	}

	/**
	 * Each can* method below reads one bit through checkKeyUsage, so all of them return false when
	 * the keyUsage extension is absent.
	 */
	public boolean canSignCerts()
	{
		return checkKeyUsage(keyCertSign);
	}

	public boolean canSign()
	{
		return checkKeyUsage(digitalSignature);
	}

	public boolean canNonRepudiation()
	{
		return checkKeyUsage(nonRepudiation);
	}

	public boolean canKeyAgreement()
	{
		return checkKeyUsage(keyAgreement);
	}

	public boolean canDataEncipherment()
	{
		return checkKeyUsage(dataEncipherment);
	}

	public boolean canCrlSign()
	{
		return checkKeyUsage(cRLSign);
	}

	/**
	 * Returns the internal array itself, so changes made by a caller also change later
	 * checkKeyUsage results.
	 */
	public boolean[] getKeyUsage()
	{
		return keyUsage;
	}

	/**
	 * False when there is no keyUsage extension or the index lies beyond the decoded bits.
	 */
	public boolean checkKeyUsage(int field)
	{
		if (keyUsage != null && keyUsage.length > field)
		{
			return keyUsage[field];
		}
		return false;
	}

	public boolean isSelfSigned()
	{
		return selfSigned;
	}

	/**
	 * Elements that are not OIDs are dropped. The first call returns an unmodifiable view, while
	 * later calls return the cached list itself; a missing extension gives an empty list that is
	 * not cached.
	 */
	public List<? extends ASN1ObjectIdentifier> getExtendedKeyUsageOids()
	throws CertificateParsingException
	{
		synchronized(extendedKeyUsageOidsLock)
		{
			if (null != extendedKeyUsageOids)
			{
				return extendedKeyUsageOids;
			}
			X509Extensions extensions = tbsCert.getExtensions();
			X509Extension extKeyUsage = null;
			if (extensions != null)
			{
				extKeyUsage =  extensions.getExtension(X509Extension.extendedKeyUsage);
			}
			if (extKeyUsage != null)
			{
				byte[] bytes;

				bytes = extKeyUsage.getValue().getOctets();
				if (bytes != null)
				{
					try
					{
						// Reads one object; if it is not a SEQUENCE the cast fails and the catch
						// below reports a parsing error.
						ASN1InputStream dIn = new ASN1InputStream(bytes);
						ASN1Sequence seq = (ASN1Sequence)dIn.readObject();

						dIn.close();
						if (null == seq)
						{
							throw new IOException("EOF");
						}

						List<ASN1ObjectIdentifier> list = new ArrayList<ASN1ObjectIdentifier>();
						for (int i = 0; i != seq.size(); i++)
						{
							DEREncodable o = seq.getObjectAt(i);
							if (o instanceof ASN1ObjectIdentifier)
							{
								list.add((ASN1ObjectIdentifier)o);
							}
						}
						extendedKeyUsageOids = list;
						return Collections.unmodifiableList(list);
					}
					catch (Exception e)
					{
						throw new CertificateParsingException("Помилка розбору розширення extended key usage.", e);
					}
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Unlike getExtendedKeyUsageOids, a non-OID element makes the cast fail and the call throws;
	 * the result is cached as an unmodifiable list.
	 */
	public List<String> getExtendedKeyUsage()
		throws CertificateParsingException
	{
		synchronized (extendedKeyUsageLock)
		{
			if (extendedKeyUsage != null)
			{
				return extendedKeyUsage;
			}

			X509Extensions extensions = tbsCert.getExtensions();
			X509Extension extKeyUsage = null;
			if (extensions != null)
			{
				extKeyUsage =  extensions.getExtension(X509Extension.extendedKeyUsage);
			}
			if (extKeyUsage != null)
			{
				byte[] bytes  = extKeyUsage.getValue().getOctets();
				if (bytes != null)
				{
					try
					{
						ASN1InputStream dIn = new ASN1InputStream(bytes);
						ASN1Sequence seq = (ASN1Sequence)dIn.readObject();

						dIn.close();
						if (null == seq)
						{
							throw new IOException("EOF");
						}

						List<String> list = new ArrayList<String>();
						for (int i = 0; i != seq.size(); i++)
						{
							list.add(((DERObjectIdentifier)seq.getObjectAt(i)).getId());
						}
						extendedKeyUsage = Collections.unmodifiableList(list);
						return extendedKeyUsage;
					}
					catch (Exception e)
					{
						throw new CertificateParsingException("Помилка розбору розширення extended key usage.", e);
					}
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Absent or empty extension gives false, and so does a parse error. A list holding exactly one
	 * entry, anyExtendedKeyUsage, allows every purpose; otherwise the OID must be listed, so a
	 * list holding anyExtendedKeyUsage and OCSP signing rejects time stamping.
	 */
	public boolean checkExtendedKeyUsage(String keyPurposeOid)
	{
		try
		{
			List<String> eku =getExtendedKeyUsage();
			if (null == eku || eku.isEmpty())
			{
				return false;
			}
			if (eku.size() == 1 &&
				eku.contains(KeyPurposeId.anyExtendedKeyUsage.getId()))
			{
				return true;
			}
			return eku.contains(keyPurposeOid);
		}
		catch (CertificateParsingException e) {
			return false;
		}
	}

	public boolean checkExtendedKeyUsage(ASN1ObjectIdentifier oid)
	{
		String oidStr = oid.getId();
		return checkExtendedKeyUsage(oidStr);
	}

	public boolean canOCSPSigning()
	{
		return checkExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning.getId());
	}

	public boolean canTimeStampSigning()
	{
		return checkExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping.getId());
	}

	/**
	 * Returns the DER encoding of the OCTET STRING that wraps the extension value, or null when
	 * absent; fromExtensionValue undoes the wrapping.
	 */
	public byte[] getExtensionValue(String oid)
	{
		X509Extensions exts = m_cert_structure.getTBSCertificate().getExtensions();
		ASN1ObjectIdentifier asn1Oid = new ASN1ObjectIdentifier(oid);

		if (exts != null)
		{
			X509Extension ext = exts.getExtension(asn1Oid);

			if (ext != null)
			{
				try
				{
					return ext.getValue().getEncoded();
				}
				catch (Exception e)
				{
					throw new IllegalStateException("error parsing " + e.toString());
				}
			}
		}
		return null;
	}

	/**
	 * Parse failures are swallowed, so null means either the extension is absent or its value
	 * could not be parsed.
	 */
	public ASN1Encodable getExtensionParsedValue(ASN1ObjectIdentifier oid)
	{
		X509Extensions exts = m_cert_structure.getTBSCertificate().getExtensions();

		if (null == exts)
		{
			return null;
		}
		X509Extension ext = exts.getExtension(oid);

		if (null == ext)
		{
			return null;
		}
		try
		{
			return ext.getParsedValue();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isTemporary()
	{
		return cert_is_temporary;
	}

	/**
	 * Converts the SubjectPublicKeyInfo through JCEHelper once and caches it; unsupported
	 * algorithms and bad key encodings become unchecked IllegalArgumentException.
	 */
	public PublicKey getPublicKey()
	{
		synchronized(signPubKeyLock)
		{
			if (null == this.signPubKey)
			{
				SubjectPublicKeyInfo info = m_cert_structure.getSubjectPublicKeyInfo();
				try
				{
					signPubKey = JCEHelper.spkiToPublicKey(info);
				}
				catch (CCX509UnsupportedAlgorithmException e)
				{
					throw new IllegalArgumentException("Непідтримуваний алгоритм відкритого ключа: " + e.getLocalizedMessage(),e);
				}
				catch (InvalidKeySpecException e)
				{
					throw new IllegalArgumentException("Помилка у форматі відкритого ключа: " + e.getLocalizedMessage(),e);
				}

			}
			return signPubKey;
		}
	}

	/**
	 * The cast reads the cached field, which getPublicKey has just filled with the same object as
	 * key.
	 */
	public DSTU4145PublicKey getDSTUPublicKey()
	{
		PublicKey key = getPublicKey();
		if (key instanceof DSTU4145PublicKey)
		{
			return (DSTU4145PublicKey)signPubKey;
		}
		throw new IllegalArgumentException("Непідтримуваний алгоритм відкритого ключа:" + key.getAlgorithm());
	}

	public BigInteger getSerial()
	{
		return serial_number;
	}

	public Date getNotAfter()
	{
		return notAfter;
	}

	public Date getNotBefore()
	{
		return notBefore;
	}

	/**
	 * Both bounds are inclusive: a date equal to notBefore or notAfter counts as valid.
	 */
	public boolean isValid(Date date)
	{
		try
		{
			checkValidity(date);
			return true;
		}
		catch (CertificateNotYetValidException e)
		{
			return false;
		}
		catch (CertificateExpiredException e)
		{
			return false;
		}

	}

	/**
	 * Expiry is checked before not-yet-valid; messages format the date with the default locale.
	 */
	public void checkValidity(Date date)
		throws CertificateExpiredException,  CertificateNotYetValidException
	{
		if (date.getTime() > getNotAfter().getTime())
		{
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT);
			throw new CertificateExpiredException("Термін дії сертифікату закінчився " +
				df.format(m_cert_structure.getEndDate().getDate()));
		}
		if (date.getTime() < getNotBefore().getTime())
		{
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT);
			throw new CertificateNotYetValidException( "Сертифікат не є дійсним до " +
				df.format(m_cert_structure.getStartDate().getDate()));
		}
	}

	public boolean isValidNow()
	{
		return isValid(new Date());
	}

	/**
	 * Verifies the signature over the DER re-encoding of the TBS part, using the signature
	 * algorithm OID as the JCA algorithm name. Any exception, such as no provider for that OID,
	 * gives false. Only a key that verified is remembered; an equal key later returns true without
	 * checking again.
	 */
	public boolean verifySign(PublicKey pubKey)
	{
		synchronized (certVerifyPubKeyLock)
		{
			if (certVerifyPubKey != null)
			{
				if (certVerifyPubKey == pubKey || certVerifyPubKey.equals(pubKey))
				{
					return true;
				}
			}
			try
			{
				String algId = m_cert_structure.getSignatureAlgorithm().getAlgorithm().getId();
				Signature sigEngine = Signature.getInstance(algId);
				sigEngine.initVerify(pubKey);
				byte[] tbsBytes = m_cert_structure.getTBSCertificate().getDEREncoded();
				sigEngine.update(tbsBytes);
				byte[] signature = m_cert_structure.getSignature().getBytes();
				boolean sigValid = sigEngine.verify(signature);
				if (sigValid)
				{
					certVerifyPubKey = pubKey;
				}
				return sigValid;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}

	public String toString()
	{
		return m_cert_structure.toString();
	}

	/**
	 * Returns null when the extension is absent or cannot be read; a value that is not a SEQUENCE
	 * throws ClassCastException out of this method.
	 */
	public SubjectDirectoryAttributes getSubjectDirectoryAttributes()
	{
		TBSCertificateStructure tbs = getTBSCert();
		X509Extensions exts = tbs.getExtensions();

		X509Extension ext = exts.getExtension(X509Extension.subjectDirectoryAttributes);
		if (ext == null)
		{
			return null;
		}
		@SuppressWarnings("deprecation")
		ASN1InputStream is = new ASN1InputStream(ext.getValue().getOctetStream());
		try
		{
			DERObject o = is.readObject();
			if (null == o)
			{
				return null;
			}
			SubjectDirectoryAttributes attrs =
				new SubjectDirectoryAttributes((ASN1Sequence)o);
			return attrs;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Returns the values of the first attribute whose type equals the OID; later attributes with
	 * the same type are ignored.
	 */
	public ASN1Set getSubjectDirectoryAttributeValues(DERObjectIdentifier oid)
	{
		SubjectDirectoryAttributes attrs = getSubjectDirectoryAttributes();
		if (null == attrs)
		{
			return null;
		}
		Vector<Attribute> v = attrs.getAttributes();
		@SuppressWarnings("unchecked")
		Enumeration<Attribute> en = v.elements();
		while (en.hasMoreElements())
		{
			Attribute attr = en.nextElement();
			if (attr.getAttrType().equals(oid))
			{
				ASN1Set values = attr.getAttrValues();
				return values;
			}
		}
		return null;
	}

	public BigInteger getSerialNumber()
	{
		return m_cert_structure.getSerialNumber().getPositiveValue();
	}

	/**
	 * Prefers the subjectUniqueID field of the TBS part and falls back to the id_cipher_UID
	 * extension when it holds an OCTET STRING.
	 */
	public byte[] getSubjectUID()
	{
		DERBitString bsUID = tbsCert.getSubjectUniqueId();
		if (null != bsUID)
		{
			return bsUID.getBytes();
		}
		ASN1Encodable obj = getExtensionParsedValue(DSTUObjectIdentifiers.id_cipher_UID);
		if (null != obj && obj instanceof ASN1OctetString)
		{
			return ((ASN1OctetString)obj).getOctets();
		}
		return null;
	}

	// -------------------------------------------------
	// Feature extensions

	protected String getSubjectDirectoryAttributeString(DERObjectIdentifier oid)
	{
		// Only the first value is used, turned into text with the ASN.1 object's toString; null
		// when the attribute is missing or has no values.
		ASN1Set values = getSubjectDirectoryAttributeValues(oid);
		if (null == values || values.size() == 0)
		{
			return null;
		}
		DEREncodable t = values.getObjectAt(0);

		return t.toString();
	}


	/**
	 * This and the next two getters each return the first value of one subject directory
	 * attribute, or null when absent.
	 */
	public String getCustomId()
	{
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.extUserID);

	}

	public String getEDRPOU()
	{
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.EDRPOU_Code);
	}

	public String getDRFOU()
	{
		return getSubjectDirectoryAttributeString(DSTUObjectIdentifiers.DRFOU_Code);
	}

	/**
	 * Reverse of getExtensionValue: unwraps the outer OCTET STRING and parses its contents; throws
	 * ClassCastException if the outer object is not an OCTET STRING.
	 */
	public static ASN1Object fromExtensionValue(byte[] encodedValue)
		throws IOException
	{
		ASN1OctetString octs = (ASN1OctetString)ASN1Object.fromByteArray(encodedValue);

		return ASN1Object.fromByteArray(octs.getOctets());
	}


	// ---------------------------------------------
	// Java certificates support
	public X500Principal getIssuerX500Principal()
	{
		return this.issuerX500Principal;
	}

	/**
	 * Builds a new principal from the issuer name on each call, unlike the cached X500Principal.
	 */
	public Principal getIssuerDN()
	{
		return new X509Principal(m_cert_structure.getIssuer());
	}

	public X500Principal getSubjectX500Principal()
	{
		return this.subjectX500Principal;
	}

	public String getSigAlgOID()
	{
		return m_cert_structure.getSignatureAlgorithm().getAlgorithm().getId();
	}

	public ASN1ObjectIdentifier getSignatureAlgOid()
	{
		return m_cert_structure.getSignatureAlgorithm().getAlgorithm();
	}

	public byte[] getSignature()
	{
		return m_cert_structure.getSignature().getBytes();
	}

	/**
	 * Both access extensions share one syntax, so subject information access is also returned as
	 * AuthorityInformationAccess.
	 */
	public AuthorityInformationAccess get_authority_information_access()
		throws CertificateParsingException
	{
		return getInformationAccess(X509Extension.authorityInfoAccess);
	}

	public AuthorityInformationAccess get_subject_information_access()
		throws CertificateParsingException
	{
		return getInformationAccess(X509Extension.subjectInfoAccess);
	}

	/**
	 * Returns null when there are no extensions or no such extension; malformed content becomes
	 * CertificateParsingException.
	 */
	public AuthorityInformationAccess
	getInformationAccess(ASN1ObjectIdentifier oid)
		throws CertificateParsingException
	{
		try
		{
			X509Extensions exts = tbsCert.getExtensions();

			if (null == exts)
				return null;

			X509Extension ext = exts.getExtension(oid);

			if (ext == null)
			{
				return null;
			}
			AuthorityInformationAccess ai_access =
				AuthorityInformationAccess.getInstance(ext);
			return ai_access;
		}
		catch (IllegalArgumentException e)
		{
			throw new CertificateParsingException(
				"Помилка у форматі розширення сертифіката *InformationAccess, oid=" +
				oid, e);
		}
	}

	/**
	 * Collects locations whose access method equals accessDesc; parse errors are swallowed, so an
	 * empty result covers absent, malformed and unmatched alike.
	 */
	private Collection<GeneralName>
	getInformationAccess(ASN1ObjectIdentifier authorityOrSubjectOid, DERObjectIdentifier accessDesc)
	{
		ArrayList<GeneralName> accessLocations = new ArrayList<GeneralName>();
		try
		{
			AuthorityInformationAccess ai_access = getInformationAccess(authorityOrSubjectOid);
			if (null != ai_access)
			{
				AccessDescription[] access_descriptors = ai_access.getAccessDescriptions();
				for (int index = 0; index < access_descriptors.length; index++)
				{
					AccessDescription ad = access_descriptors[index];
					if (ad.getAccessMethod().equals(accessDesc))
					{
						GeneralName access_location =  ad.getAccessLocation();
						accessLocations.add(access_location);
					}
				}
			}
		}
		catch (CertificateParsingException e)
		{
			// nothing
		}
		return accessLocations;
	}

	public Collection<GeneralName>
		getSubjectInformationAccess(DERObjectIdentifier accessDesc)
	{
		return getInformationAccess(X509Extension.subjectInfoAccess, accessDesc);
	}

	public  Collection<GeneralName>
		getAuthorityInformationAccess(DERObjectIdentifier accessDesc)
	{
		return getInformationAccess(X509Extension.authorityInfoAccess, accessDesc);
	}

	/**
	 * Keeps only URI-tagged locations read as IA5String and skips others; for example two OCSP
	 * entries, one URI and one directory name, give one URL.
	 */
	public Collection<String>
		getInformationAccessUrl(ASN1ObjectIdentifier authorityOrSubjectOid, DERObjectIdentifier accessDesc)
	{
		ArrayList<String> accessLocations = new ArrayList<String>();
		for (GeneralName accessLocation : getInformationAccess(authorityOrSubjectOid, accessDesc))
		{
			if (accessLocation.getTagNo() == GeneralName.uniformResourceIdentifier)
			{
				try
				{
					accessLocations.add(DERIA5String.getInstance(accessLocation.getName()).getString());
				}
				catch (IllegalArgumentException e)
				{
					// skip
				}
			}
		}
		return accessLocations;

	}

	public Collection<String>
		getSubjectInformationAccessUrl(DERObjectIdentifier accessDesc)
	{
		return getInformationAccessUrl(X509Extension.subjectInfoAccess, accessDesc);
	}

	public Collection<String>
		getAuthorityInformationAccessUrl(DERObjectIdentifier accessDesc)
	{
		return getInformationAccessUrl(X509Extension.authorityInfoAccess, accessDesc);
	}

	public Collection<String>
		getIssuerCertificateUrls()
	{
		return getAuthorityInformationAccessUrl( AccessDescription.id_ad_caIssuers);
	}

	/**
	 * The first call returns the built list and caches it as an array; later calls return a
	 * fixed-size list over that array.
	 */
	public Collection<String>
		getIssuerOcspUrls()
	{
		synchronized (ocsp_servers_lock)
		{
			if (null != ocsp_servers)
				return Arrays.asList(ocsp_servers);

			Collection<String> urls = getAuthorityInformationAccessUrl(AccessDescription.id_ad_ocsp);
			ocsp_servers = urls.toArray(new String[urls.size()]);
			return urls;
		}
	}

	/**
	 * Same caching as getIssuerOcspUrls, but reads the TSA access method from subject information
	 * access.
	 */
	public Collection<String> getTimestampAuthorities()
	{
		synchronized(tsa_servers_lock)
		{
			if (null != tsa_servers)
				return Arrays.asList(tsa_servers);

			Collection<String> urls = getSubjectInformationAccessUrl(DSTUObjectIdentifiers.id_ad_tsa);
			tsa_servers = urls.toArray(new String[urls.size()]);
			return urls;
		}
	}
}
