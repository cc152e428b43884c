/*
 * Serves the active certificate for a key type named in the path. The two info paths run the same
 * method and return the certificate's details as JSON, and the base64 path returns its DER
 * encoding in Base64. Each handler logs the request origin, requires the model service to be
 * STARTED, and opens a crypto context from the model's factory only for the lookup. Any exception
 * becomes a 500 response carrying the failure cause, while an unrecognised key type or a missing
 * active certificate gives 200 with an empty JSON object.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.certinfo.CertificateInfo;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Base64;

import org.slf4j.Logger;

/**
 * Certificate data controller.
 * This controller return data from certificate 
 * with corresponding type (signature/key agreement).
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class CertificateDataController {
	
	/**
	 * Returns a response on a request for the certificate data only for the specified key type. 
	 * 
	 * @param aServletContext {@link ServletContext}.
	 * @param keyType {@link String}. Key type 
	 * @param aHeaders        {@link HttpHeaders}.
	 * @return REST service response.
	 */
	@GET
	@Path("/certificate/info/{keyType}")
	@CacheHeader
	public Response getCertificateDataNew(@Context ServletContext aServletContext, @PathParam("keyType") String keyType, @Context HttpHeaders aHeaders) {
		// Delegating keeps /certificate/info and /certificateInfo identical in behaviour,
		// including logging and errors.
		return getCertificateDataOld(aServletContext, keyType, aHeaders);
	}

	/**
	 * Returns a response on a request for the certificate details only for specified key type.
	 * @param aServletContext {@link ServletContext}. 
	 * @param keyType {@link String}. Key type (signature/keyAgreement)
	 * @param aHeaders {@link HttpHeaders}.
	 * @return REST service response {@link Response}
	 */
	@GET
	@Path("/certificateInfo/{keyType}")
	@CacheHeader
	public Response getCertificateDataOld(@Context ServletContext aServletContext, @PathParam("keyType") String keyType, @Context HttpHeaders aHeaders) {
		IModel m = ServiceManager.getModel();
		CertificateInfo ci = null;
		Logger logger = LoggerHelper.getLogger();
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname"
				: aHeaders.getRequestHeader("Origin").toString();
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(),
				"requestToGetCertificateData");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

		if (m.getState() != IService.EServiceState.STARTED)
			return ResponseHelper.getModelServiceUnavailable();

		// try-with-resources closes the context after the lookup. A failure to create it, or to
		// cast its base instance, lands in the catch block below and becomes a 500 response.
		try (CCX509Context ctx = (CCX509Context) m.getCryptoContextFactory().createContext().getBaseInstance()) {
			CCX509CertificateInfo activeCertInfo = null;
			
			// Matching is exact and case-sensitive, so only "signature" and "keyAgreement" select
			// a key type. "Signature" leaves activeCertInfo null and produces an empty object, not
			// an error.
			if(keyType.equals("signature")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
			}	
			if(keyType.equals("keyAgreement")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
			}
				
			if(activeCertInfo!= null)
				ci = new CertificateInfo(activeCertInfo);			
			
		} catch (Exception aE) {
			// Exceptions without a message also get their stack trace printed to standard error,
			// in addition to the logger call that receives the exception.
			if (aE.getMessage() == null)
				aE.printStackTrace();
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(),
					"failureWhileGettingCertificateData");
			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).uri(origin).build()
					.getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		// The success message is logged even when no certificate was found.
		String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateInfoOk");
		logger.info(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
		// A null ci means an unknown key type or no active certificate, and both are answered with
		// {}.
		return Response.status(Response.Status.OK).entity(ci == null ? Json.createObjectBuilder().build() : ci.getJsonObject()).build();
	}

	/**
	 * Returns Base64 representation of the certificate corresponding to specified key type.
	 * @param aServletContext {@link ServletContext}. 
	 * @param aHeaders {@link HttpHeaders}.
	 * @return REST service response {@link Response}
	 */
	@GET
	@Path("/certificate/base64/{keyType}")
	@CacheHeader
	public Response getCertificateBase64Data(@Context ServletContext aServletContext, @PathParam("keyType") String keyType, @Context HttpHeaders aHeaders) {
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname"
				: aHeaders.getRequestHeader("Origin").toString();
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(),
				"requestToGetCertificateInBase64");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());

		if (m.getState() != IService.EServiceState.STARTED)
			return ResponseHelper.getModelServiceUnavailable();

		CCX509CertificateInfo activeCertInfo = null;
		// The empty string is only a placeholder: it is never sent, because the key is omitted
		// when no certificate was found.
		String certificateBase64Data = "";

		try (CCX509Context ctx = (CCX509Context) m.getCryptoContextFactory().createContext().getBaseInstance()) {
			if(keyType.equals("signature")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
			}	
			if(keyType.equals("keyAgreement")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
			}
			
			if(activeCertInfo != null) {
				// The DER bytes of the certificate are encoded with the standard Base64 alphabet
				// and padding.
				certificateBase64Data = Base64.getEncoder().encodeToString(activeCertInfo.getDEREncoded());
			}			
		} catch (Exception aE) {
			if (aE.getMessage() == null)
				aE.printStackTrace();
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(),
					"failureWhileGettingCertificateInBase64");
			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).uri(origin).build()
					.getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateInBase64Ok");
		logger.info(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
		JsonObjectBuilder job = Json.createObjectBuilder();

		// The response is {"base64Data":"..."} when a certificate was found and {} otherwise, so
		// an empty string never appears in it.
		return Response.status(Response.Status.OK)
				.entity(activeCertInfo == null ? job.build() : job.add("base64Data", certificateBase64Data).build()).build();
	}
}
