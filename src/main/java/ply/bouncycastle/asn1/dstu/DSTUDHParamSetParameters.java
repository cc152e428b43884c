/*
 * Pairs a curve description (DSTUECBinaryObject) with an optional S-block (DSTUSblockObject) and
 * encodes them as a DER sequence of one or two elements. The sequence constructor reads the curve
 * first and takes the S-block only if a second element exists. toASN1Object writes them back in
 * that order. getParams decodes the stored ASN.1 values into DSTUDHDomainParams, with a flag that
 * chooses how the octets of b are read.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

public class DSTUDHParamSetParameters extends ASN1Encodable
{
	DSTUECBinaryObject ecbinary;
	DSTUSblockObject dke;
	
	/**
	 * Explicit means the sequence sits inside the tag.
	 */
	public static DSTUDHParamSetParameters getInstance(ASN1TaggedObject obj, boolean explicit)
	{
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public static DSTUDHParamSetParameters getInstance(Object obj)
	{
		// null returns null, and an existing instance is returned unchanged.
		if (obj == null || obj instanceof DSTUDHParamSetParameters)
		{
			return (DSTUDHParamSetParameters)obj;
		}
		else
		if (obj instanceof ASN1Sequence)
		{
			return new DSTUDHParamSetParameters((ASN1Sequence)obj);
		}

		throw new IllegalArgumentException("Invalid DSTU445Parameter: " + obj.getClass().getName());
	}

	public DSTUDHParamSetParameters( DSTUField f, BigInteger A, BigInteger B, BigInteger N, DSTUPoint ptBase, G28147Sblock Sblock )
	{
		ecbinary = new DSTUECBinaryObject( f, A, B, N, ptBase );
		dke = new DSTUSblockObject( Sblock );
	}

	public DSTUDHParamSetParameters( ASN1Sequence seq )
	{
		Enumeration e = seq.getObjects();
		
		// The first element must be a sequence, or the cast throws ClassCastException. Elements
		// after the second are ignored.
		ASN1Sequence obj = (ASN1Sequence)e.nextElement();
		ecbinary = new DSTUECBinaryObject( obj );
		if( e.hasMoreElements() )
		{
			// The second element must be a DEROctetString.
			dke = new DSTUSblockObject( (DEROctetString)e.nextElement() );
		}
	}
	
	public DSTUECBinaryObject getECBinary()
	{
		return ecbinary;
	}
	
	public DSTUSblockObject getDKE()
	{
		return dke;
	}
		
	public DSTUDHDomainParams getParams( boolean bReverse )
	{
		try
		{
			DSTUField f = ecbinary.getField().getField();
            BigInteger a = ecbinary.getA().getPositiveValue();
            BigInteger b;
            // When the flag is set, b is decoded by PLYUtils.bytesToBigInteger. Otherwise it is
            // read as unsigned big-endian, so the bytes 01 00 give 256.
            if( false != bReverse )
            {
            	b = PLYUtils.bytesToBigInteger( ecbinary.getB().getOctets(), 0, -1 );
            }
            else
            {
            	b = new BigInteger( 1, ecbinary.getB().getOctets() );
            }
            BigInteger n = ecbinary.getN().getValue();
            
            // A missing S-block means the default one; bp is dereferenced here, so a missing base
            // point leads to a NullPointerException instead of a domain-parameter error.
            DSTUDHDomainParams params = new DSTUDHDomainParams( f, a, b, n, ecbinary.getBP().getOctets(), ( null != dke ) ? dke.getSblock() : new G28147Sblock(), false );
			return params;
		}
		catch( DSTUInvalidDomainParamsException e)
		{
			throw new IllegalArgumentException("Неприпустимі параметри алгоритму Діффі-Гелльмана.");
		}
		catch( DSTUInvalidPolyException e)
		{
			throw new IllegalArgumentException("Неприпустимий незвідний поліном у параметрах алгоритму Діффі-Гелльмана.");
		}
	}
	
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add( ecbinary.toASN1Object() );
		// A missing S-block is simply left out, which gives the one-element form the sequence
		// constructor also accepts.
		if( null != dke )
		{
			v.add( dke.toASN1Object() );
		}

		return new DERSequence(v);
	}
}
