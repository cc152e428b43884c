/*
 * Reads the annotation on every response from the injected description of the matched resource, so
 * nothing is cached between requests. Responses of resources marked on neither the method nor the
 * class keep their headers untouched.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;

/**
 * Sets the Cache-Control header of the responses of resources marked with {@link CacheHeader} to
 * the annotation's value; the method's annotation takes precedence over the class's.
 */
@Provider
@CacheHeader
public class CacheControlFilter implements ContainerResponseFilter {

    /**
     * Injected by the JAX-RS runtime with the resource method and class matched for the current
     * request.
     */
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext aRequestContext, ContainerResponseContext aResponseContext)
            throws IOException {
        CacheHeader cacheHeader = getCacheHeader(resourceInfo.getResourceMethod());
        if (cacheHeader == null) {
            cacheHeader = getCacheHeader(resourceInfo.getResourceClass());
        }
        if (cacheHeader != null) {
            // putSingle replaces any Cache-Control value already set, so the annotation's value
            // wins over one the resource added itself.
            aResponseContext.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, cacheHeader.value());
        }
    }

    private static CacheHeader getCacheHeader(AnnotatedElement aElement) {
        return aElement == null ? null : aElement.getAnnotation(CacheHeader.class);
    }
}
