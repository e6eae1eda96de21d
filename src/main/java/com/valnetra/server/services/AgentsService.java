/*
 * Manages the database agents: it lists source agents and registers, updates and deletes them
 * through DaoAgentService, which hands out a DAO per agent type or class. Every change starts with
 * checkAdmin, so a non-administrator gets an AccServerException before any lookup or write. Update
 * and delete first confirm the agent exists through getAgent, which throws NotFoundException
 * otherwise. New agents take their ID from SettingsService.getNewId.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.representation.request.CreateAgentRequest;
import com.valnetra.server.utils.Utils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The database agents registered with this server; only an administrator changes them. */
@Singleton
public class AgentsService {

    private final static Logger logger = LoggerFactory.getLogger(AgentsService.class);

    private final DaoAgentService daoAgentService;
    private final SettingsService settingsService;

    @Inject
    public AgentsService(DaoAgentService daoAgentService, SettingsService settingsService) {
        this.daoAgentService = daoAgentService;
        this.settingsService = settingsService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    /** On a mirror the list also holds the agent a master registered there (it has a mirror status): the master looks it up here. */
    public List<? extends Agent> getSourceAgents() {
        // In mirror mode the list is every agent the source DAO holds; otherwise it is whatever
        // getAllSourceAgents returns.
        return daoAgentService.isMirrorMode() ? daoAgentService.getSrcDao().getAllAgents() : daoAgentService.getAllSourceAgents();
    }

    /** Unless forced, refuses a second source agent on the same host (agents with a mirror status aside). */
    @SuppressWarnings("unchecked")
    public Agent createSourceAgent(CreateAgentRequest request, AuthInfo authInfo) throws ConflictException {
        checkAdmin(authInfo);
        // The ID is always assigned here from getNewId, so a request that carries any ID is
        // refused with IllegalArgumentException.
        if (!Utils.isEmpty(request.getId())) {
            throw new IllegalArgumentException("ID parameter should be null for a new Agent");
        }
        // For example, with forced false and one agent already registered on host h1, a request
        // for h1 throws ConflictException. The same request with forced true registers a second
        // agent on h1.
        if (!request.isForced() && !daoAgentService.getSourceAgentsByHost(request.getHost()).isEmpty()) {
            throw new ConflictException(MessageFormat.format("An agent on host ''{0}'' is already registered", request.getHost()));
        }
        GiAgent agent = toGiAgent(settingsService.getNewId(), request);
        daoAgentService.getDaoForAgent(GiAgent.class).addAgent(agent);
        // The agent is read back after the insert, so the caller gets the record as stored rather
        // than the object built from the request.
        return daoAgentService.getSourceAgent(agent.getId());
    }

    /** Changes port, protocol, name, description, mount options and mirror status; the host stays. */
    @SuppressWarnings("unchecked")
    public void updateSourceAgent(CreateAgentRequest request, AuthInfo authInfo) {
        checkAdmin(authInfo);
        // The existence check runs with AgentType.Source, so an unknown ID gives NotFoundException
        // before any write.
        getAgent(request.getId(), AgentType.Source);
        daoAgentService.getDaoForAgent(GiAgent.class).updateAgent(toGiAgent(request.getId(), request));
    }

    /** Deletes the agent together with its databases. */
    public void deleteAgent(String agentId, AgentType agentType, AuthInfo authInfo) {
        checkAdmin(authInfo);
        // The lookup uses the same agentType as the delete, so an ID that belongs to another type
        // answers 404 instead of being deleted.
        getAgent(agentId, agentType);
        daoAgentService.getDaoForAgent(agentType).deleteAgent(agentId);
        logger.info("Agent {} deleted by {}", agentId, authInfo.getUsername());
    }

    private Agent getAgent(String agentId, AgentType agentType) {
        Agent agent = daoAgentService.getDaoForAgent(agentType).getAgent(agentId);
        if (Objects.isNull(agent)) {
            throw new NotFoundException(MessageFormat.format("Agent with ID ''{0}'' was not found", agentId));
        }
        return agent;
    }

    private static GiAgent toGiAgent(String id, CreateAgentRequest request) {
        // Every field comes from the request except the ID passed in, an empty string and a
        // trailing null. Update and create therefore build the agent the same way.
        GiAgent agent = new GiAgent(id, request.getHost(), request.getPort(), request.getProtocol(), request.getOs(), "",
                request.getName(), request.getDescription(), request.getMountOpt(), null);
        agent.setMirrorStatus(request.getMirrorStatus());
        return agent;
    }

    private static void checkAdmin(AuthInfo authInfo) {
        if (!authInfo.isAdmin()) {
            throw new AccServerException(MessageFormat.format("The user ''{0}'' haven`t permissions to manage agents", authInfo.getUsername()));
        }
    }
}
