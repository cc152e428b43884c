/*
 * Creates signatures synchronously for a batch of hashes or data items under a ticket, answering
 * with a JSON array of Base64 signatures. Each endpoint checks the required JSON fields, decodes
 * the Base64 inputs into byte arrays and places the keystore credentials into the ticket context:
 * only the password for a conventional keystore, otherwise the whole body as temporary parameters.
 * It then submits a bulk task through the two protected factory methods, which a subclass can
 * override, and blocks on the future. A finally block clears the temporary parameters and the
 * password after the call, whether it succeeded or failed.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.EsCreateForDataBulkTask;
import com.lorrivel.x509.rest.task.EsCreateForHashBulkTask;
import com.lorrivel.x509.rest.task.PadesCreationParameters;

import jakarta.json.Json;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.glassfish.jersey.process.internal.RequestScoped;

@Path(value = "/{v:ticket|context}/{uuid}/ds")
@Produces({"application/json;charset=utf-8"})
@RequestScoped
/**
 * <b>Назначение:</b> обрабатывает запросы на пакетное создание ЭП для хешей и данных
 */
public class EsBulkController extends TicketAwareCtrl {

    // Builds the hash-signing task from the ticket context and submits it to the service task
    // manager. createEs4Hash Base64-encodes the list this future yields.
    protected Future<List<byte[]>> getEsCreateForHashBulkFuture(final ITicketContext aTicketContext,
                                                                final List<byte[]> aHashesToSign,
                                                                final EHashAlgorithm aHashAlgorithm) {
        return ServiceManager.getTaskManager().
                submitServiceTask(new EsCreateForHashBulkTask(aTicketContext,
                        aHashesToSign,
                        aHashAlgorithm));
    }

    // Same as the hash variant, but the task receives the data items and their optional
    // identifiers instead of a hash algorithm.
    protected Future<List<byte[]>> getEsCreateForDataBulkFuture(final ITicketContext aTicketContext,
                                                                final List<byte[]> aDataToSign,
                                                                final List<String> aDataToSignIdentifiers){
        return ServiceManager.getTaskManager().
                submitServiceTask(new EsCreateForDataBulkTask(aTicketContext,
                        aDataToSign,
                        aDataToSignIdentifiers));
    }

    @Path(value = "creator/hash.bulk")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @CacheHeader
    public Response createEs4Hash(Map<String, Object> aObj) {
        final Map<String, Object> obj;
        // A missing body becomes an empty map, so the presence check below works on a real map.
        obj = (aObj == null) ? Collections.emptyMap() : aObj;
        String lMessage;
        // Log and error texts are looked up under DsController's resource keys, not this class's.
        lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToCreateDs");
        logger.info(getLogMessage(lMessage));

        // Если сервис на данный момент находится в процессе загрузки данных, стоит сообщить об этом
        checkModelAndTmServiceState();

        String hashesToSignField = "hashesToSign";
        String hashAlgorithmField = "hashAlgorithm";
        String keyStorePasswordField = "keyStorePassword";

        // Only hashesToSign and hashAlgorithm are required; keyStorePassword is optional and
        // defaults to an empty string.
        checkParametersPresenceInJson(obj, Arrays.asList(hashesToSignField, hashAlgorithmField));

        final List<String> hashesToSignList;

        try {
            // A value that is not an ArrayList, such as a single string, fails the cast and is
            // answered with 400.
            hashesToSignList = (ArrayList<String>) obj.get(hashesToSignField);
        }
        catch (Exception aE) {
            lMessage = "Невірний формат даних в полі hashesToSign. Очікується масив Base64 рядків з хешами для підпису.";
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.BAD_REQUEST)
                    .build();
        }

        // Each Base64 string is decoded by the inherited extractBase64Data, and the list keeps
        // request order.
        final List<byte[]> hashesToSign = hashesToSignList.stream()
                .map(this::extractBase64Data)
                .collect(Collectors.toList());

        // EHashAlgorithm::valueOf is applied through transformFieldValue, so the string must match
        // a constant name exactly, including case.
        final EHashAlgorithm hashAlgorithm = transformFieldValue(hashAlgorithmField, (String) obj.get(hashAlgorithmField), EHashAlgorithm::valueOf);

        final ITicket ticket = getTicket();

        IKeyStoreSpecification ksSpec = ticket.getContext().getKeyStoreSpecification();

        // A conventional keystore needs only the password in the context. Any other type gets the
        // entire body map, hashes included, as temporary parameters.
        if (ksSpec.getKeyStoreType() == EKeyStoreType.CONVENTIONAL) {
            ticket.getContext().setKeyStorePassword((String) obj.getOrDefault(keyStorePasswordField, ""));
        } else {
            ksSpec.setTemporaryParameters(obj);
        }

        // Credentials are set just before this block. The finally clause removes them on every
        // exit from it, so they do not stay in the ticket context for later requests.
        try {
            final Future<List<byte[]>> f = getEsCreateForHashBulkFuture(ticket.getContext(), hashesToSign, hashAlgorithm);

            try {
                // f.get() blocks the request thread until the task finishes. Each returned byte
                // array is Base64-encoded, and the array is sent as a JSON array of strings.
                final String[] signatures = f.get().stream().map(Base64.getEncoder()::encodeToString).toArray(String[]::new);

                return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(signatures).build();
            } catch (Exception aE) {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileCreateDs4HashSync");
                // An ExecutionException is unwrapped so that failureCause reports the task's own
                // exception rather than the wrapper.
                final Exception e = (aE instanceof ExecutionException) ? (Exception) aE.getCause() : aE;
                logger.error(getLogMessage(lMessage), e);
                return ResponseHelper.builder(lMessage)
                        .failureCause(Util.getExceptionMessage(e))
                        .status(Response.Status.INTERNAL_SERVER_ERROR)
                        .build();
            }
        } finally {
            ticket.getContext().getKeyStoreSpecification().clearTemporaryParameters();
            ticket.getContext().setKeyStorePassword("");
        }
    }

    @Path(value = "creator/data.bulk")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @CacheHeader
    public Response createEs4Data(Map<String, Object> aObj) {
        final Map<String, Object> obj;
        obj = (aObj == null) ? Collections.emptyMap() : aObj;
        String lMessage;
        lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "requestToCreateDs");
        logger.info(getLogMessage(lMessage));

        // Если сервис на данный момент находится в процессе загрузки данных, стоит сообщить об этом
        checkModelAndTmServiceState();

        String dataToSignField = "dataToSign";
        String dataToSignIdentifiersField = "dataToSignIdentifiers";
        String padesCreationParametersFieldId = "padesCreationParameters";
        String keyStorePasswordField = "keyStorePassword";

        // Only dataToSign is required. Identifiers, PAdES parameters and keyStorePassword are
        // optional.
        checkParametersPresenceInJson(obj, Collections.singletonList(dataToSignField));

        // The ticket is fetched before parsing because the PAdES parameters below are written into
        // its context.
        final ITicket ticket = getTicket();

        final List<String> dataToSignList;

        try {
            dataToSignList = (ArrayList<String>) obj.get(dataToSignField);
        }
        catch (Exception aE) {
            lMessage = "Невірний формат даних в полі dataToSign. Очікується масив Base64 рядків з даними для підпису.";
            logger.error(getLogMessage(lMessage), aE);
            return ResponseHelper.builder(lMessage)
                    .failureCause(Util.getExceptionMessage(aE))
                    .status(Response.Status.BAD_REQUEST)
                    .build();
        }

        // When dataToSignIdentifiers is absent, the task receives an empty list.
        List<String> dataToSignIdentifiers = Collections.emptyList();

        if (obj.containsKey(dataToSignIdentifiersField)) {
            try {
                dataToSignIdentifiers = (ArrayList<String>) obj.get(dataToSignIdentifiersField);
            }
            catch (Exception aE) {
                lMessage = "Невірний формат даних в полі dataToSignIdentifiers. Очікується масив рядків з ідентифікаторами (назвами файлів) даних для підпису.";
                logger.error(getLogMessage(lMessage), aE);
                return ResponseHelper.builder(lMessage)
                        .failureCause(Util.getExceptionMessage(aE))
                        .status(Response.Status.BAD_REQUEST)
                        .build();
            }
        }

        // Each object in padesCreationParameters is turned into a JsonObject through
        // Json.createObjectBuilder and parsed by CommonControllerHelper. The resulting list is
        // wrapped in a holder and stored under PADES_CREATION_PARAMETERS. A null value stores
        // nothing, and any conversion failure is answered with 400.
        if (obj.containsKey(padesCreationParametersFieldId)) {
            try {
                final List<Map<String, Object>> sourceListOfObject = (List<Map<String, Object>>) obj.get(padesCreationParametersFieldId);
                if (sourceListOfObject != null) {
                    final List<PadesCreationParameters> padesCreationParametersList =
                            sourceListOfObject.stream()
                                    .map((final Map<String, Object> objectMap) -> Json.createObjectBuilder(objectMap).build())
                                    .map(CommonControllerHelper::getPadesCreationParametersFromJsonObject)
                                    .toList();
                    ticket.getContext().getServiceDataForTask(ETaskDataType.PADES_CREATION_PARAMETERS)
                            .setData(new PadesCreationParameters.PadesCreationParametersHolder(padesCreationParametersList));
                }

            }
            catch (Exception aE) {
                lMessage = "Невірний формат даних в полі padesCreationParameters. Очікується масив об'єктів з параметрами створення PAdES.";
                logger.error(getLogMessage(lMessage), aE);
                return ResponseHelper.builder(lMessage)
                        .failureCause(Util.getExceptionMessage(aE))
                        .status(Response.Status.BAD_REQUEST)
                        .build();
            }
        }

        // Decoding happens after all optional fields were checked, so a format error in them
        // returns 400 before any data is decoded.
        final List<byte[]> dataToSign = dataToSignList.stream()
                .map(this::extractBase64Data)
                .collect(Collectors.toList());

        // Все действие происходит относительно предоставленных параметров (keyStorePassword, passwordsForAlyases) (Указанные параметры имеют приоритет)
        IKeyStoreSpecification ksSpec = ticket.getContext().getKeyStoreSpecification();

        // Credential handling matches createEs4Hash: the password for a conventional keystore, the
        // full body map otherwise.
        if (ksSpec.getKeyStoreType() == EKeyStoreType.CONVENTIONAL) {
            ticket.getContext().setKeyStorePassword((String) obj.getOrDefault(keyStorePasswordField, ""));
        } else {
            ksSpec.setTemporaryParameters(obj);
        }

        try {
            final Future<List<byte[]>> f = getEsCreateForDataBulkFuture(getTicket().getContext(), dataToSign, dataToSignIdentifiers);

            try {
                // Blocks until the data-signing task completes, then returns its signatures as
                // Base64 strings in a JSON array.
                final String[] signatures = f.get().stream().map(Base64.getEncoder()::encodeToString).toArray(String[]::new);

                return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(signatures).build();
            } catch (Exception aE) {
                lMessage = ResourceHelper.getInstance().getLocalizedString(DsController.class, "failureWhileCreateDs4DataSync");
                // The task failure is unwrapped from ExecutionException as in createEs4Hash and
                // reported as a 500.
                final Exception e = (aE instanceof ExecutionException) ? (Exception) aE.getCause() : aE;
                logger.error(getLogMessage(lMessage), e);
                return ResponseHelper.builder(lMessage)
                        .failureCause(Util.getExceptionMessage(e))
                        .status(Response.Status.INTERNAL_SERVER_ERROR)
                        .build();
            }
        } finally {
            // Credentials are cleared here as in createEs4Hash; the PAdES parameters stored
            // earlier are not touched by this block.
            ticket.getContext().getKeyStoreSpecification().clearTemporaryParameters();
            ticket.getContext().setKeyStorePassword("");
        }
    }
}
