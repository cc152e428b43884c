/*
 * Holds the ASN.1 pieces of a binary-field curve: an optional version, the field, a, b, n and a
 * base point. It is built either from DSTU values or by reading a sequence in that fixed order.
 * toASN1Object writes them back as a DER sequence. Getters return the raw ASN.1 objects, and
 * callers such as DSTUDHParamSetParameters.getParams decode them.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

public class DSTUECBinaryObject extends ASN1Encodable
{
	/**
	 * Set only when reading a sequence that starts with an integer. toASN1Object ignores it.
	 */
	DERInteger version;
	DSTU4145BinaryField f;
	DERInteger a;
	DEROctetString b;
	DERInteger n;
	DEROctetString bp;
	
	public static DSTUECBinaryObject getInstance(ASN1TaggedObject obj, boolean explicit)
	{
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public static DSTUECBinaryObject getInstance(Object obj)
	{
		if (obj == null || obj instanceof DSTUECBinaryObject)
		{
			return (DSTUECBinaryObject)obj;
		}
		else
		if (obj instanceof ASN1Sequence)
		{
			return new DSTUECBinaryObject((ASN1Sequence)obj);
		}

		throw new IllegalArgumentException("Invalid DSTUECBinaryObject: " + obj.getClass().getName());
	}

	public DSTUECBinaryObject( DSTUField f, BigInteger a, BigInteger b, BigInteger n, DSTUPoint bp )
	{
		// The field is rebuilt from m and its exponents, passed in the order m, k3, k2, k1.
		this.f = new DSTU4145BinaryField( f.getM(), f.getK3(), f.getK2(), f.getK1() );
		this.a = new DERInteger( a );
		this.b = new DEROctetString( PLYUtils.BigIntegerToBytes( b, -1 ) );
		this.n = new DERInteger( n );
		// Only the x-coordinate bytes are kept, sized by m. A null point leaves bp null, which
		// toASN1Object writes as NULL.
		this.bp = null == bp ? null : new DEROctetString( bp.getXAsBytes( f.getM() ) );
	}

	public DSTUECBinaryObject( ASN1Sequence seq )
	{
		Enumeration e = seq.getObjects();
		
		DERObject o = (DERObject)e.nextElement();
		// an optional version may precede the field
		if( o instanceof DERInteger )
		{
			version = (DERInteger)o;
			o = (DERObject)e.nextElement();
		}
		// Each cast here throws ClassCastException if the elements come in another order or with
		// other types.
		ASN1Sequence s = (ASN1Sequence)o;
		f = new DSTU4145BinaryField( s );
		a = (DERInteger)e.nextElement();
		b = (DEROctetString)e.nextElement();
		n = (DERInteger)e.nextElement();
		
		// A sixth element is required. Anything but an octet string, NULL included, leaves bp
		// null.
		Object obj = e.nextElement();
		if( obj instanceof DEROctetString )
		{
			bp = (DEROctetString)obj;
		}
		else
		{
			bp = null;
		}
	}
	
	public DSTU4145BinaryField getField()
	{
		return f;
	}
	
	public DERInteger getA()
	{
		return a;
	}
	
	public DEROctetString getB()
	{
		return b;
	}
	
	public DERInteger getN()
	{
		return n;
	}
	
	public DEROctetString getBP()
	{
		return bp;
	}
	
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();

		// The version is always written as 1, whatever was read.
		v.add( new DERInteger( 1 ) );
		v.add( f.toASN1Object() );
		v.add( a );
		v.add( b );
		v.add( n );
		if( null != bp )
		{
			v.add( bp );
		}
		else
		{
			v.add( new DERNull() );
		}
	
		return new DERSequence(v);
	}
}
