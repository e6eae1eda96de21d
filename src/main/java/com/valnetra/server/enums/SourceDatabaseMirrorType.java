/*
 * The states of a source database's mirroring, starting at AWAITING_MIRRORING before any run.
 */
package com.valnetra.server.enums;

public enum SourceDatabaseMirrorType {
    AWAITING_MIRRORING, MIRRORING, MIRRORED, MIRRORING_FAILED, ABORTED
}
