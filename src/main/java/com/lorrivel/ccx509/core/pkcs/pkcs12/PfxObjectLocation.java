package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.List;

/**
 * Location of an object in the PKCS#12 structure: the SafeContents and the SafeBag that hold it.
 * Both are null for an object that is not yet written to any SafeContents.
 */
public class PfxObjectLocation
{
	protected SafeContents owningSafeContents;
	protected SafeBag owningSafeBag;

	/**
	 * Create new location.
	 * @param owningSafeContents SafeContents that holds the bag, or null.
	 * @param owningSafeBag SafeBag that holds the object, or null.
	 */
	public PfxObjectLocation( SafeContents owningSafeContents, SafeBag owningSafeBag )
	{
		this.owningSafeContents = owningSafeContents;
		this.owningSafeBag = owningSafeBag;
	}

	public SafeContents getOwningSafeContents()
	{
		return owningSafeContents;
	}

	public SafeBag getOwningSafeBag()
	{
		return owningSafeBag;
	}

	/**
	 * Put the object into the given SafeContents within the given bag. A bag held before in the
	 * same SafeContents is replaced at its place; otherwise the old bag is taken out of its
	 * SafeContents and the new one is appended.
	 * @param safeContents SafeContents that is to hold the bag.
	 * @param safeBag SafeBag that is to hold the object.
	 */
	public void setLocation( SafeContents safeContents, SafeBag safeBag )
	{
		List<SafeBag> bagList = safeContents.getBagList();
		int index = -1;
		// A bag can be replaced in place only when the object already sits in this very
		// SafeContents. Bags are matched by identity, not by content.
		if ( safeContents == owningSafeContents && null != owningSafeBag )
			index = indexOfBag( bagList, owningSafeBag );
		if ( index >= 0 )
			bagList.set( index, safeBag );
		else
		{
			// The old bag is taken out of its former SafeContents first. The location fields are
			// reassigned below, whatever removeFromPfx returns.
			removeFromPfx();
			// This keeps the same bag instance from being listed twice when it is already in the
			// target list.
			if ( indexOfBag( bagList, safeBag ) < 0 )
				bagList.add( safeBag );
		}
		this.owningSafeContents = safeContents;
		this.owningSafeBag = safeBag;
	}

	/**
	 * Take the bag of the object out of its SafeContents.
	 * @return false when the bag was not found in its SafeContents; true when it was taken out or
	 *         when the object was not in any SafeContents.
	 */
	public boolean removeFromPfx()
	{
		// The object counts as not placed. When owningSafeContents is null, owningSafeBag keeps
		// its value.
		if ( null == owningSafeContents || null == owningSafeBag )
		{
			owningSafeContents = null;
			return true;
		}
		List<SafeBag> bagList = owningSafeContents.getBagList();
		int index = indexOfBag( bagList, owningSafeBag );
		// The bag was not found, so both fields are left unchanged.
		if ( index < 0 )
			return false;
		bagList.remove( index );
		owningSafeContents = null;
		owningSafeBag = null;
		return true;
	}

	// Bags are compared by identity: two bags with equal content are different entries.
	private static int indexOfBag( List<SafeBag> bagList, SafeBag bag )
	{
		for ( int index = 0; index < bagList.size(); index++ )
			if ( bagList.get( index ) == bag )
				return index;
		return -1;
	}
}
