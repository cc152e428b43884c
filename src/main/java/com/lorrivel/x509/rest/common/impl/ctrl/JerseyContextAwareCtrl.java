/*
 * Base for JAX-RS controllers that uses the servlet request and headers injected by the container
 * to name the caller in log messages. Both logger-builder overloads stamp the caller address from
 * getClientUrl, and getLogMessage formats the built message. Subclasses override the builders to
 * add more context.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;

import org.slf4j.Logger;

/**
 * Обеспечивает расширенную логику осведомленности контроллеров о зарганах и 
 * особенностях контекста запроса Jersey.
 */
public class JerseyContextAwareCtrl extends EquippedCtrl {

    protected final Logger logger;
    
    @Context
    protected HttpServletRequest httpServletRequest;
    
    @Context
    protected HttpHeaders httpHeaders;
    
    {        
        // Set per instance in an initializer, so it exists before injection fills the context
        // fields below.
        logger = LoggerHelper.getLogger();
    }
    
    protected LoggerMessage.Builder getLoggerMessageBuilder(String aMessage) {
        return LoggerMessage.builder(aMessage)
                            .uri(getClientUrl());
    }
    
    protected LoggerMessage.Builder getLoggerMessageBuilder(IStandardDetails aSd) {
        return LoggerMessage.builder(aSd)
                            .uri(getClientUrl());
    }    
    
    protected String getEndpointUrl() {
        StringBuffer sb = httpServletRequest.getRequestURL();
        String queryString = httpServletRequest.getQueryString();
        if(queryString != null && !queryString.isEmpty()) {
            sb.append("?").append(queryString);
        }
        return sb.toString();
    }
    
    protected String getClientUrl() {
        String clientUrl = httpServletRequest.getHeader("X-FORWARDED-FOR");
        // X-FORWARDED-FOR wins when non-empty. Otherwise the Origin header is used, as the text of
        // its whole value list, and without that header the remote address is used.
        if(clientUrl == null || clientUrl.isEmpty()) {
            // Get client's remote address
            clientUrl = httpHeaders.getRequestHeader("Origin") == null
                        ? httpServletRequest.getRemoteAddr()
                        : httpHeaders.getRequestHeader("Origin").toString();            
        }
        return clientUrl;
    }    
    
    protected String getLogMessage(String aMessage) {
        return getLoggerMessageBuilder(aMessage).build().getFormattedMessage();
    }
    
    protected String getLogMessage(IStandardDetails aSd) {
        return getLoggerMessageBuilder(aSd).build().getFormattedMessage();
    }
    
    
}
