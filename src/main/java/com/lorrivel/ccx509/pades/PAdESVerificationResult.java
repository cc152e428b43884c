package com.lorrivel.ccx509.pades;

import java.util.Objects;

/**
 * Результат проверки подписи из поля PDF-документа. Содержит поле подписи
 * и, в случае неудачи, исключение с причиной.
 */
public class PAdESVerificationResult {
	
	/**
	 * A result is either succeeded with no exception or failed with a non-null exception; the two
	 * constructors are the only way to set these fields.
	 */
	private final boolean succeeded;
	private final Exception exceptionInfo;
	private final PAdESSignatureFieldInfo sigField;
	
	/**
	 * Failed result: both the field and the cause are required, so getException() is never null
	 * when isFailed() is true.
	 */
	public PAdESVerificationResult(PAdESSignatureFieldInfo sigField, Exception exceptionInfo)
	{
		this.succeeded = false;
		this.sigField = Objects.requireNonNull(sigField);
		this.exceptionInfo = Objects.requireNonNull(exceptionInfo);
	}

	/**
	 * Successful result: the field is required and the exception stays null.
	 */
	public PAdESVerificationResult(PAdESSignatureFieldInfo sigField)
	{
		this.sigField = Objects.requireNonNull(sigField);
		this.succeeded = true;
		this.exceptionInfo = null;
	}

	/**
	 * Returns {@code true} if this is an object that indicates
	 * failed PAdES verification.
	 * @return true if this is a failed verification result.
	 */
	public boolean isFailed()
	{
		return !succeeded;
	}

	/**
	 * Returns {@code true} if this is an object that indicates
	 * a successful PAdES verification.
	 * @return true if this is a succeeded verification result.
	 */
	public boolean isSucceeded()
	{
		return succeeded;
	}

	public PAdESSignatureFieldInfo getSigField()
	{
		return sigField;
	}

	/**
	 * Returns the exception that caused the verification to fail.
	 * @return a non-null exception if the verification failed,
	 * {@code null} otherwise
	 */
	public Exception getException()
	{
		return exceptionInfo;
	}
}
