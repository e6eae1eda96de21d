/*
 * Reads a stored agent as a cloud agent by copying its fields.
 */
package com.valnetra.server.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/** An agent of the cloud mode, which serves source databases and database homes alike. */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CloudAgent extends Agent {

    /** The same agent read as a cloud agent. */
    public CloudAgent(Agent agent) {
        // The copy is shallow: the os and properties objects stay shared with the given agent.
        // mirrorStatus is set afterwards because the Agent constructor does not take it.
        super(agent.getId(), agent.getHost(), agent.getPort(), agent.getProtocol(), agent.getOs(), agent.getToken(),
                agent.getName(), agent.getDescription(), agent.getMountOpt(), agent.getProperties());
        setMirrorStatus(agent.getMirrorStatus());
    }
}
