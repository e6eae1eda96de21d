/*
 * A value object posted to BroadcastManager. Lombok generates its accessors, equals and toString,
 * and the toString leaves out the token.
 */
package com.valnetra.server.managed.broadcast;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

/** A message for the clients: what to refresh (commands) on a topic, with data and a status. */
@Data
@AllArgsConstructor
public class BroadcastMessage {

    public enum Topic {
        LVM, DB_SCAN_STATUS, DATABASE, POOL
    }

    public enum Command {
        REFRESH_TREE, INFO, REFRESH_POOL_TREE, REFRESH_MIRRORING_PARAMETERS, REFRESH_SOURCE_DB_LIST
    }

    public enum Status {
        COMPLETE, ERROR, FAIL, PENDING, RUNNING
    }

    private Topic topic;
    /**
     * Left out of toString so the debug log in BroadcastManager.addMessage does not print the
     * token.
     */
    @ToString.Exclude
    private String token;
    private List<Command> commands;
    /**
     * A free JSON payload; LockManager puts a single "message" field here when a message is given.
     */
    private ObjectNode data;
    private Status status;
}
