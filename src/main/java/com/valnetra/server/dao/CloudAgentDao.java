/*
 * Combined reads concatenate or look up both agent tables, and deletes run against both and add up
 * the counts. Agent inserts and updates always go through SrcAgentDao, so they only reach
 * gi_agents. Every source database call goes straight to SrcAgentDao and every database home call
 * to DstAgentDao, with results returned unchanged. The helper DAOs are attached anew on each call
 * rather than held in fields.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.representation.SourceDetails4Role;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdbi.v3.sqlobject.SqlObject;

/**
 * Agents, source databases and database homes of the cloud mode. They stay in the tables of the other modes
 * (gi_agents with src_databases, dst_agents with dst_databases), read and written by the same queries of SrcAgentDao
 * and DstAgentDao on this DAO's handle; an agent of either table is read as a CloudAgent (ids come from one sequence).
 */
public interface CloudAgentDao extends AbstractAgentDao<CloudAgent>, SqlObject {

    /**
     * Attaching to getHandle() reuses the handle of the current call, so the delegated queries run
     * on the same handle and connection as this method.
     */
    private SrcAgentDao src() {
        return getHandle().attach(SrcAgentDao.class);
    }

    private DstAgentDao dst() {
        return getHandle().attach(DstAgentDao.class);
    }

    /**
     * Copies every CloudAgent field into a GiAgent; the mirror status is set afterwards because
     * the constructor does not take it.
     */
    private static GiAgent giAgent(CloudAgent agent) {
        GiAgent giAgent = new GiAgent(agent.getId(), agent.getHost(), agent.getPort(), agent.getProtocol(), agent.getOs(),
                agent.getToken(), agent.getName(), agent.getDescription(), agent.getMountOpt(), agent.getProperties());
        giAgent.setMirrorStatus(agent.getMirrorStatus());
        return giAgent;
    }

    /** Kept in gi_agents, like the agents registered through the agents API. */
    @Override
    default int addAgent(CloudAgent agent) { return src().addAgent(giAgent(agent)); }

    /**
     * Always updates through SrcAgentDao, so only a gi_agents row with this id can change; the
     * result is that DAO's count.
     */
    @Override
    default int updateAgent(CloudAgent agent) { return src().updateAgent(giAgent(agent)); }

    @Override
    default List<CloudAgent> getAllAgents() {
        // gi_agents rows come first, then dst_agents rows, each wrapped as a CloudAgent.
        return Stream.concat(src().getAllAgents().stream(), dst().getAllAgents().stream()).map(CloudAgent::new).collect(Collectors.toList());
    }

    /** The agent of gi_agents, else of dst_agents; null when neither has it. */
    @Override
    default CloudAgent getAgent(String id) {
        // Stream.of runs both lookups before filtering, so two queries always run; when both
        // tables hold the id, the gi_agents row wins.
        return Stream.of(src().getAgent(id), dst().getAgent(id)).filter(Objects::nonNull).findFirst().map(CloudAgent::new).orElse(null);
    }

    /** Deletes the agent with its source databases or database homes. */
    @Override
    default int deleteAgent(String id) { return src().deleteAgent(id) + dst().deleteAgent(id); }

    /**
     * The sum of what the two DAOs report, e.g. 3 from gi_agents and 2 from dst_agents give 5.
     */
    @Override
    default int deleteAllAgents() { return src().deleteAllAgents() + dst().deleteAllAgents(); }

    /**
     * Looks only in gi_agents; target agents on the same host are not returned.
     */
    default List<CloudAgent> getCloudAgentsByHost(String host) {
        return src().getGiAgentsByHost(host).stream().map(CloudAgent::new).collect(Collectors.toList());
    }

    /**
     * This and the following source database methods pass straight through to SrcAgentDao on the
     * shared handle.
     */
    default int addSourceDatabase(SourceDatabase sourceDatabase) { return src().addSourceDatabase(sourceDatabase); }

    default int updateSourceDatabase(SourceDatabase sourceDatabase) { return src().updateSourceDatabase(sourceDatabase); }

    default int deleteSourceDatabase(String sourceDbId) { return src().deleteSourceDatabase(sourceDbId); }

    default SourceDatabase getSourceDatabase(String id) { return src().getSourceDatabase(id); }

    default SourceDatabase getSourceDatabaseByName(String name) { return src().getSourceDatabaseByName(name); }

    default SourceDatabase getSourceDatabaseByHostPortService(String host, int port, String dbService) {
        return src().getSourceDatabaseByHostPortService(host, port, dbService);
    }

    default SourceDatabase getSourceDatabaseByHostPort(String host, int port) { return src().getSourceDatabaseByHostPort(host, port); }

    default SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(String host, int port, String instanceName, String dbSid) {
        return src().getSourceDatabaseByHostPortInstanceNameDbName(host, port, instanceName, dbSid);
    }

    default SourceDatabase getSourceDatabaseByHostPortOrasid(String host, int port, String dbSid) {
        return src().getSourceDatabaseByHostPortOrasid(host, port, dbSid);
    }

    default List<SourceDatabase> getAllSourceDatabases() { return src().getAllSourceDatabases(); }

    default List<SourceDatabase> getSourceDatabasesByAgent(String agentId) { return src().getSourceDatabasesByAgent(agentId); }

    default List<SourceDatabase> getSourceDatabasesByIds(List<String> ids) { return src().getSourceDatabasesByIds(ids); }

    default List<SourceDetails4Role> getSourceDetailsByUserId(String userId) { return src().getSourceDetailsByUserId(userId); }

    default List<SourceDetails4Role> getSourceDetailsByRoleId(String roleId) { return src().getSourceDetailsByRoleId(roleId); }

    default List<SourceDetails4Role> getSourceDetails() { return src().getSourceDetails(); }

    /**
     * This and the following database home methods pass straight through to DstAgentDao on the
     * shared handle.
     */
    default int addDstDbHome(DstDBHome dstDbHome) { return dst().addDstDbHome(dstDbHome); }

    default int updateDstDbHome(DstDBHome dstDbHome) { return dst().updateDstDbHome(dstDbHome); }

    /**
     * Changes only the RAC instances field of the home, leaving its other columns as they are.
     */
    default int updateDstDbHomeOnlyRacInstancesField(String dstDbHomeId, String racInstances) {
        return dst().updateDstDbHomeOnlyRacInstancesField(dstDbHomeId, racInstances);
    }

    default int deleteDstDbHome(String id) { return dst().deleteDstDbHome(id); }

    default DstDBHome getDstDbHome(String id) { return dst().getDstDbHome(id); }

    default List<DstDBHome> getAllDstDbHomes() { return dst().getAllDstDbHomes(); }

    default List<DstDBHome> getDstDbHomesByIds(List<String> idList) { return dst().getDstDbHomesByIds(idList); }

    default List<DstDBHome> getDstDbHomesByAgent(String dstAgentId) { return dst().getDstDbHomesByAgent(dstAgentId); }

    default DstDBHome getDstDbHomeByName(String name) { return dst().getDstDbHomeByName(name); }

    default DstDBHome getDstDbHomeByDbHomeDirAgentPort(String dbHomeDir, String dstAgentId, String dbPort) {
        return dst().getDstDbHomeByDbHomeDirAgentPort(dbHomeDir, dstAgentId, dbPort);
    }

    default DstDBHome getDstInstanceNameAgentId(String instanceName, String dstAgentId) {
        return dst().getDstInstanceNameAgentId(instanceName, dstAgentId);
    }
}
