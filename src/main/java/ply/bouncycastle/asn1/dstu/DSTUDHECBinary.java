/*
 * Converts curve domain parameters over a binary field between an ASN.1 sequence and a
 * DSTUDHDomainParams object. The sequence constructor reads an optional tagged version, then the
 * field, a, b (as octets), n and a base point that is either an octet string or NULL, and passes
 * them to DSTUDHDomainParams. toASN1Object writes the same order back from the wrapped object.
 * Every getter reads ecBinary, which each constructor sets once.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

public class DSTUDHECBinary extends ASN1Encodable
{
	/**
	 * The single source for all getters and for toASN1Object.
	 */
	protected DSTUDHDomainParams ecBinary;
	/**
	 * The sequence constructor accepts only 0. The params constructor never sets it, so it stays
	 * at the default 0 and toASN1Object then writes no version.
	 */
	protected int version;
	
	public DSTUField getField()
	{
		return ecBinary.getField();
	}
	
	public BigInteger getA()
	{
        return ecBinary.getA();
	}
	
	public BigInteger getB()
	{
		return ecBinary.getB();
	}
	
	public BigInteger getN()
	{
        return ecBinary.getBasePointOrder();
	}

	public byte[] getBP( boolean compress )
	{
		return ecBinary.getEncodedBP( compress );
	}
	
	public DSTUDHDomainParams getParams()
	{
		return ecBinary;
	}
	
	/**
	 * Returns the same object as getParams. This body throws none of the declared exceptions.
	 */
	public DSTUDHDomainParams getSignParams()
			throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException {
		return ecBinary;
	}
	
	/**
	 * Unlike the getInstance methods of the other classes, this one has no null or same-type
	 * branch and always builds a new object.
	 */
	public static DSTUDHECBinary getInstance( ASN1Sequence seq )
	{
		return new DSTUDHECBinary( seq );
	}
	
	public DSTUDHECBinary( DSTUDHDomainParams params )
	{
		ecBinary = params;
	}

	public DSTUDHECBinary( ASN1Sequence seq )
	{
		DEREncodable o;
		int seq_size = seq.size();
		int required_seq_size;
		int index = 0;
		o = seq.getObjectAt( index );
		// an optional explicitly tagged version may precede the field
		if( o instanceof DERTaggedObject )
		{
			++index;
			DERTaggedObject version_tagged_object = (DERTaggedObject)o;
			// With explicit tagging the integer sits inside the tag.
			DERInteger v = DERInteger.getInstance( version_tagged_object, true );
			version = v.getValue().intValue();
			// A version adds one element, giving version, field, a, b, n, bp, which is six
			// elements instead of five.
			required_seq_size = 6;
		}
		else
		{
			version = 0;
			required_seq_size = 5;
		}
		// The version is checked before the count, so a non-zero version is rejected even when the
		// element count is right.
		if( version != 0 )
		{
			throw new IllegalArgumentException( "Непідтримувана версія структури: " + version );
		}
		if( seq_size != required_seq_size )
		{
			throw new IllegalArgumentException(
				"Неприпустима кількість об'єктів у структурі ( " + seq_size + "). Очікується " + required_seq_size + " об'єктів." );
		}
		
		// index is 0 or 1 here, and each following ++index walks the fixed order field, a, b, n,
		// bp.
		DSTU4145BinaryField field =
			new DSTU4145BinaryField( (ASN1Sequence)seq.getObjectAt( index ) );
		++index;
		
		DERInteger asn1_a = DERInteger.getInstance( seq.getObjectAt( index ) );
		++index;
		
		ASN1OctetString asn1_b = DEROctetString.getInstance( seq.getObjectAt( index ) );
		++index;
		
		DERInteger asn1_n = DERInteger.getInstance( seq.getObjectAt( index ) );
		++index;

		// The last element decides whether a base point exists. NULL means none, and any other
		// type is rejected.
		o = seq.getObjectAt( index );
		ASN1OctetString asn1_bp;
		if( o instanceof ASN1OctetString )
		{
			asn1_bp = (ASN1OctetString)o;
		}
		else
		if( o instanceof DERNull )
		{
			asn1_bp = null;
		}
		else
		{
			throw new IllegalArgumentException( "Невідомий об'єкт у полі 'bp' " + o.getClass().getName() );
		}

		BigInteger a = asn1_a.getPositiveValue();
        BigInteger n = asn1_n.getPositiveValue();
        // Sign 1 reads the octets as an unsigned big-endian number, so the single byte 0x80 gives
        // 128, not -128.
        BigInteger b = new BigInteger( 1, asn1_b.getOctets() );
        byte[] bp;
        if( asn1_bp != null )
        {
        	bp = asn1_bp.getOctets();
        }
        else
        {
        	bp = null;
        }

		try
		{
			// Checked exceptions from the parameter check are wrapped so that the constructor
			// stays unchecked.
			ecBinary = new DSTUDHDomainParams( field.getField(), a, b, n, bp, null, true );
		}
		catch( DSTUInvalidDomainParamsException e )
		{
			throw new RuntimeException( e );
		}
		catch( DSTUInvalidPolyException e )
		{
			throw new RuntimeException( e );
		}
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector   v = new ASN1EncodableVector();
		
		// A non-zero version is written as a plain integer ahead of the field.
		if( version != 0 )
		{
			v.add( new DERInteger( version ) );
		}
		DSTU4145BinaryField field =	new DSTU4145BinaryField( ecBinary.getField() );
		v.add( field.toASN1Object() );
		v.add( new DERInteger( ecBinary.getA() ) );
		// b goes out as an octet string, the form the sequence constructor reads it back from.
		DEROctetString ostr = new DEROctetString( PLYUtils.BigIntegerToBigBytes( ecBinary.getB() ) );
		v.add( ostr );
		v.add( new DERInteger( ecBinary.getBasePointOrder() ) );
		// The base point is written compressed when present and as NULL otherwise; both are forms
		// the sequence constructor accepts.
		if( ecBinary.getBasePointEC() != null )
		{
			byte[] bp = ecBinary.getEncodedBP( true );
            ostr = new DEROctetString( bp );
			v.add( ostr );
		}
		else
		{
			v.add( new DERNull() );
		}
		return new DERSequence( v );
	}
}
