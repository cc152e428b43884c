package com.lorrivel.DSTU4145Core.math.ec;

/**
 * Class holding precomputation data for the WTNAF (Window
 * <code>&#964;</code>-adic Non-Adjacent Form) algorithm.
 */
class WTauNafPreCompInfo
    implements PreCompInfo
{

	/**
	 * Array holding the precomputed <code>ECPoint</code>s used for the Window
	 * <code>&#964;</code>-adic Non-adjacent form
	 * algorithm.
	 */
	private ECPoint.F2m[] preComp = null;

	/**
	 * @param preComp the precomputed <code>ECPoints</code> for the WTNAF algorithm.
	 */
	WTauNafPreCompInfo(
			ECPoint.F2m[] preComp)
	{
		// The array is stored as given, without a copy.
		this.preComp = preComp;
	}

	/**
	 * @return the array holding the precomputed <code>ECPoints</code>
	 * used for the WTNAF algorithm.
	 */
	protected ECPoint.F2m[] getPreComp()
	{
		return preComp;
	}
}
