package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.github.cage.Cage;
import com.github.cage.GCage;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;

/**
 * Controller for returning of Captcha image.
 */
@Path("/captcha")
public class CaptchaController {

	/**
	 * @param aCaptchaValue {@link String} an Captcha value.
	 * @return {@link Response}. A REST service response containing an Captcha image.
	 */
	@Path("imageGenerator/{captchaValue}")
	@GET
	@CacheHeader
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getCaptcha(@PathParam("captchaValue") String aCaptchaValue) {

		// A new image generator is made per request, and the bytes are buffered in memory so a
		// drawing failure can still become a 500 response.
		Cage cage = new GCage();
		try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
			cage.draw(aCaptchaValue, os);
			return Response.ok().entity(os.toByteArray()).build();
		} catch (Exception e) {
			e.printStackTrace();
			// The 500 body carries the exception message, which may be null.
			return ResponseHelper.builder(e.getMessage()).status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}
}
