/*
 * Unchecked and built from a message only, so no underlying library exception is attached as a
 * cause.
 */
package com.valnetra.server.exceptions;

/** The agent could not measure a database size because a third-party library it needs failed. */
public class DbSizeThrirdPartyLibException extends RuntimeException {

    public DbSizeThrirdPartyLibException(String message) {
        super(message);
    }
}
