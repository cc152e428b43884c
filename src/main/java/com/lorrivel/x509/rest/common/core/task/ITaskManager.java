package com.lorrivel.x509.rest.common.core.task;

import com.lorrivel.x509.rest.common.core.IService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * TaskService manages pool for tasks and executes them.
 */
public interface ITaskManager extends IService {

    /**
     * Submits task to work pool for later execution.
     * 
     * @param aTask
     *            task to be executed.
     * @return Future to track execution.
     */
    Future<?> submit(ITask aTask);

    /**
     * Creates service task for later execution.
     * 
     * @param <T>
     *            return type.
     * @param aCallable
     *            task to be executed.
     * @return Future to track execution.
     */
    <T> Future<T> submitServiceTask(Callable<T> aCallable);
}
