package com.valnetra.server.model;

import lombok.Data;

/** Connection settings applied to an agent before it is called. */
@Data
public class AgentProperties {
}
