package com.lorrivel.DSTU4145Core.math.ec;

import java.math.BigInteger;

/**
 * Interface for classes encapsulating a point multiplication algorithm
 * for {@link ECPoint}s.
 */
interface ECMultiplier {
	/**
	 * Multiplies the <code>ECPoint p</code> by <code>k</code>, i.e.
	 * <code>p</code> is added <code>k</code> times to itself.
	 * @param p The {@link ECPoint} to be multiplied.
	 * @param k The factor by which <code>p</code> is multiplied.
	 * @param c Precomputation data for the multiplication.
	 * @return <code>p</code> multiplied by <code>k</code>.
	 */
	ECPoint multiply(ECPoint p, BigInteger k,PreCompInfo c);
}
