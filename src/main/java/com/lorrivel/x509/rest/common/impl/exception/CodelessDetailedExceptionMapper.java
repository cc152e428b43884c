/*
 * Turns a DetailedException into an HTTP response whose body holds only the message and the
 * technical message of its details, with no code. Before building the response it logs the error
 * together with the exception, adding the request attribute x509restlib.sessionId as the ticket id
 * when the request carries it.
 */
package com.lorrivel.x509.rest.common.impl.exception;

import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.ctrl.JerseyContextAwareCtrl;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * Вывод в качестве детализации готовых сообщений, без вывода кода. Таким образом, пользователь, через технологическое сообщение, 
 * также имеет возможность найти участок кода, где было сгенерировано исключение
 *
 */
public class CodelessDetailedExceptionMapper extends JerseyContextAwareCtrl implements ExceptionMapper<DetailedException> {
	public static class SimpleDetail {
		private final String message;
		private final String failureCause;

		public SimpleDetail(IStandardDetails aSd) {
			message = aSd.getMessage();
			failureCause = aSd.getTechMessage();
		}

		public String getMessage() {
			return message;
		}

		public String getFailureCause() {
			return failureCause;
		}

	}

	public CodelessDetailedExceptionMapper() {
	}

	@Override
	public Response toResponse(DetailedException aE) {
		// Without that attribute the plain log message is used, because calling toString on a
		// missing (null) attribute would throw.
		if (httpServletRequest.getAttribute("x509restlib.sessionId") == null) {
			logger.error(getLogMessage(aE.getDetails()), aE);
		} else {
			logger.error(getLoggerMessageBuilder(aE.getDetails())
					.ticketUuid(httpServletRequest.getAttribute("x509restlib.sessionId").toString()).build().getFormattedMessage(), aE);
		}
		return Response.status(aE.getHttpStatus()).entity(new SimpleDetail(aE.getDetails())).build();
	}

}
