/*
 * An entry for the event log, with severity, component, action, target object, status and user
 * stored as text. Three convenience constructors fill the eight-field all-args one: one without
 * objectName, one taking a broadcast status and AuthInfo, and one taking ComponentType and
 * EventAction enums and storing their names.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.managed.broadcast.BroadcastMessage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Event {
    private String message;
    private EventSeverity severity;
    private String component;
    private String action;
    private String objectName;
    private String objectId;
    private String status;
    private String user;

    public Event(String message, EventSeverity severity, String component, String action, String objectId,
                 String status, String user) {
        // objectName is left null.
        this(message, severity, component, action, null, objectId, status, user);
    }

    public Event(String message, EventSeverity severity, String component, String action, String objectName,
                 BroadcastMessage.Status status, AuthInfo authInfo) {
        // objectId becomes null, status becomes its enum name, and user becomes the AuthInfo
        // username, so neither status nor authInfo may be null.
        this(message, severity, component, action, objectName, null, status.name(), authInfo.getUsername());
    }

    public Event(String message, EventSeverity severity, ComponentType component, EventAction action,
                 String objectName, String objectId, String status, String user) {
        // component and action must not be null, since their names are read.
        this(message, severity, component.name(), action.name(), objectName, objectId, status, user);
    }
}
