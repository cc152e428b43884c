/*
 * Turns controller outcomes into JAX-RS responses whose body is a JSON object or raw bytes. The
 * nested Builder collects a message, identifiers, status, failure causes, option values and
 * signature verify or modify results. Its build method writes only the parts that were set and
 * attaches the chosen HTTP status, OK by default. The static helpers each look up a localized
 * message, log it as a warning and return a ready response with the matching status, while
 * getDataByType chooses between base64 in JSON and an octet stream.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.certinfo.CertificateInfo;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.IDsModifyResult;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helps to create and build standard responses. 
 */
public class ResponseHelper {
    
    /**
     * Строитель ответов на запросы, возвращающий json ответ.
     */
    public static class Builder {
        
        /**
         * Written under the key message only when non-empty; getMessage exposes it to callers that
         * need the text without building.
         */
        private String message;
        private String ticketUuid;
        private String accessTokenUuid;
        /**
         * A null value leaves the verifyResults key out altogether; an empty collection yields an
         * empty array.
         */
        private Collection<? extends IDsVerifyResult> verifyResults;            
        /**
         * Serialized under the key modifyResults through the same routine as verify results.
         */
        private Collection<? extends IDsModifyResult> upgradeResults;
        /**
         * A null value omits settedOptions. Each entry becomes a string member, so a null key or
         * value makes the JSON builder throw NullPointerException.
         */
        private Map<String, String> settedOptions;
        /**
         * Starts empty so failureCause and failureCauses can append without a null check; its size
         * decides whether build writes a string or an array.
         */
        private List<String> failureCause = new ArrayList<>();
        /**
         * Defaults to 200 OK unless status() is called.
         */
        private Response.Status status = Response.Status.OK;
        
        /**
         * Private so that instances come only from ResponseHelper.builder.
         */
        private Builder(String aMessage) {
            message = aMessage;
        }
        
        /**
         * Builds one JSON object per result, in the collection's iteration order; a null
         * collection gives an empty array. Modify results carry the previous and current signature
         * format and type, while plain verify results carry validity, timestamps and signing
         * details. Both kinds end with signerInfo and an optional signatureAlgorithmOid.
         */
        private<T extends IDsVerifyResult> JsonArray getVerifyModifyResultsJson(Collection<T> aResults) {
            JsonArrayBuilder jab = Json.createArrayBuilder();
            if(aResults == null) {
                return jab.build();
            }
            for(IDsVerifyResult vr : aResults) {
                
                JsonObjectBuilder job = Json.createObjectBuilder();
                ETaskResultStatus taskResultStatus = vr.getStatus();
                job.add("status", taskResultStatus.toString());
                // JsonObjectBuilder.add rejects null values, so each result must supply a non-null
                // failure cause.
                job.add("failureCause", vr.getFailureCause());
                
                // The instanceof test picks the branch, so a modify result never gets verify-only
                // fields such as isValid or signingDateTime.
                if(vr instanceof IDsModifyResult) {
                    IDsModifyResult ur = (IDsModifyResult) vr;
                    // The four enum names are read without null checks, so a modify result must
                    // have all of them set.
                    job.add("previousSignatureFormat", ur.getPreviousSignatureFormat().name());
                    job.add("currentSignatureFormat", ur.getCurrentSignatureFormat().name());
                    job.add("previousSignatureType", ur.getPreviousSignatureType().name());
                    job.add("currentSignatureType", ur.getCurrentSignatureType().name());
                } else {            
                    job.add("isValid", vr.isValid());
                    if(vr.getSignatureType() != null) {
                        job.add("signatureType", vr.getSignatureType());
                    }
                    if(vr.getSignatureFormat() != null) {
                        job.add("signatureFormat", vr.getSignatureFormat());
                    }
                    // isUntrustedValid is reported only when the status is FAILURE.
                    if(taskResultStatus == ETaskResultStatus.FAILURE) {
                        job.add("isUntrustedValid", vr.isUntrustedValid());
                    }
                    
                    // An absent signing time gives an empty string rather than a missing key, so
                    // clients always find signingDateTime on verify results.
                    if(vr.getSigningDateTime().isPresent()) {
                        String strDateTime = Util.getIso8601Date(vr.getSigningDateTime().get());
                        // An empty string from Util.getIso8601Date means the date could not be
                        // formatted, and the localized failedDateTime text is sent instead.
                        if(strDateTime.isEmpty()) {
                            // если не удалось отконвертить дату, то возвращаем сообщение об это
                            strDateTime = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "failedDateTime");
                        }
                        job.add("signingDateTime", strDateTime);
                    } else {
                        job.add("signingDateTime", "");
                    }
                    
                    // Always added, so contentTimestamp is an empty object when the result has no
                    // content timestamp.
                    JsonObjectBuilder tsContentJob = Json.createObjectBuilder();
                    vr.getContentTsVerifyResult().ifPresent((r) -> {
                        tsContentJob.add("isValid", r.isValid());
                        tsContentJob.add("isFailure", r.isFailure());
                        tsContentJob.add("dateTime", Util.getIso8601Date(r.getCreatedDateTime()));
                        r.getTsaCertificateSerialNumber().ifPresent((v) ->  {
                            // The serial number is written with toString(16) and upper-cased; the
                            // key is omitted when the serial is absent.
                            tsContentJob.add("tsaCertificateSerialNumber", v.toString(16).toUpperCase());
                        });
                    });
                    
                    job.add("contentTimestamp", tsContentJob.build());
                    
                    // One object per signature timestamp, in the order the result returns them;
                    // none gives an empty array.
                    JsonArrayBuilder tsSignatureArray = Json.createArrayBuilder();
                    vr.getSignatureTsVerifyResult().forEach((r) -> {
                        JsonObjectBuilder tsSignatureJob = Json.createObjectBuilder();
                        tsSignatureJob.add("isValid", r.isValid());
                        tsSignatureJob.add("isFailure", r.isFailure());
                        tsSignatureJob.add("dateTime", Util.getIso8601Date(r.getCreatedDateTime()));
                        r.getTsaCertificateSerialNumber().ifPresent((v) ->  {
                            tsSignatureJob.add("tsaCertificateSerialNumber", v.toString(16).toUpperCase());
                        });
                        tsSignatureArray.add(tsSignatureJob.build());
                    });
                    
                    job.add("signatureTimestamps", tsSignatureArray);
                    
                    if(vr.getSignatureImageData() != null) {
                        job.add("signatureImageData", vr.getSignatureImageData());
                    }
                    
                }
                
                // Without signer certificate info an empty object is written, so signerInfo is
                // present for every result.
                if(vr.getSignerCertInfo().isPresent()) {
                    CertificateInfo ci = new CertificateInfo(vr.getSignerCertInfo().get());
                    job.add("signerInfo", ci.getJsonObject());
                } else {
                    job.add("signerInfo", Json.createObjectBuilder().build());
                }
                
                if(vr.getSignatureAlgorithmOid() != null) {
                    job.add("signatureAlgorithmOid", vr.getSignatureAlgorithmOid());
                }
                
                jab.add(job);
            }
            return jab.build();
        }
        
        private JsonObject getSetOptionsJson() {
            JsonObjectBuilder job = Json.createObjectBuilder();
            for (Map.Entry<String, String> entry : settedOptions.entrySet()) {
                job.add(entry.getKey(), entry.getValue());
            }
            return job.build();
        }
        
        public String getMessage() {
            return message;
        }
        
        public Builder ticketUuid(String aUuid) {
            ticketUuid = aUuid;                    
            return this;
        }
        
        public Builder accessTokenUuid(String aUuid) {
            accessTokenUuid = aUuid;                    
            return this;
        }
        
        public Builder status(Response.Status aStatus) {
            status = aStatus;                    
            return this;
        }
        
        public Builder verifyResults(Collection<? extends IDsVerifyResult> aVerifyResults) {
            verifyResults = aVerifyResults;
            return this;
        }
        
        /**
         * Позволяет установить результаты модификации подписи(ей).
         * @param aUpgradeResults результаты оновления подписи(ей)
         * @return результат работы строителя
         */
        public Builder upgradeResults(Collection<? extends IDsModifyResult> aUpgradeResults) {
            upgradeResults = aUpgradeResults;
            return this;
        }
        
        public Builder failureCause(String aCause) {
            // A null cause is skipped, so callers can pass an optional value directly.
            if(aCause != null) failureCause.add(aCause);
            return this;
        }
        
        public Builder failureCauses(Collection<String> aCauses) {
            // Appends after any earlier causes; a null collection throws NullPointerException from
            // addAll.
            failureCause.addAll(aCauses);
            return this;
        }    
        
        public Builder settedOptions(Map<String, String> aSettedOptions) {
            settedOptions = aSettedOptions;
            return this;
        }
        
        /**
         * Assembles the body from the fields set so far; empty or null strings and null
         * collections are left out rather than written as empty values. Nothing is cleared, so the
         * same Builder can be built again after more setter calls.
         */
        public Response build() {
            
            JsonObjectBuilder job = Json.createObjectBuilder();
            if (!Util.isEmptyOrNull(message)) {
                job.add("message", message);
            }
            
            if (!Util.isEmptyOrNull(ticketUuid)) {
                job.add("ticketUuid", ticketUuid);
            }
            
            if (!Util.isEmptyOrNull(accessTokenUuid)) {
                job.add("accessTokenUuid", accessTokenUuid);
            }            
            
            if (verifyResults != null) {            
                job.add("verifyResults", getVerifyModifyResultsJson(verifyResults));
            }
            
            if (upgradeResults != null) {            
                job.add("modifyResults", getVerifyModifyResultsJson(upgradeResults));
            }
            
            if (!failureCause.isEmpty()) {
                // One cause is written as a plain string and several as an array, e.g. causes a
                // and b give ["a","b"], so clients must accept both shapes.
                if (failureCause.size() == 1) {
                    job.add("failureCause", failureCause.get(0));
                } else {
                    JsonArrayBuilder jab = Json.createArrayBuilder();
                    failureCause.stream().forEach(jab::add);
                    job.add("failureCause", jab);
                }
            }
            
            if (settedOptions != null) {
                job.add("settedOptions", getSetOptionsJson());
            }
            
            // The status from status(), or OK, is sent together with the JSON object as an
            // application/json entity.
            return Response.status(status)
                           .entity(job.build())
                           .type(MediaType.APPLICATION_JSON)
                           .build();            
        }   
    }
    
    /**
     * Создает строитель ответов с заданным сообщением для ответа.
     *
     * @param aMessage сообщение ответа
     * @return новый строитель
     */
    public static Builder builder(String aMessage) {
        // Each call returns a fresh Builder; a null or empty message leaves the message key out of
        // the body.
        return new Builder(aMessage);
    }    
    
    /**
     * Возвращает сообщение о том, что сервис управления закгалами вуключен.
     * @return ответ с сообщением о том, что сервис управления закгалами вуключен
     */
    public static Response getTaskManagerServiceUnavailable() {
        
        // The same resource key is used by TicketAwareCtrl when it rejects a request because the
        // task manager has not started.
        String message = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "taskManagerServiceNotStarted");
        
        LoggerHelper.getLogger().warn(LoggerMessage.builder(message).build().getFormattedMessage());
        
        return ResponseHelper.builder(message)
                .status(Response.Status.SERVICE_UNAVAILABLE)
                .build();        
    }
    
    /**
     * Возвращает сообщение о том, что сервис к модели заошедшего запроса выключен.
     * @return ответ с сообщением о том, что сервис к модели заошедшего запроса выключен
     */
    public static Response getModelServiceUnavailable() {
        
        String message = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "modelServiceNotStarted");
        
        LoggerHelper.getLogger().warn(LoggerMessage.builder(message).build().getFormattedMessage());
        
        return ResponseHelper.builder(message)
                .status(Response.Status.SERVICE_UNAVAILABLE)
                .build();        
    }    
    
    /**
     * Возвращает сообщение о том, что сессии по указанному ключу не существует.
     * 
     * @param aUuid уникальный идентификатор сессии
     * @return ответ с сообщением о том, что сессии по указанному ключу не существует
     */
    public static Response getTicketNoExist(String aUuid) {
        
        // The uuid goes only to the log line; the response body carries just the localized
        // message.
        String message = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "noSession");
        
        LoggerHelper.getLogger().warn(LoggerMessage.builder(message).ticketUuid(aUuid).build().getFormattedMessage());
        
        return ResponseHelper.builder(message)
                .status(Response.Status.BAD_REQUEST)
                .build();
    }
    
    /**
     * Возвращает сообщение о том, что текущая операция еще не выполнена или
     * не может быть определена.
     * 
     * @param aUuid уникальный идентификатор сессии
     * @param aTicket документа
     * @param aTaskType тип задания
     * @return ответ с сообщением о том, что текущая запрошеная операция еще не выполнена или
     * не может быть определена
     */
    public static Response getNotCompleteTask(String aUuid, ITicket aTicket, ETaskType aTaskType) {
        
        // Only the state of the given task type matters. NEW gives 400 with
        // operationHasntPerformed, IN_QUEUE or ACTIVE gives 202 Accepted with
        // operationIsPerforming, and any other state gives 400 with cantDetermineOperationState.
        // Each message is a format pattern filled with the task type's public name.
        ETaskState taskState = aTicket.getStateForTask(aTaskType);
        String message;
        Response.Status status;                    
            
        if(taskState == ETaskState.NEW) {
            String lMessage = ResourceHelper.getInstance()
                        .getLocalizedString(ResponseHelper.class, "operationHasntPerformed");
            message = String.format(lMessage, aTaskType.getPublicName());
            status = Response.Status.BAD_REQUEST;
            
        } else if(taskState == ETaskState.IN_QUEUE 
                || taskState == ETaskState.ACTIVE) 
        {
            String lMessage = ResourceHelper.getInstance() 
                        .getLocalizedString(ResponseHelper.class, "operationIsPerforming");
            message = String.format(lMessage, aTaskType.getPublicName());
            status  =  Response.Status.ACCEPTED;       
        } else {
            String lMessage = ResourceHelper.getInstance() 
                        .getLocalizedString(ResponseHelper.class, "cantDetermineOperationState");
            message = String.format(lMessage, aTaskType.getPublicName());
            status = Response.Status.BAD_REQUEST;
        }

        // Logged as a warning with the ticket uuid before the response is built.
        LoggerHelper.getLogger().warn(LoggerMessage.builder(message).ticketUuid(aUuid).build().getFormattedMessage());
        return ResponseHelper.builder(message)
                .status(status)
                .build();        
    }
    
    /**
     * Возвращает сообщение о том, что выполнение операции без каких либо результатов.
     * @param aUuid уникальный идентификатор сессии
     * @param aTaskType тип задания
     * @return ответ с сообщением о том, что выполнение операции без каких либо результатов
     */
    public static Response getUnidentifiedOperation(String aUuid, ETaskType aTaskType) {
        
        String lMessage = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "undeterminedOperationResult");
        // The localized pattern receives the task type's public name as its format argument.
        String message = String.format(lMessage, aTaskType.getPublicName());
        
        LoggerHelper.getLogger().warn(LoggerMessage.builder(message).ticketUuid(aUuid).build().getFormattedMessage());
        
        return ResponseHelper.builder(message)
                .status(Response.Status.BAD_REQUEST)
                .build();
    }
    
    /**
     * Позволяет вернуть заданные данные (массив байт): в json как base64 
     * или потоком application/octet-stream.
     * @param aResponseMediaType тип мидиа возврящаемых данных
     * @param aData возвращаемые данные
     * @return ответ с заданными данными
     */
    public static Response getDataByType(final byte[] aData, MediaType aResponseMediaType) {
        
        // This compares references, so only the shared APPLICATION_JSON_TYPE constant selects
        // JSON. Any other MediaType object, including an equal one or null, falls through to the
        // byte stream.
        if(aResponseMediaType == MediaType.APPLICATION_JSON_TYPE) {
            // In the JSON branch the whole array is base64-encoded and returned under base64Data
            // with status 200.
            String base64Data = Base64.getEncoder().encodeToString(aData);
            JsonObjectBuilder job = Json.createObjectBuilder();
            job.add("base64Data", base64Data);
            return Response.ok(job.build(), MediaType.APPLICATION_JSON_TYPE).build();
        } 
        
        // по умолчанию возвращаем byte[]
        final StreamingOutput streamingOutput = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                // The container calls write when it renders the entity, not inside this method;
                // any failure while writing is wrapped in WebApplicationException.
                try {
                    output.write(aData);
                    output.flush();                            
                } catch (Exception e) {
                    throw new WebApplicationException(e);
                }
            }
        };
        // Sent with status 200 and content type application/octet-stream.
        return Response.ok(streamingOutput, "application/octet-stream").build();
        
    }      

}
