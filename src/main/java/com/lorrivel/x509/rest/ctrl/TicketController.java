/*
 * Exposes per-ticket REST endpoints reached as either /ticket/{uuid} or /context/{uuid}: existence
 * check, creation, deletion, payload upload, metadata and option setting. Four upload routes, JSON
 * with a URL, JSON with Base64 text, a multipart file and a raw octet stream, each turn their
 * input into an InputStream and converge on uploadData, which buffers it into a
 * PayloadDataContainer stored in the ticket's context. The ticket is found through the inherited
 * getTicket, which relies on the uuid path parameter handed over by getTicketUuid. The upload,
 * delete, metadata and option handlers call checkModelAndTmServiceState before getTicket, and
 * metadata and options are written onto that same context object.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.task.EAsicContainerForm;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.core.task.EPAdEsType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETimestampVerifyOption;
import com.lorrivel.x509.rest.common.core.task.EXAdEsType;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.PadesCreationParameters;

import jakarta.json.JsonObject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Base64.Decoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Controler that offers REST API for manipulating with concrete ticket
 *
 */
@Path("/{v:ticket|context}/{uuid}")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
@RequestScoped
public class TicketController extends TicketAwareCtrl {

    /**
     * Filled by JAX-RS from the {uuid} path segment; the class is request scoped, so each request
     * gets its own value, and getTicketUuid passes it to the inherited ticket lookup.
     */
    @PathParam("uuid")
    private String uuid;

    /**
     * The name of the upload form field in the multipart request
     */
    private final String UPLOAD_FILE_PARAMETER_NAME = "uploadTicketData";

    /**
     * Saves data to the ticketCreate.
     * 
     * @param aUploadedInputStream
     *            data to upload
     * @param aMetaData
     *            user metadata
     * @return HTTP response
     */
    private Response uploadData(InputStream aUploadedInputStream, String aMetaData) {
        // log informative message
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToUploadSessionData")));
        // check state
        checkModelAndTmServiceState();
        // get ticketCreate
        ITicket ticket = getTicket();

        // Request body length in bytes, used only as the initial capacity of the upload buffer;
        // the servlet API gives -1 when the length is unknown, and for the JSON routes it is the
        // length of the JSON request, not of the decoded or downloaded data.
        int arrayBufferSize = httpServletRequest.getContentLength();
        byte[] readBuffer = new byte[1024];

        // try-with-resources closes the buffer stream whenever the method leaves; any IOException
        // from reading or writing lands in the catch below and becomes a 500 response.
        try (UploadDataOutputStream os = new UploadDataOutputStream(arrayBufferSize)) {
            // Copies in chunks of at most 1024 bytes until read returns -1 at end of stream; a
            // 2500-byte body is copied as 1024, 1024 and 452 bytes.
            int rc = aUploadedInputStream.read(readBuffer);
            while (rc > 0) {
                os.write(readBuffer, 0, rc);
                rc = aUploadedInputStream.read(readBuffer);
            }
            // The container is built from the filled buffer and carries the metadata, which is the
            // multipart file name or an empty string for the other routes.
            PayloadDataContainer pdc = new PayloadDataContainer(os);
            pdc.setMetaData(aMetaData);
            // save buffer
            ticket.getContext().getPayloadData().setData(pdc);
            // send OK response
            String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "sessionDataSuccessFullyUpload");
            logger.info(getLogMessage(message));
            // The success reply carries only the localized message; the stored data is not echoed.
            return ResponseHelper.builder(message).build();
        } catch (IOException aE) { // send FAILURE
            // response
            String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "failureWhileUploadSessionData");
            logger.error(getLogMessage(message), aE);
            // The exception text is sent to the client as the failure cause together with the 500
            // status.
            return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE)).status(Status.INTERNAL_SERVER_ERROR).build();
        }

    } // end of uploadData(java.io.InputStream,String)

    /**
     * Checks that the URL uses HTTP(S) and does not point to a local or internal address.
     */
    private static boolean isAllowedDataUrl(URL aUrl) throws IOException {
        String protocol = aUrl.getProtocol();
        String host = aUrl.getHost();
        if ((!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) || host == null || host.isEmpty()) {
            return false;
        }
        // Every address the host name resolves to is checked, so a name with one public and one
        // private address is refused; an unresolvable name throws UnknownHostException, which the
        // caller turns into a 500 response.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            // Refuses wildcard, loopback, link-local, site-local and multicast addresses, and IPv6
            // addresses whose first byte with the lowest bit cleared equals 0xfc, which matches
            // both 0xfc and 0xfd lead bytes.
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress() || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                return false;
            }
        }
        // Reached only when the protocol and host are acceptable and no resolved address fell into
        // a refused range.
        return true;
    }

    /**
     * Returns UUID of related ticketCreate.
     */
    @Override
    protected String getTicketUuid() {
        // Supplies the path UUID to the inherited ticket helpers such as getTicket.
        return this.uuid;
    }

    // -------------------------------------------
    // REST API methods starts here
    // -------------------------------------------

    /**
     * Returns HTTP 200 if ticketCreate with specified UUID exists, otherwise
     * returns HTTP 410
     * 
     * @return HTTP response
     */
    @GET
    @CacheHeader
    // responds to: GET /{ticket|context}/{uuid}
    public Response checkTicketExistence() {
        // Queries the model directly, without the service-state check the other handlers run; a
        // missing ticket gives 410 Gone rather than 404, and an existing one an empty 200.
        if (ServiceManager.getModel().getTicket(this.uuid) == null) {
            // not exists
            return Response.status(Status.GONE).build();
        } else {
            // exists
            return Response.ok().build();
        }

    } // end of checkTicketExistence()

    /**
     * Creates new ticketCreate for concrete ticketCreate UUID.
     * 
     * @return HTTP response
     */
    @POST
    // responds to: POST /{ticket|context}/{uuid}
    public Response createTicketWithUuid() {
        // Creation is delegated with the client URL and the requested UUID, and the response comes
        // entirely from that helper.
        return TicketComplementController.createTicket(this.getClientUrl(), this.uuid);

    } // end of createTicketWithUuid()

    /**
     * Deletes specified ticketCreate.
     * 
     * @return HTTP response
     */
    @DELETE
    @CacheHeader
    // responds to: DELETE /{ticket|context}/{uuid}
    public Response deleteTicket() {
        // get model
        IModel model = ServiceManager.getModel();

        // log informative message
        String lMessage = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToDeleteSession");
        // Order matters: the state check and ticket lookup run before model.deleteTicket, so a
        // failure in either leaves the model untouched; the lookup's return value itself is not
        // used.
        logger.info(getLogMessage(lMessage));
        // check state
        checkModelAndTmServiceState();
        // get ticketCreate
        getTicket();

        // delete ticketCreate
        model.deleteTicket(this.uuid);

        // send OK response
        String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "sessionDeleted");
        logger.info(getLogMessage(message));
        // The deleted UUID is echoed back in the response body.
        return ResponseHelper.builder(message).ticketUuid(this.uuid).build();

    } // end of deleteTicket()

    /**
     * Saves data for ticketCreate of specified UUID.
     *
     * @param aObj
     *            BASE64 encoded data to upload
     *
     * @return HTTP response
     */
    @POST
    @Path("data")
    @Consumes(MediaType.APPLICATION_JSON)
    // POST /{ticket|context}/{uuid}/data
    public Response uploadBase64Data(JsonObject aObj) {
        // A url key takes precedence: the data is downloaded and base64Data is ignored even when
        // both keys are present.
        if (aObj.containsKey("url")) {

            try {
                // A malformed URL throws MalformedURLException, which is an IOException, so it
                // ends in the 500 branch below rather than as a 400.
                URL dataUrl = new URL(aObj.getString("url"));
                HttpURLConnection uc = null;
                // Redirects within the same protocol are followed here, not by the connection, so
                // that every target is checked.
                for (int redirects = 0; uc == null; redirects++) {
                    // The counter is checked before each connection, so the first request plus up
                    // to 20 followed redirects are made; a 21st redirect, or any hop whose target
                    // fails isAllowedDataUrl, ends with 400.
                    if (redirects > 20 || !isAllowedDataUrl(dataUrl)) {
                        String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "failureWhileUploadSessionData");
                        logger.warn(getLogMessage(message));
                        return ResponseHelper.builder(message).status(Status.BAD_REQUEST).build();
                    }
                    // The cast holds because isAllowedDataUrl lets only http and https URLs
                    // through.
                    uc = (HttpURLConnection) dataUrl.openConnection();
                    // Automatic redirects are off so each hop goes back through the check at the
                    // top of the loop; 10 s to connect and 2 min per read bound how long a slow
                    // source can hold the request.
                    uc.setInstanceFollowRedirects(false);
                    // Set connection timeout 10 seconds
                    uc.setConnectTimeout(10000);
                    // Set read timeout for 2 minutes
                    uc.setReadTimeout(120000);
                    // Integer division picks out any 3xx status, e.g. 302 / 100 = 3; for any other
                    // status location stays null and the loop ends with this connection.
                    String location = uc.getResponseCode() / 100 == 3 ? uc.getHeaderField("Location") : null;
                    // A relative Location such as /next is resolved against the current URL,
                    // keeping its scheme and host and replacing the path.
                    URL target = location == null ? null : new URL(dataUrl, location);
                    // Only same-protocol redirects are followed: the connection is dropped and uc
                    // reset to null to repeat the loop with the new target; a redirect that
                    // changes protocol, or has no Location, leaves uc set and ends the loop with
                    // that response.
                    if (target != null && target.getProtocol().equals(dataUrl.getProtocol())) {
                        uc.disconnect();
                        uc = null;
                        dataUrl = target;
                    }
                }

                // The whole response body is read into memory and then passed to uploadData with
                // empty metadata; an HTTP error status surfaces as an IOException from
                // getInputStream and lands in the catch below.
                return uploadData(new ByteArrayInputStream(Util.toByteArray(uc.getInputStream(), 0)), "");
            } catch (IOException aE) {
                // send FAILURE response
                String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "failureWhileUploadSessionData");
                logger.error(getLogMessage(message), aE);

                return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE)).status(Status.INTERNAL_SERVER_ERROR).build();
            }
        } else {
            ByteArrayInputStream ais;
            // The broad catch maps a missing base64Data key, a non-string value or invalid Base64
            // text alike to one 400 response, before any data is stored.
            try {
                // get BASE64 encoded data
                String base64Data = aObj.getString("base64Data");
                // The basic decoder is used, so line breaks or any other characters outside the
                // Base64 alphabet make decode throw IllegalArgumentException.
                Decoder decoder = Base64.getDecoder();
                byte[] b = decoder.decode(base64Data);
                ais = new ByteArrayInputStream(b);
            } catch (Exception aE) {
                String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "wrongParameterUploadBase64Data");
                logger.warn(getLogMessage(message), aE);
                return ResponseHelper.builder(message).status(Status.BAD_REQUEST).build();
            }

            // Decoded bytes go through the same upload path as the other routes, with empty
            // metadata.
            return uploadData(ais, "");
        }
    } // end of uploadBase64Data(JsonObject)

    /**
     * Saves data for ticketCreate of specified UUID as a file multipart.
     *
     * @param aUploadedInputStream
     *            actual multipart stream
     * @param aFileDetail
     *            fileData info
     * @return HTTP response
     *
     */
    @POST
    @Path("data")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    // responds to: POST /{ticket|context}/{uuid}/data
    public Response uploadFileData(@FormDataParam(UPLOAD_FILE_PARAMETER_NAME) InputStream aUploadedInputStream,
            @FormDataParam(UPLOAD_FILE_PARAMETER_NAME) FormDataContentDisposition aFileDetail) {

        // The message template is fetched up front and filled with the form field name only when
        // that field is missing.
        String lMessage = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "noParameterInRequest");

        // A part without a file name is refused like a missing part, with 400.
        if (aUploadedInputStream == null || aFileDetail == null || aFileDetail.getFileName() == null) {
            String message = String.format(lMessage, UPLOAD_FILE_PARAMETER_NAME);
            logger.warn(getLogMessage(message));
            return ResponseHelper.builder(message).status(Status.BAD_REQUEST).build();
        }

        // The file name becomes the stored payload's metadata.
        return uploadData(aUploadedInputStream, aFileDetail.getFileName());

    } // end of uploadFileData(java.io.InputStream,
      // org.glassfish.jersey.media.multipart.FormDataContentDisposition)

    /**
     * Saves data for ticketCreate of specified UUID as a binary stream.
     *
     * @param aUploadedInputStream
     *            actual data stream
     * @return HTTP response
     *
     */
    @POST
    @Path("data")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    // responds to: POST /{ticket|context}/{uuid}/data
    public Response uploadBinaryData(InputStream aUploadedInputStream) {

        // The raw request body is passed on unchanged, with empty metadata.
        return uploadData(aUploadedInputStream, "");

    } // end of uploadBinaryData(java.io.InputStream)

    /**
     * Sets metadata for ticketCreate by its UUID
     *
     * @param aObj
     *            JSON object containing metadata
     * 
     * @return HTTP response
     */
    @PUT
    @Path("metadata")
    @Consumes(MediaType.APPLICATION_JSON)
    // responds to: PUT /{ticket|context}/{uuid}/metadata
    public Response setMetaData(JsonObject aObj) {
        // log informative message
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToUploadMetadata")));
        // check state
        checkModelAndTmServiceState();
        // get ticketCreate
        ITicket ticket = getTicket();

        // metaData is optional: when the key is absent this block is skipped and only
        // padesCreationParameters is looked at.
        if (aObj.containsKey("metaData")) {
            final String metaData;

            // A non-string metaData value makes getString throw ClassCastException, caught here as
            // a 400 before any state is changed.
            try {
                // get metadata JSON object
                metaData = aObj.getString("metaData");
            } catch (Exception aE) {
                String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "wrongParameterFormatMetadata");
                logger.warn(getLogMessage(message), aE);
                return ResponseHelper.builder(message).status(Status.BAD_REQUEST).build();
            }
            // check if data exists
            DataStorage<PayloadDataContainer> ds = ticket.getContext().getPayloadData();
            // acquireData and releaseData are paired by the finally block, so the release also
            // happens on the early 400 return; metadata can only be attached once data has been
            // uploaded.
            try {
                // get actual data
                PayloadDataContainer pdc = ds.acquireData();
                if (pdc == null) {
                    // because user wants upload metadata while there isn't
                    // any session data
                    String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "noSessionDataBeforeUploadMetadata");
                    logger.warn(getLogMessage(message));
                    return ResponseHelper.builder(message).status(Status.BAD_REQUEST).build();
                } // end if

                // Replaces the metadata set at upload time, such as the multipart file name.
                pdc.setMetaData(metaData);
            } finally {
                // release it
                ds.releaseData();
            }
        }

        // getJsonObject returns null when the key is absent, so this part is optional and
        // independent of metaData; if metaData was rejected above, these parameters are never
        // reached.
        JsonObject padesParamsJsonObj = aObj.getJsonObject("padesCreationParameters");

        if (padesParamsJsonObj != null) {

            try {
                // An IllegalArgumentException from parsing or storing the parameters becomes a 400
                // carrying its message; metadata already set above stays set.
                PadesCreationParameters padesCreationParameters = CommonControllerHelper.getPadesCreationParametersFromJsonObject(padesParamsJsonObj);

                ticket.getContext().getServiceDataForTask(ETaskDataType.PADES_CREATION_PARAMETERS).setData(
                        new PadesCreationParameters.PadesCreationParametersHolder(Collections.singletonList(padesCreationParameters)));

            } catch (IllegalArgumentException iae) {
                // return bad request 400
                logger.warn(getLogMessage(iae.getMessage()), iae);
                return ResponseHelper.builder(iae.getMessage()).status(Status.BAD_REQUEST).build();
            }
        }

        // send OK response
        String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "metadataUploadOk");
        logger.info(getLogMessage(message));

        // A 200 is returned even when neither key was present and nothing changed.
        return ResponseHelper.builder(message).build();

    } // end setMetaData(JsonObject)

    /**
     * Sets option for ticketCreate by its UUID.
     * 
     * @param aObj
     *            JSON object defining required options
     * @return HTTP response
     */
    @PUT
    @Path("option")
    @Consumes(MediaType.APPLICATION_JSON)
    // responds to: PUT /{ticket|context}/{uuid}/option
    public Response setOption(JsonObject aObj) {
        // log informative message
        logger.info(getLogMessage(ResourceHelper.getInstance().getLocalizedString(TicketController.class, "requestToSetSessionOption")));
        // check state
        checkModelAndTmServiceState();
        // get ticketCreate
        ITicket ticket = getTicket();

        // read option from JSON object
        String signatureType = aObj.getString("signatureType", null);

        // Each option is read with a null default; getString with a default also returns it when
        // the value is present but not a JSON string, so "duplicateSign": true is ignored and must
        // be sent as "true".
        String embedCertificateType = aObj.getString("embedCertificateType", null);

        String embedSignatureTs = aObj.getString("embedSignatureTs", null);
        String embedDataTs = aObj.getString("embedDataTs", null);
        String signatureTsVerifyOption = aObj.getString("signatureTsVerifyOption", null);
        String dataTsVerifyOption = aObj.getString("dataTsVerifyOption", null);

        String dataToSignQualifier = aObj.getString("dataToSignQualifier", null);

        String duplicateSign = aObj.getString("duplicateSign", null);

        String caId = aObj.getString("caId", null);

        String cadesType = aObj.getString("cadesType", null);

        String xadesType = aObj.getString("xadesType", null);

        String padesType = aObj.getString("padesType", null);

        String singleSignature = aObj.getString("singleSignature", null);

        String asicForm = aObj.getString("asicForm", null);

        String nokkCompatible = aObj.getString("nokkCompatible", null);

        String skipCertValidityCheck = aObj.getString("skipCertValidityCheck", null);

        String exclusiveTaskExecutor = aObj.getString("exclusiveTaskExecutor", null);

        String hashAlgorithm = aObj.getString("hashAlgorithm", null);

        // Collects only the options actually applied, with enum values read back from the context,
        // for logging and for the response; it is a HashMap, so the logged order is not fixed.
        Map<String, String> settedOptions = new HashMap<>();

        if (signatureType != null) {
            // getEnumByString yields an empty Optional for an unrecognized string, in which case
            // the option is skipped silently and not reported.
            ESignatureType.getEnumByString(signatureType).ifPresent(enumValue -> {
                ticket.getContext().setSignatureType(enumValue);
                settedOptions.put("signatureType", ticket.getContext().getSignatureType().toString());
            });
        }

        if (embedCertificateType != null) {
            EEmbedCertificateType.getEnumByString(embedCertificateType).ifPresent(enumValue -> {
                ticket.getContext().setEmbedCertificateType(enumValue);
                settedOptions.put("embedCertificateType", ticket.getContext().getEmbedCertificateType().toString());
            });
        }

        if (signatureTsVerifyOption != null) {
            ETimestampVerifyOption.getEnumByString(signatureTsVerifyOption).ifPresent(enumValue -> {
                ticket.getContext().setSignatureTsVerifyOption(enumValue);
                settedOptions.put("signatureTsVerifyOption", ticket.getContext().getSignatureTsVerifyOption().toString());
            });
        }

        if (dataTsVerifyOption != null) {
            ETimestampVerifyOption.getEnumByString(dataTsVerifyOption).ifPresent(enumValue -> {
                ticket.getContext().setDataTsVerifyOption(enumValue);
                settedOptions.put("dataTsVerifyOption", ticket.getContext().getDataTsVerifyOption().toString());
            });
        }

        if (dataToSignQualifier != null) {
            EDataToSignQualifier.getEnumByString(dataToSignQualifier).ifPresent(enumValue -> {
                ticket.getContext().setDataToSignQualifier(enumValue);
                settedOptions.put("dataToSignQualifier", ticket.getContext().getDataToSignQualifier().toString());
            });
        }

        // Each of the three signature-format setters reports all three format types as read from
        // the context after the set, so the response shows the context's current values for the
        // other two as well. They are applied in the order XAdES, PAdES, CAdES; when several are
        // sent, later puts overwrite earlier entries with the latest read-back values.
        if (xadesType != null) {
            EXAdEsType.getEnumByString(xadesType).ifPresent(enumValue -> {
                ticket.getContext().setXAdESType(enumValue);
                settedOptions.put("xadesType", ticket.getContext().getXAdESType().toString());
                settedOptions.put("cadesType", ticket.getContext().getCAdESType().toString());
                settedOptions.put("padesType", ticket.getContext().getPAdESType().toString());
            });
        }

        if (padesType != null) {
            EPAdEsType.getEnumByString(padesType).ifPresent(enumValue -> {
                ticket.getContext().setPAdESType(enumValue);
                settedOptions.put("xadesType", ticket.getContext().getXAdESType().toString());
                settedOptions.put("cadesType", ticket.getContext().getCAdESType().toString());
                settedOptions.put("padesType", ticket.getContext().getPAdESType().toString());
            });
        }

        if (cadesType != null) {
            ECAdEsType.getEnumByString(cadesType).ifPresent(enumValue -> {
                ticket.getContext().setCAdESType(enumValue);
                settedOptions.put("cadesType", ticket.getContext().getCAdESType().toString());
                settedOptions.put("xadesType", ticket.getContext().getXAdESType().toString());
                settedOptions.put("padesType", ticket.getContext().getPAdESType().toString());
            });
        }

        if (asicForm != null) {
            EAsicContainerForm.getEnumByString(asicForm).ifPresent(enumValue -> {
                ticket.getContext().setAsicForm(enumValue);
                settedOptions.put("asicForm", ticket.getContext().getAsicForm().toString());
            });
        }
        if (hashAlgorithm != null) {
            EHashAlgorithm.getEnumByString(hashAlgorithm).ifPresent(enumValue -> {
                ticket.getContext().setHashAlgorithm(enumValue);
                settedOptions.put("hashAlgorithm", ticket.getContext().getHashAlgorithm().toString());
            });
        }

        // Boolean options use Boolean.parseBoolean: only "true" in any letter case gives true and
        // anything else, such as "yes", gives false, while the original string rather than the
        // parsed value is echoed in settedOptions.
        if (embedSignatureTs != null) {
            boolean value = Boolean.parseBoolean(embedSignatureTs);
            ticket.getContext().setEmbedSignatureTs(value);
            settedOptions.put("embedSignatureTs", embedSignatureTs);
        }

        if (embedDataTs != null) {
            boolean value = Boolean.parseBoolean(embedDataTs);
            ticket.getContext().setEmbedDataTs(value);
            settedOptions.put("embedDataTs", embedDataTs);
        }

        if (duplicateSign != null) {
            boolean value = Boolean.parseBoolean(duplicateSign);
            ticket.getContext().setDuplicateSign(value);
            settedOptions.put("duplicateSign", duplicateSign);
        }

        // caId is stored and reported exactly as sent, with no further check here.
        if (caId != null) {
            ticket.getContext().setCaConfigId(caId);
            settedOptions.put("caId", caId);
        }

        if (nokkCompatible != null) {
            boolean value = Boolean.parseBoolean(nokkCompatible);
            ticket.getContext().setNokkCompatible(value);
            settedOptions.put("nokkCompatible", nokkCompatible);
        }

        if (skipCertValidityCheck != null) {
            boolean value = Boolean.parseBoolean(skipCertValidityCheck);
            ticket.getContext().setSkipCertValidityCheck(value);
            settedOptions.put("skipCertValidityCheck", skipCertValidityCheck);
        }

        if (exclusiveTaskExecutor != null) {
            boolean value = Boolean.parseBoolean(exclusiveTaskExecutor);
            ticket.getContext().setExclusiveTaskExecutor(value);
            settedOptions.put("exclusiveTaskExecutor", exclusiveTaskExecutor);
        }

        if (singleSignature != null) {
            boolean value = Boolean.parseBoolean(singleSignature);
            ticket.getContext().setSingleSignature(value);
            settedOptions.put("singleSignature", singleSignature);
        }

        String parameterSetMessage = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "parameterSetToValue");

        // One log line per applied option, formatted from the localized template with the option's
        // name and value.
        for (Map.Entry<String, String> entry : settedOptions.entrySet()) {
            logger.info(getLogMessage(String.format(parameterSetMessage, entry.getKey(), entry.getValue())));
        }

        // send OK response
        String message = ResourceHelper.getInstance().getLocalizedString(TicketController.class, "sessionOptionSetOk");
        logger.info(getLogMessage(message));

        // The response lists the applied options, so a client can see which of the sent ones were
        // recognized.
        return ResponseHelper.builder(message).settedOptions(settedOptions).build();

    } // end of setOption(JsonObject)

} // end of TicketController
