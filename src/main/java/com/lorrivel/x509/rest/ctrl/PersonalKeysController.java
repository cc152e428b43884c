/*
 * Opens and closes a session in which the model works with a caller-supplied key storage,
 * password, certificate and CA. Opening writes these into the model, creates a crypto context from
 * the model's factory and runs certificate maintenance on it. startUsingPersonalKeys is called
 * only when that succeeds; otherwise the key fields are cleared and a 500 lists the causes. A flag
 * on the model is read at the top of the POST and cleared once a session starts being opened, so
 * further start requests are refused until the flag is set back. Closing delegates to
 * terminateUsingPersonalKeys.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.certmaintenance.ICertificateMaintainer;
import com.lorrivel.x509.rest.common.certmaintenance.SimpleCertificateMaintainer;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import jakarta.json.JsonObject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class PersonalKeysController {

    @POST
    @Path("/personalKeysSession")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response startPersonalKeysSession(
            @Context ServletContext aServletContext,
            @Context HttpHeaders aHeaders, @Context HttpServletRequest aRequest, JsonObject aObj) {

        IModel m = ServiceManager.getModel();
        Logger logger = LoggerHelper.getLogger();
        String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();
        String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToStartUsingPersonalKeys");
        logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

        // Runs before the body and model checks, so an existing session is reported even for a
        // request with no body.
        if (!m.isEmptyDedicatedCryptoContextFlag()) {
            String failureCause = ResourceHelper.getInstance().getLocalizedString(getClass(), "personalServiceAlreadyUsingPersonalKeys");
            lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToStartUsingPersonalKeysHasntBeenPerformed");
            logger.warn(LoggerMessage.builder(lMessage).uri(origin).message(failureCause).build().getFormattedMessage());
            return ResponseHelper.builder(lMessage).status(Response.Status.INTERNAL_SERVER_ERROR).failureCause(failureCause).build();
        }

        if (aObj == null) {
            lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "noJsonObjectWithAdditionalData");
            logger.warn(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
            return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
        }

        // The cast below needs the model to be an ISjwsaModel; any other model gets the same
        // unavailable response as a stopped one.
        if (m.getState() != IService.EServiceState.STARTED || !(m instanceof ISjwsaModel)) {
            return ResponseHelper.getModelServiceUnavailable();
        }

        ISjwsaModel sm = (ISjwsaModel) m;
        // Missing fields default to empty strings, except certificatePath, which defaults to null
        // and is mapped to "" further down.
        String keyStorage = aObj.getString("keyStorage", "");
        String keyStoragePassword = aObj.getString("keyStoragePassword", "");
        String certificatePath = aObj.getString("certificatePath", null);
        String caId = aObj.getString("caId", "");

        boolean allowLogin = true;
        List<String> failureCauses = new ArrayList<>(2);

        // caId must equal a configured CA id exactly, compared case-sensitively with
        // String.equals; an omitted caId is "" and passes only if some CA has an empty id.
        boolean isCaIdValid = m.getCaConfigCollection().stream().anyMatch(c -> c.getId().equals(caId));

        if (!isCaIdValid) {
            failureCauses.add(String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "wrongCaIdentifier"), caId));
            lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToStartUsingPersonalKeysHasntBeenPerformed");
            logger.warn(LoggerMessage.builder(lMessage).uri(origin).messages(failureCauses).build().getFormattedMessage());
            return ResponseHelper.builder(lMessage).status(Response.Status.INTERNAL_SERVER_ERROR).failureCauses(failureCauses).build();
        }

        // The caller's settings are written to the model before the model's factory creates the
        // context below, and the key fields are undone again on failure.
        m.setKeyStorage(keyStorage);
        m.setKeyStoragePassword(keyStoragePassword);
        m.setCurrentCaConfig(caId);

        if (certificatePath == null) {
            m.setKeyCertificate("");
        } else {
            m.setKeyCertificate(certificatePath);
        }

        // Once false, the check at the top refuses every other start request, including ones
        // arriving while this one is still running; only the failure path sets it back to true.
        m.setEmptyDedicatedCryptoContextFlag(false);
        ICryptoContextFactory ccf = m.getCryptoContextFactory();

        // try-with-resources closes the context as soon as maintenance has run; it serves only to
        // verify the keys and is not kept.
        try (CCX509Context cc = (CCX509Context) ccf.createContext().getBaseInstance()) {
            ICertificateMaintainer cm = new SimpleCertificateMaintainer(cc, null);
            // A false result refuses the session without adding a cause, so the 500 then carries
            // an empty cause list.
            if (!cm.performMaintenance())
                allowLogin = false;
        } catch (Exception e) {
            failureCauses.add(ResourceHelper.getInstance().getLocalizedString(getClass(), "cantCreateCryptoContext"));
            // The regex must match the whole message: only lower-case Latin letters, dots, commas,
            // semicolons and '!'. For example "timeout" counts as a network error, while "Read
            // timed out" (space, capital letter) goes to the else branch, which prints the stack
            // trace and adds the raw message.
            if (e instanceof MalformedURLException || (e.getMessage() != null && e.getMessage().matches("[a-z\\.,;!]+"))) {
                failureCauses.add(ResourceHelper.getInstance().getLocalizedString(getClass(), "undefinedNetworkError"));
            } else {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    failureCauses.add(e.getMessage());
                }
            }
            allowLogin = false;
        }

        if (!allowLogin) {
            // Clears the key fields and restores the flag so a new start request is accepted; the
            // CA chosen by setCurrentCaConfig stays as set.
            m.setKeyStoragePassword("");
            m.setKeyStorage("");
            m.setKeyCertificate("");
            m.setEmptyDedicatedCryptoContextFlag(true);
            lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToStartUsingPersonalKeysHasntBeenPerformed");
            logger.warn(LoggerMessage.builder(lMessage).uri(origin).messages(failureCauses).build().getFormattedMessage());
            return ResponseHelper.builder(lMessage).status(Response.Status.INTERNAL_SERVER_ERROR).failureCauses(failureCauses).build();
        }

        // Reached only when maintenance returned true and no exception occurred.
        sm.startUsingPersonalKeys();

        lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToStartUsingPersonalKeysHasBeenPerformed");
        logger.warn(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
        return ResponseHelper.builder(lMessage).build();
    }

    @DELETE
    @CacheHeader
    @Path("/personalKeysSession")
    public Response terminatePersonalKeysSession(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders) {

        IModel m = ServiceManager.getModel();
        Logger logger = LoggerHelper.getLogger();
        String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();
        String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToTerminateUsingPersonalKeys");
        logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

        // Unlike the start request, no flag check is made here, and this method itself writes none
        // of the fields the start request set.
        if (m.getState() != IService.EServiceState.STARTED || !(m instanceof ISjwsaModel)) {
            return ResponseHelper.getModelServiceUnavailable();
        }

        ((ISjwsaModel) m).terminateUsingPersonalKeys();
        lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToTerminateUsingPersonalKeysOk");
        logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
        return ResponseHelper.builder(lMessage).build();
    }
}
