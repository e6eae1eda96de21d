package com.valnetra.server.model;

import java.util.LinkedHashMap;

/** The agent's operating system as the agent reports it; kept as free JSON properties. */
public class AgentOS extends LinkedHashMap<String, Object> {
}
