/*
 * Wraps a single AgentProcessStatus, so an agent's JSON reply binds through the no-argument
 * constructor and setter.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.AgentProcessStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An agent's answer about the state of its process for a volume. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentProcessStatusResponse {
    private AgentProcessStatus status;
}
