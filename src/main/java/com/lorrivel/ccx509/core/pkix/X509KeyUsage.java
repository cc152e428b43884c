/*
 * Models the X.509 key usage bits as a boolean array indexed by the constants below. Constructors
 * fill the array from flags, from a BouncyCastle KeyUsage bit string, or from lists of indexes.
 * The enabled methods test the array, and toASN1Object packs it back into a KeyUsage value. An
 * index past the array's end counts as enabled, so the empty array made from null input permits
 * every usage.
 */
package com.lorrivel.ccx509.core.pkix;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.x509.KeyUsage;

public class X509KeyUsage extends ASN1Encodable {
	
	public final static int digitalSignature = 0;
	public final static int contentCommitment = 1;
	public final static int keyEncipherment = 2;
	public final static int dataEncipherment = 3;
	public final static int keyAgreement = 4;
	public final static int keyCertSign = 5;
	public final static int cRLSign = 6;
	public final static int encipherOnly = 7;
	public final static int decipherOnly = 8;
	
	/**
	 * Index i means usage i. The length is 0 only for the two null-input constructors, and 9 or
	 * more otherwise.
	 */
	private final boolean[] keyUsage;
	
	private static final String[] keyUsageNames = new String[] {
		"digitalSignature",
		"contentCommitment",
		"keyEncipherment",
		"dataEncipherment",
		"keyAgreement",
		"keyCertSign",
		"cRLSign",
		"encipherOnly",
		"decipherOnly",
	};
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{ ");
		
		boolean needComma = false;
		for (int i = 0; i < keyUsage.length; i++) {
			if (keyUsage[i]) {
				if (needComma) {
					sb.append(", ");
				}
				// Bits beyond the nine named ones print as their index, so bit 10 prints as "10".
				if (i < keyUsageNames.length) {
					sb.append(keyUsageNames[i]);
				}
				else {
					sb.append(Integer.toUnsignedString(i));
				}
				needComma = true;
			}
		}
		sb.append(" }");
		
		return sb.toString();
	}
	
	public X509KeyUsage() {
		keyUsage = new boolean[9];
	}
	public X509KeyUsage(X509KeyUsage right) {
		keyUsage = right.keyUsage.clone();
	}
	public X509KeyUsage(boolean[] keyUsage) {
		if (null == keyUsage) {
			this.keyUsage = new boolean[0];
			return;
		}
		// Shorter input is padded with false up to nine slots, and longer input keeps its full
		// length.
		int length = (keyUsage.length > 9) ? keyUsage.length : 9;
		this.keyUsage = new boolean[length];
		for (int i = 0; i < keyUsage.length; i++) {
			this.keyUsage[i] = keyUsage[i];
		}
	}
	public X509KeyUsage(KeyUsage keyUsage) {
		if (null == keyUsage) {
			this.keyUsage = new boolean[0];
			return;
		}
		byte[] bytes = keyUsage.getBytes();
		// For example, two bytes with 7 pad bits give 16 - 7 = 9 bits, which reaches decipherOnly.
		int bitLength = bytes.length * 8 - keyUsage.getPadBits();
		
		this.keyUsage = new boolean[bitLength < 9 ? 9 : bitLength];
		for (int i = 0; i != bitLength; i++) {
			// Bits are read most significant first within byte i / 8. For i = 8 this tests mask
			// 0x80 of the second byte.
			this.keyUsage[i] = (bytes[(i / 8)] & (0x80 >>> (i % 8))) != 0;
		}
	}
	public X509KeyUsage(int... usages) {
		
		int length = 0;
		for (int i = 0; i < usages.length; i++) {
			// The length becomes the largest index plus one, so usages (2, 11) give 12 slots. A
			// duplicate index just sets the same slot again.
			if (usages[i] >= length) {
				length = usages[i] + 1;
			}
		}
		if (length < 9) length = 9;
		
		keyUsage = new boolean[length];
		for (int i = 0; i < usages.length; i++) {
			keyUsage[usages[i]] = true;
		}
	}
	
	public boolean enabled(int usage) {
		if (null == keyUsage) return true;
		// An index outside the array is treated as allowed, not as absent.
		if (usage >= keyUsage.length) return true;
		return keyUsage[usage];
	}
	
	public boolean[] getUsage() { return keyUsage; }
	
	public boolean enabled(X509KeyUsage usages) {
		if (null == usages || null == keyUsage) {
			return true;
		}
		// Every usage set in the argument must be enabled here. A set slot beyond this array's
		// length passes, because enabled(int) returns true for it.
		for (int i = 0; i < usages.keyUsage.length; i++) {
			if (usages.keyUsage[i] && !enabled(i)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An empty argument list returns true here, while enabledAnyOf returns false for the same
	 * input.
	 */
	public boolean enabled(int... usages) {
		for (int i = 0; i < usages.length; i++) {
			if (!enabled(usages[i])) {
				return false;
			}
		}
		return true;
	}
	
	public boolean enabledAnyOf(int... usages) {
		for (int i = 0; i < usages.length; i++) {
			if (enabled(usages[i])) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public DERObject toASN1Object() {
		
		// For example, digitalSignature (i = 0) sets int bit 7, and decipherOnly (i = 8) sets bit
		// 8 + 7 - 0 = 15.
		int usages = 0;
		for (int i = 0; i < keyUsage.length; i++) {
			if (keyUsage[i]) {
				// Index i maps to the KeyUsage int layout: byte i / 8, most significant bit first.
				// Indexes of 32 or more wrap around because of how int shifts work.
				usages |= 1 << ((i / 8) * 8 + 7 - (i % 8));
			}
		}
		
		KeyUsage keyUsage = new KeyUsage(usages);
		return keyUsage.toASN1Object();
	}
}
