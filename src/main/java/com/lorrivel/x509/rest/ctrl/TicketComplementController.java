/*
 * Handles a POST to /ticket or /context by calling createTicket, which checks that the model and
 * the task manager are both started and then builds a Ticket bound to the task manager. The ticket
 * is saved on the model, and its context id is logged and returned in the JSON response. The POST
 * handler passes no uuid, so the ticket is always built with a null uuid.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.Ticket;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.slf4j.Logger;

/**
 * Controller that creates tickets.
 * This controller is valid when the model and the task manager are started, otherwise it replies with an error.
 */
@Path("/{v:ticket|context}")
// the controller is scoped to the request
@RequestScoped
@Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
public class TicketComplementController extends TicketAwareCtrl {
  
    /**
     * Each failed check returns a distinct unavailable response, with the model checked first, so
     * no ticket is created or saved unless both services are started.
     */
    static Response createTicket(String aClientUrl, String aUuid) {
        IModel lCa = ServiceManager.getModel();
        ITaskManager lTm = ServiceManager.getTaskManager();
        final Logger lLogger = LoggerHelper.getLogger();
        
        String lMessage;
        
        lMessage = ResourceHelper.getInstance().getLocalizedString(TicketComplementController.class, "requestToGetServiceStatus");
        lLogger.info(LoggerMessage.builder(lMessage).uri(aClientUrl).build().getFormattedMessage());

        // Check model and task manager service states
        if (lCa.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getModelServiceUnavailable();
        
        if (lTm.getState() != IService.EServiceState.STARTED)
            return ResponseHelper.getTaskManagerServiceUnavailable();
        
        // the context, aka ticket, is stored at model;
        // an unparsable or missing uuid is passed on as null
        UUID lUuid;
        // Catching Exception covers both the NullPointerException from a null string and the
        // IllegalArgumentException from a malformed one.
        try {
            lUuid = UUID.fromString(aUuid);
        } catch (Exception e) {
            lUuid = null;
        }

        ITicket lTicket = new Ticket(lTm, lUuid);
        // The ticket is saved before replying, so the id in the response names a ticket the model
        // already holds.
        lCa.saveTicket(lTicket);

        lMessage = ResourceHelper.getInstance().getLocalizedString(TicketComplementController.class, "sessionCreated");
        lLogger.info(LoggerMessage.builder(lMessage).ticketUuid(lTicket.getContext().getId().toString()).uri(aClientUrl).build().getFormattedMessage());
        
        // The returned id comes from the ticket's context, not from aUuid.
        return ResponseHelper.builder(lMessage).ticketUuid(lTicket.getContext().getId().toString()).build();
    }
            
    @POST
    public Response createTicketWithoutUuid(@Context HttpHeaders aHeaders) {
        // Client URL comes from the inherited getClientUrl and is used only in log lines.
        return createTicket(this.getClientUrl(), null);
    }
}
