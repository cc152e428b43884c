/*
 * Records the revocation-check outcome for one certificate (valid, revoked or unknown), along with
 * the revocation reason and date, OCSP timestamps and the CRL identifiers a responder may attach.
 * Two factory methods build results without any response: one for assumed-valid and one for
 * undeterminable. The public constructor decodes a BasicOcspResponse: it finds the single response
 * for the certificate, maps its status tag, and reads the optional id-pkix-ocsp-crl extension. All
 * fields are final except the set of certificates used for the check, which callers attach
 * afterwards.
 */
package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.ocsp.CertStatus;
import ply.bouncycastle.asn1.ocsp.CrlID;
import ply.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import ply.bouncycastle.asn1.ocsp.RevokedInfo;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class CCX509CertificateStatus {

	/**
	 * Three-way outcome; each is_ method tests for one value.
	 */
	enum CertResult {

		UNKNOWN, REVOKED, VALID
	}

	private final CertResult certCheckResult;
	protected final CCX509Certificate cert; // сертифiкат, до якого вiдносять статус
	private final String crl_url; // URL CRL
	private final BigInteger crl_serial; // серiйний номер CRL
	private final Date crl_time; // дата-час CRL

	private final Date revocation_date; /*
										 * дата часу вiдкликання сертифiката -
										 * null якщо сертифiкат дiйсний
										 */
	private final CRLReason reason; /*
									 * причина вiдкликання - null якщо сертифiкат
									 * дiйсний
									 */
	private final BasicOcspResponse basicResponse; /* базова відповідь OCSP */
	private final Date producedAtTime; /* дата-часу відповіді PRODUCEDAT */
	private final Date thisUpdate; /* дата-часу відповіді THISUPDATE */
	private final Date nextUpdate; /* дата-часу відповіді NEXTUPDATE */
	/**
	 * Certificates involved in the check; this stays null until setRevCheckCertificates is called.
	 */
	private Set<CCX509Certificate> revCheckCertificates;

	/**
	 * Copies the argument into a LinkedHashSet, which drops duplicates while keeping the caller's
	 * order, so later changes to the argument do not affect this status. A null collection throws
	 * NullPointerException.
	 */
	public void setRevCheckCertificates(Collection<? extends CCX509Certificate> certificates) {
		this.revCheckCertificates = new LinkedHashSet<CCX509Certificate>(certificates);
	}

	/**
	 * Returns an empty set when nothing was attached, and otherwise a read-only view of the stored
	 * set.
	 */
	public Set<? extends CCX509Certificate> getRevCheckCertificates() {

		if (null == revCheckCertificates) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(revCheckCertificates);
	}

	/**
	 * Builds a new object on each call from the stored reason and date. For a valid or unknown
	 * status both are null, so its reason code reads as 0.
	 */
	public CCX509RevokedInfo getRevokedInfo() {

		if (null != reason) {
			return new CCX509RevokedInfo(reason, revocation_date);
		} else {
			return new CCX509RevokedInfo(null, revocation_date);
		}
	}

	/**
	 * Marks the certificate VALID without any response, leaving thisUpdate, nextUpdate and all CRL
	 * fields null.
	 */
	public static CCX509CertificateStatus getUnverifiedButValidStatus(CCX509Certificate cert) {
		return new CCX509CertificateStatus(cert, true);
	}

	/**
	 * Gives status UNKNOWN with no response data.
	 */
	public static CCX509CertificateStatus getCannotDetermineStatus(CCX509Certificate cert) {
		return new CCX509CertificateStatus(cert);
	}

	public BasicOcspResponse getOcspResponse() {
		return basicResponse;
	}

	public CCX509Certificate get_cert() {
		return cert;
	}

	public boolean is_successful() {
		return certCheckResult == CertResult.VALID;
	}

	public boolean is_revoked() {
		return certCheckResult == CertResult.REVOKED;
	}

	public boolean is_unknown() {
		return certCheckResult == CertResult.UNKNOWN;
	}

	public String get_crl_url() {
		return crl_url;
	}

	public Date get_revocation_date() {
		return revocation_date;
	}

	/**
	 * Returns 0 when no reason is stored, which is also the code for unspecified.
	 */
	public int get_revocation_reason() {
		return reason != null ? reason.getValue().intValue() : 0;
	}

	public BigInteger get_crl_serial() {
		return crl_serial;
	}

	public Date get_crl_time() {
		return crl_time;
	}

	public Date getThisUpdate() {
		return this.thisUpdate;
	}

	public Date getNextUpdate() {
		return this.nextUpdate;
	}

	public Date getProduceAt() {
		return this.producedAtTime;
	}

	/**
	 * producedAtTime is the local creation time here, not a responder time.
	 */
	private CCX509CertificateStatus(CCX509Certificate cert) {

		this.cert = cert;

		this.thisUpdate = null;
		this.nextUpdate = null;
		this.producedAtTime = new Date();

		certCheckResult = CertResult.UNKNOWN;
		this.reason = null;
		this.crl_url = null;
		this.crl_serial = null;
		this.crl_time = null;
		this.revocation_date = null;
		this.basicResponse = null;
	}

	/**
	 * The flag only selects this overload; its value is ignored and the result is always VALID.
	 */
	private CCX509CertificateStatus(CCX509Certificate cert, boolean flag) {

		this.cert = cert;

		this.thisUpdate = null;
		this.nextUpdate = null;
		this.producedAtTime = new Date();

		certCheckResult = CertResult.VALID;
		this.reason = null;
		this.crl_url = null;
		this.crl_serial = null;
		this.crl_time = null;
		this.revocation_date = null;
		this.basicResponse = null;
	}

	/**
	 * Throws only for an unparseable thisUpdate or nextUpdate; a bad revocation date or a bad CRL
	 * extension is logged or dropped instead.
	 */
	public CCX509CertificateStatus(CCX509Certificate cert, BasicOcspResponse basicResp)
			throws CCX509InvalidFormatException {

		this.cert = cert;

		this.basicResponse = basicResp;
		this.producedAtTime = basicResp.getProducedAt();

		// A lookup failure is handled the same as an absent entry, so the status becomes UNKNOWN
		// rather than an error.
		SingleResponse rs = null;
		try {
			rs = basicResp.getResponseForCert(cert);
		} catch (CCX509OCSPException e) {
			rs = null;
		}

		// OCSP-відповідь не містить даних про сертифікат - статус невідомий
		if (null == rs) {

			certCheckResult = CertResult.UNKNOWN;

			// Java requires every final field to be assigned on each path before returning, hence
			// the explicit nulls on this early exit.
			this.reason = null;
			this.crl_url = null;
			this.crl_serial = null;
			this.crl_time = null;
			this.revocation_date = null;

			this.thisUpdate = null;
			this.nextUpdate = null;
			return;
		}

		CertStatus cert_status = rs.getCertStatus(); // тег
		DERGeneralizedTime derThisUpdate = rs.getThisUpdate(); // thisUpdate
		DERGeneralizedTime derNextUpdate = rs.getNextUpdate(); // nextUpdate

		// проверка thisUpdate

		try {
			// A parse failure here aborts construction; nextUpdate is optional and stays null when
			// absent.
			this.thisUpdate = derThisUpdate.getDate();
		} catch (ParseException e) {
			throw new CCX509InvalidFormatException(String.format("Помилка у форматі thisUpdate (%s): %s",
					derThisUpdate.getTimeString(), e.getLocalizedMessage()), e);
		}

		// проверка nextUpdate

		try {
			if (null != derNextUpdate) {
				this.nextUpdate = derNextUpdate.getDate();
			} else {
				this.nextUpdate = null;
			}
		} catch (ParseException e) {
			throw new CCX509InvalidFormatException(String.format("Помилка у форматі nextUpdate (%s): %s",
					derNextUpdate.getTimeString(), e.getLocalizedMessage()), e);
		}

		// GOOD
		if (0 == cert_status.getTagNo()) {

			certCheckResult = CertResult.VALID;

			this.reason = null;
			this.revocation_date = null;
		} else
		// REVOKED
		if (1 == cert_status.getTagNo()) {

			RevokedInfo ri = (RevokedInfo) cert_status.getStatus();

			CRLReason reason = ri.getRevocationReason();
			// A revoked entry without a reason is recorded as unspecified (code 0), so reason is
			// never null on this path.
			this.reason = reason != null ? reason : new CRLReason(CRLReason.unspecified);

			// Reason removeFromCRL (code 8) makes the result VALID but keeps the reason and
			// revocation date; any other reason, such as keyCompromise (1), gives REVOKED.
			if (get_revocation_reason() == CRLReason.removeFromCRL) {

				// видалений із CRL - вважається дійсним
				certCheckResult = CertResult.VALID;

			} else {
				certCheckResult = CertResult.REVOKED;
			}

			Date revocation_date = null;
			try {
				// An absent or unparseable revocation time is logged and stored as null rather
				// than failing the whole status.
				revocation_date = ri.getRevocationTime().getDate();
			} catch (NullPointerException | ParseException e) {
				DebugHelper.println("Invalid ocsp revocation date format: " + e.getLocalizedMessage());
				revocation_date = null;
			}
			this.revocation_date = revocation_date;
		} else {
			// Any tag other than 0 or 1 falls through to UNKNOWN.
			certCheckResult = CertResult.UNKNOWN;

			this.reason = null;
			this.revocation_date = null;
		}

		CrlID crl_id = null;

		// попытка получить CrlID
		X509Extensions extensions = rs.getSingleExtensions();
		// The CRL fields come only from the id-pkix-ocsp-crl single-response extension; if it is
		// missing or malformed, all three stay null.
		if (null != extensions) {

			X509Extension ext = extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl);

			if (null != ext) {

				try {
					/*
					 * id-pkix-ocsp-crl { id-pkix-ocsp 3 } CrlID ::= SEQUENCE {
					 * crlUrl [0] EXPLICIT IA5String OPTIONAL, crlNum [1]
					 * EXPLICIT INTEGER OPTIONAL, crlTime [2] EXPLICIT
					 * GeneralizedTime OPTIONAL }
					 */
					crl_id = new CrlID((ASN1Sequence) X509Extension.convertValueToObject(ext));
				} catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
					// A malformed extension is logged and ignored, which leaves crl_id null.
					DebugHelper.print("Invalid id-pkix-ocsp-crl extension format: " + e.getLocalizedMessage());
				}
			}
		}

		// если CrlID получен
		if (null != crl_id) {

			// crlNum

			DERInteger crl_num = crl_id.getCrlNum();
			if (null != crl_num) {
				// getPositiveValue reads the CRL number as an unsigned value.
				this.crl_serial = crl_num.getPositiveValue();
			} else {
				this.crl_serial = null;
			}

			// crlTime

			DERGeneralizedTime crl_time = crl_id.getCrlTime();
			if (null != crl_time) {

				Date d;
				try {
					d = crl_time.getDate();
				} catch (ParseException e) {
					// An unparseable CRL time is silently dropped, unlike thisUpdate, which
					// throws.
					d = null;
				}
				this.crl_time = d;
			} else {
				this.crl_time = null;
			}

			// crlUrl

			DERIA5String crl_url = crl_id.getCrlUrl();
			if (null != crl_url) {
				this.crl_url = crl_url.getString();
			} else {
				this.crl_url = null;
			}
		} else {
			this.crl_url = null;
			this.crl_serial = null;
			this.crl_time = null;
		}
	}

}
