/*
 * Tests LvmPermissionHelper directly, without starting the app. Exact action lists are checked for
 * a few volume and snapshot keys. Then every constant of each key enum is looped over to enforce
 * rules tied to the key names, so new constants are covered without changing the test.
 */
package com.valnetra.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;

import java.util.List;

import org.junit.jupiter.api.Test;

class LvmPermissionHelperTest {

    private final LvmPermissionHelper helper = new LvmPermissionHelper();

    @Test
    void volumeKeys() {
        // assertEquals on lists compares position by position, so the helper must return the
        // actions in exactly this order, not just the same set.
        assertEquals(List.of(VolumeActionEnum.TAKE_SNAPSHOT, VolumeActionEnum.ROLLBACK, VolumeActionEnum.REMOUNT,
                VolumeActionEnum.EDIT, VolumeActionEnum.DELETE), helper.getVolumeActions(VolumeActionKey.ADM_GI));
        assertEquals(List.of(VolumeActionEnum.FORCE_STOP_VDB), helper.getVolumeActions(VolumeActionKey.ADM_CLONE_START));
        assertEquals(List.of(VolumeActionEnum.ACTIVATE_LIVE_GI), helper.getVolumeActions(VolumeActionKey.NA_GI_LIVE_NOT_ACTIVE));
        assertEquals(List.of(VolumeActionEnum.TAKE_SNAPSHOT), helper.getVolumeActions(VolumeActionKey.NA_GI));
        // For every VolumeActionKey, a name containing NO_ROLLBACK must exclude ROLLBACK, and
        // DELETE, when present, must be the last action listed.
        for (VolumeActionKey key : VolumeActionKey.values()) {
            List<VolumeActionEnum> actions = helper.getVolumeActions(key);
            if (key.name().contains("NO_ROLLBACK")) {
                assertFalse(actions.contains(VolumeActionEnum.ROLLBACK), key.name());
            }
            if (actions.contains(VolumeActionEnum.DELETE)) {
                assertEquals(VolumeActionEnum.DELETE, actions.get(actions.size() - 1), key.name());
            }
        }
    }

    @Test
    void snapshotKeys() {
        assertEquals(List.of(SnapshotActionEnum.ROLLBACK, SnapshotActionEnum.COMPARE_SNAPSHOTS, SnapshotActionEnum.CREATE_DUPLICATE,
                SnapshotActionEnum.SHARE_SNAPSHOT, SnapshotActionEnum.UNSHARE_SNAPSHOT, SnapshotActionEnum.DELETE),
                helper.getSnapshotActionsByKey(SnapshotActionKey.ADM_SHARED));
        assertEquals(List.of(SnapshotActionEnum.COMPARE_SNAPSHOTS), helper.getSnapshotActionsByKey(SnapshotActionKey.NA_SHARED_RECEIVER));
        // For every SnapshotActionKey, an _START suffix excludes ROLLBACK. An NA_ prefix or
        // DUPLICATE in the name excludes CREATE_DUPLICATE, e.g. NA_SHARED_RECEIVER keeps only
        // COMPARE_SNAPSHOTS.
        for (SnapshotActionKey key : SnapshotActionKey.values()) {
            List<SnapshotActionEnum> actions = helper.getSnapshotActionsByKey(key);
            if (key.name().endsWith("_START")) {
                assertFalse(actions.contains(SnapshotActionEnum.ROLLBACK), key.name());
            }
            if (key.name().startsWith("NA_") || key.name().contains("DUPLICATE")) {
                assertFalse(actions.contains(SnapshotActionEnum.CREATE_DUPLICATE), key.name());
            }
        }
    }
}
