/*
 * Unit tests of LockManager, built directly here with a new BroadcastManager, checking that two
 * locks conflict only on the same resource with an overlapping action. The second test shows the
 * manager keeps the caller's LockObject itself.
 */
package com.valnetra.server.managed;

import static com.valnetra.server.enums.LockActionEnum.DELETE;
import static com.valnetra.server.enums.LockActionEnum.START_VDB;
import static com.valnetra.server.enums.LockActionEnum.TAKE_SNAPSHOT;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class LockManagerTest {

    private final LockManager locks = new LockManager(new BroadcastManager());

    private static LockObject lock(String id, LockActionEnum first, LockActionEnum... rest) {
        // EnumSet.of returns a fresh mutable set on each call, which the second test relies on
        // when it adds DELETE.
        return new LockObject(new InternalResource(id), null, EnumSet.of(first, rest));
    }

    @Test
    void locksConflictOnTheSameResourceAndAction() {
        assertTrue(locks.tryLock("k1", lock("v1", DELETE, TAKE_SNAPSHOT)));
        // k1 already holds TAKE_SNAPSHOT on v1, so this overlapping request is refused.
        assertFalse(locks.tryLock("k2", lock("v1", TAKE_SNAPSHOT)));
        assertTrue(locks.isLocked(lock("v1", DELETE)));
        // START_VDB does not overlap k1's actions, so a second key can lock the same resource.
        assertTrue(locks.tryLock("k2", lock("v1", START_VDB)));
        assertTrue(locks.tryLock("k3", lock("v2", DELETE)));
        assertTrue(locks.isLockedInternalRes("v1"));
        assertFalse(locks.isLockedInternalRes("v3"));
        locks.unLock("k1");
        // Once k1 is released, its TAKE_SNAPSHOT on v1 is free again.
        assertTrue(locks.tryLock("k4", lock("v1", TAKE_SNAPSHOT)));
        // Releasing an unknown key does not throw.
        locks.unLock("unknown");
    }

    @Test
    void heldLockIsKeptByReference() {
        LockObject held = lock("v1", START_VDB);
        locks.lock("k1", held);
        assertTrue(locks.tryLock("k2", lock("v1", DELETE)));
        locks.unLock("k2");
        // Changing the held object's actions after locking also changes what later requests
        // conflict with.
        held.getLockActions().add(DELETE);
        assertFalse(locks.tryLock("k2", lock("v1", DELETE)));
    }
}
