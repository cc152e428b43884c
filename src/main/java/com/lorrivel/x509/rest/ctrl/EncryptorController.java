/*
 * Exposes encryption of data for a ticket over REST, running it as an ENCRYPTION task that the
 * static block binds to DataEncryptTask. The two /certificates uploads accept either a JSON array
 * of Base64 certificates or a raw binary stream, and both store the parsed list in the ticket
 * context's RECIPIENT_CERTIFICATES slot. The POST endpoints on the root write the keystore
 * password (and, for non-conventional keystores, the whole body as temporary parameters) into the
 * same context, then start the task. Clients then poll GET on the root for the task status and
 * fetch the bytes through /base64Data or /data, which acquire the task result and always release
 * it.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.DataEncryptTask;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.process.internal.RequestScoped;

@Path(value = "/{v:ticket|context}/{uuid}/encryptor")
@Produces("application/json;charset=utf-8")
@RequestScoped

/**
 * <b>Назначение:</b> обрабатывает запросы на ШИ шифрования данных
 */
public class EncryptorController extends TicketAwareCtrl {

    static {
        // Runs once when the class is loaded, so TaskFactory already maps ENCRYPTION to
        // DataEncryptTask before any request on this resource starts that task.
        TaskFactory.registerTaskImplementation(ETaskType.ENCRYPTION, DataEncryptTask.class);
    }

    // Название параметра, в котором передается список сертификатов получателей (необходимо для шифрования)
    private final String RECIPIENT_CERTIFICATES = "recipientCertificates";
    // Название параметра, в котором передаются данные в Base64
    private final String BASE64_DATA = "base64Data";

    /** ШИ шифрования данных
     *
     * @param aKeyStorePassword - пароль к ключу/ключам (если имеются). Задается временно, только для данного запроса
     *
     * @return OK_200|INTERNAL_SERVER_ERROR_500
     */
    private Response encrypt(final String aKeyStorePassword) {
        String lMessage;
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "requestToEncryptData");
        logger.info(getLogMessage(lMessage));
        // The inherited state check runs before the ticket is looked up, so it applies even when
        // the ticket is unknown.
        checkModelAndTmServiceState();
        // Получение тикета (проверка имеется ли)
        ITicket ticket = getTicket();

        // Все действие происходит относительно предоставленных параметров (keyStorePassword, passwordsForAlyases) (Указанные параметры имеют приоритет)
        final ITicketContext ticketContext = ticket.getContext();
        // The password goes into the ticket context shared with the task started next. It is an
        // empty string when encryptWithoutParams is used or when the JSON body has no
        // keyStorePassword.
        ticketContext.setKeyStorePassword(aKeyStorePassword);

        // Попытка инициировать выполнение ШИ шифрования данных на заданном тикете в заданном контексте
        try {
            // Инициализация выполнения ШИ шифрования для заданных данных и сертификатов получателей
            ticket.initiateTaskExecution(ETaskType.ENCRYPTION);
        } catch (Exception aE) {
            // A message-less exception gives little for failureCause, so its stack trace is also
            // printed to standard error besides the logged error.
            if (aE.getMessage() == null) {
                aE.printStackTrace();
            }
            lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "failureWhileDataEncryptInit");
            logger.error(getLogMessage(lMessage), aE);
            // Any failure to start the task becomes a 500 whose failureCause carries the exception
            // text.
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "initDataEncrypt");
        logger.info(getLogMessage(lMessage));
        // This 200 only confirms that the task was started. Completion is seen through
        // getEncryptorResult, and the bytes through the /base64Data and /data endpoints.
        return ResponseHelper.builder(lMessage).build();
    }

    /** Получение зашифрованных данных
     *
     * @param aResponseMediaType - тип MediaType,  в котором возвращается результат
     *
     * @return OK_200|BAD_REQUEST_400
     */
    private Response getEncryptedData(final MediaType aResponseMediaType) {
        String lMessage;
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "requestToGetEncryptedData");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();
        // Unlike getEncryptorResult, no task-state check is made here; a result without data is
        // handled by the null branch below.
        ITicket ticket = getTicket();
        // Результат ШИ шифрования
        final ITaskResult<?> taskResult = ticket.getResultFotTask(ETaskType.ENCRYPTION);

        // acquireData is paired with releaseData in the finally block, so the result is released
        // on every exit: after a successful return, on the null-data 400, and when the cast or
        // formatting throws.
        try {
            // The ENCRYPTION result is expected to hold a byte array; any other type throws
            // ClassCastException, which still passes through the finally block.
            final byte[] encryptedData = (byte[]) taskResult.acquireData();

            // Зашифрованные данные отсутствуют
            if (encryptedData == null) {
                // A result holding no bytes is answered with 400 rather than an empty 200 body.
                lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "noEncryptedData");
                logger.warn(getLogMessage(lMessage));
                return ResponseHelper.builder(lMessage)
                        .status(Response.Status.BAD_REQUEST)
                        .build();
            }
            // The media type comes from the public wrapper: APPLICATION_JSON for /base64Data and
            // APPLICATION_OCTET_STREAM for /data. ResponseHelper.getDataByType formats the same
            // bytes accordingly.
            return ResponseHelper.getDataByType(encryptedData, aResponseMediaType);
        }
        finally {
            // По окончанию работы (не имеет значения произойдет ли исключение или обработка отработает как нужно), следует освободить результат
            taskResult.releaseData();
        }
    }

/**
 * Загрузка сертификатов получателей в Base64
 *
 * @param aObj - JSON сведения, в которых должен быть массив recipientCertificates с сертификатами получателей в Base64
 *
 * @return OK_200|BAD_REQUEST_400|INTERNAL_SERVER_ERROR_500
 */
    @Path(value = "/certificates")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response uploadRecipientCertificateBase64(JsonObject aObj) {
        String lMessage;

        ServiceManager.getModel();

        // Отсутствует массив сертификатов получателей
        if ((aObj == null) || (aObj.getJsonArray(RECIPIENT_CERTIFICATES) == null)) {
            // The body is validated before checkModelAndTmServiceState and getTicket run, so a
            // missing or null recipientCertificates array yields 400 without touching the ticket.
            lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "noRecipientCertificatesData");
            logger.warn(getLogMessage(lMessage));
            return ResponseHelper.builder(lMessage)
                    .status(Response.Status.BAD_REQUEST)
                    .build();
        }
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "requestToUploadRecipientCertificates");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();
        // Получение тикета (проверка имеется ли)
        ITicket ticket = getTicket();

        JsonArray ja = aObj.getJsonArray(RECIPIENT_CERTIFICATES);

        // Certificates from every array entry are merged into one list. One entry may add several,
        // because loadCertificates returns a collection; an empty array leads to an empty list
        // being stored.
        List<CCX509CertificateInfo> certificateInfos = new ArrayList<>();

        try {
            // Every element must be a JSON string. A number or object fails the JsonString cast,
            // and malformed Base64 makes the decoder throw IllegalArgumentException; both reach
            // the catch below and give 500.
            for (final JsonValue item : ja) {
                String base64Data = ((JsonString) item).getString();
                byte[] certBytes = Base64.getDecoder().decode(base64Data);
                final Collection<? extends CCX509CertificateInfo> ci =
                        CCX509Context.loadCertificates(new ByteArrayInputStream(certBytes));
                certificateInfos.addAll(ci);
            }
        }
        catch (Exception aE) {
            if (aE.getMessage() == null) {
                aE.printStackTrace();
            }
            lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "failureWhileUploadRecipientCertificates");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
        // Storing happens only after all entries parsed, so any failure leaves the ticket's
        // recipient-certificate data as it was.
        ticket.getContext().getServiceDataForTask(ETaskDataType.RECIPIENT_CERTIFICATES).setData(certificateInfos);
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "uploadRecipientCertificatesOk");
        logger.info(getLogMessage(lMessage));
        return ResponseHelper.builder(lMessage).build();
    }

    /**
     * Shares the path and method with the JSON upload; JAX-RS picks this one when Content-Type is
     * application/octet-stream. The whole body is handed to loadCertificates, and the result goes
     * into the same RECIPIENT_CERTIFICATES slot.
     */
    @Path(value = "/certificates")
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response uploadRecipientCertificateBinary(final InputStream aUploadedInputStream) {
        String lMessage;
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "requestToUploadRecipientCertificates");
        logger.info(getLogMessage(lMessage));
        checkModelAndTmServiceState();
        // Получение тикета (проверка имеется ли)
        ITicket ticket = getTicket();

        List<CCX509CertificateInfo> certificateInfos = new ArrayList<>();

        try {
            // A stream that cannot be parsed throws here and is answered with 500, leaving the
            // stored certificates unchanged.
            final Collection<? extends CCX509CertificateInfo> ci =
                    CCX509Context.loadCertificates(aUploadedInputStream);
            certificateInfos.addAll(ci);
        }
        catch (Exception aE) {
            if (aE.getMessage() == null) {
                aE.printStackTrace();
            }
            lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "failureWhileUploadRecipientCertificates");
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
        ticket.getContext().getServiceDataForTask(ETaskDataType.RECIPIENT_CERTIFICATES).setData(certificateInfos);
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "uploadRecipientCertificatesOk");
        logger.info(getLogMessage(lMessage));
        return ResponseHelper.builder(lMessage).build();
    }


    /**
     * Chosen for POST with a JSON body on the root path, while a text/plain POST goes to
     * encryptWithoutParams. Each value is read as a string.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response encryptWithParams(final Map<String, String> aObj) {
        final Map<String, String> obj;
        // A missing body becomes an empty map, so the password below falls back to an empty
        // string.
        obj = (aObj == null) ? Collections.emptyMap() : aObj;

        IKeyStoreSpecification keyStoreSpecification = getTicket().getContext().getKeyStoreSpecification();

        // Для неконвенционального хранилища ключей параметры передаются временно
        if (keyStoreSpecification.getKeyStoreType() != EKeyStoreType.CONVENTIONAL) {
            // For non-conventional keystores the whole map, keyStorePassword included, is handed
            // over as temporary parameters before encrypt also stores the password.
            keyStoreSpecification.setTemporaryParameters(obj);
        }

        // For example, a body of {"keyStorePassword":"abc"} calls encrypt("abc"), and {} calls
        // encrypt("").
        return encrypt(obj.getOrDefault("keyStorePassword", ""));
    }

    @POST
    @Consumes({MediaType.TEXT_PLAIN})
    public Response encryptWithoutParams() {
        // A text/plain POST carries no parameters, so the task starts with an empty keystore
        // password.
        return encrypt("");
    }

    /**
     * Получение основных сведений о результатах выполнения ШИ шифрования данных
     *
     * @return сведения о результате ШИ шифрования
     */
    @GET
    @CacheHeader
    public Response getEncryptorResult() {
        String lMessage;
        lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "requestToGetDataEncryptResult");

        logger.info(getLogMessage(lMessage));

        final ITicket ticket = getTicket();
        // Any state other than COMPLETE is answered by ResponseHelper.getNotCompleteTask, before
        // the result is read.
        if (ticket.getStateForTask(ETaskType.ENCRYPTION) != ETaskState.COMPLETE) {
            return ResponseHelper.getNotCompleteTask(getTicketUuid(), ticket, ETaskType.ENCRYPTION);
        }

        final ITaskResult taskResult = ticket.getResultFotTask(ETaskType.ENCRYPTION);

        // Получен неизвестный статус ШИ
        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED) {
            // An UNIDENTIFIED status is reported separately, before the success check, so it never
            // falls into the failure branch below.
            return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), ETaskType.ENCRYPTION);
        }

        Response response;

        // Получен статус ШИ, который означает, что шифрование завершилось с ошибкой
        if (taskResult.getStatus() != ETaskResultStatus.SUCCESS) {
            // Every remaining status other than SUCCESS is treated as a failed encryption. The
            // response is a 500 whose failureCause is the task's own error description.
            lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "dataHasntEncrypted");
            response = ResponseHelper.builder(lMessage)
                    .failureCause(taskResult.getErrorDescription())
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .build();
        }
        else {
            // Данные успешно зашифрованы 
            lMessage = ResourceHelper.getInstance().getLocalizedString(EncryptorController.class, "dataEncryptedSuccessfully");
            response = ResponseHelper.builder(lMessage).build();
        }

        // Logs whichever message the branch above chose, success or failure.
        logger.info(getLogMessage(lMessage));
        return response;
    }

    /** Получение зашифрованных данных
     *
     * @return OK_200|BAD_REQUEST_400
     */
    @GET
    @Path("/base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64EncryptedData() {
        // Returns the encrypted bytes in JSON form through getEncryptedData.
        return getEncryptedData(MediaType.APPLICATION_JSON_TYPE);
    }

    /** Получение зашифрованных данных
     *
     * @return OK_200|BAD_REQUEST_400
     */
    @GET
    @Path("/data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryEncryptedData() {
        // Returns the raw encrypted bytes as application/octet-stream through getEncryptedData.
        return getEncryptedData(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }
}
