/*
 * Checked and built from a message only; callers must catch or declare it.
 */
package com.valnetra.server.exceptions;

/** The object is locked by another operation. */
public class ResourceLockException extends Exception {

    public ResourceLockException(String message) {
        super(message);
    }
}
