package com.lorrivel.x509.rest.common.impl.task;

import com.lorrivel.x509.rest.common.core.ICryptoContext;
import com.lorrivel.x509.rest.common.core.ICryptoContextFactory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Фабрика потоків-виконавців задач: кожен потік отримує власний криптографічний контекст, створений
 * заданою фабрикою контекстів.
 */
public class TaskWorkerFactory implements ThreadFactory {

    /**
     * Shared by all factories, so worker names are unique in the process: taskWorker-1,
     * taskWorker-2 and so on.
     */
    private static final AtomicInteger WORKER_NUMBER = new AtomicInteger();

    private final ICryptoContextFactory<?> cryptoContextFactory;

    public TaskWorkerFactory(ICryptoContextFactory<?> aCryptoContextFactory) {
        cryptoContextFactory = aCryptoContextFactory;
    }

    /**
     * A context that cannot be created fails the submission that asked for the thread.
     */
    @Override
    public Thread newThread(Runnable aTarget) {
        final ICryptoContext<?> cryptoContext;
        try {
            cryptoContext = cryptoContextFactory.createContext();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TaskWorker worker = new TaskWorker(null, aTarget, "taskWorker-" + WORKER_NUMBER.incrementAndGet(), 0, cryptoContext);
        // Daemon threads do not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        return worker;
    }
}
