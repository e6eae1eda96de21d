/*
 * Checked, so every method that can raise it must declare it.
 */
package com.valnetra.server.exceptions;

/** The request clashes with the stored state (HTTP 409). */
public class ConflictException extends Exception {

    public ConflictException(String message) {
        super(message);
    }
}
