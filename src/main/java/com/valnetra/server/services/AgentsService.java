package com.valnetra.server.services;

import com.valnetra.server.enums.AgentType;
import com.valnetra.server.model.AuthInfo;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/** The database agents registered with this server. */
@Singleton
public class AgentsService {

    @Inject
    public AgentsService() {
    }

    public void deleteAgent(String agentId, AgentType agentType, AuthInfo authInfo) {
        throw new UnsupportedOperationException("deleteAgent, agents: issue 6");
    }
}
