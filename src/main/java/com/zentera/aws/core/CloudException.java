/*
 * Unchecked exception that the clouds loader and factory throw, with or without a cause.
 */
package com.zentera.aws.core;

public class CloudException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CloudException(String message) {
        super(message);
    }

    public CloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
