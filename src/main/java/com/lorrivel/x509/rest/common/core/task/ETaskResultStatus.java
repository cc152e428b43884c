package com.lorrivel.x509.rest.common.core.task;

/**
 * Statuses of task result.
 */
public enum ETaskResultStatus {
    /**
     * The numeric codes are fixed per constant and do not depend on declaration order, so
     * reordering keeps them stable.
     */
    SUCCESS(0),
    UNIDENTIFIED(1),
    FAILURE(2);

    /** Status code */
    private final int statusCode;

    ETaskResultStatus(final int aStatusCode) {
        statusCode = aStatusCode;
    }

    /**
     * Get status code.
     * 
     * @return status code.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
