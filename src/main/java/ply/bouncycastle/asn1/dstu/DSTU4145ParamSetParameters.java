/*
 * Represents a DSTU 4145 parameter set as an ASN.1 sequence: a binary-curve object followed by an
 * optional S-box octet string. Instances come from explicit values, from a parsed sequence, or
 * through getInstance. getParams converts the stored encodings into DSTUSignParams, and
 * toASN1Object writes the same one- or two-element sequence back.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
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

public class DSTU4145ParamSetParameters extends ASN1Encodable {
	DSTUECBinaryObject ecbinary;
	/**
	 * Null when the parsed sequence has only one element; getParams and toASN1Object both check
	 * for this.
	 */
	DSTUSblockObject dke;
		
	public static DSTU4145ParamSetParameters getInstance(ASN1TaggedObject obj, boolean explicit) {
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

	/**
	 * Null and existing instances are returned as given. A sequence is parsed, and anything else
	 * is rejected with IllegalArgumentException.
	 */
	public static DSTU4145ParamSetParameters getInstance(Object obj) {
        if (obj == null || obj instanceof DSTU4145ParamSetParameters) {
            return (DSTU4145ParamSetParameters) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new DSTU4145ParamSetParameters((ASN1Sequence) obj);
        }
        throw new IllegalArgumentException("Invalid DSTU4145Parameter: "
                + obj.getClass().getName());
    }
	
	public DSTU4145ParamSetParameters(DSTUField f, BigInteger A, BigInteger B, BigInteger N, DSTUPoint ptBase, G28147Sblock Sblock) {
		this.ecbinary = new DSTUECBinaryObject(f, A, B, N, ptBase);
		this.dke = new DSTUSblockObject(Sblock);		
	}
	
	public DSTU4145ParamSetParameters(ASN1Sequence seq) {
		@SuppressWarnings("unchecked")
		Enumeration e = seq.getObjects();
		
		// The first element must be a sequence, or the cast throws ClassCastException. The
		// optional second element must be an octet string, and any elements after it are ignored.
		ASN1Sequence obj = (ASN1Sequence) e.nextElement();
		
		this.ecbinary = new DSTUECBinaryObject(obj);
		
		if(e.hasMoreElements()) {
			this.dke = new DSTUSblockObject((DEROctetString) e.nextElement());
		}
	}
		
	public DSTUECBinaryObject getECBinary() {
		return this.ecbinary;
	}
	
	public DSTUSblockObject getDKE() {
		return this.dke;
	}
	
	public DSTUSignParams getParams(boolean bReverse) {		
		try {
			DSTUField f = this.ecbinary.getField().getField();
			
			BigInteger a = this.ecbinary.getA().getPositiveValue();
			
			BigInteger b;
			
			// bReverse selects how B and the base point octets become numbers. With false they are
			// read as unsigned big-endian, e.g. octets 01 02 give 258; with true they are passed
			// to PLYUtils.bytesToBigInteger.
			if(false != bReverse) {
				b = PLYUtils.bytesToBigInteger(this.ecbinary.getB().getOctets(), 0, -1);
			} else {
				b = new BigInteger(1, this.ecbinary.getB().getOctets());	
			}
						
			BigInteger n = this.ecbinary.getN().getValue();
			BigInteger bp;
			
			if(false != bReverse) {
				bp = PLYUtils.bytesToBigInteger(this.ecbinary.getBP().getOctets(), 0, -1);
			} else {
				bp = new BigInteger(1, this.ecbinary.getBP().getOctets());	
			}
			
			// The base point is built from bp alone, with zero as the second coordinate.
			DSTUPoint ptBase = new DSTUPoint(bp, BigInteger.ZERO);
			
			// Without an S-box the default G28147Sblock is used. The validation flag is read on
			// each call, so changing it affects only later calls.
			DSTUSignParams params = new DSTUSignParams(f, a, b, n, ptBase, (null != this.dke) ? this.dke.getSblock() : new G28147Sblock(), 0, DSTU4145ValidationParameters.getValidateAlgorithmParameters());
			
			return params;		
		} catch(DSTUInvalidDomainParamsException e) {
			throw new IllegalArgumentException("Invalid domain parameters");
		} catch(DSTUInvalidPolyException e) {
			throw new IllegalArgumentException("Invalid domain parameters");
		}
	}
		
	@Override
	public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(this.ecbinary.toASN1Object());
        
        if(null != this.dke) {
        	v.add(this.dke.toASN1Object());
        }
        
        return new DERSequence(v);
    }
}
