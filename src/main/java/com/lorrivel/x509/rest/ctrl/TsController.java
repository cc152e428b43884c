/*
 * Exposes time-stamp operations on a ticket: starting TS_CREATE and TS_VERIFY tasks, polling their
 * results, downloading the created time-stamp and uploading time-stamp data. Each handler logs the
 * request, takes the model and task manager from ServiceManager, requires them to be STARTED and
 * resolves the ticket by the path uuid before acting. Task results and payload data are read
 * between acquireData and releaseData, with the release in a finally block. The three POST /data
 * variants differ only in body format; all funnel into uploadData, which copies the bytes into the
 * ticket context's TIMESTAMP service data.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.UploadDataOutputStream;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.TSCreateTask;
import com.lorrivel.x509.rest.task.TSVerifyResult;
import com.lorrivel.x509.rest.task.TSVerifyTask;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;

/**
 * Web resource for time-stamps
 */
@Path("/{v:ticket|context}/{uuid}/ts")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public class TsController {
	private final String UPLOAD_FILE_PARAMETER_NAME = "uploadTsData";

	static {
		// Runs once, when the class is loaded and before any instance handles a request, so that
		// TaskFactory can map TS_CREATE and TS_VERIFY to their task classes by the time a ticket
		// initiates them.
		TaskFactory.registerTaskImplementation(ETaskType.TS_CREATE, TSCreateTask.class);
		TaskFactory.registerTaskImplementation(ETaskType.TS_VERIFY, TSVerifyTask.class);
	}
	
	/** 
	 * Returns time-stamp data of creator-task as binary or pure base64 data 
	 * depending on requested mime type.
	 */
	private Response getCreatorData(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
			@Context HttpHeaders aHeaders, MediaType aResponseMediaType) {
		// Shared by GET /base64Data and GET /data; the caller picks the response media type and
		// ResponseHelper.getDataByType renders the same bytes either as base64 JSON or as raw
		// binary.
		final IModel m = ServiceManager.getModel();
		final ITaskManager tm = ServiceManager.getTaskManager();
		final Logger logger = LoggerHelper.getLogger();
		// getRequestHeader returns a list, so toString yields its bracketed form, e.g. a single
		// value X becomes "[X]"; the value is only used in log lines.
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToGetTsData");
		logger.info(LoggerMessage.builder(lMessage).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
		
        // Checking if services are running
        if (m.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getModelServiceUnavailable();
        
        // The task manager must be running even though this path only reads an existing result.
        if (tm.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getTaskManagerServiceUnavailable();

    	final ITicket ticket = m.getTicket(aUuid);
    	
        if (ticket == null)
    		return ResponseHelper.getTicketNoExist(aUuid);
    	
        // Unlike getCreatorResult, the task state is not checked against COMPLETE here; only an
        // UNIDENTIFIED result status is rejected before the data is read.
        final ITaskResult taskResult = ticket.getResultFotTask(ETaskType.TS_CREATE);

        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED)
    		return ResponseHelper.getUnidentifiedOperation(aUuid, ETaskType.TS_CREATE);
    	
        try {
	    	// The TS_CREATE result carries raw bytes; because acquireData sits inside the try, the
	    	// finally releases the data on every exit, including when the cast or the acquire
	    	// itself throws.
	    	final byte[] tsData = (byte[]) taskResult.acquireData();
	    	
	    	// A result without data gives a 400 with the localized noTsData message, logged as a
	    	// warning.
	    	if (tsData == null) {
				final String message = ResourceHelper.getInstance().getLocalizedString(
						getClass(), "noTsData");
				
				logger.warn(LoggerMessage.builder(message).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
				return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
	    	}
	    	else 
	    	    return ResponseHelper.getDataByType(tsData, aResponseMediaType);
    	}
        finally {
        	// Pairs with acquireData above and runs after the response has been built in either
        	// branch.
        	taskResult.releaseData();
        }
	}
	
	/**
	 * Uploads time-stamped binary data to a ticket. 
	 */
	private Response uploadData(ServletContext aServletContext, HttpHeaders aHeaders, String aUuid,
			InputStream aUploadedInputStream) {
		// Only the model service is checked here; the task manager is not needed because uploading
		// just stores data on the ticket and starts no task.
		final IModel m = ServiceManager.getModel();
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToUploadTsData");
		logger.info(LoggerMessage.builder(lMessage).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
	        
        // Checking if model service is running
        if (m.getState() == IService.EServiceState.STARTED) {
	    	final ITicket ticket = m.getTicket(aUuid);
	    	
		    if (ticket == null)
				return ResponseHelper.getTicketNoExist(aUuid);
	        
	        // Content-Length is used as the size hint for the output stream; per HttpHeaders it is
	        // -1 when the header is absent, and for base64 JSON uploads it is the length of the
	        // JSON body rather than of the decoded bytes.
	        int arrayBufferSize = aHeaders.getLength();
		    final byte[] readBuffer = new byte[1024];
		    
		    // try-with-resources closes the stream on every exit, after setData has returned in
		    // the success path.
		    try (UploadDataOutputStream os = new UploadDataOutputStream(arrayBufferSize)){
		    		// Copies the input in chunks of up to 1024 bytes; e.g. 2500 bytes are read as
		    		// 1024, 1024 and 452, after which read returns -1 and the loop ends.
		    		int rc = aUploadedInputStream.read(readBuffer);
		    		
			        while (rc > 0) {
				        os.write(readBuffer, 0, rc);
			        	rc = aUploadedInputStream.read(readBuffer);
			        } 
			        
		        // Stores the filled stream as the ticket context's service data of type TIMESTAMP;
		        // an empty upload still stores an empty stream and answers with the success
		        // message.
		        ticket.getContext().getServiceDataForTask(ETaskDataType.TIMESTAMP).setData(os);
			        
				final String message = ResourceHelper.getInstance().getLocalizedString(
						getClass(), "tsDataUploadOk");
				
				logger.info(LoggerMessage.builder(message).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
				return ResponseHelper.builder(message).build();
		    }
			catch (IOException aE) {
				// An exception without a message is also printed to stderr, since the logged text
				// would carry no detail; any IOException while reading or writing becomes a 500
				// with the exception message as failure cause.
				if (aE.getMessage() == null)
					aE.printStackTrace();
				
				final String message = ResourceHelper.getInstance().getLocalizedString(
						getClass(), "tsDataUploadFailure");

				logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).ticketUuid(aUuid)
						.uri(origin).build().getFormattedMessage(), aE);
				return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE))
						.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
        }
			
		// Reached only when the model is not STARTED.
		return ResponseHelper.getModelServiceUnavailable();
	}
	
    /******************* TASK CREATOR *******************/

    /**
     * Web command initiating task creating of time-stamp
     * @param aServletContext servlet context
     * @param aUuid ticket uuid
     * @return status of operation
     */
	@POST
    @Path("/creator")
    @Consumes(MediaType.TEXT_PLAIN)
	public Response createTs(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
			@Context HttpHeaders aHeaders) {
		// Only starts the TS_CREATE task and answers at once with the initCreateTs message;
		// clients poll GET /creator for the outcome and then fetch the bytes from /data or
		// /base64Data.
		final IModel m = ServiceManager.getModel();
		final ITaskManager tm = ServiceManager.getTaskManager();
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToCreateTs");
		logger.info(LoggerMessage.builder(lMessage).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
		
        // Checking if services are running
        if (m.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getModelServiceUnavailable();
        
        if (tm.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getTaskManagerServiceUnavailable();
    
        final ITicket ticket = m.getTicket(aUuid);	
    	
        if (ticket == null)
    		return ResponseHelper.getTicketNoExist(aUuid);
        
        try {
				// Any exception from starting the task, checked or not, is turned into a 500
				// carrying the exception message.
				ticket.initiateTaskExecution(ETaskType.TS_CREATE);
	    }
        catch (Exception aE) {
			if (aE.getMessage() == null)
				aE.printStackTrace();
			
			final String message = ResourceHelper.getInstance().getLocalizedString(
					getClass(), "failureWhileCreateTs");

			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).ticketUuid(
					aUuid).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        	
        }
        
        final String message = ResourceHelper.getInstance().getLocalizedString(
				getClass(), "initCreateTs");
		
        String ticketMetaData = "";
        
    	try {
        	// The payload data is released in the finally block even when acquireData returns null
        	// or throws.
        	final PayloadDataContainer pdc = ticket.getContext().getPayloadData().acquireData();
        	
        	if (pdc != null) {
        		ticketMetaData = pdc.getMetaData();
        	}
    	}
        finally {
        	ticket.getContext().getPayloadData().releaseData();
        }

		logger.info(LoggerMessage.builder(message).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
        return ResponseHelper.builder(message).build();
	}
	
	/**
	 * Web command getting task creator result
	 */
	@GET
    @Path("/creator")
    @CacheHeader
	public Response getCreatorResult(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
			@Context HttpHeaders aHeaders) {
		// Checks run in a fixed order: services, ticket existence, task state COMPLETE, result
		// status not UNIDENTIFIED; only then is SUCCESS answered with 200 and any other status
		// with 406 plus the task's error description.
		final IModel m = ServiceManager.getModel();
		final ITaskManager tm = ServiceManager.getTaskManager();
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToGetCreateTsResult");
		logger.info(LoggerMessage.builder(lMessage).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
		
        // Checking if services are running
        if (m.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getModelServiceUnavailable();
        
        if (tm.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getTaskManagerServiceUnavailable();

        final ITicket ticket = m.getTicket(aUuid);
    	
        if (ticket == null)
    		return ResponseHelper.getTicketNoExist(aUuid);
    	
        // An unfinished task is answered by getNotCompleteTask, so a client can poll this endpoint
        // until the task is COMPLETE.
        if (ticket.getStateForTask(ETaskType.TS_CREATE) != ETaskState.COMPLETE)
        	return ResponseHelper.getNotCompleteTask(aUuid, ticket, ETaskType.TS_CREATE);
        
        final ITaskResult taskResult = ticket.getResultFotTask(ETaskType.TS_CREATE);

        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED)
    		return ResponseHelper.getUnidentifiedOperation(aUuid, ETaskType.TS_CREATE);
    	
        String message;
        Response response;
        
        // Every status other than SUCCESS and UNIDENTIFIED counts as a failed creation.
        if (taskResult.getStatus() != ETaskResultStatus.SUCCESS) {
        	message = ResourceHelper.getInstance().getLocalizedString(getClass(), "tsHasntCreated");
        	response = ResponseHelper.builder(message).failureCause(taskResult.getErrorDescription())
            		.status(Response.Status.NOT_ACCEPTABLE).build();
        }
    	else {
        	message = ResourceHelper.getInstance().getLocalizedString(getClass(), "tsCreated");
        	response = ResponseHelper.builder(message).build();
    	}
        
        // The same localized message is logged and sent, so log and response text always match.
        logger.info(LoggerMessage.builder(message).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
        
    	return response;
 	}
	
	/** 
	 * Returns time-stamp data in Base64 format. 
	 * @param aServletContext servlet context
	 * @param aUuid ticket uuid
	 * @return response with time-stamp data 
	 */
	@GET
    @Path("/base64Data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBase64CreatorData(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
    		@Context HttpHeaders aHeaders) {
		// Delegates with the JSON media type, which per the doc comment above yields the
		// time-stamp as base64 text.
		return getCreatorData(aServletContext, aUuid, aHeaders, MediaType.APPLICATION_JSON_TYPE);
	}

	/** 
	 * Returns time-stamp data in binary format. 
	 * @param aServletContext servlet context
	 * @param aUuid ticket uuid
	 * @return response with time-stamp data 
	 */
	@GET
    @Path("/data")
    @CacheHeader
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBinaryCreatorData(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
    		@Context HttpHeaders aHeaders) {
		// Delegates with the octet-stream media type so the same bytes are returned unencoded.
		return getCreatorData(aServletContext, aUuid, aHeaders, MediaType.APPLICATION_OCTET_STREAM_TYPE);
	}

	/**
	 * Uploads time-stamped binary data using multipart-form HTTP POST method. 
	 * @param aServletContext servlet context
	 * @param aUuid ticket uuid
	 * @param aHeaders HTTP headers
	 * @return operation status in response
	 */
	@POST
	@Path("/data")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadFileData(
		@Context ServletContext aServletContext,
		@FormDataParam(UPLOAD_FILE_PARAMETER_NAME) InputStream aUploadedInputStream,
		@FormDataParam(UPLOAD_FILE_PARAMETER_NAME) FormDataContentDisposition aFileDetail, 
		@PathParam("uuid") String aUuid, @Context HttpHeaders aHeaders) {
		// Both the stream and its content disposition must be present for the uploadTsData field;
		// otherwise the localized message is used as a format pattern filled with the field name
		// and returned as a 400.
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		
		if (aUploadedInputStream != null && aFileDetail != null)
			return uploadData(aServletContext, aHeaders, aUuid, aUploadedInputStream);
		else {
			final String lMessage = ResourceHelper.getInstance().getLocalizedString(
					getClass(), "noParameterInRequest");
			final String message = String.format(lMessage, UPLOAD_FILE_PARAMETER_NAME);
			logger.warn(LoggerMessage.builder(message).uri(origin).ticketUuid(aUuid).build().getFormattedMessage());
			
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}
	}
	
	/** 
	 * Uploads base64-encoded time-stamped data using JSON object in POST method. 
	 * @param aServletContext servlet context
	 * @param aUuid ticket uuid
	 * @param aHeaders HTTP headers
	 * @param aObj JSON object
	 * @return operation status in response
	 */
	@POST
	@Path("/data")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response uploadBase64Data(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
			@Context HttpHeaders aHeaders, JsonObject aObj) {
		// Expects a JSON object whose base64Data member is a string; a missing body, a missing or
		// non-string member, or invalid base64 each give a 400 with their own localized message
		// before anything is stored.
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		
		if (aObj == null) {
			final String message = ResourceHelper.getInstance()
					.getLocalizedString(getClass(), "noJsonUploadBase64TsData");
			logger.warn(LoggerMessage.builder(message).uri(origin).ticketUuid(aUuid).build().getFormattedMessage());
			
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}
		
		String base64Data;
		
		try {
			// JsonObject.getString throws NullPointerException when the key is absent and
			// ClassCastException when the value is not a JSON string; both land in the catch
			// below.
			base64Data = aObj.getString("base64Data");
		}
		catch (Exception e) {
			final String message = ResourceHelper.getInstance()
					.getLocalizedString(getClass(), "wrongParameterUploadBase64TsData");
			logger.warn(LoggerMessage.builder(message).uri(origin).ticketUuid(aUuid).build().getFormattedMessage());
			
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}
		
		// The basic decoder rejects characters outside the base64 alphabet, including line breaks,
		// by throwing IllegalArgumentException; a valid 4-character input decodes to 3 bytes.
		final Base64.Decoder decoder = Base64.getDecoder(); 
		byte[] b = new byte[0];
		
		try {
			b = decoder.decode(base64Data);
		}
		catch (Exception e) {
			final String message = ResourceHelper.getInstance()
					.getLocalizedString(getClass(), "wrongBase64TsData");
			logger.warn(LoggerMessage.builder(message).uri(origin).ticketUuid(aUuid).build().getFormattedMessage());
			
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}

		// Wrapping the decoded bytes in a stream lets them follow the same copy-and-store path as
		// the binary and multipart uploads.
		final ByteArrayInputStream ais = new ByteArrayInputStream(b);
		
		return uploadData(aServletContext, aHeaders, aUuid, ais);
	}
	
	/** 
	 * Uploads time-stamped binary data using POST method. 
	 * @param aServletContext servlet context
	 * @param aUuid ticket uuid
	 * @param aHeaders HTTP headers
	 * @return operation status in response
	 */
	@POST
	@Path("/data")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response uploadBinaryData(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
			@Context HttpHeaders aHeaders, InputStream aUploadedInputStream) {
		// The raw request body is passed straight through as the upload stream.
		return uploadData(aServletContext, aHeaders, aUuid, aUploadedInputStream);
	}

    /******************* TASK VERIFIER *******************/

    /**
     * Web command initiating task verifying of time-stamp
     * @param aServletContext servlet context
     * @param aUuid  ticket uuid
     * @return status of operation
     */
	@POST
    @Path("/verifier")
    @Consumes(MediaType.TEXT_PLAIN)
	public Response verifyTs(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
			@Context HttpHeaders aHeaders) {
		// Mirrors createTs for TS_VERIFY: it only starts the task, and GET /verifier reports the
		// outcome.
		final IModel m = ServiceManager.getModel();
		final ITaskManager tm = ServiceManager.getTaskManager();
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToVerifyTs");
		logger.info(LoggerMessage.builder(lMessage).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
		
        // Checking if services are running
        if (m.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getModelServiceUnavailable();
        
        if (tm.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getTaskManagerServiceUnavailable();

        final ITicket ticket = m.getTicket(aUuid);	
    	
        if (ticket == null)
    		return ResponseHelper.getTicketNoExist(aUuid);
        
        try {
				// Any exception from starting verification becomes a 500 with the localized
				// failureWhileVerifyTs message and the exception message as cause.
				ticket.initiateTaskExecution(ETaskType.TS_VERIFY);
	    }
        catch (Exception aE) {
			if (aE.getMessage() == null)
				aE.printStackTrace();
			
			final String message = ResourceHelper.getInstance().getLocalizedString(
					getClass(), "failureWhileVerifyTs");

			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).ticketUuid(
					aUuid).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        	
        }
        
        final String message = ResourceHelper.getInstance().getLocalizedString(
				getClass(), "initVerifyTs");

        String ticketMetaData = "";
        
    	try {
        	final PayloadDataContainer pdc = ticket.getContext().getPayloadData().acquireData();
        	
        	if (pdc != null) {
        		ticketMetaData = pdc.getMetaData();
        	}
    	}
        finally {
        	// Released in the finally block, so the payload data is freed even when acquiring it
        	// fails.
        	ticket.getContext().getPayloadData().releaseData();
        }

		logger.info(LoggerMessage.builder(message).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
        return ResponseHelper.builder(message).build();
	}
	
	/**
	 * Web command getting task verifier result
	 * @return result of task execution via Json
	 */
	@GET
    @Path("/verifier")
    @CacheHeader
	public Response getVerifierResult(@Context ServletContext aServletContext, @PathParam("uuid") String aUuid, 
			@Context HttpHeaders aHeaders) {
		// Unlike getCreatorResult, there is no COMPLETE check; any status other than UNIDENTIFIED
		// or SUCCESS is reported as an invalid time-stamp with 406.
		final IModel m = ServiceManager.getModel();
		final ITaskManager tm = ServiceManager.getTaskManager();
		final Logger logger = LoggerHelper.getLogger();
		final String origin = aHeaders.getRequestHeader("Origin") == null ? 
				"noname" : aHeaders.getRequestHeader("Origin").toString();
		final String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), 
				"requestToGetTsVerifyResult");
		logger.info(LoggerMessage.builder(lMessage).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
		
        // Checking if services are running
        if (m.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getModelServiceUnavailable();
        
        if (tm.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getTaskManagerServiceUnavailable();

        final ITicket ticket = m.getTicket(aUuid);
    	
        if (ticket == null)
    		return ResponseHelper.getTicketNoExist(aUuid);
    	
        final ITaskResult taskResult = ticket.getResultFotTask(ETaskType.TS_VERIFY);

        if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED)
    		return ResponseHelper.getUnidentifiedOperation(aUuid, ETaskType.TS_VERIFY);
    	
        String message;
        Response response;
        
        // On success the body is built directly rather than through ResponseHelper, so it contains
        // only the three fields below and the tsValid message is only logged.
        if (taskResult.getStatus() == ETaskResultStatus.SUCCESS) {
            try {
		    	// The TS_VERIFY result carries a TSVerifyResult; the finally releases it even if
		    	// the cast or a getter throws.
		    	final TSVerifyResult tsVerifyResult = (TSVerifyResult) taskResult.acquireData();
		    	
	        	message = ResourceHelper.getInstance().getLocalizedString(getClass(), "tsValid");
	        	
	    		final JsonObjectBuilder job = Json.createObjectBuilder();
	    		
	    		// The time-stamp's date is sent as an ISO 8601 string formatted by
	    		// Util.getIso8601Date.
	    		job.add("dateTime", Util.getIso8601Date(tsVerifyResult.getDateTime()));
	    		job.add("tsaCertificateSerialNumber", tsVerifyResult.getTsaCertificateSerialNumber());
	    		job.add("tsaCertificateIssuerX500Name", tsVerifyResult.getTsaCertificateIssuerX500Name());
	    		
	    		response = Response.status(Response.Status.OK).entity(job.build()).
	        			type(MediaType.APPLICATION_JSON).build();
            }
            finally {
            	taskResult.releaseData();
            }
        }
    	else {
        	message = ResourceHelper.getInstance().getLocalizedString(getClass(), "tsNotValid");
	    	// The task's error description is passed on as failure cause so the client sees why
	    	// verification failed.
	    	response = ResponseHelper.builder(message).failureCause(taskResult.getErrorDescription())
	        		.status(Response.Status.NOT_ACCEPTABLE).build();
        }
        
        logger.info(LoggerMessage.builder(message).ticketUuid(aUuid).uri(origin).build().getFormattedMessage());
        
    	return response;
	}
	
}
