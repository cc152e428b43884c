/*
 * The kinds of key container offered in the generation dialog; each has a numeric id and a
 * localization key, which toString returns as the caption.
 */
package com.lorrivel.pcs.ui;

enum ContainerType {

    FILE(1, "fileOnDisk"),
    PKCS11P(2, "pkcsCompatibleDeviceP"),
    PKCS11A(3, "pkcsCompatibleDeviceA");
    
    private final int id;
    
    private final String text;
    
	ContainerType(final int aId, final String aCaption) {
		id = aId;
		text = aCaption;
	}
	
    @Override
    public String toString() {
    	return text;
    }
	
	public int getId() {
		return id;
	}
}
