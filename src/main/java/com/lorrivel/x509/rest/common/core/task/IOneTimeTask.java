package com.lorrivel.x509.rest.common.core.task;

import java.util.concurrent.Callable;

/**
 * A one-time task.
 * 
 * @param <T>
 *            one-time task result
 */
public interface IOneTimeTask<T> extends Callable<T> {
}
