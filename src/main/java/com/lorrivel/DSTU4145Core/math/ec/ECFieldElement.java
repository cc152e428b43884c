package com.lorrivel.DSTU4145Core.math.ec;

import com.lorrivel.DSTU4145Core.DSTUField;

import java.math.BigInteger;

/**
 * Элемент поля, над которым задана эллиптическая кривая.
 */
public abstract class ECFieldElement
{
	public abstract BigInteger toBigInteger();
	public abstract ECFieldElement add(ECFieldElement b);
	public abstract ECFieldElement multiply(ECFieldElement b);
	public abstract ECFieldElement square();
	public abstract ECFieldElement invert();
	public abstract ECFieldElement sqrt();
	public abstract ECFieldElement trace();
	public abstract ECFieldElement incr();
	public abstract ECFieldElement gcd(ECFieldElement b);
	public abstract ECFieldElement power2mod(BigInteger e);
	public abstract ECFieldElement solveQuad(ECFieldElement a, ECFieldElement b);

	@Override
	public String toString()
	{
		return toBigInteger().toString(16);
	}

	/**
	 * Элемент поля GF(2^m) в полиномиальном базисе: бит i значения - коэффициент при z^i.
	 * Поле задаётся неприводимым многочленом f(z) = z^m + z^k3 + z^k2 + z^k1 + 1
	 * (для трёхчлена k2 = k1 = 0).
	 */
	public static class F2m extends ECFieldElement
	{
		private final int m, k3, k2, k1;
		private final BigInteger x;

		/**
		 * Значение хранится как есть, без приведения по модулю f: так поле само
		 * может быть представлено элементом (см. {@link DSTUField#IsBasisIrreducible}).
		 */
		public F2m(int m, int k3, int k2, int k1, BigInteger x)
		{
			this.m = m;
			this.k3 = k3;
			this.k2 = k2;
			this.k1 = k1;
			this.x = x;
		}

		public F2m(DSTUField f, BigInteger x)
		{
			this(f.getM(), f.getK3(), f.getK2(), f.getK1(), x);
		}

		private F2m create(BigInteger v)
		{
			return new F2m(m, k3, k2, k1, v);
		}

		@Override
		public BigInteger toBigInteger()
		{
			return x;
		}

		@Override
		public ECFieldElement add(ECFieldElement b)
		{
			// Addition in characteristic 2 is the XOR of the coefficients.
			return create(x.xor(b.toBigInteger()));
		}

		@Override
		public ECFieldElement incr()
		{
			return create(x.flipBit(0));
		}

		/**
		 * Приведение многочлена по модулю f: каждый старший член z^i (i >= m) заменяется на
		 * z^(i-m) * (z^k3 + z^k2 + z^k1 + 1).
		 */
		private BigInteger reduce(MyBigInteger c)
		{
			// The loop runs from the top bit down. Bits added by a replacement lie below i (k3 <
			// m), so they are reduced later.
			for (int i = c.bitLength() - 1; i >= m; i--)
			{
				if (c.testBit(i))
				{
					int s = i - m;
					c.flipBit(i);
					c.flipBit(s + k3);
					// For a trinomial k2 = k1 = 0, so only z^k3 and 1 are added.
					if (k2 != 0)
					{
						c.flipBit(s + k2);
						c.flipBit(s + k1);
					}
					c.flipBit(s);
				}
			}
			return c.getBigInteger();
		}

		@Override
		public ECFieldElement multiply(ECFieldElement b)
		{
			// Shift-and-add: the product collects b * z^i for every bit i set in this value.
			BigInteger a = x;
			MyBigInteger shifted = new MyBigInteger(b.toBigInteger());
			// The product's degree is below the sum of both bit lengths. Inputs need not be
			// reduced, since the result is reduced.
			MyBigInteger c = new MyBigInteger(0, a.bitLength() + shifted.bitLength());
			for (int i = 0; i < a.bitLength(); i++)
			{
				if (a.testBit(i)) c.xor(shifted);
				shifted.shiftLeft(1);
			}
			return create(reduce(c));
		}

		@Override
		public ECFieldElement square()
		{
			return multiply(this);
		}

		@Override
		public ECFieldElement invert()
		{
			// Extended Euclid for polynomials over GF(2), keeping u = g1 * x and v = g2 * x mod f.
			BigInteger u = reduce(new MyBigInteger(x));
			// The value is reduced first, so a stored multiple of f also counts as zero.
			if (u.signum() == 0)
				throw new ArithmeticException("Нулевой элемент поля не имеет обратного");
			BigInteger v = fieldPoly();
			BigInteger g1 = BigInteger.ONE;
			BigInteger g2 = BigInteger.ZERO;
			while (!u.equals(BigInteger.ONE))
			{
				// If u has the lower degree, u and v swap (and their multipliers g1, g2 with
				// them), so the shift is never negative.
				int j = u.bitLength() - v.bitLength();
				if (j < 0)
				{
					BigInteger t = u; u = v; v = t;
					t = g1; g1 = g2; g2 = t;
					j = -j;
				}
				u = u.xor(v.shiftLeft(j));
				g1 = g1.xor(g2.shiftLeft(j));
			}
			return create(reduce(new MyBigInteger(g1)));
		}

		/**
		 * Квадратный корень: x^(2^(m-1)), так как x^(2^m) = x в GF(2^m).
		 */
		@Override
		public ECFieldElement sqrt()
		{
			ECFieldElement r = this;
			// This takes m-1 squarings. For m = 163 that is 162.
			for (int i = 1; i < m; i++)
				r = r.square();
			return r;
		}

		/**
		 * След элемента: Tr(x) = x + x^2 + x^4 + ... + x^(2^(m-1)), равен 0 или 1.
		 */
		@Override
		public ECFieldElement trace()
		{
			ECFieldElement t = this;
			ECFieldElement r = this;
			for (int i = 1; i < m; i++)
			{
				t = t.square();
				r = r.add(t);
			}
			return r;
		}

		/**
		 * Наибольший общий делитель многочленов (значения не приводятся по модулю f).
		 */
		@Override
		public ECFieldElement gcd(ECFieldElement b)
		{
			BigInteger a = x;
			BigInteger c = b.toBigInteger();
			// When b is 0 this returns the value itself, unreduced.
			while (c.signum() != 0)
			{
				// a mod c by cancelling the top term of a until deg(a) < deg(c)
				while (a.bitLength() >= c.bitLength())
					a = a.xor(c.shiftLeft(a.bitLength() - c.bitLength()));
				BigInteger t = a; a = c; c = t;
			}
			return create(a);
		}

		/**
		 * Возведение элемента в степень e в поле (по модулю f).
		 */
		@Override
		public ECFieldElement power2mod(BigInteger e)
		{
			ECFieldElement r = create(BigInteger.ONE);
			// Square-and-multiply from the top bit. With e = 0 the result is 1.
			for (int i = e.bitLength() - 1; i >= 0; i--)
			{
				r = r.square();
				if (e.testBit(i)) r = r.multiply(this);
			}
			return r;
		}

		/**
		 * Решение уравнения z^2 + a*z = b.
		 *
		 * @return Один из корней z (второй - z + a) или <b>null</b>, если решений нет.
		 */
		@Override
		public ECFieldElement solveQuad(ECFieldElement a, ECFieldElement b)
		{
			// When a = 0 the equation is z^2 = b, which always has the one root sqrt(b).
			if (a.toBigInteger().signum() == 0)
				return b.sqrt();
			// z = a*t turns the equation into t^2 + t = c with c = b / a^2; m is odd, so the
			// half-trace c + c^4 + c^16 + ... + c^(2^(m-1)) is a root whenever one exists.
			ECFieldElement c = b.multiply(a.square().invert());
			ECFieldElement t = c;
			// For m = 163 this takes 81 steps, each adding c^(4^i).
			for (int i = 1; i <= (m - 1) / 2; i++)
				t = t.square().square().add(c);
			// If the half-trace does not satisfy t^2 + t = c, then Tr(c) = 1 and there is no root.
			if (!t.square().add(t).equals(c))
				return null;
			return t.multiply(a);
		}

		private BigInteger fieldPoly()
		{
			// This is f = z^m + z^k3 + z^k2 + z^k1 + 1. For a trinomial only z^m + z^k3 + 1 is
			// set.
			BigInteger f = BigInteger.ZERO.setBit(m).setBit(k3).setBit(0);
			if (k2 != 0) f = f.setBit(k2).setBit(k1);
			return f;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == this) return true;
			if (!(o instanceof F2m)) return false;
			F2m b = (F2m) o;
			// Values are compared as stored, not reduced, so two representations of one element
			// are unequal.
			return m == b.m && k3 == b.k3 && k2 == b.k2 && k1 == b.k1 && x.equals(b.x);
		}

		@Override
		public int hashCode()
		{
			return x.hashCode() ^ m;
		}
	}
}
