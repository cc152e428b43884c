/*
 * Reads and changes the locale held by the instance returned by ResourceHelper.getInstance(), the
 * same one every controller here uses for its localized messages. GET returns that locale's
 * language and country, and POST replaces it with a language code taken from the path. Both answer
 * with the model's unavailable response unless the model is STARTED; only the POST logs the
 * request.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Locale;

import org.slf4j.Logger;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class LanguageController {

    @GET
    @CacheHeader
    @Path("/language")
    public Response getCurrentLanguage(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders) {

        IModel m = ServiceManager.getModel();

        if (m.getState() != IService.EServiceState.STARTED) {
            return ResponseHelper.getModelServiceUnavailable();
        }

        Locale l = ResourceHelper.getInstance().getLocale();

        JsonObjectBuilder job = Json.createObjectBuilder();
        // Both values come straight from the Locale getters, so after a POST to /language/en this
        // replies with language "en" and country "UA".
        job.add("country", l.getCountry());
        job.add("language", l.getLanguage());
        return Response.status(Response.Status.OK).entity(job.build()).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @Path("/language/{code}")
    public Response setCurrentLanguage(
            @Context ServletContext aServletContext,
            @PathParam("code") String aLanguageCode,
            @Context HttpHeaders aHeaders) {

        IModel m = ServiceManager.getModel();

        Logger logger = LoggerHelper.getLogger();
        String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();
        String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToChangeLanguage");
        logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

        if (m.getState() != IService.EServiceState.STARTED) {
            return ResponseHelper.getModelServiceUnavailable();
        }

        // Locale lower-cases the language and upper-cases the country, so the stored country is
        // always "UA" whatever language code arrives.
        ResourceHelper.getInstance().setLocale(new Locale(aLanguageCode, "ua"));
        // Looked up after setLocale, so the confirmation text is fetched with the newly set
        // locale.
        lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToChangeLanguageOk");
        logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

        return ResponseHelper.builder(lMessage).build();
    }

}
