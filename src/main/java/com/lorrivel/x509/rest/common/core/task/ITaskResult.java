package com.lorrivel.x509.rest.common.core.task;

/**
 * Task returns results when it's executed separately in thread pool.
 *
 */
public interface ITaskResult<V> {

    /**
     * 
     * @return status of completed task (SUCCESS, UNIDENTIFIED, FAILURE).
     */
    ETaskResultStatus getStatus();

    /**
     * 
     * @return Data produced after task execution.
     */
    V acquireData();

    /**
     * Releases Data produced after task execution.
     */
    void releaseData();

    /**
     * 
     * @return error description if task has failed.
     */
    String getErrorDescription();

    /**
     * Returns the result to its initial state so that it can be reused.
     */
    void reset();
}
