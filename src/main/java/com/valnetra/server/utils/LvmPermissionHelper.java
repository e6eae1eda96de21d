/*
 * Maps each volume key and each snapshot key to the ordered list of actions it offers, through two
 * switch expressions. Each call returns an immutable List.of, so callers cannot add or remove
 * actions. Every switch names every key constant and has no default, so a new constant in either
 * key enum stops compilation until it is given a case here.
 */
package com.valnetra.server.utils;

import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.google.inject.Singleton;

import java.util.List;

import static com.valnetra.server.enums.SnapshotActionEnum.COMPARE_SNAPSHOTS;
import static com.valnetra.server.enums.SnapshotActionEnum.CREATE_DUPLICATE;
import static com.valnetra.server.enums.SnapshotActionEnum.SHARE_SNAPSHOT;
import static com.valnetra.server.enums.SnapshotActionEnum.UNSHARE_SNAPSHOT;
import static com.valnetra.server.enums.VolumeActionEnum.ACTIVATE_LIVE_GI;
import static com.valnetra.server.enums.VolumeActionEnum.EDIT;
import static com.valnetra.server.enums.VolumeActionEnum.FORCE_STOP_DUPLICATE_CREATION;
import static com.valnetra.server.enums.VolumeActionEnum.FORCE_STOP_VDB;
import static com.valnetra.server.enums.VolumeActionEnum.REMOUNT;
import static com.valnetra.server.enums.VolumeActionEnum.TAKE_SNAPSHOT;

/**
 * The actions each key allows, as immutable lists with DELETE last (mirroring actions go before the
 * last one). A locked ("running") volume allows only a force stop; *_NO_ROLLBACK and *_START keys
 * lack ROLLBACK; a live GI without snapshots must be activated first; duplicates and what comes
 * from them make no duplicate; other users (NA_*) only take snapshots of golden images.
 */
@Singleton
public class LvmPermissionHelper {

    /**
     * For example ADM_GI gives TAKE_SNAPSHOT, ROLLBACK, REMOUNT, EDIT, DELETE, while
     * ADM_GI_NO_ROLLBACK gives the same list with ROLLBACK removed.
     */
    public List<VolumeActionEnum> getVolumeActions(VolumeActionKey key) {
        return switch (key) {
            case ADM_GI, ADM_GI_LIVE_ACTIVE, ADM_GI_MYSQL, ADM_GI_POSTGRES ->
                    List.of(TAKE_SNAPSHOT, VolumeActionEnum.ROLLBACK, REMOUNT, EDIT, VolumeActionEnum.DELETE);
            case ADM_GI_NO_ROLLBACK, ADM_GI_MYSQL_NO_ROLLBACK, ADM_GI_POSTGRES_NO_ROLLBACK ->
                    List.of(TAKE_SNAPSHOT, REMOUNT, EDIT, VolumeActionEnum.DELETE);
            case ADM_GI_AZURE -> List.of(TAKE_SNAPSHOT, EDIT, VolumeActionEnum.DELETE);
            case ADM_GI_LIVE_NOT_ACTIVE, ADM_GI_AZURE_NOT_ACTIVE -> List.of(ACTIVATE_LIVE_GI, EDIT, VolumeActionEnum.DELETE);
            // These keys offer FORCE_STOP_VDB as their only action.
            case ADM_GI_REFRESH, ADM_GI_MYSQL_REFRESH, ADM_GI_POSTGRES_REFRESH, ADM_CLONE_START, ADM_CLONE_ZOMBIE_START,
                    ADM_VDB_STOP, NA_CLONE_START, NA_CLONE_ZOMBIE_START, NA_VDB_STOP -> List.of(FORCE_STOP_VDB);
            // An empty list: these keys offer no action at all, not even a force stop.
            case ADM_GI_REFRESH_NO_FORCE_STOP, AMD_GI_AZURE_REFRESH, NA_GI_REFRESH, NA_GI_AZURE_REFRESH,
                    NA_GI_MYSQL_REFRESH, NA_GI_POSTGRES_REFRESH -> List.of();
            case ADM_CLONE, NA_CLONE -> List.of(TAKE_SNAPSHOT, VolumeActionEnum.ROLLBACK, EDIT, VolumeActionEnum.DELETE);
            case ADM_CLONE_NO_ROLLBACK -> List.of(TAKE_SNAPSHOT, EDIT, VolumeActionEnum.DELETE);
            case ADM_CLONE_ZOMBIE, NA_CLONE_ZOMBIE ->
                    List.of(TAKE_SNAPSHOT, VolumeActionEnum.ROLLBACK, REMOUNT, FORCE_STOP_VDB, EDIT, VolumeActionEnum.DELETE);
            case ADM_CLONE_ZOMBIE_NO_ROLLBACK -> List.of(TAKE_SNAPSHOT, REMOUNT, FORCE_STOP_VDB, EDIT, VolumeActionEnum.DELETE);
            // ADM_VDB and NA_VDB lack DELETE, so their list ends with EDIT.
            case ADM_VDB, NA_VDB -> List.of(TAKE_SNAPSHOT, REMOUNT, FORCE_STOP_VDB, EDIT);
            case ADM_DUPLICATE -> List.of(EDIT, VolumeActionEnum.DELETE);
            case ADM_DUPLICATE_START -> List.of(FORCE_STOP_DUPLICATE_CREATION, VolumeActionEnum.DELETE);
            case NA_GI, NA_GI_LIVE_ACTIVE, NA_GI_AZURE_ACTIVE, NA_GI_MYSQL, NA_GI_POSTGRES -> List.of(TAKE_SNAPSHOT);
            case NA_GI_LIVE_NOT_ACTIVE, NA_GI_AZURE_NOT_ACTIVE -> List.of(ACTIVATE_LIVE_GI);
        };
    }

    /**
     * The *_START keys give the matching list without ROLLBACK, e.g. ADM_REGULAR_START is
     * ADM_REGULAR minus ROLLBACK; the SHARED and OWNER keys add UNSHARE_SNAPSHOT before DELETE.
     */
    public List<SnapshotActionEnum> getSnapshotActionsByKey(SnapshotActionKey key) {
        return switch (key) {
            case ADM_GI_LIVE, ADM_REGULAR ->
                    List.of(SnapshotActionEnum.ROLLBACK, COMPARE_SNAPSHOTS, CREATE_DUPLICATE, SHARE_SNAPSHOT, SnapshotActionEnum.DELETE);
            case ADM_GI_LIVE_SHARED, ADM_SHARED -> List.of(SnapshotActionEnum.ROLLBACK, COMPARE_SNAPSHOTS, CREATE_DUPLICATE,
                    SHARE_SNAPSHOT, UNSHARE_SNAPSHOT, SnapshotActionEnum.DELETE);
            case ADM_REGULAR_START -> List.of(COMPARE_SNAPSHOTS, CREATE_DUPLICATE, SHARE_SNAPSHOT, SnapshotActionEnum.DELETE);
            case ADM_SHARED_START ->
                    List.of(COMPARE_SNAPSHOTS, CREATE_DUPLICATE, SHARE_SNAPSHOT, UNSHARE_SNAPSHOT, SnapshotActionEnum.DELETE);
            // Duplicate keys have no CREATE_DUPLICATE and no DELETE.
            case ADM_DUPLICATE -> List.of(COMPARE_SNAPSHOTS, SHARE_SNAPSHOT, UNSHARE_SNAPSHOT);
            case ADM_DUPLICATE_SINGLE_SNAPSHOT -> List.of(SHARE_SNAPSHOT, UNSHARE_SNAPSHOT);
            case ADM_VOLUME_FROM_DUPLICATE, NA_REGULAR, NA_VDB_FROM_SHARED_SNAPSHOT_OWNER ->
                    List.of(SnapshotActionEnum.ROLLBACK, COMPARE_SNAPSHOTS, SHARE_SNAPSHOT, SnapshotActionEnum.DELETE);
            case ADM_VOLUME_FROM_DUPLICATE_START, NA_REGULAR_START, NA_VDB_FROM_SHARED_SNAPSHOT_OWNER_START ->
                    List.of(COMPARE_SNAPSHOTS, SHARE_SNAPSHOT, SnapshotActionEnum.DELETE);
            case NA_SHARED_OWNER -> List.of(SnapshotActionEnum.ROLLBACK, COMPARE_SNAPSHOTS, SHARE_SNAPSHOT, UNSHARE_SNAPSHOT,
                    SnapshotActionEnum.DELETE);
            case NA_SHARED_OWNER_START -> List.of(COMPARE_SNAPSHOTS, SHARE_SNAPSHOT, UNSHARE_SNAPSHOT, SnapshotActionEnum.DELETE);
            // A shared receiver may only compare.
            case NA_SHARED_RECEIVER -> List.of(COMPARE_SNAPSHOTS);
            case NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER ->
                    List.of(SnapshotActionEnum.ROLLBACK, COMPARE_SNAPSHOTS, SnapshotActionEnum.DELETE);
            case NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER_START -> List.of(COMPARE_SNAPSHOTS, SnapshotActionEnum.DELETE);
        };
    }
}
