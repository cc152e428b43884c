/*
 * Handles a JSON PUT to /option that changes application options on the running model. It reads
 * the caller's Origin header only to tag log lines, rejects a missing body with 400 Bad Request,
 * and then requires the model from ServiceManager to be started and to be an ISjwsaModel,
 * otherwise replying that the model service is unavailable. Each recognised key is applied to the
 * model, and the value the model then reports is logged and echoed back in the response as the set
 * options.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import jakarta.json.JsonObject;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class SjwsaServiceController {

    @PUT
    @Path("/option")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setOption(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders, JsonObject aObj) {
        IModel lCa = ServiceManager.getModel();
        final Logger lLogger = LoggerHelper.getLogger();
        String lClientUrl;
                
        // getRequestHeader returns a list, so toString yields its bracketed form, for example
        // "[value]", and "noname" is used when the header is absent.
        if (aHeaders.getRequestHeader("Origin") == null)
            lClientUrl = "noname";
        else
            lClientUrl = aHeaders.getRequestHeader("Origin").toString();

        // A null body is rejected before the model state is checked, so this 400 reply comes even
        // when the model is stopped.
        if (aObj == null) {
            String lErrMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "noJsonAppOption");
            lLogger.warn(LoggerMessage.builder(lErrMessage).uri(lClientUrl).build().getFormattedMessage());
            return ResponseHelper.builder(lErrMessage).status(Response.Status.BAD_REQUEST).build();
        }
        
        String lMessage;
        
        lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "requestToSetAppOption");
        lLogger.info(LoggerMessage.builder(lMessage).uri(lClientUrl).build().getFormattedMessage());

        // Both a non-started model and a model of the wrong type give the same unavailable
        // response.
        if (lCa.getState() == IService.EServiceState.STARTED) {
            if (lCa instanceof ISjwsaModel) {
                ISjwsaModel lSjwsaModel = (ISjwsaModel) lCa;
                
                // handler of parse and set options
                Map<String, String> lOptions = new HashMap<>();

                //  -----------------  <SERVICE UPTIME>  -----------------
                String lServiceUptimeStr = aObj.getString("serviceUptime", null);
                // Only a present key is applied, and the echoed value is read back from the model
                // after setting, so it shows what the model actually holds rather than the raw
                // request string.
                if (lServiceUptimeStr != null) {
                    lSjwsaModel.setServiceUptime(lServiceUptimeStr);
                    lOptions.put("serviceUptime", String.valueOf(lSjwsaModel.getServiceUptime()));
                }

                lMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "parameterSetToValue");
                
                // With no recognised keys the map is empty, so no per-option lines are logged, yet
                // the request still ends in the success reply.
                for (Map.Entry<String, String> entry : lOptions.entrySet())
                    lLogger.info(LoggerMessage.builder(String.format(lMessage, entry.getKey(), entry.getValue())).uri(lClientUrl).build().getFormattedMessage());
                
                String lSuccessMessage = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "appOptionSetOk");
                lLogger.info(LoggerMessage.builder(lSuccessMessage).uri(lClientUrl).build().getFormattedMessage());
                
                // Build and return the response
                return ResponseHelper.builder(lSuccessMessage).settedOptions(lOptions).build(); 
            } else
                return ResponseHelper.getModelServiceUnavailable();
        } else {
			return ResponseHelper.getModelServiceUnavailable();
        }
    }
}
