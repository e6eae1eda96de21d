/*
 * The actions a caller can request on a snapshot.
 */
package com.valnetra.server.enums;

public enum SnapshotActionEnum {
    ABORT_MIRRORING, COMPARE_SNAPSHOTS, CREATE_DUPLICATE, DELETE, ROLLBACK, SHARE_SNAPSHOT, UNSHARE_SNAPSHOT
}
