/*
 * Holds the fields common to agents; GiAgent and DstAgent extend it, and CloudAgent copies an
 * existing agent through the protected constructor. getAgentOs serializes the free-form os map to
 * JSON text for storage, and properties is hidden from JSON output.
 */
package com.valnetra.server.model;

import com.valnetra.server.exceptions.AccServerException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database agent reached over HTTP. The DAOs store os as JSON text through getAgentOs().
 */
@Data
@NoArgsConstructor
public abstract class Agent {
    /**
     * One shared mapper: a configured ObjectMapper is safe to reuse across threads and costly to
     * create per call.
     */
    private static final ObjectMapper OS_MAPPER = new ObjectMapper();

    private String id;
    private String host;
    private int port;
    private String protocol;
    private AgentOS os;
    private String token;
    private String name;
    private String description;
    private String mountOpt;
    @JsonIgnore
    private AgentProperties properties;
    /**
     * Not taken by the constructor, so copies must set it separately, as CloudAgent does.
     */
    private String mirrorStatus;

    protected Agent(String id, String host, int port, String protocol, AgentOS os, String token, String name,
                    String description, String mountOpt, AgentProperties properties) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.os = os;
        this.token = token;
        this.name = name;
        this.description = description;
        this.mountOpt = mountOpt;
        this.properties = properties;
    }

    /** The os as JSON text, for the :agentOs binding. */
    @JsonIgnore
    public String getAgentOs() {
        try {
            // A null os gives null rather than the text "null"; a map {name: Linux} becomes
            // {"name":"Linux"}.
            return os == null ? null : OS_MAPPER.writeValueAsString(os);
        } catch (JsonProcessingException e) {
            // Rewrapped as unchecked so that callers of this getter need not handle Jackson's
            // checked exception.
            throw new AccServerException(e);
        }
    }
}
