/*
 * Base for controllers that serve one document session identified by the uuid path parameter.
 * After injection, init copies that uuid into a request attribute, and the logger-builder
 * overrides add it to every log message. checkModelAndTmServiceState rejects the request when the
 * model or task manager has not started, and getTicket resolves the session or fails with 400.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;
import com.lorrivel.x509.rest.common.impl.exception.RestCtrlRuntimeException;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import jakarta.annotation.PostConstruct;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

/**
 * Обеспечивает базовый функционал контроллеров, работающи в контексте сеанса работы с документом.
 */
public class TicketAwareCtrl extends JerseyContextAwareCtrl {
    
    /**
     * Атрибут в контексте запроса, в котором содержится UUID сеанса.
     */
    public static final String SESSION_ID_ATTRIBUTE = "x509restlib.sessionId";
    
    /**
     * Injected from the uuid path parameter of the matched resource path.
     */
    @PathParam("uuid")
    private String uuid;
    
    /**
     * Предоставляет uuid сеанса работы с документом.
     * @return UUID сеанса работы с документом
     */
    protected String getTicketUuid() {
        return uuid;
    }
    
    @Override
    protected LoggerMessage.Builder getLoggerMessageBuilder(String aMessage) {
        LoggerMessage.Builder lmb = super.getLoggerMessageBuilder(aMessage);
        // Only null is skipped here, so an empty uuid still appears in the log, although init does
        // not store it.
        if(getTicketUuid() != null) {
            lmb.ticketUuid(getTicketUuid());
        }
        return lmb;
    }
    
    /**
     * Runs after injection, so httpServletRequest and uuid are available; the attribute is set
     * under SESSION_ID_ATTRIBUTE only for a non-empty uuid.
     */
    @PostConstruct
    public void init(){
        String ticketUuid = getTicketUuid();
        if (!Util.isEmptyOrNull(ticketUuid)) {
            httpServletRequest.setAttribute(SESSION_ID_ATTRIBUTE, ticketUuid);
        }
    }
    
    @Override
    protected LoggerMessage.Builder getLoggerMessageBuilder(IStandardDetails aSd) {
        LoggerMessage.Builder lmb = super.getLoggerMessageBuilder(aSd);
        if(getTicketUuid() != null) {
            lmb.ticketUuid(getTicketUuid());
        }
        return lmb;
    }

    
    /**
     * Проверяет модель и их внутренние состояние.
     * @throws RestCtrlRuntimeException если модель и/или менеджер заданий выключены 
     * или находятся неопределеном состоянии
     */
    protected void checkModelAndTmServiceState() {
        
        // The model is checked before the task manager, so with both down only the model message
        // is reported. Any state other than STARTED counts as down.
        if(ServiceManager.getModel().getState() != IService.EServiceState.STARTED) {
            String message = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "modelServiceNotStarted");
            logger.error(getLogMessage(message));
            // The exception carries the unbuilt builder with status 503, not a finished Response.
            throw new RestCtrlRuntimeException(ResponseHelper.builder(message)
                                   .status(Response.Status.SERVICE_UNAVAILABLE));
        }

        if(ServiceManager.getTaskManager().getState() != IService.EServiceState.STARTED) {
            String message = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "taskManagerServiceNotStarted");
            logger.error(getLogMessage(message));
            throw new RestCtrlRuntimeException(ResponseHelper.builder(message)
                                   .status(Response.Status.SERVICE_UNAVAILABLE));
        }
    }
    
    /**
     * Позволяет определить контекст работы с документом.
     * @return экземпляр контекста работы с определенным документом {@link ITicket}
     * @throws DetailedException если контекст работы с документом не существыет
     */
    protected ITicket getTicket() {
        ITicket ticket = null;
        String uuid = getTicketUuid();
        // With a null uuid the model is never asked, and control goes straight to the error below.
        if(uuid != null) {
            ticket = ServiceManager.getModel().getTicket(getTicketUuid());
        }
        
        // A null uuid and an unknown uuid both end here with the localized noSession message and
        // status 400 Bad Request.
        if(ticket == null) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(ResponseHelper.class, "noSession");
            IStandardDetails d = StandardDetails.builder(lMessage).build();
            throw new DetailedException(d, Response.Status.BAD_REQUEST);
        }
        return ticket;
    }
    
}
