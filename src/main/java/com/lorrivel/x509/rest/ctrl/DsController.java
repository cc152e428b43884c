/*
 * Exposes REST endpoints, under a ticket or context uuid, for creating, verifying and modifying
 * electronic signatures and for uploading and downloading the related data. Create, verify and
 * modify each work in two steps: a POST starts the matching task on the ticket, and a later GET
 * reads that task's state and result. Separate data endpoints return the produced bytes either as
 * base64 inside JSON or as raw octets. Uploaded signature bytes are stored in the ticket context's
 * SIGNATURE service data, which getSignedData later reads back. The hash and data verifier PUTs
 * instead submit a service task and wait for it within the same request. Every object taken with
 * acquireData is handed back with releaseData in a finally block.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.IDsModifyResult;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.AccessTokenDescription;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.DSCreateTask;
import com.lorrivel.x509.rest.task.DSVerifyTask;
import com.lorrivel.x509.rest.task.DsModifyTask;
import com.lorrivel.x509.rest.task.EsVerifyForDataTask;
import com.lorrivel.x509.rest.task.EsVerifyForHashTask;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * The first path segment must be the literal ticket or context; the uuid that follows is the value
 * TicketAwareCtrl resolves through getTicket and getTicketUuid.
 */
@Path(value = "/{v:ticket|context}/{uuid}/ds")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
@RequestScoped
public class DsController extends TicketAwareCtrl
{
    /**
     * Runs once, when the class is initialised, which is before any instance can serve a request.
     * It maps each of the three task types to its implementing class in TaskFactory.
     */
    static
    {
        TaskFactory.registerTaskImplementation(ETaskType.ES_CREATE, DSCreateTask.class);
        TaskFactory.registerTaskImplementation(ETaskType.ES_VERIFY, DSVerifyTask.class);
        TaskFactory.registerTaskImplementation(ETaskType.ES_MODIFY, DsModifyTask.class);
    }

    /**
     * Names the multipart form field that both parameters of uploadFileData bind to; the same name
     * is also put into the missing-parameter message. It must stay a constant expression because
     * it is used inside an annotation.
     */
    private final String UPLOAD_FILE_PARAMETER_NAME = "uploadDsData";

    /**
     * Caps only the initial size handed to UploadDataOutputStream. The read loop in uploadData
     * writes every byte it reads, whatever this figure is.
     */
    private static final int MAX_INITIAL_BUFFER_SIZE = 1024 * 1024;

    /**
     * Stores the key store password on the ticket context and builds an access token description
     * from the payload's metadata. It then takes either the caller's token or a newly created one,
     * sets it as the sign access marker, and starts ES_CREATE. Returns 200 when the task was
     * started and 500 when starting it threw.
     */
    private Response createDs(String aAccessToken, String aKeyStorePassword)
    {
        IModel m = ServiceManager.getModel();
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToCreateDs");

        logger.info(getLogMessage(lMessage));

        checkModelAndTmServiceState();

        ITicket ticket = getTicket();
        ticket.getContext().setKeyStorePassword(aKeyStorePassword);

        String ticketMetaData = "";
        try
        {
            // If the ticket has no payload container, the metadata stays an empty string. The
            // release in finally runs even when getMetaData throws.
            PayloadDataContainer pdc = ticket.getContext().getPayloadData().acquireData();
            if (pdc != null)
                ticketMetaData = pdc.getMetaData();
        }
        finally
        {
            ticket.getContext().getPayloadData().releaseData();
        }

        lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsUsageRequest");
        // Fills in the client URL and the figure 1, which is the same literal passed to
        // createAccessToken below.
        String message = String.format(lMessage, getClientUrl(), 1);

        AccessTokenDescription.Builder builder = new AccessTokenDescription.Builder(message);
        builder.setExtendedDescription(ticketMetaData);
        
		// When no token uuid is given, a new token is created from the description built above.
		// When a uuid is given, it is used as is and the built description goes unused.
		String singMarkerUuid = aAccessToken == null ? m.createAccessToken(1, builder.build()) : aAccessToken;
        ticket.getContext().setSignAccessMarker(m.getAccessToken(singMarkerUuid));

        // This only starts the task. Its outcome is read later through getCreatorResult and
        // getCreatorData.
        try
        {
            // запуск создания ЭП документа для подписи
            ticket.initiateTaskExecution(ETaskType.ES_CREATE);
        }
        catch (Exception aE)
        {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileCreateDs");
            logger.error(getLogMessage(lMessage), aE);

            // A failure to start the task is reported as 500, with the exception text as the
            // failure cause.
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }

        lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "initCreateDs");
        logger.info(getLogMessage(lMessage));

        return ResponseHelper.builder(lMessage).build();
    }

    /**
     * Reads the ES_CREATE result data, which is cast to a byte array, so any other result type
     * fails with ClassCastException. A null array gives 400. Otherwise ResponseHelper renders the
     * bytes for the requested media type. The finally block releases the data after the response
     * is built, including after the early 400 return.
     */
    private Response getCreatorData(MediaType aResponseMediaType)
    {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetDsData");
        logger.info(getLogMessage(lMessage));

        checkModelAndTmServiceState();

        ITicket ticket = getTicket();
        ITaskResult taskResult = ticket.getResultFotTask(ETaskType.ES_CREATE);
        try
        {
            byte[] dsData = (byte[]) taskResult.acquireData();
            if (dsData == null)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "noDsData");
                logger.warn(getLogMessage(lMessage));
                return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
            }

            return ResponseHelper.getDataByType(dsData, aResponseMediaType);
        }
        finally
        {
            taskResult.releaseData();
        }
    }

    /**
     * Chooses the bytes to return from the signature type. DETACHED takes the payload container's
     * binary data. Any other type takes the uploaded SIGNATURE stream, and for ATTACHED the
     * embedded content is then extracted from it. Both shared objects are acquired at the start so
     * the finally block can release both on every path.
     */
    private Response getSignedData(MediaType aResponseMediaType)
    {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetSignedData");
        logger.info(getLogMessage(lMessage));

        checkModelAndTmServiceState();
        ITicket ticket = getTicket();
        ITicketContext ticketContext = ticket.getContext();

        try
        {
            Object payloadData = ticketContext.getPayloadData().acquireData();
            Object serviceData = ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).acquireData();

            UploadDataOutputStream signedDataStream;

            if (ticketContext.getSignatureType() == ESignatureType.DETACHED)
            {
                if (payloadData instanceof PayloadDataContainer)
                    signedDataStream = ((PayloadDataContainer)payloadData).getBinaryData();
                else
                    signedDataStream = null;
            }
            else
            {
                if (serviceData instanceof UploadDataOutputStream)
                    signedDataStream = (UploadDataOutputStream) serviceData;
                else
                    signedDataStream = null;
            }

            // A missing source raises a NullPointerException carrying the localized message. The
            // catch below turns it into a 400 response with that text.
            if (signedDataStream == null)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "noSignedData");
                throw new NullPointerException(lMessage);
            }

            byte[] signedData;

            if (ticketContext.getSignatureType() == ESignatureType.ATTACHED)
            {
                // The document is opened from only the first getValidByteNumber bytes, because the
                // backing buffer can be longer than the data written into it.
                CCX509Context cntx = new CCX509Context(new Properties(), null, "");
                SignedDocument sDocument = cntx.open_signed_document(new ByteArrayInputStream(signedDataStream.getByteBuffer(), 0, signedDataStream.getValidByteNumber()));

                signedData = sDocument.detachContentData();
            }
            else
                signedData = signedDataStream.toByteArray();

            if (signedData == null)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "noSignedData");
                throw new NullPointerException(lMessage);
            }

            // The reference comparison holds because the two public callers pass exactly these
            // MediaType constants.
            if (aResponseMediaType == MediaType.APPLICATION_JSON_TYPE)
            {
                // создание json-объекта с параметрами подписанных данных документа
                String base64Data = Base64.getEncoder().encodeToString(signedData);
                JsonObjectBuilder job = Json.createObjectBuilder();
                job.add("base64Data", base64Data);

                return Response.ok(job.build(), MediaType.APPLICATION_JSON_TYPE).build();
            }

            // For ATTACHED, the extracted content is streamed. For other types, the valid range of
            // the buffer is written directly, so the copy made by toByteArray above is used only
            // for the null check.
            StreamingOutput streamingOutput = output ->
            {
                try
                {
                    if (ticketContext.getSignatureType() == ESignatureType.ATTACHED)
                        output.write(signedData);
                    else
                        output.write(signedDataStream.getByteBuffer(), 0, signedDataStream.getValidByteNumber());

                    output.flush();
                }
                catch (Exception e)
                {
                    // Any write failure is rethrown as WebApplicationException, because the stream
                    // is written by JAX-RS after this method has returned.
                    throw new WebApplicationException(e);
                }
            };

            return Response.ok(streamingOutput, MediaType.APPLICATION_OCTET_STREAM).build();
        }
        catch (Exception aE)
        {
            // Every failure here, including the two NullPointerExceptions above and errors from
            // opening the signed document, ends as 400 with the exception message.
            lMessage = Util.getExceptionMessage(aE);
            logger.error(getLogMessage(lMessage), aE);

            return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
        }
        finally
        {
            // Both are released in the same order they were acquired, on success and on failure
            // alike.
            ticketContext.getPayloadData().releaseData();
            ticketContext.getServiceDataForTask(ETaskDataType.SIGNATURE).releaseData();
        }
    }

    /**
     * Copies the whole input stream into an UploadDataOutputStream. If Util.isBase64Data accepts
     * the content, it is replaced by the decoded bytes. The result is stored as the ticket's
     * SIGNATURE service data, and only an IOException while reading turns into a 500.
     */
    private Response uploadData(InputStream aUploadedInputStream)
    {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToUploadDsData");
        logger.info(getLogMessage(lMessage));

        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        // Sizes the buffer from the request's Content-Length, capped at 1 MiB. A 300 KiB request
        // starts with 300 KiB and a 5 MiB request with 1 MiB. For the multipart and JSON callers
        // this is the length of the whole HTTP body, not of the signature bytes.
        int arrayBufferSize = Math.min(httpServletRequest.getContentLength(), MAX_INITIAL_BUFFER_SIZE);
        byte[] readBuffer = new byte[1024];
        try (UploadDataOutputStream os = new UploadDataOutputStream(arrayBufferSize))
        {
            //наполнение буферного потока данными читаем из
            // входного потока
            for (int rc = aUploadedInputStream.read(readBuffer); rc > 0; rc = aUploadedInputStream .read(readBuffer))
                os.write(readBuffer, 0, rc);

            // Defaults to the raw bytes; this is replaced only when base64 decoding succeeds.
            UploadDataOutputStream resultOs = os;
            // если пришли данные в кодировании Base64, то раскодируем, проверив  правильность формата
            if (Util.isBase64Data(os.getByteBuffer(), os.getValidByteNumber()))
            {
                logger.info("Виявлені дані підпису в кодуванні Base64. Початок декодування.");
                try
                {
                    Base64.Decoder d = Base64.getDecoder();

                    // Only the valid bytes are copied, and all whitespace is removed before
                    // decoding, so base64 text split across lines still decodes.
                    byte[] realBytes = Arrays.copyOf(os.getByteBuffer(), os.getValidByteNumber());
                    byte[] base64Decoded = d.decode(new String(realBytes).replaceAll("\\s", ""));

                    resultOs = new UploadDataOutputStream(base64Decoded, base64Decoded.length);
                    logger.info("Дані підпису в кодуванні Base64 успішно декодовані.");
                }
                catch (Exception e)
                {
                    // A decoding failure is only logged, and the raw uploaded bytes are stored
                    // unchanged.
                    logger.info("Помилка при спробі декодуання данних підпису в кодуванні Base64.", e);
                }
            }

            // Stored under SIGNATURE, which is where getSignedData looks for non-detached
            // signatures.
            ticket.getContext().getServiceDataForTask(ETaskDataType.SIGNATURE).setData(resultOs);

            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsDataUpload");
            logger.info(getLogMessage(lMessage));
            return ResponseHelper.builder(lMessage).build();
        }
        catch (IOException aE)
        {
            // Read errors from the client stream give 500, with the exception text as the failure
            // cause.
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileDsDataUpload");
            logger.error(getLogMessage(lMessage), aE);

            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
    }

    /**
     * Reads MODIFIED_SIGNATURE from the ticket context's service data, cast to a byte array,
     * rather than reading the ES_MODIFY task result. A null array gives 400. The data is released
     * in finally, after the response is built.
     */
    private Response getModifierData(MediaType aResponseMediaType)
    {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetModifiedDsData");
        logger.info(getLogMessage(lMessage));

        checkModelAndTmServiceState();

        ITicket ticket = getTicket();
        ticket.getResultFotTask(ETaskType.ES_MODIFY);
        try
        {
            byte[] dsData = (byte[]) ticket.getContext().getServiceDataForTask(ETaskDataType.MODIFIED_SIGNATURE).acquireData();
            if (dsData == null)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "noModifiedDsData");
                logger.warn(getLogMessage(lMessage));
                return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
            }

            return ResponseHelper.getDataByType(dsData, aResponseMediaType);
        }
        finally
        {
            ticket.getContext().getServiceDataForTask(ETaskDataType.MODIFIED_SIGNATURE).releaseData();
        }
    }

    /**
     * Создание ЭП для документа
     *
     * @param aObj - json-объект с параметрами создания ЭП (accessTokenUuid, keyStorePassword и др.)
     * @return — HTTP-код 200 (OK) — в случае успешного начала процесса создания ЭП
     *         — HTTP-код 500 (Internal Server Error) — в случае внутренней ошибки во время обработки запроса
     */
    @POST
    @Path(value = "creator")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createWithAccessToken(Map<String, String> aObj)
    {
        // A missing body is treated as an empty map. The token uuid then defaults to null, so a
        // new token is made, and the password defaults to an empty string.
        aObj = aObj == null ? Collections.emptyMap() : aObj;
        IKeyStoreSpecification keyStoreSpecification = getTicket().getContext().getKeyStoreSpecification();
        // For every key store type except CONVENTIONAL, the whole request map is handed over as
        // temporary parameters, including the token and password entries.
        if (keyStoreSpecification.getKeyStoreType() != EKeyStoreType.CONVENTIONAL)
            keyStoreSpecification.setTemporaryParameters(aObj);
        
        // getOrDefault returns the stored value when the key is present, so a key present with a
        // null value also yields null.
        return createDs(aObj.getOrDefault("accessTokenUuid", null), aObj.getOrDefault("keyStorePassword", ""));
    }

    @POST
    @Path(value = "creator")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response createWithoutAccessToken()
    {
    	// Behaves like the JSON variant with an empty body, except that no temporary key store
    	// parameters are set.
    	return createDs(null, "");
    }
    
    /**
     * Получение результата создания ЭП документа
     *
     * @return — HTTP-код 200 (OK) — в случае успешного создания ЭП
     *         — HTTP-код 500 (Internal Server Error) — в случае ошибки создания ЭП
     */
    @GET
    @Path(value = "creator")
    @CacheHeader
    public Response getCreatorResult()
    {
        // Reports the ES_CREATE outcome. Checks run in this order: an incomplete task goes to
        // ResponseHelper's not-complete response, UNIDENTIFIED to the unidentified response, any
        // other non-SUCCESS status to 500 with the task's error description, and SUCCESS to 200.
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetDsCreateResult");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        if (ticket.getStateForTask(ETaskType.ES_CREATE) != ETaskState.COMPLETE)
            return ResponseHelper.getNotCompleteTask(getTicketUuid(), ticket, ETaskType.ES_CREATE);

        Response response;
        ITaskResult taskResult = ticket.getResultFotTask(ETaskType.ES_CREATE);

        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED)
            return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), ETaskType.ES_CREATE);

        if (taskResult.getStatus() != ETaskResultStatus.SUCCESS)
        {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsHasntCreated");
            response = ResponseHelper.builder(lMessage)
                    .failureCause(taskResult.getErrorDescription())
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
        else
        {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsCreatedSuccessfully");
            response = ResponseHelper.builder(lMessage).build();
        }
        logger.info(getLogMessage(lMessage));

        return response;
    }

    @GET
    @Path(value = "base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64CreatorData()
    {
        // Serves the created signature as JSON with base64 content. The raw-byte form is served at
        // data.
        return getCreatorData(MediaType.APPLICATION_JSON_TYPE);
    }

    @GET
    @Path(value = "data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryCreatorData()
    {
        // GET on data downloads the created signature, while POST on the same path uploads
        // signature data.
        return getCreatorData(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    /**
     * Получение подписанных (исходных) данных документа
     *
     * @return — исходные данные в base-64 кодировании. HTTP-код 200 (OK) — в случае успешного получения данных
     *         — HTTP-код 400 (Bad Request) — в случае ошибки при обработке запроса
     */
    @GET
    @Path(value = "base64SignedData")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64SignedData()
    {
        // Serves the signed content picked by getSignedData, encoded in base64 under the key
        // base64Data.
        return getSignedData(MediaType.APPLICATION_JSON_TYPE);
    }

    @GET
    @Path(value = "signedData")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinarySignedData()
    {
        // Streams the same bytes as application/octet-stream.
        return getSignedData(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    /**
     * Загрузка исходных данных для дальнейшей обработки
     *
     * @param aUploadedInputStream — входной поток данных
     * @return — HTTP-код 200 (OK) — в случае успешной загрузки данных
     *         — HTTP-код 500 (Internal Server Error) — в случае внутренней ошибки во время обработки запроса
     *         — HTTP-код 400 (Bad Request) — в случае отсутствия параметра в запросе
     */
    @POST
    @Path(value = "data")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response uploadFileData(@FormDataParam(value = UPLOAD_FILE_PARAMETER_NAME) InputStream aUploadedInputStream,
                                   @FormDataParam(value = UPLOAD_FILE_PARAMETER_NAME) FormDataContentDisposition aFileDetail)
    {
        // Both parts bind to the same form field, so a request without that field leaves them null
        // and gets 400 naming the field.
        if ((aUploadedInputStream == null) || (aFileDetail == null))
        {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "noParameterInRequest");
            String message = String.format(lMessage, UPLOAD_FILE_PARAMETER_NAME);
            logger.warn(getLogMessage(message));

            return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
        }

        return uploadData(aUploadedInputStream);
    }

    @POST
    @Path(value = "data")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response uploadBase64Data(JsonObject aObj)
    {
        String base64Data;
        try
        {
            // JsonObject.getString throws when the key is missing or its value is not a JSON
            // string. A null body also fails here. All of these cases give 400.
            base64Data = aObj.getString("base64Data");
        }
        catch (Exception aE)
        {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "wrongParameterUploadBase64DsData");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
        }

        Base64.Decoder decoder = Base64.getDecoder();
        byte[] b;

        try
        {
            // The basic decoder rejects whitespace and line breaks, so such input gives 400 here
            // rather than reaching the whitespace-stripping decoder in uploadData.
            b = decoder.decode(base64Data);
        }
        catch (Exception aE)
        {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "wrongBase64DsData");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
        }

        ByteArrayInputStream ais = new ByteArrayInputStream(b);

        // The decoded bytes still go through uploadData's base64 check. If Util.isBase64Data
        // accepts them, they are decoded a second time there.
        return uploadData(ais);
    }

    @POST
    @Path(value = "data")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response uploadBinaryData(InputStream aUploadedInputStream)
    {
        // The raw request body goes straight to uploadData.
        return uploadData(aUploadedInputStream);
    }

    
    /**
     * Запуск проверки валидности ЭЦП документа
     *
     * @return — HTTP-код 200 (OK) — в случае принятия запроса на проверку ЭЦП
     *         — HTTP-код 500 (Internal Server Error) — в случае внутренней ошибки во время обработки запроса
     */
    @POST
    @Path(value = "verifier")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response verifyDs()
    {
        // Starts ES_VERIFY on the ticket and returns at once. The result is read through
        // getVerifierResult, and a failure to start the task gives 500.
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToVerifyDs");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        try
        {
            // запуск проверки ЭЦП документа
            ticket.initiateTaskExecution(ETaskType.ES_VERIFY);
        }
        catch (Exception aE)
        {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileVerifyDs");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }

        lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "initVerifyDs");
        logger.info(getLogMessage(lMessage));

        return ResponseHelper.builder(lMessage).build();
    }

    /**
     * Выполнить верификацию с предоставлением хеша неподписанных данных
     *
     * @return 200 OK - в случае положительного результата валидации ЭЦП
     * 406 Not acceptable - в случае отрицательного результата валидации ЭЦП
     */
    @PUT
    @Path(value = "verifier/hash")
    @Consumes(MediaType.APPLICATION_JSON)
    @CacheHeader
    public Response verifyDs4Hash(Map<String, Object> aObj)
    {
        // A null body becomes an empty map, so the presence check below sees both fields as
        // absent.
        aObj = aObj == null ? Collections.emptyMap() : aObj;
        
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToVerifyDs");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        final String hashToVerifyField = "hashToVerify";
        final String signatureField = "signature";
        checkParametersPresenceInJson(aObj, Arrays.asList(hashToVerifyField, signatureField));

        ITicket ticket = getTicket();

        // The task is submitted to the task manager rather than started through the ticket, so it
        // changes no ticket task state. f.get below blocks this request until the task finishes.
        Future<Collection<IDsVerifyResult>> f = ServiceManager.getTaskManager().submitServiceTask(
                new EsVerifyForHashTask(ticket.getContext(),
                        extractBase64Data((String) aObj.get(hashToVerifyField)),
                        extractBase64Data((String) aObj.get(signatureField))));
        try
        {
            Collection<IDsVerifyResult> verifyResults = f.get();
            int failureCaseCount = 0;
            boolean signatureValidityTotal = true;

            // Validity is the AND of all results, so an empty collection counts as valid and
            // returns 200. FAILURE statuses are counted separately for the message.
            for(IDsVerifyResult verifyResult : verifyResults)
            {
                signatureValidityTotal = signatureValidityTotal && verifyResult.isValid();
                if (verifyResult.getStatus() == ETaskResultStatus.FAILURE)
                    failureCaseCount ++;
            }

            Response response;

            if (signatureValidityTotal)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsValid");
                response = ResponseHelper.builder(lMessage).verifyResults(verifyResults).build();
            }
            else
            {
                String errorDescription = null;
                // With 3 results: if all 3 are FAILURE, the all-failed text is used with 3; if 2
                // are FAILURE, the some-failed text is used with 2; if none is FAILURE but one is
                // invalid, the failure cause stays null. Each case still returns 406.
                if (failureCaseCount > 0 && failureCaseCount == verifyResults.size())
                    errorDescription = String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "allVerifyCaseFailure"), failureCaseCount);
                else
                    if (failureCaseCount > 0 && failureCaseCount < verifyResults.size())
                        errorDescription = String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "someVerifyCaseFailure"), failureCaseCount);

                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsNotValid");
                response = ResponseHelper.builder(lMessage)
                        .failureCause(errorDescription)
                        .status(Response.Status.NOT_ACCEPTABLE)
                        .verifyResults(verifyResults)
                        .build();
            }
            logger.info(getLogMessage(lMessage));

            return response;
        }
        catch (Exception aE)
        {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileVerifyDs4HashSync");

            // An ExecutionException is unwrapped, so the log and the failure cause show the
            // exception the task itself threw.
            Exception e = aE instanceof ExecutionException ? (Exception)aE.getCause() : aE;

            logger.error(getLogMessage(lMessage), e);
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(e))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
    }

    /**
     * Выполнить верификацию с предоставлением подписанных данных
     *
     * @return 200 OK - в случае положительного результата валидации ЭЦП
     *         406 Not acceptable - в случае отрицательного результата валидации ЭЦП
     *         500 - в случае внутренней ошибки во время обработки запроса
     */
    @PUT
    @Path(value = "verifier/data")
    @Consumes(MediaType.APPLICATION_JSON)
    @CacheHeader
    public Response verifyDs4Data(Map<String, Object> aObj)
    {
        // Same flow as verifyDs4Hash, but only signature is required. When signedData is absent or
        // null, the task receives null in its place.
        aObj = aObj == null ? Collections.emptyMap() : aObj;

        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToVerifyDs");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        final String signedDataField = "signedData";
        final String signatureField = "signature";
        checkParametersPresenceInJson(aObj, Collections.singletonList(signatureField));

        ITicket ticket = getTicket();

        Future<Collection<IDsVerifyResult>> f = ServiceManager.getTaskManager().submitServiceTask(
                new EsVerifyForDataTask(ticket.getContext(),
                        aObj.get(signedDataField) == null ? null : extractBase64Data((String) aObj.get(signedDataField)),
                        extractBase64Data((String) aObj.get(signatureField))));
        try
        {
            Collection<IDsVerifyResult> verifyResults = f.get();
            int failureCaseCount = 0;
            boolean signatureValidityTotal = true;

            for(IDsVerifyResult verifyResult : verifyResults)
            {
                signatureValidityTotal = signatureValidityTotal && verifyResult.isValid();
                if (verifyResult.getStatus() == ETaskResultStatus.FAILURE)
                    failureCaseCount ++;
            }

            Response response;

            if (signatureValidityTotal)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsValid");
                response = ResponseHelper.builder(lMessage).verifyResults(verifyResults).build();
            }
            else
            {
                String errorDescription = null;
                if (failureCaseCount > 0 && failureCaseCount == verifyResults.size())
                    errorDescription = String.format(ResourceHelper.getInstance().getLocalizedString(DSVerifyTask.class, "allVerifyCaseFailure"), failureCaseCount);
                else
                    if (failureCaseCount > 0 && failureCaseCount < verifyResults.size())
                        errorDescription = String.format(ResourceHelper.getInstance().getLocalizedString(DSVerifyTask.class, "someVerifyCaseFailure"), failureCaseCount);

                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsNotValid");
                response = ResponseHelper.builder(lMessage)
                        .failureCause(errorDescription)
                        .status(Response.Status.NOT_ACCEPTABLE)
                        .verifyResults(verifyResults)
                        .build();
            }
            logger.info(getLogMessage(lMessage));

            return response;
        }
        catch (Exception aE)
        {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileVerifyDs4DataSync");

            // As in verifyDs4Hash, the task's own exception is what gets logged and reported.
            Exception e = aE instanceof ExecutionException ? (Exception)aE.getCause() : aE;

            logger.error(getLogMessage(lMessage), e);
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(e))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
    }

    /**
     * Получение результата проверки валидности ЭЦП документа
     *
     * @return — HTTP-код 200 (OK) — в случае, если подпись валидна
     *         — HTTP-код 406 (Not Acceptable) — в случае, если подпись не валидна
     */
    @GET
    @Path(value = "verifier")
    @CacheHeader
    public Response getVerifierResult()
    {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetDsVerifyResult");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        ITicket ticket = getTicket();
        Response response;

        // Only UNIDENTIFIED is filtered out before the data is read. Any status other than SUCCESS
        // is reported as 406, with the task's error description and whatever verify results were
        // stored.
        ITaskResult taskResult = ticket.getResultFotTask(ETaskType.ES_VERIFY);

        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED)
            return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), ETaskType.ES_VERIFY);

        try
        {
            // Unchecked cast: the ES_VERIFY result data is expected to be a collection of verify
            // results.
            Collection<? extends IDsVerifyResult> vr = (Collection<? extends IDsVerifyResult>) taskResult.acquireData();

            if (taskResult.getStatus() == ETaskResultStatus.SUCCESS)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsValid");
                response = ResponseHelper.builder(lMessage).verifyResults(vr).build();
            }
            else
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsNotValid");
                response = ResponseHelper.builder(lMessage)
                        .failureCause(taskResult.getErrorDescription())
                        .status(Response.Status.NOT_ACCEPTABLE)
                        .verifyResults(vr)
                        .build();
            }
            logger.info(getLogMessage(lMessage));

            return response;
        }
        finally
        {
            taskResult.releaseData();
        }
    }

    /**
     * Модификация ЭЦП подписанных файлов
     *
     * @return — HTTP-код 200 (OK) — в случае принятия запроса модификации ЭЦП подписанных данных,
     *         — HTTP-код 500 (Internal Server Error) — в случае внутренней ошибки во время обработки запроса
     */
    @POST
    @Path(value = "modifier")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response modifyDs()
    {
        // Starts ES_MODIFY on the ticket. The outcome is read through getModifierResult and the
        // bytes through getModifierData, and a failure to start the task gives 500.
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToModifyDs");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        try
        {
            // запуск модификации ЭЦП документа
            ticket.initiateTaskExecution(ETaskType.ES_MODIFY);
        }
        catch (Exception aE)
        {
            lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileModifyDs");
            logger.error(getLogMessage(lMessage), aE);

            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }

        lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "initModifyDs");
        logger.info(getLogMessage(lMessage));

        return ResponseHelper.builder(lMessage).build();
    }

    @GET
    @Path(value = "modifier")
    @CacheHeader
    public Response getModifierResult()
    {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToGetModifyDsResult");
        logger.info(getLogMessage(lMessage));

        checkModelAndTmServiceState();

        ITicket ticket = getTicket();

        // Unlike getCreatorResult, a completed task that did not succeed is reported as 406 rather
        // than 500. The upgrade results are passed along in both branches.
        if (ticket.getStateForTask(ETaskType.ES_MODIFY) != ETaskState.COMPLETE)
            return ResponseHelper.getNotCompleteTask(getTicketUuid(), ticket, ETaskType.ES_MODIFY);

        Response response;
        ITaskResult taskResult = ticket.getResultFotTask(ETaskType.ES_MODIFY);
        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED)
            return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), ETaskType.ES_MODIFY);

        try
        {
            // Unchecked cast: the ES_MODIFY result data is expected to be a collection of modify
            // results.
            Collection<? extends IDsModifyResult> ar = (Collection<? extends IDsModifyResult>) taskResult.acquireData();

            if (taskResult.getStatus() == ETaskResultStatus.SUCCESS)
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsModifiedSuccessfully");
                response = ResponseHelper.builder(lMessage).upgradeResults(ar).build();
            }
            else
            {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "dsHasntModified");
                response = ResponseHelper.builder(lMessage)
                        .failureCause(taskResult.getErrorDescription())
                        .status(Response.Status.NOT_ACCEPTABLE)
                        .upgradeResults(ar)
                        .build();
            }
            logger.info(getLogMessage(lMessage));

            return response;
        }
        finally
        {
            taskResult.releaseData();
        }
    }

    @GET
    @Path(value = "base64ModifiedData")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64ModifierData()
    {
        // Serves the modified signature as JSON with base64 content, taken from
        // MODIFIED_SIGNATURE.
        return getModifierData(MediaType.APPLICATION_JSON_TYPE);
    }

    @GET
    @Path(value = "modifiedData")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryModifierData()
    {
        // Serves the same modified signature as raw bytes.
        return getModifierData(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }
}
