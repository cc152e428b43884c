/*
 * Answers a RestCtrlRuntimeException with the response built from the ResponseHelper builder it
 * carries, so code deep in a call can throw a prepared response and have it built and returned
 * here.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Данный класс по результатам проброса инкапсулированного внутри Builder.Response.
 *
 */

@Provider
public class RestCtrlRuntimeExceptionMapper implements ExceptionMapper<RestCtrlRuntimeException> {

	public RestCtrlRuntimeExceptionMapper() {
	}

	@Override
	public Response toResponse(RestCtrlRuntimeException aE) {
		ResponseHelper.Builder b = aE.getBuilder();
		return b.build();
	}

}
