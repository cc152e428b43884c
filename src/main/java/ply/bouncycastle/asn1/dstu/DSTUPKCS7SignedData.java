package ply.bouncycastle.asn1.dstu;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;

/**
 * PKCS#7 signed data (a ContentInfo of type signedData) parsed from its DER encoding.
 */
public class DSTUPKCS7SignedData {

	private final ContentInfo contentInfo;

	/**
	 * @throws IOException if data is not DER
	 * @throws IllegalArgumentException if data is not a ContentInfo holding SignedData
	 */
	public DSTUPKCS7SignedData(byte[] data) throws IOException {
		contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(data));
		// Anything other than signedData is rejected before the content is parsed.
		if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
			throw new IllegalArgumentException("Не підписані дані: " + contentInfo.getContentType());
		}
		// Parsed only to check that the content is SignedData; the result is not kept.
		SignedData.getInstance(contentInfo.getContent());
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}
}
