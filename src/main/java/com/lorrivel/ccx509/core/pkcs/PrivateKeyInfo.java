/*
 * Models a private key in the PKCS#8 PrivateKeyInfo shape: a version, the key algorithm, the key
 * octets, optional implicitly tagged [0] attributes and an optional implicitly tagged [1] public
 * key. Instances come from the two field constructors or from getInstance, which takes bytes, a
 * stream or a sequence and routes each of them into the sequence constructor. toASN1Object writes
 * the structure back out. Accessors look up the local key id, the user certificate and the CA
 * certificates in the attribute set, and the key id is cached once found. The static FORCE_V1
 * switch is shared by every instance and decides whether a stored public key is ever encoded.
 */
package com.lorrivel.ccx509.core.pkcs;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PrivateKeyInfo
		extends ASN1Encodable
{
	/**
	 * Global switch, read on every encode: while true, toASN1Object writes version 0 and leaves
	 * out the [1] public key, even when one was parsed or set.
	 */
	public static volatile boolean		FORCE_V1 = true;
	public static final int 
			V1 = 0,
			V2 = 1;
	
	protected AlgorithmIdentifier		privateKeyAlgId;
	protected byte[]					privateKeyBytes;
	protected X509AttributeSet			attributes;
	
	/**
	 * Cache for getLocalKeyId, filled lazily from the localKeyId attribute or set directly; it is
	 * never written back into the attributes or the encoding.
	 */
	protected KeyIdentifier				localKeyId;
		
	/**
	 * Optional public key from the [1] element or from the setters; null means no public key is
	 * known.
	 */
	protected DERBitString				publicKeyBits;
	
	/**
	 * True when the parsed version and the presence of a public key disagree; the field
	 * constructors always leave it false.
	 */
	private final boolean 				nonCompliant;
	
	/**
	 * Both arguments must be non-null; a null attribute collection gives an empty attribute set,
	 * so later code can call attributes methods without a null check.
	 */
	public PrivateKeyInfo(AlgorithmIdentifier algId, byte[] privateKeyBytes,
			Collection<? extends Attribute> attributes)
	{
		super();
		nonCompliant = false;
		
		if (null == algId)
			throw new NullPointerException("algId cannot be null.");
		if (null == privateKeyBytes)
			throw new NullPointerException("privateKeyBytes cannot be null.");
		
		this.privateKeyAlgId = algId;
		this.privateKeyBytes = privateKeyBytes;
		if (null != attributes)
			this.attributes = X509AttributeSet.fromAttributeList(attributes);
		else
			this.attributes = new X509AttributeSet();
	}
	
	/**
	 * Same rules as the collection constructor, but the given set is passed to the
	 * X509AttributeSet constructor rather than stored as is.
	 */
	public PrivateKeyInfo(AlgorithmIdentifier algId, byte[] privateKeyBytes,
			X509AttributeSet attributes)
	{
		super();
		nonCompliant = false;
		
		if (null == algId)
			throw new NullPointerException("algId cannot be null.");
		if (null == privateKeyBytes)
			throw new NullPointerException("privateKeyBytes cannot be null.");
		
		this.privateKeyAlgId = algId;
		this.privateKeyBytes = privateKeyBytes;
		if (null != attributes)
			this.attributes = new X509AttributeSet(attributes);
		else
			this.attributes = new X509AttributeSet();
	}
	
	/**
	 * Parses version, algorithm and key octets by position, then the optional tagged elements in
	 * any order, and throws IllegalArgumentException on any structural error.
	 */
	public PrivateKeyInfo(ASN1Sequence seq)
	{
		super();
		// A local flag is used because the final field may be assigned only once, at the end of
		// the constructor.
		boolean nonCompliant = false;
		
		// Three elements are required (version, algorithm and key octets), and at most two tagged
		// extras ([0] and [1]) are allowed.
		if (seq.size() < 3 || seq.size() > 5)
			throw new IllegalArgumentException(
					"Непідтримуваний формат PrivateKeyInfo: " +
					seq.size() + "об'єктів у послідовності.");
		
		// Only 0 (v1) and 1 (v2) are accepted; for example a version of 2 is rejected before any
		// other element is read.
		DERInteger derVersion = DERInteger.getInstance(seq.getObjectAt(0));
		int version = derVersion.getValue().intValue();
		if (version != V1 && version != V2)
			throw new IllegalArgumentException(
					"Непідтримувана версія структури PrivateKeyInfo: " +
					derVersion.getValue().toString());
		
		this.privateKeyAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		this.privateKeyBytes = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
		
		if (null == this.privateKeyAlgId)
			throw new IllegalArgumentException(
					"PrivateKeyInfo: помилка у форматі: privateKeyAlgId не може бути null.");
		if (null == this.privateKeyBytes)
			throw new IllegalArgumentException(
					"PrivateKeyInfo: помилка у форматі: privateKeyBytes не може бути null.");
		
		this.attributes = new X509AttributeSet();
		if (seq.size() > 3)
		{
			// With size capped at 5 above, this loop runs at most twice, for elements 3 and 4.
			for (int index = 3; index < seq.size(); ++index)
			{
				// Elements after the third must be tagged; anything that is not a DERTaggedObject,
				// such as a bare SET, is rejected.
				DERObject derObj = seq.getObjectAt(index).getDERObject();
				if (!(derObj instanceof DERTaggedObject))
					throw new IllegalArgumentException(String.format(
							"PrivateKeyInfo: помилка у форматы: "
							+ "очікується 'tagged object', але знайдено %s.",
							derObj.getClass().getName()));
				
				DERTaggedObject tagged = (DERTaggedObject) derObj;
				switch (tagged.getTagNo())
				{
					case 0:
					{	
						// A [0] element is rejected if attributes were already read from an
						// earlier [0] and that set is not empty.
						if (!this.attributes.isEmpty())
							throw new IllegalArgumentException(
									"PrivateKeyInfo: повторне включення "
									+ "атрибутів з тегом [0].");
						
						// The tag is implicit (false), so the tagged content is read directly as
						// the SET of attributes.
						ASN1Set attrSet = ASN1Set.getInstance(
								DERTaggedObject.getInstance(seq.getObjectAt(index)), false);
						this.attributes = new X509AttributeSet(attrSet);
						
						break;
					}
					
					case 1:
					{
						// A public key in a v1 structure is only logged and flagged; the key is
						// still kept.
						if (version == 0)
						{
							DebugHelper.println("PrivateKeyInfo: структура версії "
									+ "v1(0), але в ній присутній відкритий ключ.");
							nonCompliant = true;
						}
						
						// Implicit tagging again: the tagged content is read as the BIT STRING
						// itself.
						this.publicKeyBits = DERBitString.getInstance(tagged, false);
						
						break;
					}
					
					default:
						throw new IllegalArgumentException(String.format(
								"PrivateKeyInfo: помилка у форматі: "
								+ "неприпустимий номер тега %d.", tagged.getTagNo()));
				}
			}
		}
		
		// A v2 structure with no [1] element is accepted but flagged as non-compliant.
		if (version == V2)
		{
			if (this.publicKeyBits == null)
			{
				DebugHelper.println("PrivateKeyInfo: структура версії "
						+ "v2(1), але в ній відсутній відкритий ключ.");
				nonCompliant = true;
			}
		}
		
		this.nonCompliant = nonCompliant;
	}
	
	public static PrivateKeyInfo getInstance(ASN1TaggedObject obj, boolean explicit)
	{
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}
	
	/**
	 * An empty byte array or stream makes readObject return null, and getInstance(null) then
	 * returns null rather than throwing. Any decoded object that is not a sequence ends in
	 * IllegalArgumentException, and IOException is wrapped in the same type.
	 */
	public static PrivateKeyInfo getInstance(Object obj)
	{
		if (null == obj)
			return null;
		else if (obj instanceof byte[])
		{
			ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) obj);
			return getInstance(bis);
		}
		else if (obj instanceof InputStream)
		{
			ASN1InputStream ais = null;
			try
			{
				try
				{
					ais = new ASN1InputStream((InputStream) obj);
					DERObject der = ais.readObject();
					
					return getInstance(der);
				}
				finally
				{
					// Closing the ASN1InputStream also closes the InputStream the caller passed
					// in.
					if (null != ais)
						ais.close();
				}
			}
			catch (IOException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
		else if (obj instanceof PrivateKeyInfo)
		{
			return (PrivateKeyInfo) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new PrivateKeyInfo((ASN1Sequence) obj);
		}
		else
			throw new IllegalArgumentException(
					"PrivateKeyInfo: непідтримуваний об'єкт у фабриці: " +
					obj.getClass().getName());
	}
	
	/**
	 * A non-null cached id is returned without taking the lock; otherwise the id is read under the
	 * lock from the first value of the first localKeyId attribute, and only if that value is an
	 * OCTET STRING.
	 */
	public KeyIdentifier getLocalKeyId()
	{
		if (null != this.localKeyId)
			return this.localKeyId;
		
		if (this.attributes.isEmpty())
			return null;
		
		synchronized (this)
		{
			if (null == this.localKeyId)
			{
				X509Attribute attrLocalKeyId = 
						this.attributes.getFirst(PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
				if (null != attrLocalKeyId)
				{
					DEREncodable der = attrLocalKeyId.getFirstValue();
					if (der instanceof ASN1OctetString)
					{
						ASN1OctetString ostr = (ASN1OctetString) der;
						this.localKeyId = new KeyIdentifier(ostr.getOctets());
						return this.localKeyId;
					}
				}
				
				// A missing attribute or a value that is not an octet string is not cached, so
				// each later call repeats the lookup.
				return null;
			}
			else
				return this.localKeyId;
		}
	}
	
	/**
	 * Replaces only the cache: the attributes keep their old localKeyId value, and toASN1Object
	 * does not encode this id.
	 */
	public void setLocalKeyId(KeyIdentifier keyId)
	{
		synchronized (this)
		{
			this.localKeyId = keyId;
		}
	}

	public AlgorithmIdentifier getAlgId()
	{
		return privateKeyAlgId;
	}

	public byte[] getKeyBytes()
	{
		return privateKeyBytes;
	}

	public X509AttributeSet getAttributes()
	{
		return attributes;
	}
	
	public boolean isNonCompliant()
	{
		return nonCompliant;
	}
	
	/**
	 * Returns null when the attribute or its first value is missing, or when that value does not
	 * parse as a certificate; parse errors are logged, not thrown.
	 */
	public CCX509Certificate getUserCertificate()
	{
		X509Attribute attr = attributes.getFirst(DSTUObjectIdentifiers.id_at_userCertificate);
		if (null == attr)
			return null;
		
		DEREncodable obj = attr.getFirstValue();
		if (null == obj)
			return null;
		
		try
		{
			CCX509Certificate cert = CCX509Certificate.getInstance(obj);
			return cert;
		}
		catch (CertificateParsingException | IllegalArgumentException e)
		{
			// ignore
			
			DebugHelper.println("PrivateKeyInfo: invalid userCertificate "
					+ "format in attributes: " + e);
			
			return null;
		}
	}	
	
	/**
	 * Each value of the first cACertificate attribute is parsed separately; a value that fails is
	 * logged and skipped, so the list may be shorter than the value count. With no attribute the
	 * result is an immutable empty list.
	 */
	public Collection<? extends CCX509Certificate> getCACertificates()
	{
		X509Attribute attr = attributes.getFirst(DSTUObjectIdentifiers.id_at_cACertificate);
		if (null == attr)
			return Collections.<CCX509Certificate>emptyList();
		
		Collection<DEREncodable> values = attr.getValues();
		ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>();
		for (DEREncodable obj : values)
		{
			try
			{
				CCX509Certificate cert = CCX509Certificate.getInstance(obj);
				certList.add(cert);
			}
			catch (CertificateParsingException | IllegalArgumentException e)
			{
				// ignore
				
				DebugHelper.println("PrivateKeyInfo: invalid cAcertificate "
						+ "format in attributes: " + e);
			}
		}
		
		return certList;
	}
	
	public void setPublicKeyBits(DERBitString pubKeyBits)
	{
		this.publicKeyBits = pubKeyBits;
	}

	/**
	 * Only the key bits are kept; the algorithm in spki is dropped, and getSubjectPublicKeyInfo
	 * later pairs the bits with privateKeyAlgId.
	 */
	public void setPublicKey(SubjectPublicKeyInfo spki)
	{
		this.setPublicKeyBits(spki.getPublicKeyData());
	}
	
	/**
	 * Builds a new SubjectPublicKeyInfo on each call from the private key's algorithm and the raw
	 * bit-string bytes; returns null when no public key is stored.
	 */
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo()
	{
		if (null == this.publicKeyBits)
			return null;
		
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
				this.privateKeyAlgId, this.publicKeyBits.getBytes());
		return spki;
	}

	@Override
	public DERObject toASN1Object()
	{
		// Example: with publicKeyBits set and FORCE_V1 false, the version is 1 and [1] is written;
		// with FORCE_V1 true, the version is 0 and the public key is left out.
		int version = 0;
		if (this.publicKeyBits != null)
			version = 1;
		
		if (FORCE_V1)
			version = 0;
			
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(version));
		v.add(this.privateKeyAlgId);
		v.add(new DEROctetString(this.privateKeyBytes));
				
		// An empty attribute set leaves out [0] entirely rather than writing an empty tagged SET.
		if (!this.attributes.isEmpty())
			v.add(new DERTaggedObject(false, 0, this.attributes.toASN1Set()));

		if (version > 0)
		{
			if (this.publicKeyBits != null)
				v.add(new DERTaggedObject(false, 1, this.publicKeyBits));
		}
		
		return new DERSequence(v);
	}
}
