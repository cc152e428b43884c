/*
 * Gives the program one shared SLF4J logger, looked up once by a fixed name when the class loads.
 */
package com.lorrivel.x509.rest.common.impl.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerHelper {

    public final static String LOGGER_NAME = "com.lorrivel.sjwsa";
    private final static Logger LOGGER = LoggerFactory.getLogger(LOGGER_NAME);

    public static Logger getLogger(){
        return  LOGGER;
    }


}
