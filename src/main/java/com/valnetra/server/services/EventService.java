/*
 * Keeps the latest events in a bounded in-memory queue, logging each one as it arrives, and keeps
 * object histories in a map keyed by history id. Events are added under the service's lock, so the
 * size check and the removal of the oldest event happen together. Histories sit in a concurrent
 * map, and updateObjectHistory replaces them whole. The licence check records an error event and
 * sends the same message to the user through the BroadcastManager passed in.
 */
package com.valnetra.server.services;

import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.representation.ObjectHistory;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Records and broadcasts events. */
@Singleton
public class EventService {

    private final static Logger logger = LoggerFactory.getLogger(EventService.class);
    /**
     * Cap on the event queue: the 1001st event pushes out the oldest.
     */
    private static final int MAX_EVENTS = 1000;

    /** The latest events, each with its elapsed milliseconds or null. */
    private final Deque<Pair<Event, Long>> events = new ArrayDeque<>();
    /**
     * A later update with the same id replaces the earlier entry. Entries are only ever added or
     * replaced here.
     */
    private final Map<String, ObjectHistory> objectHistories = new ConcurrentHashMap<>();

    @Inject
    public EventService() {
    }

    public void createEvent(Event event) {
        // null marks that no elapsed time was measured, which is different from 0.
        addEvent(event, null);
    }

    public void createEvent(Event event, long elapsedMs) {
        addEvent(event, elapsedMs);
    }

    /**
     * Synchronized because ArrayDeque is not thread-safe, and two callers could otherwise both
     * pass the size check.
     */
    private synchronized void addEvent(Event event, Long elapsedMs) {
        logger.info("Event {} (elapsed ms: {})", event, elapsedMs);
        // An equality test is enough, since under the lock the queue never grows past MAX_EVENTS.
        if (events.size() == MAX_EVENTS) {
            events.removeFirst();
        }
        events.addLast(Pair.of(event, elapsedMs));
    }

    /** The latest history of the object and operation that has no end time yet, or null. */
    public ObjectHistory findLastUncompletedObjectHistoryBy(String objectId, String operationType) {
        // Scans every history. Among the open ones for this object and operation, the latest start
        // wins, and one without a start time loses to any that has one. For example, open
        // histories started at 10:00 and 10:05 give the 10:05 one.
        return objectHistories.values().stream()
                .filter(history -> history.getEndTime() == null && Objects.equals(objectId, history.getObjectId())
                        && Objects.equals(operationType, history.getOperationType()))
                .max(Comparator.comparing(ObjectHistory::getStartTime, Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    public void updateObjectHistory(ObjectHistory objectHistory) {
        objectHistories.put(objectHistory.getId(), objectHistory);
    }

    /**
     * No licence can be had here, so none is ever valid: this records an error event and tells
     * the user so.
     */
    public void checkLicenseAndBroadcastEvent(BroadcastManager broadcastManager, AuthInfo authInfo) {
        String message = "No valid license";
        createEvent(new Event(message, EventSeverity.ERROR, "License", "Check license", null,
                BroadcastMessage.Status.ERROR, authInfo));
        // Goes out on the LVM topic to the user's token as an INFO command carrying the message,
        // with ERROR status.
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(),
                Collections.singletonList(BroadcastMessage.Command.INFO),
                JsonNodeFactory.instance.objectNode().put("message", message), BroadcastMessage.Status.ERROR));
    }
}
