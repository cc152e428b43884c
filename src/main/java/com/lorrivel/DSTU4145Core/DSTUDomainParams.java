/*
 * Holds the domain parameters of an elliptic curve y² + xy = x³ + Ax² + B over a binary field: the
 * field, the curve, a base point and its order, an S-block, and flags for named curves, byte order
 * and caller data. Both public building constructors pass through doCreate. It checks A and B and
 * builds the curve. When asked, it then validates the order (size, probable primality, a lower
 * bound from s_RootTable, the MOV test) and then the base point. encodePoint and decodePoint
 * convert between the compressed DSTUPoint form and ECPoint, and generateBasePoint can pick a
 * random point of the given order. The copy constructors and clone share the field, curve, point
 * and S-block objects instead of copying them.
 */
package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECCurve;
import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.security.G28147Sblock;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class DSTUDomainParams implements Cloneable
{
    /**
     * Goes through the copy constructor, so the clone shares the curve, point, field, S-block and
     * caller data objects with this instance.
     */
    @Override
	public Object clone()
    {
    	return new DSTUDomainParams(this);
    }
	//Алгоритм, которомый работает с данными параметрами
	protected String algorithm = "DSTU4145";
	//Признак того, что данные параметры это стандартные параметры домена 
	protected boolean curve_is_named = false;
	//Индекс стандартной кривой
	protected int namedCurveIndex = -1;
	public final String getAlgorihtm()
	{
		return algorithm;
	}
	public final void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
	//Произвольные данные пользователя, связанные параметрами
	protected Object external_parameters;
	
	/**
	 * Stored as given. doCreate resets it to null, so set it after the parameters are built.
	 */
	public void set_external_parameters(Object parameters)
	{
		external_parameters = parameters;
	}
	public Object get_external_parameters()
	{
		return external_parameters;
	}
	public final boolean isNamedCurve()
	{
		return curve_is_named;
	}
	/**
	 * The flag and the index are stored independently; nothing ties the index to the flag or
	 * checks its range.
	 */
	public final void setNamedCurve(boolean namedCurve,int namedCurveIndex)
	{
		curve_is_named = namedCurve;
		this.namedCurveIndex = namedCurveIndex;
	}
	
    public final int getNamedCurveIndex()
    {
    	return namedCurveIndex;
    }
	//Принять массив байтов порядком байтов big-endian
	protected boolean big_endian_encoded;
	public final void set_big_endian(boolean big_endian)
	{
		big_endian_encoded = big_endian;
	}
	public final boolean is_big_endian()
	{
		return big_endian_encoded;
	}
	/**
	 * equalsIgnoreSbox runs first, so the cast below only happens once o is known to be a
	 * DSTUDomainParams. The S-blocks are then compared with their own equals.
	 */
	public boolean equals(Object o)
	{
		if(!equalsIgnoreSbox(o)) 
			return false;
		
		DSTUDomainParams p = (DSTUDomainParams)o;
		if(!m_Sblock.equals(p.m_Sblock)) return false;
		return true;
	}
	/**
	 * Compares only the field, the base point and the base point order. The curve coefficients
	 * count only as far as the field and base point comparisons reflect them.
	 */
	public boolean equalsIgnoreSbox(Object o)
	{
		if(o == this) return true;

		if(!(o instanceof DSTUDomainParams))
			return false;
		DSTUDomainParams p = (DSTUDomainParams)o;
		
		if(!m_Field.equals(p.m_Field)) return false;
		// Taken together with the two checks below, any null base point on either side gives
		// false. So a parameter set without a base point equals only itself, through the reference
		// test above.
		if(null==m_BasePoint && null != p.m_BasePoint)
		{
			return false;
		}
		//Параметры без базовой точки не считаются равными
		if(null==m_BasePoint && null == p.m_BasePoint)
		{
			return false;
		}
		if(null != m_BasePoint && null==p.m_BasePoint)
		{
			return false;
		}
		boolean b = m_BasePoint.equals(p.m_BasePoint);
		if(!b) 
			return false;
		// compareTo is used so the orders match by numeric value.
		if(m_BasePointOrder.compareTo(p.m_BasePointOrder) != 0) return false;
		
		return true;
	}
	/**
	 * Prints the curve's own text, then the order in hexadecimal, then the base point or the word
	 * null.
	 */
	public String toString()
	{
		String s = "";
		s += m_curve.toString();
		s+="bpo="+m_BasePointOrder.toString(16)+"\n";
		s+="bp="+((null != m_BasePoint)?m_BasePoint.toString():"null");
		return s;
	}
/**
 * Built in doCreate from the field degree, the field's k3, k2 and k1 values, and A and B. getA and
 * getB read the coefficients back from here.
 */
protected ECCurve m_curve;
protected BigInteger m_BasePointOrder;
/**
 * May be null when no base point was given; equalsIgnoreSbox and getBasePoint handle that case.
 */
protected ECPoint m_BasePoint;
protected DSTUField m_Field;
protected G28147Sblock m_Sblock;
/**
 * Leaves the curve, field, point, order and S-block null, so a subclass must fill them before any
 * other method is used.
 */
protected DSTUDomainParams()
{
	big_endian_encoded = true;
}
/**
 * Для точек
 * @param f
 * @param A
 * @param B
 * @param BasePointOrder
 * @param BasePoint
 * @throws DSTUInvalidPolyException
 * @throws DSTUInvalidDomainParamsException
 */
public DSTUDomainParams(DSTUField f,BigInteger A, BigInteger B, BigInteger BasePointOrder, DSTUPoint BasePoint, G28147Sblock Sblock,boolean bCheck) 
	throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException
{
	// A null S-block is rejected before any field is touched.
	if(null == Sblock)
	{
		throw new DSTUInvalidDomainParamsException("Не задан ДКЕ");
	}
	doCreate(f,A,B,BasePointOrder,BasePoint, Sblock,bCheck);
	big_endian_encoded = true;
}
public DSTUDomainParams(DSTUField f,int A, byte[] B, BigInteger BasePointOrder, byte bp_x[], 
						G28147Sblock Sblock,boolean bCheck) 
throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException
	{
	  big_endian_encoded = true;
	if( null == Sblock )
	{
		throw new DSTUInvalidDomainParamsException("Не задан ДКЕ");
	}
	// A null bp_x leaves the parameters without a base point. Otherwise the point is built from
	// the x bytes alone and decoded in doCreate.
	DSTUPoint BasePoint = null;
	if(bp_x != null)
		BasePoint = new DSTUPoint(bp_x);
	// B is read as an unsigned big-endian magnitude, so bytes {0x01, 0x05} give 261 and a leading
	// byte with its high bit set stays positive.
	doCreate(f,BigInteger.valueOf(A),new BigInteger(1,B),BasePointOrder,BasePoint, Sblock,bCheck);
}
/**
 * Order matters here: the curve must exist before the base point is decoded, and the order must be
 * set before isValidPoint, which multiplies by it. If a check throws, the fields assigned before
 * it keep their new values.
 */
protected void doCreate(DSTUField f,BigInteger A, BigInteger B, BigInteger BasePointOrder, DSTUPoint ptBase,
						G28147Sblock Sblock,boolean bCheck) 
		throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException
{
	external_parameters = null;
	if( null == Sblock)
		throw new DSTUInvalidDomainParamsException("Не задан ДКЕ");
	m_Sblock = Sblock;
	m_Field = new DSTUField(f);
	// A must be 0 or 1; for example A = 2 or A = -1 is rejected.
	if(A.compareTo(BigInteger.ONE) > 0 || A.compareTo(BigInteger.ZERO) < 0)
		throw new DSTUInvalidDomainParamsException("Недопустимое значение параметра A");
	// B must be positive and fit in m bits. With m = 163, a 164-bit B is rejected.
	if(B.compareTo(BigInteger.ZERO) <= 0 || B.bitLength() > f.getM())
		throw new DSTUInvalidDomainParamsException("Недопустимое значение параметра B");
	
	m_curve = new ECCurve.F2m(m_Field.getM(),m_Field.getK3(),m_Field.getK2(),m_Field.getK1(),A,B);
	m_BasePointOrder = BasePointOrder;
	// With bCheck false, the order is stored without any test, and basicValidate can run the
	// checks later.
	if( bCheck && false == VerifyBasePointOrder() )
	{
		throw new DSTUInvalidDomainParamsException("Неприпустиме значення порядку базової точки.");
	}
	// decodePoint accepts both forms: a nonzero y means an uncompressed point, and y = 0 means x
	// carries the compression bit.
	if(null != ptBase)
		m_BasePoint = decodePoint(ptBase);
	else
		m_BasePoint = null;
	if( bCheck && m_BasePoint != null && !isValidPoint(m_BasePoint) )
		throw new DSTUInvalidDomainParamsException("Неприпустиме значення базової точки: не на кривій.");
}
/**
 * Runs the same order and point checks as doCreate with bCheck set, for parameters built without
 * checks. It stops at the first failure.
 */
public void basicValidate()throws DSTUInvalidDomainParamsException
{
	if( false == VerifyBasePointOrder() )
		throw new DSTUInvalidDomainParamsException("Неприпустиме значення порядку базової точки.");
	if( m_BasePoint != null && !isValidPoint(m_BasePoint) )
		throw new DSTUInvalidDomainParamsException("Неприпустиме значення базової точки: не на кривій.");
}
/**
 * Для базовой точки, заданной как ECPoint
 * @param f
 * @param A
 * @param B
 * @param BasePointOrder
 * @param ptBase
 * @param Sblock
 * @param bCheck
 * @throws DSTUInvalidPolyException
 * @throws DSTUInvalidDomainParamsException
 */
protected void doCreate(DSTUField f,BigInteger A, BigInteger B, BigInteger BasePointOrder, ECPoint ptBase,
						G28147Sblock Sblock,boolean bCheck) 
		throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException
{
	// Unlike the DSTUPoint overload, the point is stored as given without decoding, and the
	// S-block is assigned only after the order check has passed.
	external_parameters = null;
	m_Field = new DSTUField(f);
	if(A.compareTo(BigInteger.ONE) > 0 || A.compareTo(BigInteger.ZERO) < 0)
		throw new DSTUInvalidDomainParamsException("Недопустимое значение параметра A");
	if(B.compareTo(BigInteger.ZERO) <= 0 || B.bitLength() > f.getM())
		throw new DSTUInvalidDomainParamsException("Недопустимое значение параметра B");
	
	m_curve = new ECCurve.F2m(m_Field.getM(),m_Field.getK3(),m_Field.getK2(),m_Field.getK1(),A,B);
	m_BasePointOrder = BasePointOrder;
	if(bCheck && false == VerifyBasePointOrder())
		throw new DSTUInvalidDomainParamsException("Недопустимый порядок базовой точки");
	m_Sblock = Sblock;
	if(null != ptBase)
		m_BasePoint = ptBase;
	else
		m_BasePoint = null;
	if(bCheck && m_BasePoint != null && !isValidPoint(m_BasePoint))
		throw new DSTUInvalidDomainParamsException("Недопустимое значение базовой точки (не на кривой)");
}
public void setBasePoint(ECPoint pt,boolean validate)throws DSTUInvalidDomainParamsException
{
	// The point is stored before the check, so after the exception the object still holds it.
	m_BasePoint = pt;
	if(validate && false == isValidPoint(m_BasePoint))
		throw new DSTUInvalidDomainParamsException("Недопустимое значение базовой точки (не на кривой)");
}
public void setBasePoint(DSTUPoint pt,boolean validate) throws DSTUInvalidDomainParamsException
{
	// A null point is ignored and the current base point stays. A compressed point is decoded
	// before validation.
	if(null != pt)
	{
		ECPoint pt_ec = decodePoint(pt);
		setBasePoint(pt_ec,validate);
	}
}
/**
 * Shallow copy: every object field is shared with right.
 */
public DSTUDomainParams(DSTUDomainParams right)
{
	m_curve = right.m_curve;
	m_BasePointOrder = right.m_BasePointOrder;
	m_BasePoint = right.m_BasePoint;
	m_Field = right.m_Field;
	m_Sblock = right.m_Sblock;
	algorithm = right.algorithm;
	curve_is_named = right.curve_is_named;
	namedCurveIndex = right.namedCurveIndex;
	external_parameters = right.external_parameters;
	big_endian_encoded = right.big_endian_encoded;
}
/**
 * Same shallow copy, except that the S-block is replaced by the argument.
 */
public DSTUDomainParams(DSTUDomainParams right,G28147Sblock sblock)
{
	m_curve = right.m_curve;
	m_BasePointOrder = right.m_BasePointOrder;
	m_BasePoint = right.m_BasePoint;
	m_Field = right.m_Field;
	m_Sblock = sblock;
	algorithm = right.algorithm;
	curve_is_named = right.curve_is_named;
	namedCurveIndex = right.namedCurveIndex;
	external_parameters = right.external_parameters;
	big_endian_encoded = right.big_endian_encoded;
}
public DSTUField getField()
{
	return m_Field;
}
public BigInteger getA()
{
	// A and B live only inside the curve, so both getters convert the curve's field elements back
	// to integers.
	return m_curve.getA().toBigInteger();
}
public BigInteger getB()
{
	return m_curve.getB().toBigInteger();
}
public BigInteger getBasePointOrder()
{
	return m_BasePointOrder;
}
/**
 * With bCompress set, the result is the compressed form from encodePoint (y = 0). Otherwise both
 * coordinates are returned as integers. The result is null when there is no base point.
 */
protected DSTUPoint getBasePoint(boolean bCompress)
{
	DSTUPoint pt = null;
	if(null != m_BasePoint)
	{
		if(bCompress)
		{
			pt = encodePoint(m_BasePoint);
		}
		else
		{
			pt = new DSTUPoint(m_BasePoint.getX().toBigInteger(),m_BasePoint.getY().toBigInteger());
		}
	}
	return pt;
}
public ECPoint getBasePointEC()
{
	return m_BasePoint;
}
protected ECCurve getCurve()
{
	return m_curve;
}
public G28147Sblock getSblock()
{
	return m_Sblock;
}
/**
 * Unlike the constructors, this reports a null S-block with an unchecked RuntimeException.
 */
public void setSblock(G28147Sblock Sblock)
{
	if(null == Sblock)
	{
		throw new RuntimeException("Недопустимое значение ДКЕ");
	}
	m_Sblock = Sblock;
}

/**
 * Draws a random x below 2^m and computes w = x³ + Ax² + B. The result z is used as y, so it must
 * satisfy z² + xz = w. A null result means this x has no point, and another x is drawn.
 */
private ECPoint nextECPoint(SecureRandom rnd)
{
	ECPoint pt;
	ECFieldElement A = getCurve().getA();
	ECFieldElement B = getCurve().getB();
	ECFieldElement u;
	ECFieldElement z;
	for(;;)
	{
		u = new ECFieldElement.F2m	(	getField(), 
			new BigInteger(getField().getM(),rnd)
			);
		ECFieldElement u2 = u.square();
		ECFieldElement w = u2.multiply(u).add(A.multiply(u2)).add(B);
		z = w.solveQuad(u,w);
		if(z != null)
		{
			break;
		}
	}
	pt = new ECPoint.F2m(getCurve(),u,z);
	return pt;
}

/**
 * Needs m_BasePointOrder set first. The loop ends only on a random point whose multiple by the
 * order is the point at infinity.
 */
public void generateBasePoint(SecureRandom rnd)
{
	ECPoint ptP;
	ECPoint ptR;
	for(;;)
	{
		ptP = nextECPoint(rnd);
		ptR = ptP.multiply(m_BasePointOrder);
		if(ptR.isInfinity())
		{
			break;
		}
	}
	m_BasePoint = ptP;
}

public boolean isValidPoint(DSTUPoint dpt)
{
	ECPoint pt = dpt.toECPoint(this);
	return isValidPoint(pt);
}
/**
 * The parameter shadows the base point field, so every check applies to the argument. A point
 * passes only when both coordinates fit in m bits, it is not infinity, it satisfies the curve
 * equation and it has the base point order.
 */
public boolean isValidPoint(ECPoint m_BasePoint)
{
	ECPoint pt = m_BasePoint;
	ECFieldElement x = pt.getX();
	ECFieldElement y = pt.getY();
	if(	x.toBigInteger().bitLength() > m_Field.getM() 	||
		y.toBigInteger().bitLength() > m_Field.getM()	)
		return false;
	if(pt.isInfinity()) return false;
	
	// Evaluates the right side x³ + Ax² + B.
	ECFieldElement x2 = x.square();
	ECFieldElement right = x2.multiply(x).add(m_curve.getA().multiply(x2).add(m_curve.getB()));
	// Evaluates the left side y² + xy; addition in a binary field is XOR, so no subtraction is
	// needed.
	ECFieldElement left = y.square().add(y.multiply(x));
	if(!left.equals(right)) return false;
	
	// Multiplying by the order must give infinity, so points whose order does not divide the
	// stored order are rejected.
	ECPoint ptTemp = pt.multiply(this.m_BasePointOrder);
	if(!ptTemp.isInfinity()) return false;
	return true;
}

//Сжатие точки: младший бит x несёт след y/x
public DSTUPoint encodePoint(ECPoint pt)
{
	DSTUPoint dpt;
	
	// The point with x = 0 is encoded as (0, 0), which decodePoint maps back through its x = 0
	// branch.
	if(pt.getX().toBigInteger().compareTo(BigInteger.ZERO) == 0)
	{
		dpt = new DSTUPoint(BigInteger.ZERO,BigInteger.ZERO);
		return dpt;
	}
	else
	{
		ECFieldElement x = pt.getX();
		ECFieldElement y = pt.getY();
		// x is nonzero in this branch, so it can be inverted to form y/x.
		y=y.multiply(x.invert());
		ECFieldElement i = y.trace();
		// Bit 0 of x is overwritten with the trace. For example, x ending in binary 1010 with
		// trace 1 becomes ...1011. The returned y of zero marks the compressed form.
		if(i.toBigInteger().intValue() == 0)
			x = new ECFieldElement.F2m(m_Field,x.toBigInteger().clearBit(0));
		else
			x = new ECFieldElement.F2m(m_Field,x.toBigInteger().setBit(0));
		dpt = new DSTUPoint(x.toBigInteger(),BigInteger.ZERO);
		return dpt;
	}
}
/**
 * A nonzero y is taken as an uncompressed point and converted directly. For y = 0, x is either 0
 * or a compressed x whose bit 0 carries the trace of y/x.
 */
public ECPoint decodePoint(DSTUPoint dpt)
{
	ECPoint pt;
	//Несжатая точка
	if(!dpt.getY().equals(BigInteger.ZERO)) 
	{
		pt = dpt.toECPoint(this);
		return pt;
	}
	BigInteger bnX = dpt.getX();
	if(bnX.equals(BigInteger.ZERO))
	{
		ECFieldElement x = new ECFieldElement.F2m(m_Field,BigInteger.ZERO);
		// With x = 0 the curve equation reduces to y² = B, so y is the square root of B.
		ECFieldElement y = new ECFieldElement.F2m(m_Field,m_curve.getB().sqrt().toBigInteger());
		pt = new ECPoint.F2m(m_curve,x,y);
		return pt;
	}
	// Saves the trace bit and clears it. Then bit 0 of x is restored so that the trace of x equals
	// A, which is 0 or 1.
	int k = bnX.testBit(0) ? 1 : 0;
	bnX = bnX.clearBit(0);
	ECFieldElement x = new ECFieldElement.F2m(m_Field,bnX);
	if(!x.trace().equals(m_curve.getA()))
	{
		x = new ECFieldElement.F2m(m_Field,bnX.setBit(0));
	}
	ECFieldElement x2 = x.square();
	ECFieldElement w = x2.multiply(x).add(x2.multiply(m_curve.getA()).add(m_curve.getB()));
	// Dividing y² + xy = w by x² with z = y/x gives z² + z = v, where v = w / x².
	ECFieldElement v = x2.invert().multiply(w);
	ECFieldElement z = v.solveQuad(new ECFieldElement.F2m(m_Field,BigInteger.ONE),v);
	// No root means the compressed value is not the x of any curve point; this is reported with an
	// unchecked RuntimeException.
	if(null == z)
	{
		throw new RuntimeException("Ошибка распаковки точки: "+"квадратное уравнение не имеет решений.");
	}
	// The two roots are z and z + 1. The root whose trace matches the saved bit k is kept, and
	// incr switches to the other one.
	if((z.trace()).toBigInteger().compareTo(BigInteger.valueOf(k)) != 0)
	{
		z = z.incr();
	}
	// y is recovered as z·x, since z was defined as y/x.
	ECFieldElement y = z.multiply(x);
	pt = new ECPoint.F2m(m_curve,x,y);
	return pt;
}
/**
 * The 54 primes below 256, used for trial division before the Miller–Rabin rounds.
 */
final static int[] nSmallPrimes =
{
   2,	3,	5,	7,		11,	13,	17,	19,		23,	29,	31,	37,
41,	43,	47,	53
,	59,	61,	67,	71,		73,	79,	83,	89,		97,	101,103,107,
109,113,127,131,		137,139,149,151,		157,163,167,173,
179,181,191,193,		197,199,211,223,		227,229,233,239,
241,251
};

/**
 * Any n divisible by a listed prime returns false at once. Otherwise 50 rounds run with random
 * bases, and each round must reach n − 1 for n to pass.
 */
public static final boolean MillerRabin(BigInteger n, Random rnd)
{
	BigInteger temp = null;
	BigInteger n_1 = null;
	for(int i=0;i<nSmallPrimes.length;i++)
	{
		BigInteger bnPrime = BigInteger.valueOf(nSmallPrimes[i]);
		temp = n.remainder(bnPrime);
		if(temp.equals(BigInteger.ZERO))
		{
			return false;
		}
	}
	n_1 = n.subtract(BigInteger.ONE);
	BigInteger bnJ = n_1;
	
	int nK;
	int i;
	int bits = n_1.bitLength();
	//Разложение n-1 = 2^nK * bnJ, bnJ нечётное
	for(nK=1;nK<bits;nK++)
	{
	  bnJ = bnJ.shiftRight(1);
	  if(bnJ.testBit(0)) break;
	}
	
	int n_bit_length = n.bitLength();
	BigInteger bnA,bnB;
	for(i=1;i<=50;i++)
	{
		// The base has fewer bits than n, so it is always below n. A base under 2 skips the round
		// but still counts toward the 50.
		bnA = new BigInteger(n_bit_length-1,rnd);
		if(!(bnA.bitLength() >= 2 || bnA.intValue() >= 2)) continue;
		if(!(bnA.compareTo(n) < 0)) continue;
		
		bnB = bnA.modPow(bnJ, n);
		
		// If a^bnJ is 1 or n − 1, this base gives no evidence against primality.
		if(bnB.compareTo(BigInteger.ONE) == 0 || bnB.compareTo(n_1) == 0)
			continue;
		int nL;
		
		for(nL=1;nL<=nK-1;nL++)
		{
			if(bnB.compareTo(n_1)==0)
			{
				continue;
			}
			// Squares up to nK − 1 times looking for n − 1. Reaching 1 first proves n is
			// composite, because the check below then fails.
			bnB = bnB.multiply(bnB);
			bnB = bnB.mod(n);
			if(bnB.compareTo(BigInteger.ONE)==0)
			{
				break;
			}
		}
		if( ! (bnB.compareTo(n_1) == 0) )
			return false;
	}
	return true;
}
/**
 * Computes 2^m mod n and multiplies it up to its 32nd power. If any power is 1, then 2^(m·i) ≡ 1
 * mod n and the result is false. For example, n = 7 and m = 3 give 8 mod 7 = 1, so false at i = 1.
 */
public static final boolean CheckMOVCondition(BigInteger bnN, int m)
{
	BigInteger bnK = BigInteger.ZERO.setBit(m);
	bnK = bnK.mod(bnN);
	BigInteger bnJ = BigInteger.ONE;
	for(int i=1;i<=32;i++)
	{
		bnJ = bnJ.multiply(bnK).mod(bnN);
		if(bnJ.equals(BigInteger.ONE))
		{
			return false;
		}
	}
	return true;
}
/**
 * The order must have at least 160 bits and pass MillerRabin. The field degree must have an entry
 * in s_RootTable, the order must be at least 4·(t + 1) where t is that entry, and it must pass
 * CheckMOVCondition.
 */
private boolean VerifyBasePointOrder()
{
	if(m_BasePointOrder.bitLength() < 160)
		return false;
	Random rnd =new Random();
	if(false == MillerRabin(m_BasePointOrder, rnd))
	{
		return false;
	}
	// A negative index means the degree has no table entry, and the order is rejected.
	int nDegreeIndex = DSTUField.GetDegreeTableIndex(m_Field.getM());
	if(nDegreeIndex < 0)
		return false;
	// The table row is read as an unsigned big-endian integer.
	BigInteger bnTemp1 = new BigInteger(1,this.s_RootTable[nDegreeIndex]);
	bnTemp1 =bnTemp1.add(BigInteger.ONE);
	bnTemp1 =bnTemp1.multiply(BigInteger.valueOf(4));
	if(m_BasePointOrder.compareTo(bnTemp1) < 0)
		return false;
	if(false == CheckMOVCondition(m_BasePointOrder,m_Field.getM()))
		return false;
	
	return true;
}
/**
 * Indexed by DSTUField.GetDegreeTableIndex. Each row is an unsigned big-endian integer used as t
 * in the lower bound 4·(t + 1) on the base point order.
 */
public static final byte[][] s_RootTable =
{
	{2,		    -44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,    -10	},
	{11, 	    80,	    79,	    51,	    63,	    -99,	-26,    72,	  69,  -105,   -40  },

	{ 90,       -126,	121,    -103,	-4,	    -17,	50,	    66,	  44,  -66,	   -60  },

	{2,		    -44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,   -10,     38  },

	{5,		    -88,	39,	    -103,	-97,	-50,	-13,	36,   34,  -53,   -20,     77  },

	{-75,	    4,	    -13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 },

	{1 ,	    106,	9,	    -26,	103,	-13,	-68,	-55,  8,   -78,   -5,      19  ,  102 },

	{5,		    -88,	39,	    -103,	-97,	-50,	-13,	36,   34,  -53,	  -20,     77  ,  -101 },

	{11,	    80,	    79,	    51,	    63,	    -99,	-26,	72,   69,  -105,  -40,     -101,  55 },

	{2,		    -44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,   -10,     38  ,  -51,  -43 },

	{-75,	    4,	    -13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 },

	{2,		    -44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,   -10,     38  ,  -51,  -43,   42 },

	{5,		    -88,	39,	    -103,	-97,	-50,	-13,	36,   34,  -53,	  -20,     77  ,  -101, -86,   85 },
	
	{22,	    -96,	-98,	102,	127,	59,     -52,	-112,-117, 47,    -79,    	54,	110,  -87,   87	},
	
	{-75,	    4,	    -13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 , -66 },
	
	{1 ,	    106,	9,	    -26, 	103,	-13,	-68,	-55,  8,   -78,   -5,      19  ,  102,  -22,  -107,  125 },

	{45,	    65,	    60,	    -52,	-2,	    119,	-103,	33,		22,  95,	98,	        108,  -35,	 82,   -81,  -89},

	{1,		    106,	9,	    -26,	103,	-13,	-68,	-55,	8,  -78,	-5,	        19, 102,	-22,	-107,	125,    62        },

	{11,	    80,	    79,	    51,	    63,	    -99,	-26,	72,		69,  -105,	    -40,        -101,    55,	 84,   -85,    -23,    -15        },
	
	{90,      -126,	   121,   	-103,	-4,	    -17,	50,	    66,		44,  -66,	    -60,        -39,    -70,    -91,   95,	 79,    -114        },
	
	{-75,	    4,	    -13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 , -66,  -97, 29 },
	
	{5,		    -88,	39,	    -103,	-97,	-50,	-13,	36,		34,  -53,	  -20,      77  ,  -101, -86,  85,   -12, -8,  -21  	},
	
	{22,	    -96,	-98,	102,	127,	59,     -52,	-112,	-117,  47,    -79,      54,	  110,  -87,   87,  -45, -29, -83  },

{45,	    65,	    60,	    -52,	-2,	    119,	-103,	33,	    22,  95,	98,	        108,    -35,	82,    -81,   -89,    -57,   91        },

{5,		    -88,	39,	    -103,	-97,	-50,	-13,	36,		34,  -53,	  -20,      77  ,  -101, -86, 85,   -12,  -8,   -21,   123    },

{2,		    -44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,   -10,     38  ,  -51,  -43,  42,-6, 124, 117, -67, -126   },

{11, 	    80,	    79,	    51,	    63,	    -99,	-26,    72,	    69,  -105,   -40, -101, 55, 84, -85, -23, -15, -42, -10, 11   },

{22,	    -96,   -98,	    102,	127,	59,     -52,	-112,	-117,  47,    -79,      54,	  110,  -87,   87,  -45, -29, -83, -20, 23    },

{90,      -126,	121,   	-103,	-4,	    -17,	50,	    66,		44,  -66,	    -60,        -39,    -70,    -91,   95,	 79,    -114, -73,  -80, 93   },

{45,	65,	    60,	    -52,	-2,	    119,	-103,	33,		22,  95,	    98,	        108,    -35,	82,    -81,   -89,    -57,   91,  -40, 46, -94   },

{1,		106,	9,	    -26,	103,	-13,	-68,	-55,	8,  -78,	-5,	        19, 102,	-22,	-107,	125,    62,  58, -34, -63, 117, 18 },

{45, 65,	60,	    -52,	-2,	    119,	-103,	33,		22,  95,	    98,	        108,  -35,	 82,   -81,  -89,    -57,   91,   -40, 46, -94,78 },

{90,      -126,	   121,   	-103,	-4,	    -17,	50,	    66,		44,  -66,	    -60,        -39,    -70,    -91,   95,	 79,    -114, -73,  -80, 93, 68,-99 },

{1,		106,	9,	    -26,	103,	-13,	-68,	-55,	8,   -78,	-5,	        19, 102,	-22,	-107,	125,    62,  58,  -34, -63, 117, 18,	119 },

{11,	80	,79,	51,	    63,	    -99,	-26,	72,		69,  -105,	    -40,        -101,    55,	 84,   -85,    -23,    -15, -42, -10, 11,  -88, -109, -70 },

{-75,	4,	-13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 , -66,  -97,     29,     111,    96,     -70,    -119,   59,     -88 },

{5,		-88,	39,	    -103,	-97,	-50,	-13,	36,		34,  -53,	  -20,      77  ,  -101, -86,  85,    -12, -8,    -21,    123,    5,      -44,    73,     -35,    66      },

{45,	65,	60,    -52,	-2,	    119,	-103,	33,	    22,  95,	98,	108,    -35,	82,    -81,  -89,    	-57,    91,     -40,    46, 	-94,     78,	-22,    19      },

{-75,	4,	-13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 , -66,  -97, 29, 111, 96, -70, -119, 59, -88, 76 },

{5,		-88,	39,	    -103,	-97,	-50,	-13,	36,		34,  -53,	  -20,      77  ,  -101, -86,  85,   -12, -8,   -21, 123, 5, -44, 73, -35, 66, 103  },

{90,      -126,	   121,   	-103,	-4,	    -17,	50,	    66,		44,  -66,	    -60,        -39,    -70,    -91,   95,	 79,    -114, -73,  -80, 93, 68, -99, -44, 38, 118        },

{1,		106,	9,	    -26,	103,	-13,	-68,	-55,	8,  -78,	-5,	        19, 102,	-22,	-107,	125,    62,  58, -34, -63, 117, 18, 119, 80, -103, -38 },

{22,	-96,	-98,	102,	127,	59,     -52,	-112,	-117,  47,    -79,      54,	  110,  -87,   87,  -45, -29, -83, -20, 23, 81, 39, 117, 9, -99, -94        },

{2,		-44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,   -10,     38  ,  -51,  -43,  42,-6,     124,    117,    -67,    -126,   -22,    36,     -18,    -95,     51, -76, 94      },

{5,		-88,	39,	    -103,	-97,	-50,	-13,	36,		34,  -53,	  -20,      77  ,  -101, -86,  85,   -12, -8,   -21, 123, 5, -44, 73, -35, 66, 103, 104, -67 },

{-75,	4,	-13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 , -66,  -97, 29, 111, 96, -70, -119, 59, -88, 76, -19, 23, -84  },

{1,		106,	9,	    -26,	103,	-13,	-68,	-55,	8,  -78,	-5,	        19, 102,	-22,	-107,	125,    62,  58, -34, -63, 117, 18, 119, 80, -103, -38, 47, 89 },

{11,	80	,79,	51,	    63,	    -99,	-26,	72,		69,  -105,	    -40,        -101,    55,	 84,   -85,    -23,    -15, -42, -10, 11,  -88, -109, -70,-124, -50, -47, 122,-56 },

{45, 65, 60, -52, -2, 119, -103, 33, 22, 95, 98, 108, -35, 82, -81, -89, -57, 91, -40, 46, -94, 78, -22, 19, 59, 69, -21, 33 },

{1,		106,	9,	    -26,	103,	-13,	-68,	-55,	8,  -78,	-5,	        19, 102,	-22,	-107,	125,    62,  58, -34, -63, 117, 18, 119, 80, -103, -38, 47, 89, 11         },

{22,	-96,	-98,	102,	127,	59,     -52,	-112,	-117,  47,    -79,      54,	  110,  -87,   87,  -45, -29, -83, -20, 23, 81, 39, 117, 9, -99, -94, -11, -112, -80  },

{90,      -126,	121,	-103,	-4,	    -17,	50,	    66,		44,  -66,	    -60,        -39,    -70,    -91,   95,	 79,    -114, -73,  -80, 93, 68, -99, -44, 38, 118, -117, -42, 66, -63           },

{-75,	4,	-13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 , -66,  -97, 29, 111, 96, -70, -119, 59, -88, 76, -19, 23, -84, -123,-125    },

{2,		-44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,   -10,     38  ,  -51,  -43,  42,-6,     124,    117,    -67,    -126,   -22,    36,     -18,    -95,     51, -76, 94,     -78, 22, 12      },

{-75,	4,	-13,	51,	    -7,	    -34,	100,	-124, 89,  125,   -119,    -77 ,  117,   74 , -66,  -97, 29, 111, 96, -70, -119, 59, -88, 76, -19, 23, -84, -123, -125,     51         },

{11,	80	,79,	51,	    63,	    -99,	-26,	72,		69,  -105,	    -40,        -101,    55,	 84,   -85,    -23,    -15, -42, -10, 11,  -88, -109, -70,-124, -50, -47, 122,-56,   88, 51, 57      },

{45, 65, 60, -52, -2, 119, -103, 33, 22, 95, 98, 108, -35, 82, -81, -89, -57, 91, -40, 46, -94, 78, -22, 19, 59, 69, -21, 33, 96,-52, -26           },

{2,		-44,	19,	    -52,	-49,    -25,	121,    -110, 17,  101,   -10,     38  ,  -51,  -43,  42,-6,     124,    117,    -67,    -126,   -22,    36,     -18,    -95,     51, -76, 94,     -78, 22, 12, -50, 100        },

{11,	80	,79,	51,	    63,	    -99,	-26,	72,		69,  -105,	    -40,        -101,    55,	 84,   -85,    -23,    -15, -42, -10, 11,  -88, -109, -70,-124, -50, -47, 122,-56,   88, 51, 57, -111       },

{90,      -126,	   121,   	-103,	-4,	    -17,	50,	    66,		44,  -66,	    -60,        -39,    -70,    -91,   95,	 79,    -114, -73,  -80, 93, 68, -99, -44, 38, 118, -117, -42, 66, -63,-103, -52,-118        }
};
}
