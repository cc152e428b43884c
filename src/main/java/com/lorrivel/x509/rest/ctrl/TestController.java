/*
 * Test endpoints under /test: one prints two JSON fields to standard output and answers a fixed
 * success object, one answers a plain-text liveness string, and an upload/download pair on /data
 * share a file through the servlet context. The upload stores the bytes and name as the "fileData"
 * and "fileName" context attributes, and the download reads them back. A download is only found
 * after an upload. The attributes are application-wide, so every client sees the latest upload and
 * each upload replaces the previous one.
 */
package com.lorrivel.x509.rest.ctrl;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/test")
public class TestController {

    @POST
    @Path("/json")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTs(JsonObject requestBody) {
        // getOrDefault gives null for a missing key, which prints as "null".
        System.out.println("param1: " + requestBody.getOrDefault("param1", null));
        System.out.println("param2: " + requestBody.getOrDefault("param2", null));

        JsonObject responseJson = Json.createObjectBuilder()
                .add("status", "success")
                .build();

        System.out.println(responseJson.toString());

        return Response.
                ok(responseJson.toString(), MediaType.APPLICATION_JSON).
                build();
    }

    @GET
    @Path("/status")
    @Produces(MediaType.TEXT_PLAIN)
    public String test() {
        return "JWSCA Web Service is alive.";
    }

    @POST
    @Path("/data")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    public Response uploadTest(@Context ServletContext aServletContext,
            @FormDataParam("uploadfile") final InputStream uploadedInputStream, 
            @FormDataParam("uploadfile") FormDataContentDisposition fileDetail) {

        System.out.println(fileDetail.getFileName());
        
        // The stream is read in 1024-byte chunks; the loop ends when read returns -1 at end of
        // stream, and also on a zero-length read, since it tests br > 0.
        byte[] buffer = new byte[1024];
        int br;
        
        try (var baos = new ByteArrayOutputStream()) {
            br = uploadedInputStream.read(buffer);
            
            while (br > 0) {
                baos.write(buffer, 0, br);
                br = uploadedInputStream.read(buffer);
            }
            
            // The whole file is kept in memory and overwrites any earlier upload's data and name.
            aServletContext.setAttribute("fileData", baos.toByteArray());
            aServletContext.setAttribute("fileName", fileDetail.getFileName());
            
            // The reply body is the number of bytes received, for example "2500" for a 2500-byte
            // upload.
            return Response.
                    ok(String.valueOf(baos.size()), MediaType.TEXT_PLAIN).
                    build();
        } catch (IOException e) {
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("some error")
                    .build();
        }
    }
    
    @GET
    @Path("/data")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadTest(@Context ServletContext aServletContext) {
        byte[] fileData = (byte[]) aServletContext.getAttribute("fileData");
        String fileName = (String) aServletContext.getAttribute("fileName");
        
        if (fileData != null && fileName != null) {
            // The bytes are written only when the runtime writes the response entity, and a write
            // failure is rethrown as a WebApplicationException.
            StreamingOutput fileSteam = out -> {
                try {
                    out.write(fileData);
                    out.flush();
                } catch (Exception e) {
                    throw new WebApplicationException(e);
                }
            };
            
            return Response
                    .ok(fileSteam, MediaType.APPLICATION_OCTET_STREAM)
                    .header("content-disposition", "attachment; filename = " + quoteFileName(fileName))
                    .build();
        } else {
            // Returned when nothing has been uploaded yet or either attribute is missing.
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity("File have not downloaded.")
                    .build();
        }
            
    }

    /**
     * Wraps the name in double quotes for the content-disposition header, drops control characters
     * below 0x20 and DEL, and escapes quotes and backslashes. For example a"b\c becomes "a\"b\\c".
     */
    private static String quoteFileName(String aFileName) {
        StringBuilder lSb = new StringBuilder("\"");
        for (char c : aFileName.toCharArray()) {
            if (c < 0x20 || c == 0x7f)
                continue;
            if (c == '"' || c == '\\')
                lSb.append('\\');
            lSb.append(c);
        }
        return lSb.append('"').toString();
    }
}
