/*
 * Carries a message, a wrapped cause, or both; Agent.getAgentOs wraps JSON write errors in it.
 */
package com.valnetra.server.exceptions;

/** The server's general failure; unchecked. */
public class AccServerException extends RuntimeException {

    public AccServerException(String message) {
        super(message);
    }

    public AccServerException(Throwable cause) {
        super(cause);
    }

    public AccServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
