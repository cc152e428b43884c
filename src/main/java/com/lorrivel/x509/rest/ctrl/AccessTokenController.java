/*
 * Handles POST requests that create an access token. Each request logs its origin and requires
 * both the model and the task manager services to be STARTED. It reads the required integer
 * accessTimesNumber from the JSON body and builds an AccessTokenDescription from a localized
 * message, plus the optional metaData, prefViewWidth and prefViewHeight. The model then issues the
 * token: a missing or malformed body gives 400, a null token identifier gives 403, and otherwise
 * the response carries the identifier.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.AccessTokenDescription;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import jakarta.json.JsonObject;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;

@Path("/accessToken")
@Produces("application/json;charset=utf-8")
public class AccessTokenController {

	/**
	 * Creating access token for using services of an X509 Rest Application.
	 * 
	 * @param aServletContext {@link ServletContext}
	 * @param aHeaders        {@link HttpHeaders}
	 * @param aObj            {@link JsonObject}
	 * @return REST service response
	 */
	@POST
	@Consumes("application/json;charset=utf-8")
	public Response createAccessToken(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders,
			JsonObject aObj) {

		IModel m = ServiceManager.getModel();
		ITaskManager tm = ServiceManager.getTaskManager();
		Logger logger = LoggerHelper.getLogger();
		// getRequestHeader returns the header's list of values, so the origin is logged in that
		// list's string form; a request with no Origin header is logged as "noname".
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname"
				: aHeaders.getRequestHeader("Origin").toString();
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToUseDs");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

		// The model is checked before the task manager, so when both are down only the model's
		// unavailability is reported.
		if (m.getState() != IService.EServiceState.STARTED)
			return ResponseHelper.getModelServiceUnavailable();

		if (tm.getState() != IService.EServiceState.STARTED)
			return ResponseHelper.getTaskManagerServiceUnavailable();

		// A null body is rejected before any field is read, which keeps the getInt call below from
		// running on null.
		if (aObj == null) {
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "noJsonAccessToken");
			logger.warn(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}

		int accessTimesNumber = 0;

		// getInt throws both when the key is absent and when its value is not a JSON number, and
		// either case becomes 400. A decimal value is truncated by intValue, so 2.7 is read as 2.
		try {
			accessTimesNumber = aObj.getInt("accessTimesNumber");
		} catch (Exception e) {
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(),
					"wrongParameterFormatAccessToken");
			logger.warn(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}

		lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "dsUsageRequest");
		String message = String.format(lMessage, origin, accessTimesNumber);

		AccessTokenDescription.Builder builder = new AccessTokenDescription.Builder(message);

		// The three optional fields are each read in their own try block, so a missing or wrongly
		// typed one is skipped without affecting the others, and the builder keeps its default for
		// it.
		try {
			String metaData = aObj.getString("metaData");
			builder.setExtendedDescription(metaData);
		} catch (Exception ignore) {
		}

		try {
			int prefViewWidth = aObj.getInt("prefViewWidth");
			builder.setPrefViewWidth(prefViewWidth);
		} catch (Exception ignore) {
		}

		try {
			int prefViewHeight = aObj.getInt("prefViewHeight");
			builder.setPrefViewHeight(prefViewHeight);
		} catch (Exception ignore) {
		}

		// The model returns null when it refuses the request, and that null is mapped to
		// FORBIDDEN.
		String accessTokenUuid = m.createAccessToken(accessTimesNumber, builder.build());

		if (accessTokenUuid == null) {
			String messsage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToUseDsRejected");
			LoggerHelper.getLogger()
					.warn(LoggerMessage.builder(messsage).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(messsage).status(Response.Status.FORBIDDEN).build();
		}

		// On success the message is formatted with the granted count, and the response carries the
		// token identifier.
		lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToUseDsSuccessfullyProcessed");
		String messsage = String.format(lMessage, accessTimesNumber);
		LoggerHelper.getLogger().info(LoggerMessage.builder(messsage).uri(origin).build().getFormattedMessage());
		return ResponseHelper.builder(messsage).accessTokenUuid(accessTokenUuid).build();
	}
}
