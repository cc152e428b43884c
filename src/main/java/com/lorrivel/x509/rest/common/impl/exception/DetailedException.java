/*
 * Unchecked exception that carries a details object and the HTTP status a mapper should answer
 * with. Its message is the details' toString(). The constructors without a status default to 500
 * Internal Server Error, and the two that take a cause keep the original exception in the chain.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.core.IStandardDetails;

import jakarta.ws.rs.core.Response;

/**
 * Простой класс исключения, имеющий официальный код, официальное понятное сообщение (вида: ошибка, неверный пин код),
 * и дополнительную информацию - технологическое сообщение
 *
 */

public class DetailedException extends RuntimeException {
	private final IStandardDetails details;
	private final Response.Status httpStatus;

	public DetailedException(IStandardDetails aDetails, Response.Status aHttpStatus) {
		// aDetails is dereferenced here, so a null details object fails with a
		// NullPointerException before any field is set.
		super(aDetails.toString());
		details = aDetails;
		httpStatus = aHttpStatus;
	}

	public DetailedException(IStandardDetails aDetails) {
		this(aDetails, Response.Status.INTERNAL_SERVER_ERROR);
	}

	public DetailedException(IStandardDetails aDetails, Response.Status aHttpStatus, Throwable cause) {
		super(aDetails.toString(), cause);
		details = aDetails;
		httpStatus = aHttpStatus;
	}

	public DetailedException(IStandardDetails aDetails, Throwable cause) {
		this(aDetails, Response.Status.INTERNAL_SERVER_ERROR, cause);
	}

	public IStandardDetails getDetails() {
		return details;
	}

	public Response.Status getHttpStatus() {
		return httpStatus;
	}

}
