package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.IDsEmbedTimestampVerifyResult;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The type Ds verify result.
 */
class DSVerifyResult implements IDsVerifyResult {
	/**
	 * The Is valid.
	 */
	boolean isValid;
	/**
	 * The Is untrusted valid.
	 */
	boolean isUntrustedValid;
	/**
	 * The Status.
	 */
	ETaskResultStatus status;
	/**
	 * The Failure cause.
	 */
	String failureCause;
	/**
	 * The Signer cert info.
	 */
	CCX509CertificateInfo signerCertInfo;
	/**
	 * The Signing date time.
	 */
	Date signingDateTime;
	/**
	 * The Content ts verify result.
	 */
	DsEmbedTimestampVerifyResult contentTsVerifyResult;
	/**
	 * The Signature ts verify result.
	 */
	List<DsEmbedTimestampVerifyResult> signatureTsVerifyResult =
			new ArrayList<>();
	/**
	 * The Signature type.
	 */
	String signatureType;
	/**
	 * The Signature format.
	 */
	String signatureFormat;
	/**
	 * The Signature image data.
	 */
	String signatureImageData;
	/**
	 * The Signature algorithm oid.
	 */
	String signatureAlgorithmOid;

	/**
	 * Instantiates a new Ds verify result.
	 */
	DSVerifyResult() {
		// A new result starts invalid, with status UNIDENTIFIED and an empty, non-null failure
		// cause, until a process method or setter changes it.
		super();
		this.isValid = false;
		this.isUntrustedValid = false;
		this.status = ETaskResultStatus.UNIDENTIFIED;
		this.failureCause = "";
	}

	/**
	 * Process signer info.
	 *
	 * @param aSignerInfo           the a signer info
	 * @param forceVerifyTimestamps the force verify timestamps
	 * @throws CCX509CertificateLoadException         the ccx 509 certificate load exception
	 * @throws CCX509InvalidSignatureFormatException the ccx 509 invalid signature format exception
	 */
	void processSignerInfo(
			final CCX509SignerInfo aSignerInfo,
			final boolean forceVerifyTimestamps)
			throws CCX509CertificateLoadException,
			CCX509InvalidSignatureFormatException {
		// Unpacks the signer info and delegates. Its certificate-load and format exceptions come
		// from these getter calls, not from the overload it calls.
		processSignerInfo(
				aSignerInfo.get_signing_time(),
				aSignerInfo.get_signing_certificate_info(),
				aSignerInfo.getSignatureTimestamps(),
				aSignerInfo.getContentTimestamp(),
				forceVerifyTimestamps,
				aSignerInfo.getSignatureAlgOid());
	}

	/**
	 * Process signer info.
	 *
	 * @param aSigningDateTime       the a signing date time
	 * @param aSignerCertInfo        the a signer cert info
	 * @param aSignatureTimestamps   the a signature timestamps
	 * @param aContentTimestamp      the a content timestamp
	 * @param forceVerifyTimestamps  the force verify timestamps
	 * @param aSignatureAlgorithmOid the a signature algorithm oid
	 */
	void processSignerInfo(
			final Date aSigningDateTime,
			final CCX509CertificateInfo aSignerCertInfo,
			final Collection<? extends CCX509Timestamp> aSignatureTimestamps,
			final CCX509Timestamp aContentTimestamp,
			final boolean forceVerifyTimestamps,
			final String aSignatureAlgorithmOid) {
		// Validity, status and failure cause are left untouched here, so the caller sets them
		// separately.
		this.signerCertInfo = aSignerCertInfo;
		this.signingDateTime = aSigningDateTime;
		// A missing content timestamp leaves the result empty, which getContentTsVerifyResult
		// reports as an empty Optional.
		if (aContentTimestamp == null) {
			this.contentTsVerifyResult = null;
		} else {
			this.contentTsVerifyResult = new DsEmbedTimestampVerifyResult(
					aContentTimestamp,
					forceVerifyTimestamps);
		}

		// The list is replaced rather than appended to, so calling this twice does not duplicate
		// timestamps. Null entries are dropped, and a null collection itself throws.
		this.signatureTsVerifyResult = new ArrayList<>();
		aSignatureTimestamps.stream().filter(Objects::nonNull).forEach(
				t -> this.signatureTsVerifyResult.add(
						new DsEmbedTimestampVerifyResult(t, forceVerifyTimestamps)));

		this.signatureAlgorithmOid = aSignatureAlgorithmOid;
	}

	/**
	 * Process archive timestamp.
	 *
	 * @param aArchiveTimestamp the a archive timestamp
	 * @param forceVerify       the force verify
	 * @throws CCX509CertificateLoadException         the ccx 509 certificate load exception
	 * @throws CCX509InvalidSignatureFormatException the ccx 509 invalid signature format exception
	 */
	void processArchiveTimestamp(
			final CCX509Timestamp aArchiveTimestamp, final boolean forceVerify)
			throws CCX509CertificateLoadException,
			CCX509InvalidSignatureFormatException {
		// Turns this result into one describing an archive timestamp alone. Validity and status
		// come from that timestamp, the signer certificate from the timestamp's own signer, and
		// the date from its creation time.
		final DsEmbedTimestampVerifyResult archiveTimeStampResult =
				new DsEmbedTimestampVerifyResult(aArchiveTimestamp, forceVerify);

		this.isValid = archiveTimeStampResult.isValid();
		// Any timestamp that is not a failure maps to SUCCESS, whatever its validity.
		this.status = archiveTimeStampResult.isFailure() ? ETaskResultStatus.FAILURE
				: ETaskResultStatus.SUCCESS;
		this.failureCause = "";
		this.signerCertInfo = aArchiveTimestamp.getSignerInfo()
				.get_signing_certificate_info();
		this.signingDateTime = archiveTimeStampResult.getCreatedDateTime();
		this.signatureFormat = "ARCHIVE_TIMESTAMP";
		this.signatureType = "ARCHIVE_TIMESTAMP";
	}

	@Override
	public boolean isValid() {
		return this.isValid;
	}

	/**
	 * Sets valid.
	 *
	 * @param valid the valid
	 */
	public void setValid(final boolean valid) {
		this.isValid = valid;
	}

	@Override
	public boolean isUntrustedValid() {
		return this.isUntrustedValid;
	}

	@Override
	public ETaskResultStatus getStatus() {
		return this.status;
	}

	/**
	 * Sets status.
	 *
	 * @param status the status
	 */
	public void setStatus(final ETaskResultStatus status) {
		this.status = status;
	}

	@Override
	public String getFailureCause() {
		return this.failureCause;
	}

	/**
	 * Sets failure cause.
	 *
	 * @param failureCause the failure cause
	 */
	public void setFailureCause(final String failureCause) {
		this.failureCause = failureCause;
	}

	@Override
	public Optional<CCX509CertificateInfo> getSignerCertInfo() {
		return Optional.ofNullable(this.signerCertInfo);
	}

	@Override
	public Optional<Date> getSigningDateTime() {
		return Optional.ofNullable(this.signingDateTime);
	}

	/**
	 * Sets signing date time.
	 *
	 * @param signingDateTime the signing date time
	 */
	public void setSigningDateTime(final Date signingDateTime) {
		this.signingDateTime = signingDateTime;
	}

	@Override
	public Optional<? extends IDsEmbedTimestampVerifyResult>
	getContentTsVerifyResult() {
		return Optional.ofNullable(this.contentTsVerifyResult);
	}

	@Override
	public List<? extends IDsEmbedTimestampVerifyResult>
	getSignatureTsVerifyResult() {
		// Guards against the field having been set to null. Callers always receive a list.
		return this.signatureTsVerifyResult == null ? Collections.emptyList()
				: this.signatureTsVerifyResult;
	}

	@Override
	public String getSignatureType() {
		return this.signatureType;
	}

	/**
	 * Sets signature type.
	 *
	 * @param aSignatureType the a signature type
	 */
	public void setSignatureType(final String aSignatureType) {
		this.signatureType = aSignatureType;
	}

	@Override
	public String getSignatureFormat() {
		return this.signatureFormat;
	}

	/**
	 * Sets signature format.
	 *
	 * @param aSignatureFormat the a signature format
	 */
	public void setSignatureFormat(final String aSignatureFormat) {
		this.signatureFormat = aSignatureFormat;
	}

	@Override
	public String getSignatureImageData() {
		return signatureImageData;
	}

	/**
	 * Sets signature image data.
	 *
	 * @param signatureImageData the signature image data
	 */
	public void setSignatureImageData(String signatureImageData) {
		this.signatureImageData = signatureImageData;
	}

	@Override
	public String getSignatureAlgorithmOid() {
		return this.signatureAlgorithmOid;
	}

}
