/*
 * Keeps an in-memory table of locks on server resources and reports lock changes to clients
 * through BroadcastManager. tryLock checks for a conflict and inserts while holding this object's
 * monitor, but lock and unLock write to the map without it. The broadcasting overloads first
 * change the table and then post a message: RUNNING when a lock is taken, or the caller's status
 * when one is released. Locks exist only in this singleton's map, so none survive a restart.
 */
package com.valnetra.server.managed;

import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.LockObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locks held under a key, each on one resource for a set of actions. Two locks conflict when they
 * are on the same resource and share an action. The LockObject is held by reference, so actions a
 * caller adds to its set later count too. Conflicts are reported by the return value of tryLock.
 */
@Singleton
public class LockManager {

    private final static Logger logger = LoggerFactory.getLogger(LockManager.class);

    /**
     * Maps each key to its held lock. It is a ConcurrentHashMap so that the unsynchronized lock
     * and unLock can write while the synchronized checks stream over the values.
     */
    private final Map<String, LockObject> locks = new ConcurrentHashMap<>();
    private final BroadcastManager broadcastManager;

    @Inject
    public LockManager(BroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    /** Is a held lock on the same resource covering one of the given actions? */
    public synchronized boolean isLocked(LockObject lockObject) {
        // Resources are compared by id, so two InternalResource objects with the same id count as
        // one resource.
        String id = lockObject.getInternalResource().getId();
        // Collections.disjoint is false when the sets share an action. For example, held {A, B}
        // against asked {B} conflicts, while asked {C} does not. An empty asked set never
        // conflicts. The scan is linear in the number of held locks.
        return locks.values().stream().anyMatch(held -> held.getInternalResource().getId().equals(id)
                && !Collections.disjoint(held.getLockActions(), lockObject.getLockActions()));
    }

    /** Is any lock held on the resource? */
    public synchronized boolean isLockedInternalRes(String id) {
        return locks.values().stream().anyMatch(held -> held.getInternalResource().getId().equals(id));
    }

    /** Takes the lock unless it conflicts with a held one; false on conflict. */
    public synchronized boolean tryLock(String key, LockObject lockObject) {
        // The check and the insert happen while holding this object's monitor, so two concurrent
        // tryLock calls for the same resource and action cannot both succeed.
        if (isLocked(lockObject)) {
            logger.debug("Lock {} refused: {}", key, lockObject);
            return false;
        }
        // A non-conflicting object under a key that is already held replaces the old lock, so
        // whatever the old lock covered is released.
        lock(key, lockObject);
        return true;
    }

    /** As tryLock, and broadcasts that the work is running once the lock is taken. */
    public boolean tryLock(String key, LockObject lockObject, String token, BroadcastMessage.Topic topic,
                           List<BroadcastMessage.Command> commands, String message) {
        // Delegates to the synchronized overload. The broadcast runs only on success and outside
        // the monitor, so a refused lock sends nothing.
        if (!tryLock(key, lockObject)) {
            return false;
        }
        broadcast(token, topic, commands, BroadcastMessage.Status.RUNNING, message);
        return true;
    }

    /** Takes the lock whatever else is held; a key already held gets the new object. */
    public void lock(String key, LockObject lockObject) {
        // Not synchronized and does not consult isLocked; it relies on ConcurrentHashMap for the
        // put alone.
        locks.put(key, lockObject);
        logger.debug("Locked {}: {}", key, lockObject);
    }

    /**
     * Same as lock followed by a RUNNING broadcast; there is no conflict check, so the message is
     * always sent.
     */
    public void lock(String key, LockObject lockObject, String token, BroadcastMessage.Topic topic,
                     List<BroadcastMessage.Command> commands, String message) {
        lock(key, lockObject);
        broadcast(token, topic, commands, BroadcastMessage.Status.RUNNING, message);
    }

    /** Releases the lock; an unknown key is ignored. */
    public void unLock(String key) {
        // remove returns null for an unknown key, so only real releases are logged.
        if (locks.remove(key) != null) {
            logger.debug("Unlocked {}", key);
        }
    }

    /** Releases the lock and broadcasts the outcome. */
    public void unLock(String key, String token, BroadcastMessage.Topic topic, List<BroadcastMessage.Command> commands,
                       BroadcastMessage.Status status, String message) {
        // The broadcast is sent even when the key was not held, carrying the caller's status, for
        // example COMPLETE or ERROR.
        unLock(key);
        broadcast(token, topic, commands, status, message);
    }

    private void broadcast(String token, BroadcastMessage.Topic topic, List<BroadcastMessage.Command> commands,
                           BroadcastMessage.Status status, String message) {
        // A fresh JSON object is built for each message; with a null message the data is the empty
        // object {}.
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        if (message != null) {
            data.put("message", message);
        }
        // BroadcastManager evicts its oldest entry once full, so this message can be pushed out by
        // later ones.
        broadcastManager.addMessage(new BroadcastMessage(topic, token, commands, data, status));
    }
}
