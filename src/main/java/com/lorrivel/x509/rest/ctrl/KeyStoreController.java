/*
 * Stores a key store in a ticket's context and then opens it to read, revoke, import or check
 * certificates, all over REST under a ticket or context id. The key store arrives as a path or
 * base64 text in JSON, or as raw octet-stream bytes; the byte forms go through uploadKeyStore,
 * which buffers them into the ticket context. Each certificate endpoint passes the caller's
 * password to getTicketCCX509Context, which prefers the stored path over the stored bytes. The
 * context it returns is closed by the endpoint's try-with-resources, so an upload must come before
 * any certificate call. Failures become DetailedException with a localized message and the
 * technical cause.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.certinfo.CertificateInfo;
import com.lorrivel.x509.rest.common.certmaintenance.IMaintenanceAlert;
import com.lorrivel.x509.rest.common.certmaintenance.SimpleCertificateMaintainer;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * The first segment must be exactly ticket or context, so /ticket/abc/keyStore and
 * /context/abc/keyStore both match; request scope gives one controller instance per request.
 */
@Path("/{v:ticket|context}/{uuid}/keyStore")
@Produces({"application/json"})
@RequestScoped
public class KeyStoreController extends TicketAwareCtrl {

  // Checks model and service state, reads the whole stream into memory and then replaces the
  // ticket context's key store bytes in one step. The logger and httpServletRequest fields come
  // from the base controller.
  private Response uploadKeyStore(InputStream aUploadedInputStream) {
    String lMessage;
    lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "requestToUploadKeyStore");
    logger.info(getLogMessage(lMessage));
    checkModelAndTmServiceState();
    ITicket ticket = getTicket();

    // Used only as the initial buffer capacity: a 5000-byte body presizes the buffer to 5000,
    // while a negative length is clamped to 0 below and the buffer grows as it is filled.
    int arrayBufferSize = httpServletRequest.getContentLength();
    final byte[] readBuffer = new byte[1024];

    // Content length is -1 when unknown (e.g. chunked upload)
    try (ByteArrayOutputStream os = new ByteArrayOutputStream(Math.max(arrayBufferSize, 0))) {

      // Copies in 1024-byte chunks; a 2500-byte body is read as 1024, 1024 and 452 bytes, then
      // read returns -1 and the loop ends.
      for (int rc = aUploadedInputStream.read(readBuffer); rc > 0; rc = aUploadedInputStream.read(readBuffer)) {
        os.write(readBuffer, 0, rc);
      }

      // The context is only updated after the stream is fully read, so an IOException partway
      // through leaves the previously stored key store in place.
      ticket.getContext().setKeyStoreData(os.toByteArray());
      lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "keyStoreDataUpload");
      logger.info(getLogMessage(lMessage));
      return ResponseHelper.builder(lMessage).build();
    } catch (IOException aE) {
      lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "failureWhileKeyStoreDataUpload");
      IStandardDetails d = StandardDetails.builder(lMessage).techMessage(aE).build();
      throw new DetailedException(d, aE);
    }
  }

  // Opens a crypto context from the ticket's key store; the caller owns the returned context and
  // must close it. A non-empty stored path wins over stored bytes, and with neither present an
  // IllegalStateException with a localized message is thrown for the caller to wrap. The key store
  // data is acquired up front and released in finally on every path, including exceptions and the
  // path branch that never uses it.
  private CCX509Context getTicketCCX509Context(IModel aModel, ITicket aTicket, String aKeyStorePassword) throws Exception {
    ITicketContext ticketContext = aTicket.getContext();
    try {
      String keyStorePath = ticketContext.getKeyStorePath();
      byte[] keyStoreData = ticketContext.acquireKeyStoreData();
      CCX509Context ctx;

      if (keyStorePath != null && !keyStorePath.isEmpty()) {
        // CA options are looked up by the ticket's CA configuration id, so both branches build the
        // factory with the same settings.
        Properties p = aModel.getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
        ICryptoContextFactory<CCX509Context> factory = X509CryptoContextFactory.createInstance(p, keyStorePath, aKeyStorePassword);
        // The ticket context's stored key store password is overwritten once the factory has been
        // created from the path.
        ticketContext.setKeyStorePassword("");
        ctx = factory.createContext().getBaseInstance();
      } else if (keyStoreData == null) {
        String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "keyContainerHasntBeenUpload");
        throw new IllegalStateException(lMessage);
      } else {
        Properties p = aModel.getOptionsForX509CryptoContext(ticketContext.getCaConfigId());
        ICryptoContextFactory<CCX509Context> factory = X509CryptoContextFactory.createInstance(p, keyStoreData, aKeyStorePassword);
        ctx = factory.createContext().getBaseInstance();
      }

      return ctx;
    } finally {
      aTicket.getContext().releaseKeyStoreData();
    }
  }
  
  // Runs the certificate maintainer for one key type and returns a JSON object with canBeUsed,
  // certificateInfo and message. Both alert callbacks append the header and then its lines to one
  // list, so warnings and information are merged in the output.
  private JsonObject getCertMaintenanceResult(KeyType aKeyType, CCX509Context aCtx) {
    List<String> messages = new ArrayList<String>();
    SimpleCertificateMaintainer scm = new SimpleCertificateMaintainer(aCtx, new IMaintenanceAlert() {

      @Override
      public void warning(String aHeaderText, List<String> aContentMessages) {
        messages.add(aHeaderText);
        messages.addAll(aContentMessages);
      }

      @Override
      public void information(String aHeaderText, List<String> aContentMessages) {
        messages.add(aHeaderText);
        messages.addAll(aContentMessages);  
      }
     
    });
    
    JsonObjectBuilder job = Json.createObjectBuilder();
    
    try {
      boolean canBeUsed = scm.performMaintenance(aKeyType, false);
      job.add("canBeUsed", canBeUsed);
      // Read after maintenance, so the info reflects whatever certificate is active once the check
      // has run.
      CCX509CertificateInfo certInfo = aCtx.getActiveCertificateInfo(aKeyType);
      
      if (certInfo != null) {
        CertificateInfo ci = new CertificateInfo(certInfo);
        job.add("certificateInfo", ci.getJsonObject());
      } else {
        // An empty object keeps the certificateInfo key present whenever no exception occurs.
        job.add("certificateInfo", Json.createObjectBuilder().build());
      }
    } catch (Exception e) {
      // If the exception comes after canBeUsed was added, adding the key again replaces the
      // earlier value with false; certificateInfo may then be absent.
      messages.add(Util.getExceptionMessage(e));
      job.add("canBeUsed", false);
    }
    // Messages are joined with a bare dot and no space, so ["A", "B"] becomes "A.B" and an empty
    // list gives an empty string.
    job.add("message", messages.stream().collect(Collectors.joining(".")));
    
    return job.build();
  }

  @PUT
  @Consumes("application/json")
  public Response uploadKeyStoreSpecification(Map<String, String> aObj) {
    // A null body is treated as an empty map, so a missing base64Data is reported by the presence
    // check rather than a NullPointerException.
    aObj = (aObj == null) ? Collections.emptyMap() : aObj;

    if (aObj.containsKey("keyStorePath")) {
      checkModelAndTmServiceState();
      ITicket ticket = getTicket();
      ticket.getContext().setKeyStorePath(aObj.get("keyStorePath"));
      String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "keyStoreDataUpload");
      logger.info(getLogMessage(lMessage));
      return ResponseHelper.builder(lMessage).build();

    }

    // Only base64Data is required here; keyStorePath was handled above.
    checkParametersPresenceInJson(aObj, Collections.singletonList("base64Data"));

    try {
      String base64Data = aObj.get("base64Data").toString();
      Base64.Decoder decoder = Base64.getDecoder();
      // The basic decoder rejects line breaks and characters outside the standard alphabet with
      // IllegalArgumentException.
      byte[] b = decoder.decode(base64Data);
      ByteArrayInputStream ais = new ByteArrayInputStream(b);
      return uploadKeyStore(ais);
    } catch (Exception aE) {
      String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "wrongParameterUploadBase64KeyStore");
      IStandardDetails d = StandardDetails.builder(lMessage).techMessage(aE).build();
      throw new DetailedException(d, aE);
    }
  }

  @PUT
  @Consumes("application/octet-stream")
  public Response uploadBinaryKeyStore(InputStream aUploadedInputStream) {
    // Raw body bytes go straight to the shared upload path without decoding.
    return uploadKeyStore(aUploadedInputStream);
  }

  @PUT
  @Path("/certificate/info/{keyType}")
  @Consumes("application/json")
  @CacheHeader
  public Response getCertificateData(@PathParam("keyType") String keyType, Map<String, String> aObj) {
    aObj = (aObj == null) ? Collections.emptyMap() : aObj;
    String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "requestToGetCertificateData");
    logger.info(getLogMessage(lMessage));
    String keyStorePassword = aObj.getOrDefault("keyStorePassword", "");
    ITicket ticket = getTicket();

    IModel m = ServiceManager.getModel();

    CertificateInfo ci = null;
    // The catch covers failures while opening the key store as well as while reading it, and the
    // context is closed before the success response is built.
    try (CCX509Context ctx = this.getTicketCCX509Context(m, ticket, keyStorePassword)) {
      CCX509CertificateInfo activeCertInfo = null;
      SimpleCertificateMaintainer scm = new SimpleCertificateMaintainer(ctx); 

      if (keyType.equals("signature")) {
        activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
      }
      
      if (keyType.equals("keyAgreement")) {
        activeCertInfo = ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
      }

      if (activeCertInfo != null) {
        ci = new CertificateInfo(activeCertInfo);
      }
    } catch (Exception aE) {
      lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "failureWhileGettingCertificateData");
      IStandardDetails d = StandardDetails.builder(lMessage).techMessage(aE).build();
      throw new DetailedException(d, aE);
    }
    lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "certificateInfoOk");
    logger.info(getLogMessage(lMessage));
    // A missing certificate yields {} rather than an error.
    return Response.status(Response.Status.OK).entity(ci == null ? Json.createObjectBuilder().build() : ci.getJsonObject()).build();
  }

  @PUT
  @Path("/certificate/base64/{keyType}")
  @Consumes("application/json")
  @CacheHeader
  public Response getCertificateBase64(@PathParam("keyType") String keyType, Map<String, String> aObj) {
    aObj = (aObj == null) ? Collections.emptyMap() : aObj;
    String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "requestToGetCertificateInBase64");
    logger.info(getLogMessage(lMessage));
    String keyStorePassword = aObj.getOrDefault("keyStorePassword", "");
    ITicket ticket = getTicket();
    IModel m = ServiceManager.getModel();
    String certificateBase64Data = null;
    try (CCX509Context ctx = this.getTicketCCX509Context(m, ticket, keyStorePassword)) {
      CCX509CertificateInfo activeCertInfo = null;

      if (keyType.equals("signature")) {
        activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
      }

      if (keyType.equals("keyAgreement")) {
        activeCertInfo = ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
      }

      if (activeCertInfo != null) {
        // The basic encoder emits a single line with no line breaks.
        certificateBase64Data = Base64.getEncoder().encodeToString(activeCertInfo.getDEREncoded());
      }
    } catch (Exception aE) {
      lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "failureWhileGettingCertificateInBase64");
      IStandardDetails d = StandardDetails.builder(lMessage).techMessage(aE).build();
      throw new DetailedException(d, aE);
    }
    lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "certificateInBase64Ok");
    logger.info(getLogMessage(lMessage));
    JsonObjectBuilder job = Json.createObjectBuilder();
    return Response.status(Response.Status.OK).entity(certificateBase64Data == null ? job.build() : job.add("base64Data", certificateBase64Data).build()).build();
  }

  @POST
  @Path("/certificate/revoker/{keyType}")
  @Consumes("application/json")
  @CacheHeader
  public Response revokeCertificate(@PathParam("keyType") String keyType, Map<String, String> aObj) {
    aObj = (aObj == null) ? Collections.emptyMap() : aObj;
    String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "requestToRevokeCertificate");
    logger.info(getLogMessage(lMessage));
    
    final String keyStorePasswordField = "keyStorePassword";
    final String revocationReasonField = "revocationReason";
    final String invalidationDateTimeField = "invalidationDateTime";
    
    checkParametersPresenceInJson(aObj, Arrays.asList(keyStorePasswordField, revocationReasonField));
    
    // The reason text goes through enum valueOf, so it must match a constant name exactly,
    // including case.
    ECertificateRevocationReason revocationReason = transformFieldValue(revocationReasonField, aObj.get(revocationReasonField), ECertificateRevocationReason::valueOf);
    // The request format is fixed; callers cannot choose another.
    ECertificateRevokeBasedRequestFormat revocationRequestFormat = ECertificateRevokeBasedRequestFormat.SIGNED_CIPHER_PKCS7;
    ZonedDateTime invalidationDateTime;
    
    // An absent or empty invalidation time means the current moment; otherwise ZonedDateTime.parse
    // expects ISO-8601 text with an offset, optionally followed by a bracketed zone id.
    if (Util.isEmptyOrNull(aObj.getOrDefault(invalidationDateTimeField, null))) {
      invalidationDateTime = ZonedDateTime.now();
    } else {
      invalidationDateTime = transformFieldValue(invalidationDateTimeField, aObj.get(invalidationDateTimeField), ZonedDateTime::parse);
    }
    
    ITicket ticket = getTicket();
    IModel m = ServiceManager.getModel();
    byte[] revocationRequest;
    
    JsonObjectBuilder job = Json.createObjectBuilder();
    
    try (CCX509Context ctx = this.getTicketCCX509Context(m, ticket, aObj.get(keyStorePasswordField))) {
      CCX509CertificateInfo activeCertInfo = null;
      
      if (keyType.equals("signature")) {
        activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
      }

      if (keyType.equals("keyAgreement")) {
        activeCertInfo = ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
      }

      // Also reached for an unrecognized keyType. It is thrown inside the try, so the catch below
      // wraps it again under the revoke-failure message.
      if (activeCertInfo == null) {
        String lMessageApp = "Неможливо створити запит на відкликання сертифіката через відсутність ключів вказаного типу.";
        IStandardDetails d = StandardDetails.builder(lMessageApp).specificData("KeyType", keyType).build();
        throw new DetailedException(d, Response.Status.BAD_REQUEST);
      }
      
      // The zoned time is reduced to an instant for java.util.Date, so the zone only matters for
      // reading the input.
      revocationRequest = ctx.revokeCertificate(activeCertInfo, revocationReason.getCode(), Date.from(invalidationDateTime.toInstant()), revocationRequestFormat.getCcx509RevocationRequestFormat());
      job.add("revocationRequestFormat", revocationRequestFormat.name());
      job.add("revocationRequestData", Base64.getEncoder().encodeToString(revocationRequest));
      // Logs the key type and certificate serial number once the request bytes exist.
      logger.info(this.getLogMessage(String.format("Успішно сворено запит на відкликання сертифіката, KeyType: %s, CertificateSerialNumber: %s.", keyType, activeCertInfo.getCertificateId().getSerialNumber())));
    } catch (Exception aE) {
      lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "failureWhileRevokeCertificate");
      IStandardDetails d = StandardDetails.builder(lMessage).techMessage(aE).build();
      throw new DetailedException(d, aE);
    }
    
    return Response.status(Response.Status.OK).entity(job.build()).build();
  }
  
  @PUT
  @Path("/certificate/importer")
  @Consumes("application/json")
  @CacheHeader
  public Response importCertificate(Map<String, String> aObj) {
    aObj = (aObj == null) ? Collections.emptyMap() : aObj;
    String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "requestToImportCertificate");
    logger.info(getLogMessage(lMessage));
    
    final String certificateDataField = "certificateData";
    final String keyStorePasswordField = "keyStorePassword";
    
    checkParametersPresenceInJson(aObj, Arrays.asList(certificateDataField, keyStorePasswordField));
    
    ITicket ticket = getTicket();
    IModel m = ServiceManager.getModel();
    
    // The certificate field is turned into bytes before the key store is opened.
    byte[] certificateData = extractBase64Data(aObj.get(certificateDataField));
    
    try (CCX509Context ctx = this.getTicketCCX509Context(m, ticket, aObj.get(keyStorePasswordField))) {
      ctx.addCertificate(new ByteArrayInputStream(certificateData), false, true);
    } catch (Exception aE) {
      lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "failureWhileImportCertificate");
      IStandardDetails d = StandardDetails.builder(lMessage).techMessage(aE).build();
      throw new DetailedException(d, aE);
    }
    lMessage = "Сертифікат успішно імпортовано.";
    logger.info(getLogMessage(lMessage));
    
    return ResponseHelper.builder(lMessage).status(Response.Status.OK).build();
  }
  
  @PUT
  @Path("/verifier")
  @Consumes("application/json")
  @CacheHeader
  public Response verifyKeyStore(Map<String, String> aObj) {
    aObj = (aObj == null) ? Collections.emptyMap() : aObj;
    String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyStoreController.class, "requestToVerifyKeyStore");
    logger.info(getLogMessage(lMessage));
    
    String keyStorePassword = aObj.getOrDefault("keyStorePassword", "");
    
    ITicket ticket = getTicket();
    IModel m = ServiceManager.getModel();
    
    JsonObject result;
    try (CCX509Context ctx = this.getTicketCCX509Context(m, ticket, keyStorePassword)) {
      
      String keyStorePath = ticket.getContext().getKeyStorePath();
      
      // Proxy options come from the same CA configuration used to open the context.
      Properties p = m.getOptionsForX509CryptoContext(ticket.getContext().getCaConfigId());
      String proxyAddress = p.getProperty("proxyServer", "");
      boolean useProxy = Boolean.parseBoolean(p.getProperty("useProxyServer", "false"));
      URL proxyUrl;      
      
      try {
        // An unparseable proxyServer value makes the URL constructor throw, which turns proxy use
        // off.
        proxyUrl = new URL(proxyAddress);
      } catch (MalformedURLException e) {
        proxyUrl = null;
        useProxy = false;
      }
      
      // Skip the proxy if it cannot be reached within two seconds
      if (useProxy) {
        try (Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress(proxyUrl.getHost(), proxyUrl.getPort() == -1 ? proxyUrl.getDefaultPort() : proxyUrl.getPort()), 2000);
        } catch (Exception e) {
          useProxy = false;
        }
      }
      
      // Only a non-null path is required here, so an empty stored path still passes this check.
      if (keyStorePath != null && m instanceof IPcsModel && useProxy) {
        Consumer<IPcsModel.AdvancedMaintainerData> am = ((IPcsModel)m).getAdvancedCertMaintenancePerformer();
        
        if (am != null) {
          // The maintainer gets the stored path, the password from this request and the proxy URL
          // that was just probed.
          IPcsModel.AdvancedMaintainerData data = new IPcsModel.AdvancedMaintainerData(ticket.getContext().getCaConfigId(), keyStorePath, keyStorePassword, proxyUrl);
          am.accept(data);
        }
      }
      
      JsonObjectBuilder job = Json.createObjectBuilder();
      
      // Each key type gets its own result; an exception during one type's maintenance is recorded
      // in that object and does not fail the request.
      job.add("keyAgreement", this.getCertMaintenanceResult(KeyType.KEY_AGREEMENT, ctx));
      job.add("signature", this.getCertMaintenanceResult(KeyType.SIGNATURE, ctx));
   
      result = job.build();
    } catch (Exception aE) {
      // This failure uses a fixed message instead of a localized one.
      IStandardDetails d = StandardDetails.builder("Помилка в процесі виконання запиту на перевірку ключового контейнеру.").techMessage(aE).build();
      throw new DetailedException(d, aE);
    }
    
    return Response.status(Response.Status.OK).entity(result).build();
  }

}
