/*
 * Runtime name-binding annotation for resource classes and methods whose value holds cache
 * directives, by default no-cache, no-store and must-revalidate.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@NameBinding
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheHeader {
    
    String value() default "no-cache,no-store,must-revalidate";

}
