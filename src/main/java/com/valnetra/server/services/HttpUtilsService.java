package com.valnetra.server.services;

import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.Timestamp;
import java.util.List;

/** Requests to the database agents over HTTP. */
@Singleton
public class HttpUtilsService {

    private static final String AGENTS = "agents: issue 6";

    @Inject
    public HttpUtilsService() {
    }

    public String getAuthTokenForAgent(Agent agent) {
        throw new UnsupportedOperationException("getAuthTokenForAgent, " + AGENTS);
    }

    public boolean sendBlockChangeTrackingStateRequestToAgent(Agent agent, SourceDatabase sourceDatabase, String token) {
        throw new UnsupportedOperationException("sendBlockChangeTrackingStateRequestToAgent, " + AGENTS);
    }

    public AgentProcessStatusResponse requestGiAgentStatus(Agent agent, String token, Volume volume) {
        throw new UnsupportedOperationException("requestGiAgentStatus, " + AGENTS);
    }

    public void stopMsSqlDatabase(MssqlStopDbRequest request, Agent agent, String token) {
        throw new UnsupportedOperationException("stopMsSqlDatabase, " + AGENTS);
    }

    public void sendRdsOracleStopToGiAgent(Agent agent, Volume volume, SourceDatabase sourceDatabase, String token,
                                           String zfsIp) {
        throw new UnsupportedOperationException("sendRdsOracleStopToGiAgent, " + AGENTS);
    }

    public void sendStopToGiAgent(Agent agent, Volume volume, SourceDatabase sourceDatabase, String token, String zfsIp,
                                  boolean flag) {
        throw new UnsupportedOperationException("sendStopToGiAgent, " + AGENTS);
    }

    public void sendUnmountToGiAgent(Agent agent, Volume volume, SourceDatabase sourceDatabase, String token,
                                     String zfsIp) {
        throw new UnsupportedOperationException("sendUnmountToGiAgent, " + AGENTS);
    }

    public Timestamp sendDBTimestampRequestToAgent(Agent agent, ObjectNode dbInfo, String token) {
        throw new UnsupportedOperationException("sendDBTimestampRequestToAgent, " + AGENTS);
    }

    public void shutdownOracleLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        throw new UnsupportedOperationException("shutdownOracleLiveGi, " + AGENTS);
    }

    public void startupOracleLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        throw new UnsupportedOperationException("startupOracleLiveGi, " + AGENTS);
    }

    public void stopPostgresLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        throw new UnsupportedOperationException("stopPostgresLiveGi, " + AGENTS);
    }

    public void startPostgresLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        throw new UnsupportedOperationException("startPostgresLiveGi, " + AGENTS);
    }

    public void startMsSqlLiveGiDatabase(String databaseName, String instanceName, Agent agent, String token) {
        throw new UnsupportedOperationException("startMsSqlLiveGiDatabase, " + AGENTS);
    }

    public void sendBackupCommandToGiAgent(String volumeId, Agent agent, SourceDatabase sourceDatabase, String token,
                                           LvmService.BackupPhase phase) {
        throw new UnsupportedOperationException("sendBackupCommandToGiAgent, " + AGENTS);
    }

    /** The two String parameters are passed as null by the only caller; their meaning is open. */
    public void sendBackupCommandToDstAgent(Agent agent, Vdb vdb, SourceDatabase sourceDatabase, DstDBHome dstDBHome,
                                            String token, String option1, String option2, VdbType vdbType,
                                            LvmService.BackupPhase phase) {
        throw new UnsupportedOperationException("sendBackupCommandToDstAgent, " + AGENTS);
    }

    public long sendDbSizeRequestToAgent(Agent agent, SourceDatabase sourceDatabase, String token)
            throws DbSizeThrirdPartyLibException {
        throw new UnsupportedOperationException("sendDbSizeRequestToAgent, " + AGENTS);
    }

    public List<DbDefinition> sendDbMetadataRequestToAgentAndGetResults(Agent agent, String token,
                                                                       SourceDatabase sourceDatabase,
                                                                       DstDBHome dstDBHome, Vdb vdb) {
        throw new UnsupportedOperationException("sendDbMetadataRequestToAgentAndGetResults, " + AGENTS);
    }
}
