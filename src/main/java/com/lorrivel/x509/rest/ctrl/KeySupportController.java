/*
 * Serves three JSON endpoints built on the shared model from ServiceManager: the key media
 * currently attached with their token paths, the configured certificate authorities, and a POST
 * that turns a certificate and a revocation reason into a DER-encoded CRL entry. The two GET
 * handlers log the request with its Origin header first. They then answer with the model's
 * unavailable response unless the model is in the STARTED state. The CRL entry handler makes no
 * state check and relies on helpers inherited from JerseyContextAwareCtrl for field presence
 * checks, value conversion and log formatting.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.utils.CertificateHelper;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.JerseyContextAwareCtrl;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.cert.CertificateParsingException;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;

import ply.bouncycastle.asn1.x509.CRLReason;
import ply.bouncycastle.asn1.x509.TBSCertList;

import ua.lorrivel.scm.ScmMediaAddress;
import ua.lorrivel.scm.ScmMediaEnumerator;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class KeySupportController extends JerseyContextAwareCtrl {

    @GET
    @CacheHeader
    @Path("/token/connected")
    public Response getConnectedTokenList(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders) {

        IModel m = ServiceManager.getModel();

        Logger logger = LoggerHelper.getLogger();
        // getRequestHeader gives the list of Origin values or null; the list's toString form is
        // logged, and "noname" is logged when the header is absent.
        String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();
        String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToGetConnectedToken");
        logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

        // Logging happens before this check, so requests are recorded even while the model is not
        // STARTED.
        if (m.getState() != IService.EServiceState.STARTED) {
            return ResponseHelper.getModelServiceUnavailable();
        }

        JsonObjectBuilder job = Json.createObjectBuilder();
        JsonArrayBuilder activeJab = Json.createArrayBuilder();
        JsonArrayBuilder passiveJab = Json.createArrayBuilder();
        JsonArrayBuilder tokenInfoJab = Json.createArrayBuilder();
        // Each address adds exactly one element to each of the three arrays in iteration order, so
        // index i of activeTokenPath, passiveTokenPath and tokenInfo describes the same medium;
        // with no media attached all three come back as empty arrays.
        Collection<? extends ScmMediaAddress> scmMediaAddresses = ScmMediaEnumerator.getAllAvailable();
        scmMediaAddresses.forEach(address -> {
            // The same slot name yields the active path with true and the passive path with false;
            // both strings are repeated inside the tokenInfo object below.
            activeJab.add(X509CryptoContainerHelper.getTokenNameForSlot(address.getSlotId().get_name(), true));
            passiveJab.add(X509CryptoContainerHelper.getTokenNameForSlot(address.getSlotId().get_name(), false));
            JsonObjectBuilder tokenInfoJob = Json.createObjectBuilder();
            tokenInfoJob.add("name", address.getSlotId().get_name());
            tokenInfoJob.add("model", address.getMediaInfo().get_model());
            tokenInfoJob.add("serial", address.getMediaInfo().get_serial_number());
            tokenInfoJob.add("activeModePath", X509CryptoContainerHelper.getTokenNameForSlot(address.getSlotId().get_name(), true));
            tokenInfoJob.add("passiveModePath", X509CryptoContainerHelper.getTokenNameForSlot(address.getSlotId().get_name(), false));
            tokenInfoJab.add(tokenInfoJob.build());
        });

        return Response
                .ok(job.add("passiveTokenPath", passiveJab.build()).add("activeTokenPath", activeJab.build()).add("tokenInfo", tokenInfoJab.build()).build())
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    @GET
    @CacheHeader
    @Path("/certificateAuthority/supported")
    public Response getSupportedCertificateAuthority(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders) {

        IModel m = ServiceManager.getModel();

        Logger logger = LoggerHelper.getLogger();
        String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();
        String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToGetSupportedCa");
        logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

        if (m.getState() != IService.EServiceState.STARTED) {
            return ResponseHelper.getModelServiceUnavailable();
        }

        JsonArrayBuilder jab = Json.createArrayBuilder();
        // One JSON object per configured CA, in the order the collection iterates.
        m.getCaConfigCollection().forEach(config -> {
            JsonObjectBuilder job = Json.createObjectBuilder();
            job.add("name", config.getName()).add("id", config.getId());
            // Jakarta JSON builders reject null values, so a CA without edrpou simply omits the
            // key; clients must treat it as optional.
            if (config.getEdrpou() != null)
                job.add("edrpou", config.getEdrpou());
            jab.add(job.build());
        });

        return Response
                .ok(Json.createObjectBuilder().add("ca", jab.build()).build())
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    @POST
    @Path("/crlEntry")
    @Consumes(MediaType.APPLICATION_JSON)
    @CacheHeader
    public Response generateCrlEntryByCertificate(Map<String, String> aObj) {

        // A missing body becomes an empty map, so the presence check below runs on a map rather
        // than on null.
        Map<String, String> properties = aObj = aObj == null ? Collections.emptyMap() : aObj;

        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(KeySupportController.class, "requestToGenerateCrlEntry")));

        String certificateDataField = "certificateData";
        String revocationReasonField = "revocationReason";
        String invalidationDateTimeField = "invalidationDateTime";

        // Only revocationReason and certificateData are required; invalidationDateTime may be left
        // out.
        checkParametersPresenceInJson(properties, Arrays.asList(revocationReasonField, certificateDataField));

        // The text goes through ECertificateRevocationReason::valueOf, so it names a constant of
        // that type; its numeric code is taken later through getCode().
        ECertificateRevocationReason revocationReason = transformFieldValue(
                revocationReasonField, properties.get(revocationReasonField), ECertificateRevocationReason::valueOf
        );

        ZonedDateTime invalidationDateTime;
        // An absent or empty value falls back to the moment of the request; otherwise
        // ZonedDateTime.parse expects ISO zoned date-time text that includes an offset.
        if (Util.isEmptyOrNull(properties.getOrDefault(invalidationDateTimeField, null))) {
            invalidationDateTime = ZonedDateTime.now();
        } else {
            invalidationDateTime = transformFieldValue(
                    invalidationDateTimeField, properties.get(invalidationDateTimeField), ZonedDateTime::parse
            );
        }

        String certificateData = properties.get(certificateDataField);

        try {

            // The submitted text passes through the inherited extractBase64Data before parsing; a
            // parse failure raises CertificateParsingException, handled in the catch below.
            CCX509Certificate certificate = CCX509Certificate.getInstance(extractBase64Data(certificateData));

            // Date.from keeps only the instant, so two inputs with different offsets that name the
            // same instant produce the same entry.
            TBSCertList.CRLEntry crlEntry = CertificateHelper.createCrlEntry(
                    certificate, new CRLReason(revocationReason.getCode()), Date.from(invalidationDateTime.toInstant())
            );

            JsonObjectBuilder job = Json.createObjectBuilder();

            // The DER bytes are returned and logged in the standard Base64 alphabet with padding
            // and no line breaks.
            String crlEntryData = Base64.getEncoder().encodeToString(crlEntry.getDEREncoded());
            job.add("crlEntryData", crlEntryData);

            logger.info(getLogMessage(String.format(
                    "Успішно сворено елемент списку відкликаних сертифікатів (CRL entry), CertificateSerialNumber: %s, CRLEntry: %s.",
                    certificate.getCertificateId().getSerialNumber(), crlEntryData
            )));
            return Response
                    .ok(job.build())
                    .type(MediaType.APPLICATION_JSON)
                    .build();

        } catch (CertificateParsingException aE) {
            // Only certificate parsing errors become a 400 here, with the submitted certificate
            // text attached; any other exception propagates unchanged.
            IStandardDetails d = StandardDetails
                    .builder("Помилка в даних сертифікату, неможливо виконати розбір ASN.1 структури.")
                    .techMessage(aE)
                    .specificData("CertificateData", certificateData)
                    .build();
            throw new DetailedException(d, Response.Status.BAD_REQUEST, aE);
        }
    }
}
