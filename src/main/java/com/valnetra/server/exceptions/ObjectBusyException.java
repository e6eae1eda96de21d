/*
 * Unchecked and built from a message only, so callers may let it propagate without declaring it.
 */
package com.valnetra.server.exceptions;

/** A storage object (e.g. a dataset) is busy and cannot be changed now. */
public class ObjectBusyException extends RuntimeException {

    public ObjectBusyException(String message) {
        super(message);
    }
}
