package com.lorrivel.pcs.ui;

import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * java.util.logging handler, named in the logging configuration, that hands each formatted record
 * to the log window through the event handler set by setEventHandler. Records published while no
 * event handler is set are dropped.
 */
public class SimpleAppender extends Handler {

    /**
     * Volatile so that a handler set from the UI thread is seen by every thread that logs.
     */
    private static volatile Consumer<String> eventHandler;

    public SimpleAppender() {
        setFormatter(new SimpleFormatter());
    }

    public static void setEventHandler(final Consumer<String> aEventHandler) {
        eventHandler = aEventHandler;
    }

    @Override
    public void publish(final LogRecord aRecord) {
        // Reading into a local means the null check and the call use the same handler even if it
        // is reset meanwhile.
        final Consumer<String> handler = eventHandler;
        if (handler == null || !isLoggable(aRecord)) {
            return;
        }
        handler.accept(getFormatter().format(aRecord));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
