/*
 * Encodes a request for certificates by key identifier. toASN1Object packs up to three key ids
 * into a fixed 120-byte little-endian block and wraps it as an octet string inside a CMS
 * ContentInfo under id_iit_cmp_request. The constructors only collect and bound the ids, and all
 * layout work happens at encoding time. Any IO or buffer overflow failure during encoding is
 * rethrown as CCX509RuntimeException.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;

public class IITCMPCertRequest extends ASN1Encodable {
	public static final ASN1ObjectIdentifier id_iit_cmp_request = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");

	private Set<? extends KeyIdentifier> keyIdList;

	/**
	 * Bounds both collection constructors and fixes how many id slots and flags are written, which
	 * the hard-coded 120-byte buffer assumes; changing it without resizing the buffer makes
	 * encoding fail.
	 */
	private static final int MAX_KEYIDS_IN_REQUEST = 3;

	public IITCMPCertRequest(KeyIdentifier keyId) {
		Set<KeyIdentifier> keyIdList = new HashSet<KeyIdentifier>();
		keyIdList.add(keyId);
		this.keyIdList = keyIdList;
	}

	/**
	 * Duplicates collapse in the HashSet copy before the size check, so four entries of which two
	 * are equal pass with a size of three.
	 */
	public IITCMPCertRequest(Collection<? extends KeyIdentifier> keyIdList) {
		this.keyIdList = new HashSet<KeyIdentifier>(keyIdList);
		if (this.keyIdList.size() > MAX_KEYIDS_IN_REQUEST) {
			throw new IllegalArgumentException("Too many key identifiers: " + keyIdList.size());
		}
	}

	public IITCMPCertRequest(Set<? extends KeyIdentifier> keyIdList) {
		if (keyIdList.size() > MAX_KEYIDS_IN_REQUEST) {
			throw new IllegalArgumentException("Too many key identifiers: " + keyIdList.size());
		}
		// The given set is kept as is, not copied, so whatever it holds at encoding time is what
		// gets written.
		this.keyIdList = keyIdList;
	}

	@Override
	public DERObject toASN1Object() {
		try {
			// Fixed little-endian layout: header, three 32-byte key ids, three slot type flags.
			ByteBuffer buf = ByteBuffer.wrap(new byte[120]);
			// The sizes add up to exactly 120: 3 header ints (12 bytes), plus 3 × 32 id bytes
			// (96), plus 3 flag ints (12).
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(13);
			buf.putInt(0);
			buf.putInt(this.keyIdList.size());
			byte[] zeroId = new byte[32];
			// Slot order follows the set's iteration order, and the iterator advances only for
			// filled slots.
			Iterator<? extends KeyIdentifier> it = this.keyIdList.iterator();
			for (int idx = 0; idx < MAX_KEYIDS_IN_REQUEST; idx++) {
				if (idx < this.keyIdList.size()) {
					KeyIdentifier keyId = it.next();
					byte[] id;
					byte[] keyIdBytes = keyId.getBytes();
					if (keyIdBytes.length == 32) {
						id = keyIdBytes;
					} else {
						if (DebugHelper.debugging()) {
							DebugHelper.println(String.format("**Warning** - keyId has nonstandard length %d: %s.",
									keyIdBytes.length, keyId.toString()));
						}
						// Other lengths are fitted to 32 bytes: a 20-byte id fills the first 20
						// bytes and leaves the rest zero, while a 40-byte id keeps only its first
						// 32.
						id = new byte[32];
						int bytesToCopy = keyIdBytes.length < 32 ? keyIdBytes.length
								: 32;
						System.arraycopy(keyIdBytes, 0, id, 0, bytesToCopy);
					}
					buf.put(id);
				} else {
					buf.put(zeroId);
				}
			}
			for (int idx = 0; idx < MAX_KEYIDS_IN_REQUEST; idx++) {
				if (idx < this.keyIdList.size()) {
					buf.putInt(1);
				} else {
					buf.putInt(0);
				}
			}

			assert !buf.hasRemaining() : "Incomplete buffer";
			if (buf.hasRemaining())
				throw new IOException("IITCMPCertRequest: incomplete buffer.");

			byte[] contentBytes = buf.array();

			ContentInfo ci = new ContentInfo(id_iit_cmp_request, new DEROctetString(contentBytes));
			return ci.toASN1Object();
		} catch (IOException oops) {
			DebugHelper.println("IITCMPCertRequest: IO error: " + oops);
			DebugHelper.println(oops);
			throw new CCX509RuntimeException(
					"IITCMPCertRequest: помилка кодування запиту: " + oops.getLocalizedMessage(), oops);
		} catch (BufferOverflowException boe) {
			DebugHelper.println("IITCMPCertRequest: buffer overflowed: " + boe);
			DebugHelper.println(boe);
			throw new CCX509RuntimeException(
					"IITCMPCertRequest: помилка кодування запиту: " + boe.getLocalizedMessage(), boe);
		}
	}
}
