/*
 * Agent CRUD that each agent DAO implements for its agent type T; CloudAgentDao implements it by
 * delegation.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.Agent;

import java.util.List;

/** The agent operations every agent DAO offers. */
public interface AbstractAgentDao<T extends Agent> {

    int addAgent(T agent);

    int updateAgent(T agent);

    List<T> getAllAgents();

    T getAgent(String id);

    int deleteAgent(String id);

    int deleteAllAgents();
}
