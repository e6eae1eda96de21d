/*
 * The states a snapshot's mirroring can be in, from running to aborted.
 */
package com.valnetra.server.enums;

public enum SnapshotMirrorType {
    MIRRORING, MIRRORED, LATEST_SUCCESSFUL_MIRRORED, MIRRORING_FAILED, ABORTED
}
