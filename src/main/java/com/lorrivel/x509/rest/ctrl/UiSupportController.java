/*
 * Provides two PUT endpoints that drive the model's user interface: showing it and letting the
 * user pick a key container file. Both log the request and require the model to be STARTED; what
 * they can do then depends on the model's runtime type, ISjwsaModel for showing the UI and
 * IPcsModel for the file chooser.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Web resource for UI support
 */
@Path("/")
public class UiSupportController {

    /******************* ui *******************/
	
	/** 
	 * Pops up the user interface when the model supports it.
	 */
	@PUT
    @Path("/ui")
    public Response popupUi(@Context HttpHeaders aHeaders) {
		final IModel m = ServiceManager.getModel();
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToPopupUi");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		
        // Checking if services are running
        if (m.getState() != IService.EServiceState.STARTED || !(m instanceof ISjwsaModel))
            return ResponseHelper.getModelServiceUnavailable();
        
        ISjwsaModel sjwsaModel = (ISjwsaModel) m;

        sjwsaModel.popupUi();
        
        // Success is an empty 200 response once popupUi has returned.
        return Response.ok().build();
	}

	/**
	 * Opens key container file selection dialog. 
	 * @param aHeaders HTTP headers
	 * @return response filled from <code>JSON</code> object containing
	 *   key container path. 
	 */
	@PUT
    @Path("/ui/keyContainerChooser")
    @Produces(MediaType.APPLICATION_JSON)
    public Response chooseKeyContaier(@Context HttpHeaders aHeaders) {
		final IModel m = ServiceManager.getModel();
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToShowKeyContainerChooser");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		
        // Checking if services are running
        if (m.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getModelServiceUnavailable();
        
		// Stays empty when the model is not an IPcsModel, so such models still get a 200 with an
		// empty path instead of an error.
		String filePath = "";
		
		if (m instanceof IPcsModel) {
			final Supplier<Optional<String>> chooser = ((IPcsModel) m).getKeyContainerChooser();
			
			// The supplier is called once per request; an empty Optional is mapped to the empty
			// string.
			filePath = chooser.get().orElse("");
		}	
		
		final JsonObjectBuilder job = Json.createObjectBuilder();
			
		job.add("filePath", filePath);

		// The body is always a JSON object with a single filePath member, e.g. {"filePath": ""}
		// when no file was chosen.
		return Response.ok(job.build()).build();
	}
}
