package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.ETaskState;
import com.lorrivel.x509.rest.common.core.task.ETaskType;
import com.lorrivel.x509.rest.common.core.task.ITaskResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.task.TaskFactory;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.DataDecryptTask;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Map;

/**
 * Kontrollern kontrollerar sakerna relaterade till hur man får dekrypterad data.
 * <p>
 * Se {@link DataDecryptTask} för mer information.
 *
 */
@Path("/{v:ticket|context}/{uuid}/decryptor")
@Produces("application/json;charset=utf-8")
public class DecryptorController extends TicketAwareCtrl {

	static {
		// Runs once when this class is loaded; DECRYPTION tasks can only be created by TaskFactory
		// after this controller class has been initialised.
		TaskFactory.registerTaskImplementation(ETaskType.DECRYPTION, DataDecryptTask.class);
	}

	private Response decrypt(String aKeyStorePassword) {

		String lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
				"requestToDecryptData");

		logger.info(getLogMessage(lMessage));

		ITicket ticket = getTicket();
		// The password is stored on the shared ticket context before the task starts, because the
		// task reads it from there rather than taking it as an argument.
		ticket.getContext().setKeyStorePassword(aKeyStorePassword);

		// Starta dekrypteringsprocessen
		try {
			// Only starts the task; the result is read later through getDecryptorResult and the
			// data endpoints.
			ticket.initiateTaskExecution(ETaskType.DECRYPTION);
		} catch (Exception aE) {
			lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
					"failureWhileDataDecryptInit");

			logger.error(getLogMessage(lMessage), aE);

			return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
				"initDataDecrypt");

		logger.info(getLogMessage(lMessage));

		return ResponseHelper.builder(lMessage).build();
	}

	private Response getDecryptedData(MediaType aResponseMediaType) {

		String lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
				"requestToGetDecryptedData");
		logger.info(getLogMessage(lMessage));

		ITicket ticket = getTicket();
		// No state check here, unlike getDecryptorResult; the task result is read whatever state
		// the task is in.
		ITaskResult<?> taskResult = ticket.getResultFotTask(ETaskType.DECRYPTION);

		try {
			// The DECRYPTION task result is expected to hold a byte array; any other type fails
			// with ClassCastException.
			byte[] decryptedData = (byte[]) taskResult.acquireData();

			if (decryptedData == null) {

				lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
						"noDecryptedData");

				logger.warn(getLogMessage(lMessage));

				return ResponseHelper.builder(lMessage).status(Response.Status.BAD_REQUEST).build();
			}

			return ResponseHelper.getDataByType(decryptedData, aResponseMediaType);
		} finally {
			// Runs on every path, including the early 400 return, so the data acquired above is
			// always released.
			taskResult.releaseData();
		}
	}

	/**
	 * Metod för dekryptering.<br>
	 * Med denna metoden kan klienten ange parametrar för nyckellagret, bland
	 * annat dess lösenord.
	 *
	 * @param aObj
	 *            Parametrar för nyckellagret
	 * @return Resultatet av operationen. Om allt är korrekt, kan resultatet
	 *         erhållas vid senare anrop av metoden
	 *         {@link #getDecryptorResult()}.
	 */
	@POST
	@Consumes("application/json")
	public Response decryptWithParams(Map<String, String> aObj) {

		// A missing JSON body is treated as no parameters, which makes the password default to an
		// empty string.
		aObj = aObj == null ? Collections.emptyMap() : aObj;

		IKeyStoreSpecification keyStoreSpecification = getTicket().getContext().getKeyStoreSpecification();
		// Only non-conventional key stores receive the extra request parameters; for CONVENTIONAL
		// ones only the password is used.
		if (keyStoreSpecification.getKeyStoreType() != EKeyStoreType.CONVENTIONAL) {
			keyStoreSpecification.setTemporaryParameters(aObj);
		}

		return decrypt(aObj.getOrDefault("keyStorePassword", ""));
	}

	/**
	 * Metod för dekryptering.<br>
	 * I motsats till {@link #decryptWithParams(Map)} tillåter den inte att använda
	 * ytterligare parametrar; ett tomt lösenord för nyckellagret används.
	 *
	 * @return Resultatet av operationen. Om allt är korrekt, kan resultatet
	 *         erhållas vid senare anrop av metoden {@link #getDecryptorResult()}.
	 */
	@POST
	@Consumes("text/plain")
	public Response decryptWithoutParams() {
		return decrypt("");
	}

	/**
	 * Returnerar resultatet av dekryptering.<br>
	 * Returnerar enbart allmän status eller status med anledningen till att
	 * operationen misslyckades.<br>
	 * <p>
	 * Se {@link #getBase64DecryptedData()}.<br>
	 * Se {@link #getBinaryDecryptedData()}.
	 *
	 * @return HTTP-svaret som visar den allmänna statusen.
	 * @see #getBase64DecryptedData()
	 * @see #getBinaryDecryptedData()
	 */
	@GET
	@CacheHeader
	public Response getDecryptorResult() {

		String lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
				"requestToGetDataDecryptResult");
		logger.info(getLogMessage(lMessage));

		ITicket ticket = getTicket();
		// Any state other than COMPLETE, including not started, gets the not-complete response, so
		// status and result are never read early.
		if (ticket.getStateForTask(ETaskType.DECRYPTION) != ETaskState.COMPLETE) {
			return ResponseHelper.getNotCompleteTask(getTicketUuid(), ticket,
					ETaskType.DECRYPTION);
		}

		ITaskResult<?> taskResult = ticket.getResultFotTask(ETaskType.DECRYPTION);

		// UNIDENTIFIED is checked before SUCCESS so it gets its own response instead of being
		// reported as a decryption failure.
		if (taskResult.getStatus() == ETaskResultStatus.UNIDENTIFIED) {
			return ResponseHelper.getUnidentifiedOperation(getTicketUuid(), ETaskType.DECRYPTION);
		}

		Response response;
		if (taskResult.getStatus() != ETaskResultStatus.SUCCESS) {

			lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
					"dataHasntDecrypted");

			response = ResponseHelper.builder(lMessage).failureCause(taskResult.getErrorDescription())
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		} else {
			lMessage = ResourceHelper.getInstance().getLocalizedString(DecryptorController.class,
					"dataDecryptedSuccessfully");
			response = ResponseHelper.builder(lMessage).build();
		}

		logger.info(getLogMessage(lMessage));

		return response;
	}

	/**
	 * Returnerar resultatet av dekryptering i base64-form.<br>
	 * Returnerar HTTP-status 400 om dekrypterad data saknas.
	 *
	 * @return Originaltext i base64.
	 */
	@GET
	@Path("/base64Data")
	@CacheHeader
	@Produces("application/json")
	public Response getBase64DecryptedData() {
		return getDecryptedData(MediaType.APPLICATION_JSON_TYPE);
	}

	/**
	 * Returnerar resultatet av dekryptering som binär array.<br>
	 * Returnerar HTTP-status 400 om dekrypterad data saknas.
	 *
	 * @return Originaltext i binärform.
	 */
	@GET
	@Path("/data")
	@CacheHeader
	@Produces("application/octet-stream")
	public Response getBinaryDecryptedData() {
		return getDecryptedData(MediaType.APPLICATION_OCTET_STREAM_TYPE);
	}
}
