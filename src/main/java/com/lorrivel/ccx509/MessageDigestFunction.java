package com.lorrivel.ccx509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.DigestInfo;

public interface MessageDigestFunction {

	/**
	 * Обчислює геші за переданими алгоритмами гешування.
	 * 
	 * @param digestInfoData DER-закодована послідовність ідентифікаторів алгоритмів гешування.
	 * @return DER-закодована послідовність структур {@link DigestInfo}.
	 */
	public byte[] digest(byte[] digestInfoData) throws IOException;
	
	/**
	 * Обчислює геші для кожного з переданих ідентифікаторів алгоритмів гешування.
	 * 
	 * @param digestAlgorithmIdentifiers DER-закодовані ідентифікатори алгоритмів гешування.
	 * @return DER-закодовані структури {@link DigestInfo}.
	 * @throws IOException помилка у форматі даних.
	 */
	public default Collection<byte[]> digest(Collection<byte[]> digestAlgorithmIdentifiers) throws IOException {
		
		// Each identifier is parsed and wrapped in one DER sequence, so the results come back in a
		// single call to digest(byte[]).
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (byte[] encoded : digestAlgorithmIdentifiers) {
			ASN1Object o = ASN1Object.fromByteArray(encoded);
			v.add(o);
		}
		ASN1Sequence seq = new DERSequence(v);
		
		byte[] algIdBytes = seq.getDEREncoded();
		byte[] digestResultBytes = digest(algIdBytes);
		try {
			// A response that is not a sequence becomes IOException, so callers see only one
			// exception type.
			seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(digestResultBytes));
			if (null == seq) {
				throw new IOException("Помилка у форматі результату гешування (seq).");
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Помилка у форматі результату гешування: " + e.getLocalizedMessage(), e);
		}
				
		ArrayList<byte[]> digestInfoList = new ArrayList<byte[]>();
		
		int index = 0;
		// Output keeps the order of the response sequence; any malformed element aborts the whole
		// call rather than being skipped.
		while (index < seq.size()) {
			try {
				DigestInfo digestInfo = DigestInfo.getInstance(seq.getObjectAt(index));
				if (null == digestInfo) {
					throw new IOException("Помилка у форматі результату гешування.");
				}
				// Each DigestInfo is re-encoded in DER, whatever encoding the response used.
				digestInfoList.add(digestInfo.getDEREncoded());
				++index;
			} catch (IllegalArgumentException e) {
				throw new IOException("Помилка у форматі результату гешування: " + e.getLocalizedMessage(), e);
			}
		}
		
		return digestInfoList;
	}

}
