/*
 * Holds identifiers of OCSP responses, either given directly or derived one per BasicOcspResponse
 * through OcspResponsesID. Its DER form nests the list inside a one-element outer SEQUENCE, and
 * the parsing constructor insists on exactly that shape.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Список идентификаторов OCSP-ответов.
 * 
 * @see OcspResponsesID
 */
public class OcspListID extends ASN1Encodable {

	private final ArrayList<OcspResponsesID> ocspResponses;

	public OcspListID(ArrayList<OcspResponsesID> ocspResponses) {
		// Copies the list, so the caller's list can change afterwards without affecting this
		// object.
		this.ocspResponses = new ArrayList<>(ocspResponses);
	}

	public OcspListID(Collection<BasicOcspResponse> ocspRespList)
			throws CCX509UnsupportedAlgorithmException {
		ocspResponses = new ArrayList<>();
		for (BasicOcspResponse ocspResp : ocspRespList) {
			// Deriving an ID may throw CCX509UnsupportedAlgorithmException, and the first such
			// failure aborts the whole constructor.
			OcspResponsesID ocspRespId = new OcspResponsesID(ocspResp);
			ocspResponses.add(ocspRespId);
		}
	}

	public OcspListID(BasicOcspResponse ocspResp)
			throws CCX509UnsupportedAlgorithmException {
		ocspResponses = new ArrayList<>();
		OcspResponsesID ocspRespId = new OcspResponsesID(ocspResp);
		ocspResponses.add(ocspRespId);
	}

	public OcspListID(ASN1Sequence seq) {
		// The outer sequence must hold exactly one element, the inner list. For example, SEQUENCE
		// { SEQUENCE { id1, id2 } } gives two responses, while an empty inner SEQUENCE gives an
		// empty list.
		if (seq.size() != 1)
			throw new IllegalArgumentException(
					"Неприпустима довжина послідовності у OcspListID: "
							+ seq.size());
		DEREncodable der = seq.getObjectAt(0);
		if (!(der instanceof ASN1Sequence)) {
			throw new IllegalArgumentException(
					"Неприпустимий формат OcspListID: " + der.getClass().getName());
		}
		ASN1Sequence seqResp = (ASN1Sequence) der;

		Enumeration<?> en = seqResp.getObjects();
		this.ocspResponses = new ArrayList<>();

		while (en.hasMoreElements()) {
			try {
				OcspResponsesID ocspRespID = OcspResponsesID
						.getInstance(en.nextElement());
				this.ocspResponses.add(ocspRespID);
			} catch (IllegalArgumentException e) {
				// Wraps the element error so the message shows that it came from a list element.
				throw new IllegalArgumentException(
						"Неприпустимий формат елементу OcspListID: "
								+ e.getLocalizedMessage(), e);
			}
		}
	}

	public Collection<? extends OcspResponsesID> getResponses() {
		// Returns the internal list, not a copy.
		return this.ocspResponses;
	}

	/**
	 * Возвращает экземпляр OcspListID.
	 */
	public static OcspListID getInstance(Object o) {
		if ((null == o) || (o instanceof OcspListID))
			return (OcspListID) o;
		if (o instanceof ASN1Sequence)
			return new OcspListID((ASN1Sequence) o);
		throw new IllegalArgumentException(
				"OcspListID: непідтримуваний об'єкт у фабриці: "
						+ o.getClass().getName());
	}

	/**
	 * OCSPListID ::= SEQUENCE {
	 * 	ocspResponses SEQUENCE OF OcspResponsesID }
	 */
	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (OcspResponsesID ocspRespID : ocspResponses) {
			v.add(ocspRespID);
		}
		// The double wrapping produces the one-element outer shape that the parsing constructor
		// requires.
		return new DERSequence(new DERSequence(v));
	}
}
