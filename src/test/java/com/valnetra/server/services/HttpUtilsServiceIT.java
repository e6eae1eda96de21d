/*
 * Exercises HttpUtilsService and LvmService against one running agent stub whose login is srv/pw.
 * A single agent record, "ag-1", points at the stub's port. Each test registers source databases
 * under its own sids, and each registration also makes that database's folder on the stub. Before
 * every test the server's agent credentials are reset, because one test overwrites the password to
 * provoke a refusal. The stub's answers are driven by files: a .backup file names the volume under
 * backup, bct.f marks block change tracking as on, and a stopped database makes size requests
 * fail.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.nio.file.Files;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The agent requests against a running stubs/agent: volume status, block change tracking, stop and start, refusals. */
@ExtendWith(DropwizardExtensionsSupport.class)
class HttpUtilsServiceIT {

    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();
    static AgentStub stub;
    static HttpUtilsService http;
    static LvmService lvm;

    @BeforeAll
    static void start() throws Exception {
        // The stub is started with these credentials. The server learns the same pair from
        // settings in credentials(), and agent() sets it on the Agent used for direct calls.
        stub = new AgentStub("--username", "srv", "--password", "pw");
        http = TestApp.get(APP, HttpUtilsService.class);
        lvm = TestApp.get(APP, LvmService.class);
        // The agent record points at the stub's port; every source database below hangs on it.
        TestApp.get(APP, SrcAgentDao.class).addAgent(new GiAgent("ag-1", "localhost", stub.port, "HTTP", new AgentOS(), "", "a1", null, null, null));
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    @BeforeEach
    void credentials() {
        // Settings live in the shared server and persist between tests. Restoring them here undoes
        // the wrong password set in anAgentThatRefusesOrIsDownIsAnError.
        TestApp.get(APP, SettingsService.class).saveProperty("gi_agent_username", "srv");
        TestApp.get(APP, SettingsService.class).saveProperty("gi_agent_password", "pw");
    }

    /**
     * Writes the database's folder on the stub and stores the record. The record is returned as
     * read back through DaoAgentService, so tests use the stored form.
     */
    static SourceDatabase register(String sid, String type) throws Exception {
        stub.database(sid, "create table orders");
        SourceDatabase db = new SourceDatabase();
        db.setId("db-" + sid);
        db.setAgentId("ag-1");
        db.setName(sid);
        db.setDbSid(sid);
        db.setType(type);
        TestApp.get(APP, SrcAgentDao.class).addSourceDatabase(db);
        return TestApp.get(APP, DaoAgentService.class).getSourceDatabase(db.getId());
    }

    /**
     * Each call reads the agent again and sets the credentials on its properties, which the direct
     * HttpUtilsService calls need.
     */
    static Agent agent() {
        Agent agent = TestApp.get(APP, DaoAgentService.class).getSourceAgent("ag-1");
        agent.setProperties(new AgentProperties("srv", "pw"));
        return agent;
    }

    @Test
    void volumeStatusIsWhatTheAgentAnswers() throws Exception {
        SourceDatabase db = register("st1", "GI_LIVE");
        TestApp.get(APP, VolumeDao.class).addVolume(new Volume("vol-st", db.getId(), "GI_LIVE", "st", null, null, "main_pool/vol-st", null, 1));
        // With no .backup file for st1 the agent reports NOT_FOUND. Once the file names "vol-st",
        // the agent reports RUNNING.
        assertEquals(AgentProcessStatus.NOT_FOUND, lvm.getVolumeStatus("vol-st", null));
        Files.writeString(stub.data.resolve("st1/.backup"), "vol-st");
        assertEquals(AgentProcessStatus.RUNNING, lvm.getVolumeStatus("vol-st", null));
    }

    @Test
    void blockChangeTrackingIsWhatTheAgentAnswersForOracleOnly() throws Exception {
        SourceDatabase db = register("bct1", "GI_RMAN");
        assertFalse(lvm.getBlockChangeTrackingEnabledStatus(db));
        Files.writeString(stub.data.resolve("bct1/bct.f"), "");
        assertTrue(lvm.getBlockChangeTrackingEnabledStatus(db));
        // The Oracle RMAN type is answered; a Postgres type is refused with AccServerException
        // before any answer is used.
        assertThrows(AccServerException.class, () -> lvm.getBlockChangeTrackingEnabledStatus(register("bct2", "PG_GI_LIVE")));
    }

    @Test
    void anAgentThatRefusesOrIsDownIsAnError() throws Exception {
        SourceDatabase db = register("ref1", "GI_RMAN");
        TestApp.get(APP, SettingsService.class).saveProperty("gi_agent_password", "wrong");
        // A wrong stored password makes the token request fail with 403, and a made-up token on a
        // size request gets 401. In both cases the HTTP status appears in the exception message.
        assertTrue(assertThrows(AccServerException.class, () -> lvm.getBlockChangeTrackingEnabledStatus(db)).getMessage().contains("(403)"));
        assertTrue(assertThrows(AccServerException.class, () -> http.sendDbSizeRequestToAgent(agent(), db, "bogus")).getMessage().contains("(401)"));
        Agent down = agent();
        // Nothing listens on this port, so the token request fails with a "could not be reached"
        // message instead of a status code.
        down.setPort(1);
        assertTrue(assertThrows(AccServerException.class, () -> http.getAuthTokenForAgent(down)).getMessage().contains("could not be reached"));
        // An RDS MySQL database makes the size request throw DbSizeThrirdPartyLibException, not
        // AccServerException.
        assertThrows(DbSizeThrirdPartyLibException.class, () -> http.sendDbSizeRequestToAgent(agent(), register("rds1", "RDS_MYSQL_GI"), http.getAuthTokenForAgent(agent())));
    }

    @Test
    void eachDatabaseTypeStopsAndStarts() throws Exception {
        // One token serves every direct call in this test; stopAndStart fetches its own for the
        // size checks.
        String token = http.getAuthTokenForAgent(agent());
        stopAndStart("ora", (a, db) -> http.shutdownOracleLiveGi(a, db, token), (a, db) -> http.startupOracleLiveGi(a, db, token));
        stopAndStart("pg", (a, db) -> http.stopPostgresLiveGi(a, db, token), (a, db) -> http.startPostgresLiveGi(a, db, token));
        stopAndStart("ms", (a, db) -> http.stopMsSqlDatabase(new MssqlStopDbRequest(null, "ms", false, null), a, token),
                (a, db) -> http.startMsSqlLiveGiDatabase("ms", null, a, token));
        Volume volume = new Volume("vol-x", null, "GI_LIVE", "x", null, null, "main_pool/vol-x", null, 1);
        // MySQL and RDS Oracle have no start call here (start is null), so only the stopped report
        // is checked.
        stopAndStart("my", (a, db) -> http.sendStopToGiAgent(a, volume, db, token, "127.0.0.1", false), null);
        stopAndStart("rdsora", (a, db) -> http.sendRdsOracleStopToGiAgent(a, volume, db, token, "127.0.0.1"), null);
        register("msdrop", "MSSQL_GI_NATIVE_BACKUP");
        // The drop flag set to true removes the database's folder on the stub entirely.
        http.stopMsSqlDatabase(new MssqlStopDbRequest(null, "msdrop", true, "vol-x"), agent(), token);
        assertFalse(Files.exists(stub.data.resolve("msdrop")));
    }

    /** After the stop the database is reported as stopped, after the start it answers again. */
    private void stopAndStart(String sid, BiConsumer<Agent, SourceDatabase> stop, BiConsumer<Agent, SourceDatabase> start) throws Exception {
        // Every database is registered as GI_LIVE whatever the stop call. A size request is the
        // probe: its error must say "stopped" after the stop, and it must return a positive size
        // after the start.
        SourceDatabase db = register(sid, "GI_LIVE");
        String token = http.getAuthTokenForAgent(agent());
        stop.accept(agent(), db);
        assertTrue(assertThrows(AccServerException.class, () -> http.sendDbSizeRequestToAgent(agent(), db, token)).getMessage().contains("stopped"), sid);
        if (start != null) {
            start.accept(agent(), db);
            assertTrue(http.sendDbSizeRequestToAgent(agent(), db, token) > 0, sid);
        }
    }
}
