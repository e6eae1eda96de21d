/*
 * Every public call builds its body and then goes through send. send joins call, which makes one
 * HTTP request on a fresh Unirest instance, and read, which checks the status and parses the JSON.
 * Failing to reach the agent, a non-2xx status and a non-JSON answer all surface as an
 * AccServerException naming the agent. Only the size request looks at the status itself, to turn
 * 424 into DbSizeThrirdPartyLibException. Callers get a token from getAuthTokenForAgent and pass
 * it to the other calls; a null token sends no Authorization header.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import com.valnetra.server.utils.UnirestUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests to the database agents over HTTP: JSON to {@code <protocol>://<host>:<port>/api/v1/<path>} of the
 * agent record, signed in through POST login and then carrying "Authorization: Bearer <token>". A request
 * about one database carries it as the JSON object "database" (a source database, or for a VDB its target
 * home with the VDB's dbSid and dbPort), or as the whole body.
 */
@Singleton
public class HttpUtilsService {

    private final static Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);
    /**
     * Passed to each Unirest instance; 10_000 ms is ten seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** The agent's answer when a third-party library it needs to measure a size failed. */
    private static final int FAILED_DEPENDENCY = 424;

    /**
     * The application's shared mapper, used both to write request bodies and to read answers.
     */
    private final ObjectMapper mapper = ServerApp.getObjectMapper();

    @Inject
    public HttpUtilsService() {
    }

    /** Signs in to the agent with the account of its AgentProperties and returns the token. */
    public String getAuthTokenForAgent(Agent agent) {
        ObjectNode body = mapper.createObjectNode().put("username", agent.getProperties().getUsername())
                .put("password", agent.getProperties().getPassword());
        // Sent without a token. A missing authToken field yields "" rather than an exception.
        return send(agent, null, "POST", "login", body).path("authToken").asText();
    }

    public boolean sendBlockChangeTrackingStateRequestToAgent(Agent agent, SourceDatabase sourceDatabase, String token) {
        // The source database is sent as the whole body. A missing enabled field reads as false.
        return send(agent, token, "POST", "db/block_change_tracking", sourceDatabase).path("enabled").asBoolean();
    }

    /** The state of the agent's process for the volume (RUNNING while it is in backup mode, then COMPLETED). */
    public AgentProcessStatusResponse requestGiAgentStatus(Agent agent, String token, Volume volume) {
        // The GET carries no body, and the JSON answer is mapped onto AgentProcessStatusResponse.
        return mapper.convertValue(send(agent, token, "GET", "volumes/" + volume.getId() + "/status", null),
                AgentProcessStatusResponse.class);
    }

    /** Takes the MS SQL database offline; with needDrop it is dropped. */
    public void stopMsSqlDatabase(MssqlStopDbRequest request, Agent agent, String token) {
        send(agent, token, "POST", "mssql/stop", request);
    }

    public void sendRdsOracleStopToGiAgent(Agent agent, Volume volume, SourceDatabase sourceDatabase, String token,
                                           String zfsIp) {
        // Same body as gi/stop: volume id, source path, ZFS address and the database.
        send(agent, token, "POST", "rds_oracle/stop", volumeRequest(volume, sourceDatabase, zfsIp));
    }

    /** Stops the database the agent runs on the golden image volume. The meaning of flag is open; it is not sent. */
    public void sendStopToGiAgent(Agent agent, Volume volume, SourceDatabase sourceDatabase, String token, String zfsIp,
                                  boolean flag) {
        send(agent, token, "POST", "gi/stop", volumeRequest(volume, sourceDatabase, zfsIp));
    }

    public void sendUnmountToGiAgent(Agent agent, Volume volume, SourceDatabase sourceDatabase, String token,
                                     String zfsIp) {
        // The source database's iqn is added to the usual volume body.
        send(agent, token, "POST", "gi/unmount", volumeRequest(volume, sourceDatabase, zfsIp).put("iqn", sourceDatabase.getIqn()));
    }

    /** The time of the database the agent reads, given as epoch milliseconds. */
    public Timestamp sendDBTimestampRequestToAgent(Agent agent, ObjectNode dbInfo, String token) {
        // A missing timestamp field reads as 0, the start of the epoch, rather than failing.
        return new Timestamp(send(agent, token, "POST", "db/timestamp", dbInfo).path("timestamp").asLong());
    }

    public void shutdownOracleLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        send(agent, token, "POST", "oracle/shutdown", sourceDatabase);
    }

    public void startupOracleLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        send(agent, token, "POST", "oracle/startup", sourceDatabase);
    }

    public void stopPostgresLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        send(agent, token, "POST", "postgres/stop", sourceDatabase);
    }

    public void startPostgresLiveGi(Agent agent, SourceDatabase sourceDatabase, String token) {
        send(agent, token, "POST", "postgres/start", sourceDatabase);
    }

    /** Brings the MS SQL database online. */
    public void startMsSqlLiveGiDatabase(String databaseName, String instanceName, Agent agent, String token) {
        // Only the two names are sent, not a whole database record.
        send(agent, token, "POST", "mssql/start",
                mapper.createObjectNode().put("databaseName", databaseName).put("instanceName", instanceName));
    }

    /** Puts the source database in backup mode (BEGIN) for the volume's snapshot, or takes it out (END). */
    public void sendBackupCommandToGiAgent(String volumeId, Agent agent, SourceDatabase sourceDatabase, String token,
                                           LvmService.BackupPhase phase) {
        // The agent receives phase.label, not the enum name.
        ObjectNode body = mapper.createObjectNode().put("volumeId", volumeId).put("phase", phase.label);
        body.set("database", mapper.valueToTree(sourceDatabase));
        send(agent, token, "POST", "db/backup", body);
    }

    /** The same for a VDB on a target agent. The two String parameters are passed as null by the only caller; their meaning is open. */
    public void sendBackupCommandToDstAgent(Agent agent, Vdb vdb, SourceDatabase sourceDatabase, DstDBHome dstDBHome,
                                            String token, String option1, String option2, VdbType vdbType,
                                            LvmService.BackupPhase phase) {
        // A null vdbType is sent as an explicit JSON null.
        ObjectNode body = mapper.createObjectNode().put("volumeId", vdb.getVolumeId()).put("phase", phase.label)
                .put("vdbType", vdbType == null ? null : vdbType.name());
        // The database object here is the target home with the VDB's dbSid and dbPort, as built by
        // database.
        body.set("database", database(sourceDatabase, dstDBHome, vdb));
        send(agent, token, "POST", "db/backup", body);
    }

    /** The size in bytes of the database; an agent missing a third-party library for it answers 424. */
    public long sendDbSizeRequestToAgent(Agent agent, SourceDatabase sourceDatabase, String token)
            throws DbSizeThrirdPartyLibException {
        // Uses call directly rather than send, so the 424 status can be seen before read turns it
        // into a generic AccServerException.
        HttpResponse<String> response = call(agent, token, "POST", "db/size", sourceDatabase);
        if (response.getStatus() == FAILED_DEPENDENCY) {
            throw new DbSizeThrirdPartyLibException(message(response));
        }
        // A missing size field reads as 0.
        return read(agent, "db/size", response).path("size").asLong();
    }

    /** The objects of the database (of the VDB when one is given), as the agent scans them. */
    public List<DbDefinition> sendDbMetadataRequestToAgentAndGetResults(Agent agent, String token,
                                                                       SourceDatabase sourceDatabase,
                                                                       DstDBHome dstDBHome, Vdb vdb) {
        // With a VDB the agent scans the VDB on its target home; otherwise it scans the source
        // database.
        return mapper.convertValue(send(agent, token, "POST", "db/metadata", database(sourceDatabase, dstDBHome, vdb)),
                new TypeReference<List<DbDefinition>>() {});
    }

    /**
     * Without a VDB the source database is sent as it is and dstDBHome is not used. With one, the
     * home's fields are sent, with the VDB's dbSid and dbPort overwriting any home fields of the
     * same name.
     */
    private ObjectNode database(SourceDatabase sourceDatabase, DstDBHome dstDBHome, Vdb vdb) {
        if (vdb == null) {
            return mapper.valueToTree(sourceDatabase);
        }
        ObjectNode home = mapper.valueToTree(dstDBHome);
        return home.put("dbSid", vdb.getDbSid()).put("dbPort", vdb.getDbPort());
    }

    private ObjectNode volumeRequest(Volume volume, SourceDatabase sourceDatabase, String zfsIp) {
        // volumePath is the volume's source path. A null zfsIp is sent as a JSON null.
        ObjectNode body = mapper.createObjectNode().put("volumeId", volume.getId())
                .put("volumePath", volume.getSourcePath()).put("zfsIp", zfsIp);
        body.set("database", mapper.valueToTree(sourceDatabase));
        return body;
    }

    private JsonNode send(Agent agent, String token, String method, String path, Object body) {
        return read(agent, path, call(agent, token, method, path, body));
    }

    private HttpResponse<String> call(Agent agent, String token, String method, String path, Object body) {
        String url = agent.getProtocol().toLowerCase() + "://" + agent.getHost() + ":" + agent.getPort() + "/api/v1/" + path;
        logger.debug("{} {}", method, url);
        // A new instance per request, closed by try-with-resources once the response is back.
        try (UnirestInstance unirest = UnirestUtils.spawnUnirestInstanceNoRetries(CONNECT_TIMEOUT_MS)) {
            HttpRequestWithBody request = unirest.request(method, url).header("Accept", "application/json");
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            return body == null ? request.asString()
                    : request.header("Content-Type", "application/json").body(mapper.writeValueAsString(body)).asString();
        } catch (Exception e) {
            // Catches every failure of the request, body serialization included, and reports it
            // with the agent's name, host and port. The {2,number,#} pattern prints the port
            // without grouping, for example 8443 rather than 8,443.
            throw new AccServerException(MessageFormat.format("Agent ''{0}'' at {1}:{2,number,#} could not be reached: {3}",
                    agent.getName(), agent.getHost(), agent.getPort(), e.getMessage()), e);
        }
    }

    private JsonNode read(Agent agent, String path, HttpResponse<String> response) {
        // Any non-2xx status fails, with the agent's own message when it sent one.
        if (!response.isSuccess()) {
            throw new AccServerException(MessageFormat.format("Agent ''{0}'' refused {1} ({2,number,#}): {3}",
                    agent.getName(), path, response.getStatus(), message(response)));
        }
        try {
            // A blank 2xx body reads as an empty object, so field lookups on it give missing nodes
            // instead of failing.
            return StringUtils.isBlank(response.getBody()) ? mapper.createObjectNode() : mapper.readTree(response.getBody());
        } catch (Exception e) {
            // The parse cause is not chained, but the raw body goes into the message.
            throw new AccServerException(MessageFormat.format("Agent ''{0}'' answered {1} with no JSON: {2}",
                    agent.getName(), path, response.getBody()));
        }
    }

    private String message(HttpResponse<String> response) {
        try {
            // Prefers the message field of a JSON error body. When that field is missing, or the
            // body is not JSON, the raw body is used.
            return mapper.readTree(response.getBody()).path("message").asText(response.getBody());
        } catch (Exception e) {
            return response.getBody();
        }
    }
}
