/*
 * Serves a JAX-RS resource under /generator with three endpoints. One returns key-generation
 * profiles as JSON. One generates keys into a container and either sends the PKCS#10 requests to a
 * proxy or returns them in the response. The emergency endpoint packs the requests into a
 * password-protected envelope and returns it as Base64. Both generation endpoints run the same
 * checks, each returning early with a localized message: body present, model STARTED and an
 * IPcsModel, required fields present, profile helper built and satisfied, container path and
 * password supplied by the model's requester. Only then is InitialKeyGenerator.generate called.
 * The controller holds no fields; the only shared state is the model obtained from ServiceManager.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509SecureMediaIO;
import com.lorrivel.ccx509.PasswordProtectedEnvelope;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.x509.rest.common.certmaintenance.ICertificationRequestTransport;
import com.lorrivel.x509.rest.common.certmaintenance.ProxyCertificationRequestTransport;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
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

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;

import javafx.util.Pair;

import org.slf4j.Logger;

import ua.lorrivel.scm.ScmException;

/**
 * Контроллер работы с ключами.
 */
@Path("/generator")
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public class KeyGeneratorController
{
	/**
	 * Возвращает тип нового ключа по его текстовому представлению.
	 * @param aType - текстовое представление.
	 * @return возвращает тип, или <code>null</code>.
	 */
	private NewKeyType getTypeForNewKey(String aType)
	{
		// Underscores are stripped from the input, which is then upper-cased, while each
		// constant's toString only loses its underscores. Input "ab_c" therefore becomes "ABC" and
		// matches a constant printed as "A_BC" or "ABC". Matching thus depends on constant names
		// being upper-case. Callers pass a "" default for an absent field, so aType is never null
		// here.
		String s = aType.replace("_", "").toUpperCase();
		for (NewKeyType t : NewKeyType.values())
		{
			if (s.equals(t.toString().replace("_", "")))
			{
				return t;
			}
		}
		// A null result is reported by both generation endpoints as a missing NEW_KEY_TYPE
		// parameter, not as an invalid one.
		return null;
	}

	/**
	 * Возвращает набор профилей генерации ключей.
	 * @param aServletContext - контекст сервлета.
	 * @param aHeaders - заголовки.
	 * @return в ответе возвращает JSONArray с профилями.
	 * @see CertReqParamHelperFactory#getCertificateProfiles()
	 */
	@GET
	@Path("/keysProfiles")
	@CacheHeader
	@Produces(MediaType.APPLICATION_JSON)
	public Response getKeyGenerationProfiles(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders)
	{
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		
		// The header value list is converted with toString, so the logged origin is the list's
		// text form; a request without Origin is logged as "noname". The origin is used only for
		// logging.
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();

		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToGetKeyGenerationProfiles");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		
		// The state check comes after the request is logged, so requests refused while the model
		// is not STARTED still appear in the log.
		if (m.getState() != IService.EServiceState.STARTED)
		{
			return ResponseHelper.getModelServiceUnavailable();
		}
		
		JsonArray profiles;
		
		try
		{
			// Both an I/O failure and a format failure while loading profiles become a 500
			// response carrying the exception message as the failure cause.
			profiles = CertReqParamHelperFactory.getCertificateProfiles();
		}
		catch (IOException | CCX509InvalidFormatException aE)
		{
			// The stack trace goes to standard error only when the exception has no message; the
			// logger call below receives the exception in every case.
			if (aE.getMessage() == null)
			{
				aE.printStackTrace();
			}
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "profileLoadFailure");
			logger.error(LoggerMessage.builder(lMessage).message(Util.getExceptionMessage(aE)).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(lMessage)
					.failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.ok(profiles, MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	/**
	 * Создание ключей.
	 * @param aServletContext - контекст сервлета.
	 * @param aHeaders - заголовки запроса.
	 * @param aObj - тело запроса в формате json.
	 * @return возвращает ответ.
	 */
	@POST
	@Path("/creator")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response generateKeys(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders, JsonObject aObj)
	{
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();
		
		// A missing body is rejected with 400 before the model state is checked, so it is reported
		// even while the service is not running.
		if(aObj == null)
		{
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "noJsonCreateKeyGenerator");
			
			logger.warn(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
			
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}
		
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToKeyGenerate");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

		// Generation needs IPcsModel rather than plain IModel because it uses the crypto policy
		// and the key-generation requester; a model lacking either is treated as unavailable.
		if (m.getState() != IService.EServiceState.STARTED || !(m instanceof IPcsModel))
		{
			return ResponseHelper.getModelServiceUnavailable();
		}
		IPcsModel sjwsaModel = (IPcsModel) m;
		
		Collection<String> noParameterMessages = new ArrayList<>();
		
		// SEND_TO_PROXY is used when the field is absent or empty, and also when it is not an
		// exact constant name, since valueOf is case-sensitive and the exception is swallowed.
		EPkcs10DeliveryType pkcs10DeliveryType = EPkcs10DeliveryType.SEND_TO_PROXY;

		String paramStringValue = aObj.getString("PKCS10_DELIVERY_TYPE", "");
		
		if (!Util.isEmptyOrNull(paramStringValue))
		{
			try
			{
				pkcs10DeliveryType = EPkcs10DeliveryType.valueOf(paramStringValue);
			}
			catch (IllegalArgumentException aE)
			{ // останется значение по умолчанию.
				aE.printStackTrace();
			}
		}
		
		// The transport stays null for RETURN_IN_RESPONSE, and the generation loop skips sending
		// whenever it is null.
		ICertificationRequestTransport requestTransport = null;
		
		switch (pkcs10DeliveryType)
		{
		case SEND_TO_PROXY:
			// The proxy URL is checked before any request parameter, so a missing proxy setting
			// yields 500 even for a body that would also fail validation.
			Optional<URL> proxyUrl = m.getKeyGenerationProxy();
			if (!proxyUrl.isPresent())
			{
				lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "proxyUrlNotPresent");
				logger.error(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
				return ResponseHelper.builder(lMessage).status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
			requestTransport = new ProxyCertificationRequestTransport(proxyUrl.get());
			break;
		case RETURN_IN_RESPONSE:
			break;
		default:
			// Reached only for a delivery type other than the two handled above; the request ends
			// with 500 before any key work starts.
			logger.error(LoggerMessage.builder(
							String.format("Відсутній транспорт для вказаного типу доставки запиту на сертифікат. Ідентифікатор типу доставки: %s", pkcs10DeliveryType))
					.uri( origin).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		// NEW_KEY_TYPE and PROFILE_ID are validated together, so one 400 response lists every
		// missing field. Sending neither gives two causes, not one.
		paramStringValue = aObj.getString("NEW_KEY_TYPE", "");

		NewKeyType newKeyType = getTypeForNewKey(paramStringValue);
		
		if (newKeyType == null)
		{
			lMessage = String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "noRequestParameter"), "NEW_KEY_TYPE");
			noParameterMessages.add(lMessage);
		}
		
		String profileId = aObj.getString("PROFILE_ID", "");
		
		if (Util.isEmptyOrNull(profileId))
		{
			lMessage = String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "noRequestParameter"), "PROFILE_ID");
			noParameterMessages.add(lMessage);
		}
		
		if (!noParameterMessages.isEmpty())
		{
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "wrongCertificateRequestParameter");
			logger.error(LoggerMessage.builder(lMessage).messages(noParameterMessages).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).failureCauses(noParameterMessages).status(Response.Status.BAD_REQUEST).build();
		}

		ICertificateRequestParameterHelper helper;
		
		try
		{
			// The helper is built from the profile id, the whole request body and the model's
			// crypto policy. Any exception here, including unexpected runtime ones, becomes a 500
			// labelled as a profile load failure.
			helper = CertReqParamHelperFactory.getHelper(profileId, aObj, sjwsaModel.getDstu4145CryptoPolicy());
		}
		catch (Exception aE)
		{
			if (aE.getMessage() == null)
			{
				aE.printStackTrace();
			}
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "profileLoadFailure");
			logger.error(LoggerMessage.builder(lMessage).message(Util.getExceptionMessage(aE)).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(aE)).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		// When the check fails, the helper's failure data holds the per-parameter causes, and they
		// are echoed to the client with 400.
		if (!helper.verifyParameterPresence())
		{
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "wrongCertificateRequestParameter");
			logger.warn(LoggerMessage.builder(lMessage).messages(helper.getFailureData()).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).failureCauses(helper.getFailureData()).status(Response.Status.BAD_REQUEST).build();
		}
		
		CCX509KeyContainerIO containerIo;
		String containerPassword;
		Optional<CertificateRequestParameters> parametersOptional;
		
		try
		{
			@SuppressWarnings("unchecked")
			Optional<Pair<String, String>> pathAndPassword = sjwsaModel.getKeysGenerationRequester().apply(null);
			
			if(!pathAndPassword.isPresent())
			{
				lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "keyGenerationRequestRejectByUser");
				logger.error(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
				return ResponseHelper.builder(lMessage).status(Response.Status.FORBIDDEN).build();
			}
			
			containerPassword = pathAndPassword.get().getValue();
			// Opening the container here means a wrong path or password surfaces as a
			// container-creation failure (500), not as a generation failure.
			containerIo = X509CryptoContainerHelper.getKeyContainerIO(pathAndPassword.get().getKey(), containerPassword.toCharArray());
			
			// The parameter set is formed before the container is cleared, so a failure here leaves
			// the keys already in the container untouched.
			parametersOptional = helper.formParameterSet();
			
			if(!parametersOptional.isPresent())
			{
				lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileCreateCertificateParameterSet");
				logger.error(LoggerMessage.builder(lMessage).messages(helper.getFailureData()).uri(origin).build().getFormattedMessage());
				return ResponseHelper.builder(lMessage).failureCauses(helper.getFailureData()).status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
			
			// Only secure-media containers that are not active media are invalidated and deleted
			// before generation; every other container type is handed to the generator as opened.
			if(containerIo instanceof CCX509SecureMediaIO 
					&& !(containerIo instanceof CCX509ActiveMediaIO))
			{
				((CCX509SecureMediaIO)containerIo).invalidate_and_delete();
			}
		}
		catch (ScmException | IOException | CCX509Exception aE)
		{
			// Requester, container and parameter-set errors all share the
			// fileContainerCreateFailure message, so the failure cause text is what tells them
			// apart.
			if (aE.getMessage() == null)
			{
				aE.printStackTrace();
			}
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "fileContainerCreateFailure");
			logger.error(LoggerMessage.builder(lMessage).message(Util.getExceptionMessage(aE)).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(aE)).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		// The builder collects Base64 requests in every delivery mode, but its content is returned
		// only for RETURN_IN_RESPONSE.
		JsonObjectBuilder job = Json.createObjectBuilder();
		
		try
		{
			// The generator writes the new keys into the container with its password and returns
			// one request info per generated key.
			Collection<CCX509CertificationRequestInfo> requests = InitialKeyGenerator.generate(newKeyType, containerIo, containerPassword, parametersOptional.get());
			
			for(CCX509CertificationRequestInfo cri : requests)
			{
				// The hex form of the subject key ID is passed to the transport as the request
				// identifier.
				String id = Util.ByteArrayToHexString(cri.getSubjectKeyID());
				if(requestTransport != null)
				{
					// Each request is sent to the proxy as soon as it is produced. A send failure
					// falls into the catch below and yields 500 even though the keys are already
					// in the container.
					requestTransport.sendPkcs10Request(cri.get_bytes(), id);
				}
				String pkcs10RequestBase64 = Base64.getEncoder().encodeToString(cri.get_bytes());
				// Requests of any other key type are still sent to the proxy but are not added to
				// the JSON. If two requests share a type, the later add replaces the earlier one
				// in the builder.
				switch (cri.getKeyType())
				{
				case SIGNATURE:
					job.add("signatureKeyPkcs10Request", pkcs10RequestBase64);
					break;
				case KEY_AGREEMENT:
					job.add("agreementKeyPkcs10Request", pkcs10RequestBase64);
					break;
				default:
					break;
				}
			}
		}
		catch (Exception aE)
		{
			if (aE.getMessage() == null)
			{
				aE.printStackTrace();
			}
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileKeyGenerate");
			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE)).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "keysCreatedSuccessfully");
		logger.info(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
		// Only RETURN_IN_RESPONSE returns the JSON holding the requests plus the message; proxy
		// delivery answers with the plain success message built by ResponseHelper.
		if (pkcs10DeliveryType == EPkcs10DeliveryType.RETURN_IN_RESPONSE)
		{
			job.add("message", message);
			return Response.status(Response.Status.OK).entity(job.build()).type(MediaType.APPLICATION_JSON).build();
		}
		return ResponseHelper.builder(message).build();
	}
	
	/**
	 * Аварийная генерация ключей.
	 * @param aServletContext - контекст сервлета.
	 * @param aHeaders - заголовки запроса.
	 * @param aObj - тело запроса в формате json.
	 * @return возвращает ответ.
	 */
	@POST
	@Path("/emergencyCreator")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response generateEmergencyKeys(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders, JsonObject aObj)
	{
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" : aHeaders.getRequestHeader("Origin").toString();
		
		if(aObj == null)
		{
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "noJsonCreateKeyGenerator");
			
			logger.warn(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
			
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}
		
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToEmergencyKeyGenerate");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

		if (m.getState() != IService.EServiceState.STARTED || !(m instanceof IPcsModel))
		{
			return ResponseHelper.getModelServiceUnavailable();
		}
		IPcsModel sjwsaModel = (IPcsModel) m;
		
		Collection<String> noParameterMessages = new ArrayList<>();

		// The emergency path takes no PKCS10_DELIVERY_TYPE and builds no transport; requests leave
		// only inside the envelope returned to the caller.
		String paramStringValue = aObj.getString("NEW_KEY_TYPE", "");

		NewKeyType newKeyType = getTypeForNewKey(paramStringValue);
		
		if (newKeyType == null)
		{
			lMessage = String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "noRequestParameter"), "NEW_KEY_TYPE");
			noParameterMessages.add(lMessage);
		}
		
		String profileId = aObj.getString("PROFILE_ID", "");
		
		if (Util.isEmptyOrNull(profileId))
		{
			lMessage = String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "noRequestParameter"), "PROFILE_ID");
			noParameterMessages.add(lMessage);
		}

		// The transport password is required on top of the normal fields, and all three
		// missing-field messages are gathered into one 400 response.
		String transportContainerPassword = aObj.getString("TRANSPORT_CONTAINER_PASSWORD", "");
		if(Util.isEmptyOrNull(transportContainerPassword))
		{
			lMessage = String.format(ResourceHelper.getInstance().getLocalizedString(getClass(), "noRequestParameter"), "TRANSPORT_CONTAINER_PASSWORD");
			noParameterMessages.add(lMessage);
		}
		
		if (!noParameterMessages.isEmpty())
		{
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "wrongCertificateRequestParameter");
			logger.error(LoggerMessage.builder(lMessage).messages(noParameterMessages).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).failureCauses(noParameterMessages).status(Response.Status.BAD_REQUEST).build();
		}

		ICertificateRequestParameterHelper helper;
		
		try
		{
			helper = CertReqParamHelperFactory.getHelper(profileId, aObj, sjwsaModel.getDstu4145CryptoPolicy());
		}
		catch (Exception aE)
		{
			if (aE.getMessage() == null)
			{
				aE.printStackTrace();
			}
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "profileLoadFailure");
			logger.error(LoggerMessage.builder(lMessage).message(Util.getExceptionMessage(aE)).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(aE)).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		if (!helper.verifyParameterPresence())
		{
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "wrongCertificateRequestParameter");
			logger.warn(LoggerMessage.builder(lMessage).messages(helper.getFailureData()).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).failureCauses(helper.getFailureData()).status(Response.Status.BAD_REQUEST).build();
		}
		
		// Here the parameter set is formed before the requester is asked, so the user is never
		// prompted when parameters cannot be built. This path also opens the container without
		// invalidating or deleting anything.
		Optional<CertificateRequestParameters> parametersOptional = helper.formParameterSet();
		
		if(!parametersOptional.isPresent())
		{
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileCreateCertificateParameterSet");
			logger.error(LoggerMessage.builder(lMessage).messages(helper.getFailureData()).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(lMessage).failureCauses(helper.getFailureData()).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		CCX509KeyContainerIO containerIo;
		String containerPassword;
		
		try
		{
			@SuppressWarnings("unchecked")
			Optional<Pair<String, String>> pathAndPassword = sjwsaModel.getKeysGenerationRequester().apply(null);
			
			if(!pathAndPassword.isPresent())
			{
				lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "keyGenerationRequestRejectByUser");
				logger.error(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
				return ResponseHelper.builder(lMessage).status(Response.Status.FORBIDDEN).build();
			}
			
			containerPassword = pathAndPassword.get().getValue();
			// As in the normal path, the pair's key is the container path and its value the
			// container password, kept for the generate call below.
			containerIo = X509CryptoContainerHelper.getKeyContainerIO(pathAndPassword.get().getKey(), containerPassword.toCharArray());
		}
		catch (ScmException | IOException | CCX509Exception aE)
		{
			if (aE.getMessage() == null)
			{
				aE.printStackTrace();
			}
			lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "fileContainerCreateFailure");
			logger.error(LoggerMessage.builder(lMessage).message(Util.getExceptionMessage(aE)).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(aE)).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		
		String base64TransportContainer;
		
		try
		{
			Collection<CCX509CertificationRequestInfo> requests = InitialKeyGenerator.generate(newKeyType, containerIo, containerPassword, parametersOptional.get());
			// The envelope is created with the client-supplied transport password, not with the
			// container password, and each generated request is added to it in order.
			PasswordProtectedEnvelope transportContainer = PasswordProtectedEnvelope.createNew(transportContainerPassword.toCharArray());
			for(CCX509CertificationRequestInfo cri : requests)
			{
				transportContainer.addCertificateRequest(cri);
			}
			// The envelope is encoded to Base64 and then closed. Any exception in generation,
			// packing or encoding is reported as a key-generation failure with 500.
			base64TransportContainer = Base64.getEncoder().encodeToString(transportContainer.getEncoded());
			transportContainer.close();
		}
		catch (Exception aE)
		{
			if (aE.getMessage() == null)
			{
				aE.printStackTrace();
			}
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileKeyGenerate");
			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).uri(origin).build().getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE)).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "keysCreatedSuccessfully");
		logger.info(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
		
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("message", message);
		job.add("base64TransportContainer", base64TransportContainer);
		
		// A successful emergency run answers 200 with the success message and the Base64 envelope;
		// the requests themselves are not returned separately.
		return Response.ok().entity(job.build()).build();
	}
}
