/*
 * Serves GET /features as a JSON object whose keys are application feature names, each set to
 * true. Both the model and the task manager must be started. A crypto-context feature task then
 * runs on the task manager, and the request waits for its result. That set goes to the model,
 * which returns the final feature set to report.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Контроллер для получения списка доступных опций.
 * 
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class FeaturesController {
	
	/**
	 * Возвращает перечень поддерживаемых опций.
	 * 
	 * @param servletContext Контекст сервлета.
	 * @param requestHeaders Информация о запросе.
	 * @return Отклик сервиса - JSON со списком поддерживаемых опций.
	 */
	@GET
	@Path("/features")
	@CacheHeader
	public Response getFeatures(@Context ServletContext servletContext, @Context HttpHeaders requestHeaders) {
		IModel model = ServiceManager.getModel();
		ITaskManager taskManager = ServiceManager.getTaskManager();
		LoggerHelper.getLogger();
		String originString = requestHeaders.getRequestHeader("Origin") == null ? "noname" : requestHeaders.getRequestHeader("Origin").toString();
		
		// The model is checked first, so when both services are down the model-unavailable
		// response is the one returned.
		if (model.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getModelServiceUnavailable();
		}
		
		if (taskManager.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getTaskManagerServiceUnavailable();
		}
		
		Future<Set<? extends EApplicationFeature>> future = taskManager.submitServiceTask(new CryptoContextFeaturesServiceTask());
		Set<? extends EApplicationFeature> cryptoContextFeatures = null;
		try {
			// Blocks the request thread until the task finishes, with no timeout.
			cryptoContextFeatures = future.get();
		} catch (Exception e) {
			
			// Any failure, including an exception from the task or interruption, falls back to an
			// empty set, so the model is still asked and the request does not fail.
			cryptoContextFeatures = new HashSet<EApplicationFeature>();
		}
		
		JsonObjectBuilder builder = Json.createObjectBuilder();
		Set<? extends EApplicationFeature> features = model.getApplicationFeatures(cryptoContextFeatures);
		for (EApplicationFeature f : features) {
			// Only features that are present appear as keys, each mapped to true; absent ones are
			// omitted rather than set to false.
			builder.add(f.toString(), true);
		}
		
		return Response.status(Response.Status.OK).entity(builder.build()).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
}
