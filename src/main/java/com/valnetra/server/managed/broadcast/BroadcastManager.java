/*
 * Holds a bounded in-memory queue of broadcast messages, oldest first. addMessage is synchronized
 * so that concurrent producers such as LockManager keep the size bound.
 */
package com.valnetra.server.managed.broadcast;

import com.google.inject.Singleton;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the latest messages for the clients; the oldest go first once MAX_MESSAGES are kept. */
@Singleton
public class BroadcastManager {

    private final static Logger logger = LoggerFactory.getLogger(BroadcastManager.class);
    private static final int MAX_MESSAGES = 1000;

    private final Deque<BroadcastMessage> messages = new ArrayDeque<>();

    public synchronized void addMessage(BroadcastMessage message) {
        logger.debug("addMessage {}", message);
        // The size is checked before every add, so the deque never grows past 1000; the 1001st
        // message evicts the first.
        if (messages.size() == MAX_MESSAGES) {
            messages.removeFirst();
        }
        messages.addLast(message);
    }
}
