package com.lorrivel.x509.rest.common.core.task;

/**
 * Task states.
 */
public enum ETaskState {
    /** Task was just created. */
    NEW,
    /** Task was added to queue. */
    IN_QUEUE,
    /** Task is being executed. */
    ACTIVE,
    /** Task execution has ended. */
    COMPLETE;
}
