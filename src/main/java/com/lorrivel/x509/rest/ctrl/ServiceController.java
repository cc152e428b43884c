/*
 * Answers GET /status with a localized OK message plus the crypto library version and the product
 * version read from the running jar's manifest. buildResponse leaves out every field whose value
 * is null or empty. The model's unavailable response is returned instead unless the model is
 * STARTED.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class ServiceController {

    @GET
    @CacheHeader
    @Path("/status")
    public Response getStatus() {

        IModel m = ServiceManager.getModel();

        if (m.getState() != IService.EServiceState.STARTED) {
            return ResponseHelper.getModelServiceUnavailable();
        }

        // Read through a static accessor, so no crypto context has to be created for a status
        // call.
        String cryptoLibVersion = CCX509Context.get_version();
        String prodVersion = getImplementationVersion();

        String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "servicesOk");

        return buildResponse(message, cryptoLibVersion, prodVersion);
    }

    private String getImplementationVersion() {

        // The JVM property holds the launch command; only when its whole value ends in ".jar" is
        // it opened as the jar path, otherwise no product version is reported.
        final String executor = System.getProperty("sun.java.command");
        if (executor != null && executor.endsWith(".jar")) {

            try (JarFile jarFile = new JarFile(executor)) {
                final Manifest manifest = jarFile.getManifest();
                // A jar without a manifest, or a manifest without Implementation-Version, yields
                // null, and buildResponse then omits productVersion.
                if (manifest == null) {
                    return null;
                }
                return manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            } catch (IOException e) {
                // An unreadable jar fails the whole status request rather than just omitting the
                // version.
                throw new RuntimeException(e);
            }

        }
        return null;
    }

    private Response buildResponse(String message, String cryptoLibVersion, String productVersion) {

        JsonObjectBuilder job = Json.createObjectBuilder();

        if (!Util.isEmptyOrNull(message)) {
            job.add("message", message);
        }

        if (!Util.isEmptyOrNull(cryptoLibVersion)) {
            // The key's first character is written as a Unicode escape; clients must match this
            // exact key string.
            job.add("\u0441ryptoLibVersion", cryptoLibVersion);
        }

        if (!Util.isEmptyOrNull(productVersion)) {
            job.add("productVersion", productVersion);
        }

        return Response
                .status(Response.Status.OK)
                .entity(job.build())
                .type(MediaType.APPLICATION_JSON).build();
    }
}
