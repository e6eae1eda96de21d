package com.valnetra.server.dao;

import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.representation.SourceDetails4Role;

import java.util.List;

import org.jdbi.v3.sqlobject.SqlObject;

/**
 * Agents, source databases and database homes of the cloud mode (issue 9): no storage yet. It extends
 * SqlObject so that Jdbi accepts it without any SQL method.
 */
public interface CloudAgentDao extends AbstractAgentDao<CloudAgent>, SqlObject {

    private static <R> R unsupported() {
        throw new UnsupportedOperationException("cloud mode: issue 9");
    }

    @Override
    default int addAgent(CloudAgent agent) { return unsupported(); }

    @Override
    default int updateAgent(CloudAgent agent) { return unsupported(); }

    @Override
    default List<CloudAgent> getAllAgents() { return unsupported(); }

    @Override
    default CloudAgent getAgent(String id) { return unsupported(); }

    @Override
    default int deleteAgent(String id) { return unsupported(); }

    @Override
    default int deleteAllAgents() { return unsupported(); }

    default List<CloudAgent> getCloudAgentsByHost(String host) { return unsupported(); }

    default int addSourceDatabase(SourceDatabase sourceDatabase) { return unsupported(); }

    default int updateSourceDatabase(SourceDatabase sourceDatabase) { return unsupported(); }

    default int deleteSourceDatabase(String sourceDbId) { return unsupported(); }

    default SourceDatabase getSourceDatabase(String id) { return unsupported(); }

    default SourceDatabase getSourceDatabaseByName(String name) { return unsupported(); }

    default SourceDatabase getSourceDatabaseByHostPortService(String host, int port, String dbService) { return unsupported(); }

    default SourceDatabase getSourceDatabaseByHostPort(String host, int port) { return unsupported(); }

    default SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(String host, int port, String instanceName, String dbSid) { return unsupported(); }

    default SourceDatabase getSourceDatabaseByHostPortOrasid(String host, int port, String dbSid) { return unsupported(); }

    default List<SourceDatabase> getAllSourceDatabases() { return unsupported(); }

    default List<SourceDatabase> getSourceDatabasesByAgent(String agentId) { return unsupported(); }

    default List<SourceDatabase> getSourceDatabasesByIds(List<String> ids) { return unsupported(); }

    default List<SourceDetails4Role> getSourceDetailsByUserId(String userId) { return unsupported(); }

    default List<SourceDetails4Role> getSourceDetailsByRoleId(String roleId) { return unsupported(); }

    default List<SourceDetails4Role> getSourceDetails() { return unsupported(); }

    default int addDstDbHome(DstDBHome dstDbHome) { return unsupported(); }

    default int updateDstDbHome(DstDBHome dstDbHome) { return unsupported(); }

    default int updateDstDbHomeOnlyRacInstancesField(String dstDbHomeId, String racInstances) { return unsupported(); }

    default int deleteDstDbHome(String id) { return unsupported(); }

    default DstDBHome getDstDbHome(String id) { return unsupported(); }

    default List<DstDBHome> getAllDstDbHomes() { return unsupported(); }

    default List<DstDBHome> getDstDbHomesByIds(List<String> idList) { return unsupported(); }

    default List<DstDBHome> getDstDbHomesByAgent(String dstAgentId) { return unsupported(); }

    default DstDBHome getDstDbHomeByName(String name) { return unsupported(); }

    default DstDBHome getDstDbHomeByDbHomeDirHostPort(String dbHomeDir, String dstAgentId, String dbPort) { return unsupported(); }

    default DstDBHome getDstInstanceNameAgentId(String instanceName, String dstAgentId) { return unsupported(); }
}
