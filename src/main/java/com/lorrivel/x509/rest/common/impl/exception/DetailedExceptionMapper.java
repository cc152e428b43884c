/*
 * Maps a DetailedException to a response with its stored HTTP status and the whole details object
 * as the entity, after logging the error together with the exception.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.impl.ctrl.JerseyContextAwareCtrl;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * Вывод общепринятых заранее подготовленных объектов, котоыре содержат в себе все детали исключения
 *
 */
public class DetailedExceptionMapper extends JerseyContextAwareCtrl implements ExceptionMapper<DetailedException> {
	public DetailedExceptionMapper() {
	}

	@Override
	public Response toResponse(DetailedException aE) {
		logger.error(getLogMessage(aE.getDetails()), aE);
		return Response.status(aE.getHttpStatus()).entity(aE.getDetails()).build();
	}

}
