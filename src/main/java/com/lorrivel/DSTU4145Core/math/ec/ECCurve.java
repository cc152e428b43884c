package com.lorrivel.DSTU4145Core.math.ec;

import java.math.BigInteger;

/**
 * Эллиптическая кривая.
 */
public abstract class ECCurve
{
	protected ECFieldElement a, b;

	public ECFieldElement getA()
	{
		return a;
	}

	public ECFieldElement getB()
	{
		return b;
	}

	/**
	 * This builds an element of this curve's field, so curve elements and points share one field.
	 */
	abstract ECFieldElement fromBigInteger(BigInteger x);

	@Override
	public String toString()
	{
		return "a=" + a.toString() + "\nb=" + b.toString() + "\n";
	}

	/**
	 * Кривая y^2 + xy = x^3 + Ax^2 + B над полем GF(2^m) в полиномиальном базисе
	 * f(z) = z^m + z^k3 + z^k2 + z^k1 + 1.
	 */
	public static class F2m extends ECCurve
	{
		private final int m, k3, k2, k1;

		public F2m(int m, int k3, int k2, int k1, BigInteger a, BigInteger b)
		{
			// The degree and exponents are set before a and b are converted, because
			// fromBigInteger reads them.
			this.m = m;
			this.k3 = k3;
			this.k2 = k2;
			this.k1 = k1;
			this.a = fromBigInteger(a);
			this.b = fromBigInteger(b);
		}

		@Override
		ECFieldElement fromBigInteger(BigInteger x)
		{
			return new ECFieldElement.F2m(m, k3, k2, k1, x);
		}
	}
}
