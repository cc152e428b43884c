package com.lorrivel.DSTU4145Core.math.ec;

import java.math.BigInteger;

/**
 * Точка эллиптической кривой в аффинных координатах.
 * Бесконечно удалённая точка представлена координатами (0, 0), которые не лежат на кривой
 * (B != 0).
 */
public abstract class ECPoint
{
	protected ECCurve curve;
	protected ECFieldElement x, y;

	public ECFieldElement getX()
	{
		return x;
	}

	public ECFieldElement getY()
	{
		return y;
	}

	public boolean isInfinity()
	{
		// Only (0, 0) counts as infinity. A point with x = 0 and y != 0 is an ordinary point of
		// order 2.
		return x.toBigInteger().signum() == 0 && y.toBigInteger().signum() == 0;
	}

	public abstract ECPoint add(ECPoint b);
	public abstract ECPoint twice();
	public abstract ECPoint negate();

	/**
	 * Умножение точки на число k (удвоение и сложение, от старшего бита k).
	 */
	public ECPoint multiply(BigInteger k)
	{
		// With k = 0 the result is the point at infinity.
		ECPoint q = infinity();
		for (int i = k.bitLength() - 1; i >= 0; i--)
		{
			q = q.twice();
			if (k.testBit(i)) q = q.add(this);
		}
		return q;
	}

	protected abstract ECPoint infinity();

	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (!(o instanceof ECPoint)) return false;
		ECPoint p = (ECPoint) o;
		return x.equals(p.x) && y.equals(p.y);
	}

	@Override
	public int hashCode()
	{
		return x.hashCode() ^ y.hashCode();
	}

	@Override
	public String toString()
	{
		return "x=" + x.toString() + "\ny=" + y.toString();
	}

	/**
	 * Точка кривой y^2 + xy = x^3 + Ax^2 + B над GF(2^m).
	 */
	public static class F2m extends ECPoint
	{
		public F2m(ECCurve curve, ECFieldElement x, ECFieldElement y)
		{
			this.curve = curve;
			this.x = x;
			this.y = y;
		}

		/**
		 * Признак сжатия не влияет на арифметику: сжатие и распаковку точек выполняют
		 * параметры домена.
		 */
		public F2m(ECCurve curve, ECFieldElement x, ECFieldElement y, boolean withCompression)
		{
			this(curve, x, y);
		}

		@Override
		protected ECPoint infinity()
		{
			// The point at infinity is built in this point's curve field, so equals matches it
			// against other points of that field.
			ECFieldElement zero = curve.fromBigInteger(BigInteger.ZERO);
			return new F2m(curve, zero, zero);
		}

		@Override
		public ECPoint add(ECPoint b)
		{
			// Infinity is the identity, so the other operand is returned as is.
			if (isInfinity()) return b;
			if (b.isInfinity()) return this;
			ECFieldElement sx = x.add(b.x);
			ECFieldElement sy = y.add(b.y);
			if (sx.toBigInteger().signum() == 0)
			{
				// Same x: either the same point, or b = -this = (x, x + y) and the sum is O.
				if (sy.toBigInteger().signum() == 0) return twice();
				// Only two points share an x, so with sy != 0 the points are opposites.
				return infinity();
			}
			// lambda = (y1 + y2) / (x1 + x2), x3 = lambda^2 + lambda + x1 + x2 + A,
			// y3 = lambda * (x1 + x3) + x3 + y1
			ECFieldElement l = sy.multiply(sx.invert());
			ECFieldElement x3 = l.square().add(l).add(sx).add(curve.getA());
			ECFieldElement y3 = l.multiply(x.add(x3)).add(x3).add(y);
			return new F2m(curve, x3, y3);
		}

		@Override
		public ECPoint twice()
		{
			if (isInfinity()) return this;
			// A point with x = 0 has order 2.
			if (x.toBigInteger().signum() == 0) return infinity();
			// lambda = x + y / x, x3 = lambda^2 + lambda + A, y3 = x^2 + (lambda + 1) * x3
			ECFieldElement l = x.add(y.multiply(x.invert()));
			ECFieldElement x3 = l.square().add(l).add(curve.getA());
			ECFieldElement y3 = x.square().add(l.incr().multiply(x3));
			return new F2m(curve, x3, y3);
		}

		/**
		 * -(x, y) = (x, x + y).
		 */
		@Override
		public ECPoint negate()
		{
			// Infinity is its own negative. Any other point keeps x and gets y + x.
			if (isInfinity()) return this;
			return new F2m(curve, x, x.add(y));
		}
	}
}
