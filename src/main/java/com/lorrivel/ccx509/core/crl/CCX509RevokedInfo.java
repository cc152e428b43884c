/*
 * Holds a certificate's revocation reason and date, taken from a CRL entry, an OCSP RevokedInfo or
 * directly supplied values, and renders them as a Ukrainian message. Only the CRL-entry
 * constructor keeps the entry itself. It always sets a non-null reason, falling back to
 * unspecified. The other two constructors may store a null reason, which reads as code 0.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.text.ParseException;
import java.util.Date;

import ply.bouncycastle.asn1.ASN1Enumerated;
import ply.bouncycastle.asn1.DEREnumerated;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class CCX509RevokedInfo {
	private Date revocation_date;
	private CRLReason reason;

	/**
	 * Set only by the CRL-entry constructor; null for the other two.
	 */
	protected TBSCertList.CRLEntry crl_entry;

	public CCX509RevokedInfo(TBSCertList.CRLEntry crlentry) {

		this.crl_entry = crlentry;
		this.revocation_date = crlentry.getRevocationDate().getDate();

		X509Extensions extensions = crlentry.getExtensions();
		if (null != extensions) {

			X509Extension ext = extensions.getExtension(X509Extension.reasonCode);
			if (null != ext) {

				try {
					// First tries the parsed extension value as an enumeration, then builds one
					// from the extension's raw octets. Any failure in either step, or a missing
					// extension, gives unspecified.
					try {
						ASN1Enumerated en = (ASN1Enumerated) ext.getParsedValue();
						reason = new CRLReason(en);
					} catch (ClassCastException e) {
						DEREnumerated en = new DEREnumerated(ext.getValue().getOctets());
						reason = new CRLReason(en);
					}
				} catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
					reason = new CRLReason(CRLReason.unspecified);
				}
			} else {
				reason = new CRLReason(CRLReason.unspecified);
			}
		} else {
			reason = new CRLReason(CRLReason.unspecified);
		}
	}

	public CCX509RevokedInfo(CRLReason reason, Date revocation_date) {
		this.reason = reason;
		this.revocation_date = revocation_date;
	}

	public CCX509RevokedInfo(RevokedInfo ri) throws CCX509InvalidFormatException {

		try {
			this.revocation_date = ri.getRevocationTime().getDate();
			// An OCSP response may omit the reason, which leaves reason null.
			this.reason = ri.getRevocationReason();
		} catch (ParseException e) {
			// The parse error is not attached as a cause, so callers see only this message.
			throw new CCX509InvalidFormatException("Неприпустимий формат дати відклику сертифіката.");
		}
	}

	public TBSCertList.CRLEntry get_crl_entry() {
		return crl_entry;
	}

	public Date getRevocationDate() {
		return revocation_date;
	}

	/**
	 * Returns 0 when reason is null, the same code as unspecified.
	 */
	public int getRevocationReason() {
		return reason != null ? reason.getValue().intValue() : 0;
	}

	@Override
	public String toString() {
		// Maps each listed reason constant to Ukrainian text. A code with no case, such as 7,
		// prints as "код відкликання 7".
		int reasonCode = getRevocationReason();
		String sReason;
		switch(reasonCode) {
		case CRLReason.unspecified:
			sReason = "причину відкликання не зазначено";
			break;
		case CRLReason.keyCompromise:
			sReason = "компрометація особистого ключа";
			break;
		case CRLReason.cACompromise:
			sReason = "компрометація особистого ключа ЦСК";
			break;
		case CRLReason.affiliationChanged:
			sReason = "зміна власника";
			break;
		case CRLReason.superseded:
			sReason = "сертифікат був замінений новим";
			break;
		case CRLReason.cessationOfOperation:
			sReason = "припинення операцій з сертифікатом";
			break;
		case CRLReason.certificateHold:
			sReason = "дію сертифікату призупинено";
			break;
		case CRLReason.removeFromCRL:
			sReason = "видалений із списку (розблокован)";
			break;
		case CRLReason.privilegeWithdrawn:
			sReason = "відкликання повноважень";
			break;
		case CRLReason.aACompromise:
			sReason = "компрометація";
			break;
		default:
			sReason = "код відкликання " + reasonCode;
		}
		// The date text comes from X509CertHelper; a null date from the OCSP or direct
		// constructors is passed to it unchanged.
		String dateStr = X509CertHelper.getCertDateText(revocation_date);
		String s = String.format("Використання сертифіката заборонено %s. Причина: %s.", dateStr, sReason);
		return s;
	}

}
