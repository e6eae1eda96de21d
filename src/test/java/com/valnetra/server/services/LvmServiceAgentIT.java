/*
 * Runs LvmService's golden image jobs against the agent stub and the zfs stub: snapshot, scan,
 * size check, rollback and delete. Each test makes its own source database on the stub and a
 * golden image volume through PoolService. It then drives a job and inspects both the stored
 * records and the files the stub leaves in its data folder. Snapshot jobs run on a thread that
 * snapshot() joins before reading the result. Marker files show the agent's side: .backup while
 * backup mode is on, .done naming the volume once it ends, .stopped for a stopped database.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.response.AnalyzedSnapshotInfo;
import com.valnetra.server.utils.CommandLineExecutorUtils;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The golden image jobs that reach the database agent, on the server's wiring against stubs/agent and stubs/zfs. */
@ExtendWith(DropwizardExtensionsSupport.class)
class LvmServiceAgentIT {

    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();
    static AgentStub stub;
    static LvmService lvm;
    static VolumeDao volumeDao;
    static String token;

    @BeforeAll
    static void start() throws Exception {
        stub = new AgentStub();
        // The main_pool folder must exist under the zfs stub's root before PoolService makes
        // volumes on it.
        Files.createDirectories(Path.of(System.getenv().getOrDefault("ZFS_STUB_ROOT", "/"), "main_pool"));
        lvm = TestApp.get(APP, LvmService.class);
        volumeDao = TestApp.get(APP, VolumeDao.class);
        // An admin token for snapshot and rollback calls; deleteVolume takes the auth info derived
        // from it.
        token = TestApp.login(APP, "admin", "admin");
        // Registered with a lowercase "http" protocol.
        TestApp.get(APP, SrcAgentDao.class).addAgent(new GiAgent("ag-1", "localhost", stub.port, "http", new AgentOS(), "", "a1", null, null, null));
    }

    @AfterAll
    static void stop() {
        stub.close();
    }

    /** A source database on the agent and its golden image volume on the pool. */
    static Volume goldenImage(String sid, String type, boolean dbScan) throws Exception {
        stub.database(sid, "create table orders");
        SourceDatabase db = new SourceDatabase();
        db.setId("db-" + sid);
        db.setAgentId("ag-1");
        db.setName(sid);
        db.setDbSid(sid);
        db.setType(type);
        db.setDbScanEnabled(dbScan);
        TestApp.get(APP, SrcAgentDao.class).addSourceDatabase(db);
        // The new volume's path is used both as the source path and as the mount path of the
        // record.
        String path = TestApp.get(APP, PoolService.class).createGIVolume(null, false);
        Volume volume = new Volume("gi-" + sid, db.getId(), type, sid, "", null, path, path, 1);
        volumeDao.addVolume(volume);
        return volume;
    }

    static Snapshot snapshot(Volume volume) throws Exception {
        // Waits for the snapshot job, then looks the snapshot up by the id in its result. When the
        // pool snapshot fails, the test expects this lookup to give null.
        AsyncInfo info = lvm.createSnapshotAsync(new Snapshot(null, volume.getId(), "s-" + volume.getId(), "", null), token, true, false);
        info.getThread().join();
        return volumeDao.getSnapshot(info.getResult().get("snapshot_id").asText());
    }

    @Test
    void liveSnapshotRunsInBackupModeAndRecordsTheDatabaseTimeAndSize() throws Exception {
        Volume gi = goldenImage("live1", "GI_LIVE", false);
        Path table = stub.data.resolve("live1/APP/ORDERS.table");
        // The table file's modification time is fixed, and the snapshot's database timestamp must
        // equal it. This shows the time comes from the agent, not from the server clock.
        Files.setLastModifiedTime(table, FileTime.from(Instant.parse("2024-05-06T07:08:09Z")));
        Snapshot snapshot = snapshot(gi);
        assertEquals(Instant.parse("2024-05-06T07:08:09Z"), snapshot.getCreatedAtDbTimestamp().toInstant());
        assertEquals("gi-live1", Files.readString(stub.data.resolve("live1/.done")).trim());
        assertFalse(Files.exists(stub.data.resolve("live1/.backup")));
        Volume after = volumeDao.getVolume(gi.getId());
        // The stored size equals the table file's byte count, and no size error is recorded.
        assertEquals(Files.size(table), after.getDbSize());
        assertNull(after.getDbSizeErrorDescription());
    }

    @Test
    void aFailedPoolSnapshotStillEndsBackupMode() throws Exception {
        Volume gi = goldenImage("live3", "GI_LIVE", false);
        // The source path starts with "/", so substring(1) gives the dataset name zfs expects.
        // Destroying that dataset makes the pool snapshot fail.
        CommandLineExecutorUtils.executeCommandLine("zfs destroy " + gi.getSourcePath().substring(1), false);
        assertNull(snapshot(gi));
        // Even though the snapshot failed, no .backup file is left, so backup mode was ended.
        assertFalse(Files.exists(stub.data.resolve("live3/.backup")));
    }

    @Test
    void snapshotScanKeepsTheAgentsMetadata() throws Exception {
        Volume gi = goldenImage("rman1", "GI_RMAN", true);
        Snapshot snapshot = snapshot(gi);
        assertEquals("SUCCESS", snapshot.getDbScanStatus());
        // The scan reads the stub's layout APP/ORDERS.table as schema APP, object ORDERS of type
        // TABLE with the file's text as its definition.
        assertEquals(List.of(new DbDefinition("APP", "ORDERS", "TABLE", "create table orders")), lvm.readDbDefinitionsFromFile(snapshot.getId()));
        assertEquals(List.of(snapshot.getId()), lvm.getAnalyzedSnapshots(gi.getId()).stream().map(AnalyzedSnapshotInfo::getId).collect(Collectors.toList()));
    }

    @Test
    void aStoppedDatabaseFailsTheScanAndLeavesTheSizeUnknown() throws Exception {
        Volume gi = goldenImage("rman2", "GI_RMAN", true);
        // Creating .stopped before the snapshot fails the scan and leaves a size error on the
        // volume, both mentioning "stopped".
        Files.createFile(stub.data.resolve("rman2/.stopped"));
        Snapshot snapshot = snapshot(gi);
        assertEquals("FAILED", snapshot.getDbScanStatus());
        assertTrue(snapshot.getDbScanErrorDescription().contains("stopped"), snapshot.getDbScanErrorDescription());
        assertTrue(volumeDao.getVolume(gi.getId()).getDbSizeErrorDescription().contains("stopped"));
    }

    @Test
    void dbFitsTheAvailableSpaceByTheAgentsSize() throws Exception {
        goldenImage("fit1", "GI_RMAN", false);
        // The size is the table file's length, "create table orders", 19 bytes, and such a small
        // database is expected to fit.
        assertEquals("create table orders".length(), lvm.checkThatDbFitsAvailableSpace("db-fit1").getDbSize());
        assertTrue(lvm.checkThatDbFitsAvailableSpace("db-fit1").isFits());
    }

    @Test
    void rollbackOfALiveGoldenImageStopsAndRestartsItsDatabase() throws Exception {
        Volume gi = goldenImage("live2", "GI_LIVE", false);
        Snapshot snapshot = snapshot(gi);
        lvm.rollbackVolumeToSnapshot(gi.getId(), snapshot.getId(), token, "", false);
        String log = stub.log();
        // The agent's log must show the shutdown request before the startup request, and no
        // .stopped file may remain afterwards.
        int stop = log.indexOf("/api/v1/oracle/shutdown");
        assertTrue(stop >= 0 && log.indexOf("/api/v1/oracle/startup") > stop, log);
        assertFalse(Files.exists(stub.data.resolve("live2/.stopped")));
    }

    @Test
    void deletingAGoldenImageStopsItsDatabase() throws Exception {
        Volume gi = goldenImage("my1", "MYSQL_GI_XTRA_BACKUP", false);
        lvm.deleteVolume(gi.getId(), TestApp.get(APP, AuthenticationService.class).getAuthInfo(token), false);
        // deleteVolume returns before the record is gone, so this polls every 100 ms for up to
        // about ten seconds.
        for (int i = 0; i < 100 && volumeDao.getVolume(gi.getId()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(volumeDao.getVolume(gi.getId()));
        // The MySQL database is left stopped after its golden image is deleted.
        assertTrue(Files.exists(stub.data.resolve("my1/.stopped")));
    }
}
