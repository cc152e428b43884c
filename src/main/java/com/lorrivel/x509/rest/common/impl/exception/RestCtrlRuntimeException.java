package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;

import jakarta.ws.rs.ext.Provider;

/**
 * Данный класс был сделан для того, чтобы протаскивать сквозь весь стэк вызовов Jersey
 *
 */
@Provider
public class RestCtrlRuntimeException extends RuntimeException {

	/**
	 * The prepared response builder travels inside the exception until the mapper builds it.
	 */
	private final ResponseHelper.Builder builder;

	public RestCtrlRuntimeException(ResponseHelper.Builder aBuilder) {
		// The builder's message becomes the exception message, so a null builder fails here.
		super(aBuilder.getMessage());
		builder = aBuilder;
	}

	/**
	 *
	 * @param aBuilder
	 * @param cause
	 *                  причина исключения, опускается в стек исключений
	 */
	public RestCtrlRuntimeException(ResponseHelper.Builder aBuilder, Throwable cause) {
		super(aBuilder.getMessage(), cause);
		builder = aBuilder;
	}

	public final ResponseHelper.Builder getBuilder() {
		return builder;
	}
}
