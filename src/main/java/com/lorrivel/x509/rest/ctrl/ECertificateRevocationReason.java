package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.RevocationReasonCodes;

/**
 * Причина відкликання сертифіката, що передається в запиті на відкликання, з кодом CRLReason
 * (RFC 5280) для бібліотеки CCX509.
 */
public enum ECertificateRevocationReason {
	UNSPECIFIED(RevocationReasonCodes.unspecified),
	KEY_COMPROMISE(RevocationReasonCodes.keyCompromise),
	CA_COMPROMISE(RevocationReasonCodes.cACompromise),
	AFFILIATION_CHANGED(RevocationReasonCodes.affiliationChanged),
	SUPERSEDED(RevocationReasonCodes.superseded),
	CESSATION_OF_OPERATION(RevocationReasonCodes.cessationOfOperation),
	CERTIFICATE_HOLD(RevocationReasonCodes.certificateHold),
	REMOVE_FROM_CRL(RevocationReasonCodes.removeFromCRL),
	PRIVILEGE_WITHDRAWN(RevocationReasonCodes.privilegeWithdrawn);

	/**
	 * The order of the constants carries no meaning. Pass getCode() to CCX509, not ordinal().
	 */
	private final int code;

	ECertificateRevocationReason(int aCode) {
		code = aCode;
	}

	/**
	 * @return код причини відкликання для CCX509
	 */
	public int getCode() {
		return code;
	}
}
