/*
 * A source agent: the Agent fields plus the source databases it serves. equals and toString
 * include the parent's fields and this list.
 */
package com.valnetra.server.model;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** A source (golden image) agent with its source databases. */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GiAgent extends Agent {
    /**
     * Starts empty. SourceDatabase leaves its agent back-reference out of toString and equals and
     * skips sourceDatabases in JSON, so the cycle does not recurse.
     */
    private List<SourceDatabase> sourceDatabases = new ArrayList<>();

    public GiAgent(String id, String host, int port, String protocol, AgentOS os, String token, String name,
                   String description, String mountOpt, AgentProperties properties) {
        super(id, host, port, protocol, os, token, name, description, mountOpt, properties);
    }
}
