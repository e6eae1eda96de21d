/*
 * Drives the mirroring feature end to end between two live servers: the master, in this JVM, and
 * the mirror, a child JVM. The helpers send HTTP requests to either server depending on an
 * onMirror flag. They also read the mirror's H2 database and its zfs stub state file directly, and
 * poll with waitFor for asynchronous sends. All static fields are filled once in setUp and shared
 * by the ordered tests. Each test relies on what the earlier ones left behind: the pairing from
 * step 2, snapshots s1 to s3 and the current mirror parameters of the source database. Running a
 * single test alone therefore does not reproduce its preconditions.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.LogDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.MirrorParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.utils.CommandLineExecutorUtils;

import io.dropwizard.jersey.jackson.JacksonFeature;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Mirroring between this JVM's server (the master, zfs root $ZFS_STUB_ROOT) and the packaged jar started as a second
 * process (the mirror, a zfs root of its own that stubs/ssh gives its remote commands through data/ssh-stub-hosts.json).
 * The pairing check writes to /main_pool on the master, which is made to point at the master's main_pool. The tests
 * run in order on one source database (step 8 mirrors a second one): pairing, full send, incremental send, abort,
 * re-sync, disables.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MirroringServiceIT {

    /**
     * The master's zfs root, which falls back to "/" when ZFS_STUB_ROOT is unset.
     */
    static final String ROOT = System.getenv().getOrDefault("ZFS_STUB_ROOT", "/");
    /**
     * A random numeric suffix keeps the pool and host names apart from those of earlier runs. Both
     * servers are given the same pool name.
     */
    static final String POOL = "it7p" + RandomStringUtils.randomNumeric(6);
    static final String HOST = "mirror" + RandomStringUtils.randomNumeric(6);
    /**
     * The master gets the pool name through a config override; the mirror gets the same name
     * through a -D property below.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create(ConfigOverride.config("pools[0].name", POOL));

    /** The disables wait for the mirror's clean-up within the request. */
    static final Client CLIENT = ClientBuilder.newBuilder().readTimeout(60, TimeUnit.SECONDS).register(new JacksonFeature(ServerApp.getObjectMapper())).build();

    /**
     * Fields set in setUp: mirrorRoot is the mirror's zfs root, gi is the golden image volume id,
     * and db is the source database id.
     */
    static Path mirrorRoot;
    static Process mirror;
    static int mirrorPort;
    static int tunnelPort;
    static VolumeDao dao;
    static MirroringService service;
    static String gi;
    static String db;

    @BeforeAll
    static void setUp() throws Exception {
        mirrorRoot = Files.createTempDirectory("valnetra-mirror");
        // Both roots need the pool directory and main_pool before either server touches zfs.
        for (Path root : List.of(Paths.get(ROOT), mirrorRoot)) {
            Files.createDirectories(root.resolve(POOL));
            Files.createDirectories(root.resolve("main_pool"));
        }
        // When ROOT is "/", Paths.get(ROOT, "main_pool") is /main_pool itself, so no link is made.
        // Otherwise an existing symlink is replaced. A real directory at /main_pool would make
        // createSymbolicLink throw FileAlreadyExistsException.
        Path link = Paths.get("/main_pool");
        if (!link.equals(Paths.get(ROOT, "main_pool"))) {
            if (Files.isSymbolicLink(link)) {
                Files.delete(link);
            }
            Files.createSymbolicLink(link, Paths.get(ROOT, "main_pool"));
        }
        // Removes a pairing-check dataset left over from an earlier run; step 2 asserts that no
        // such dataset remains after pairing.
        CommandLineExecutorUtils.executeCommandLine("zfs destroy -r main_pool/send_receive_test_vol_master", true);
        Files.createDirectories(Paths.get("data"));
        // Maps the random HOST to the mirror's root, for example
        // {"mirror123456":{"ZFS_STUB_ROOT":"/tmp/valnetra-mirror..."}}. The file is written
        // relative to the working directory.
        Files.writeString(Paths.get("data/ssh-stub-hosts.json"), ServerApp.getObjectMapper().writeValueAsString(Map.of(HOST, Map.of("ZFS_STUB_ROOT", mirrorRoot.toString()))));
        // The mirror's HTTP port and the tunnel port; each is found by binding port 0 and
        // releasing it.
        mirrorPort = freePort();
        tunnelPort = freePort();
        // The code source of ServerApp, which is expected to be the packaged jar that the child
        // JVM runs.
        String jar = Paths.get(ServerApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The -Ddw properties override config.yml for the HTTP port, URL, pool name and database.
        // AUTO_SERVER=TRUE is the H2 mode that lets mirrorQuery open the mirror's database file
        // while the mirror process holds it.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddw.server.connector.port=" + mirrorPort, "-Ddw.url=http://localhost:" + mirrorPort + "/api/v1/",
                "-Ddw.database.url=jdbc:h2:" + mirrorRoot + "/db/valnetra;NON_KEYWORDS=VALUE;AUTO_SERVER=TRUE", "-Ddw.pools[0].name=" + POOL,
                "-jar", jar, "server", new File(System.getProperty("basedir", "."), "config.yml").getAbsolutePath());
        builder.environment().put("ZFS_STUB_ROOT", mirrorRoot.toString());
        // Running in mirrorRoot keeps the mirror's relative paths inside its own root. Its
        // combined output goes to a log file in the test's working directory.
        mirror = builder.directory(mirrorRoot.toFile()).redirectErrorStream(true).redirectOutput(new File("MirroringServiceIT-mirror.log")).start();
        // The master is set up only after the mirror accepts connections, which may take up to the
        // 60 s of waitFor.
        waitFor(() -> listening(mirrorPort));

        dao = TestApp.get(APP, VolumeDao.class);
        service = TestApp.get(APP, MirroringService.class);
        SrcAgentDao agents = TestApp.get(APP, SrcAgentDao.class);
        // golden below creates source databases owned by agent7, so the agent must exist first.
        agents.addAgent(new GiAgent("agent7", "127.0.0.1", 1, "HTTP", new AgentOS(), "", "agent", null, null, new AgentProperties()));
        // db gets a fresh id, and gi is the golden image created for it.
        gi = golden(db = TestApp.get(APP, SettingsService.class).getNewId(), "orcl");
        snapshot("v1", "s1");
    }

    @AfterAll
    static void tearDown() throws Exception {
        mirror.destroy();
        // Waiting for the mirror to exit before deleting its root keeps it from writing into files
        // being removed.
        mirror.waitFor();
        // Only a symlink is removed, so a real /main_pool directory is left alone.
        if (Files.isSymbolicLink(Paths.get("/main_pool"))) {
            Files.delete(Paths.get("/main_pool"));
        }
        FileUtils.deleteQuietly(mirrorRoot.toFile());
        FileUtils.deleteQuietly(Paths.get(ROOT, POOL).toFile());
    }

    @Test
    @Order(1)
    void pairingIsRefusedWhileThePeerIsNoMirrorOrTheAppPasswordIsWrong() {
        // The peer has no mirror role yet, so pairing with the correct password still fails.
        assertStatus(400, "not configured as Mirror", post(false, "v1/settings/mirroring", master("admin")));
        assertStatus(200, "MIRROR", post(true, "v1/settings/mirroring", Map.of("mirroringEnabled", true, "mirroringRole", "MIRROR")));
        assertStatus(400, "Failed to log in", post(false, "v1/settings/mirroring", master("wrong")));
        // Neither refused pairing may leave a tunnel running.
        assertFalse(service.isSshTunnelRunning());
    }

    @Test
    @Order(2)
    void pairingChecksTheMirrorRegistersTheMirrorAgentAndKeepsTheTunnel() throws Exception {
        // A successful pairing echoes the settings with the app password masked.
        assertStatus(200, "\"appPassword\":\"********\"", post(false, "v1/settings/mirroring", master("admin")));
        assertEquals("MASTER", call(false, "v1/settings/mirroring").get(Map.class).get("mirroringRole"));
        assertTrue(service.isSshTunnelRunning());
        // The mirror lists the master's agent among its source agents, marked with mirrorStatus
        // MIRROR.
        List<?> agents = call(true, "v1/agents/source_agents").get(List.class);
        assertTrue(agents.stream().anyMatch(a -> "MIRROR".equals(((Map<?, ?>) a).get("mirrorStatus"))), agents.toString());
        // The pairing check's dataset must be gone from both stub states afterwards.
        for (Path root : List.of(Paths.get(ROOT), mirrorRoot)) {
            assertFalse(Files.readString(root.resolve("etc/zfs/stub-state.json")).contains("send_receive_test_vol"));
        }
    }

    @Test
    @Order(3)
    void theTunnelEndsWithStopAndComesBackWithStart() {
        service.stop();
        assertFalse(service.isSshTunnelRunning());
        // The tunnel port closes asynchronously, so it is polled rather than checked once.
        waitFor(() -> !listening(tunnelPort));
        service.start();
        assertTrue(service.isSshTunnelRunning());
        assertTrue(listening(tunnelPort));
    }

    @Test
    @Order(4)
    void initialFullSendMirrorsTheGoldenImageWithItsSnapshot() throws Exception {
        // The first full send, which gives the mirror's volume id, TDE id and anchor snapshot.
        MirrorParameters sent = mirrorDatabase();
        Snapshot s1 = dao.getSnapshotByParentIdAndName(gi, "s1");
        assertEquals(List.of(POOL, s1.getId(), "LATEST_SUCCESSFUL_MIRRORED"), List.of(sent.getPoolName(), sent.getSnapshotId(), s1.getMirrorStatus()));
        assertEquals(List.of("orcl", "MIRRORED"), List.of(mirrorDb(sent).get("name"), mirrorDb(sent).get("mirrorStatus")));
        Map<?, ?> tree = volumes(sent).get(0);
        assertEquals(List.of(sent.getVolumeId(), "GI_RMAN", "MIRRORED"), List.of(tree.get("id"), tree.get("type"), tree.get("mirrorStatus")));
        // A row of the mirror's database has the form "status pool/volume@snapshot", as built by
        // mirrorSnapshots.
        assertEquals(List.of("LATEST_SUCCESSFUL_MIRRORED " + POOL + "/" + sent.getVolumeId() + "@" + s1.getId()), mirrorSnapshots(sent.getVolumeId()));
        assertEquals("v1", mirrorData(sent));
        assertEquals(List.of(s1.getId()), mirrorZfsSnapshots(sent));
    }

    @Test
    @Order(5)
    void incrementalSendCarriesTheNextSnapshot() throws Exception {
        // The parameters from step 4; their snapshot id stays the anchor of the incremental sends.
        MirrorParameters sent = parameters();
        // With nothing after the anchor a send ends at once, and so does its log history.
        LogDao logs = TestApp.get(APP, LogDao.class);
        // OK log entries are counted before the trigger, because the wait below only looks for one
        // more entry.
        long ended = logs.getAllLogHistory(gi).stream().filter(l -> l.getStatus() == LogStatusEnum.OK).count();
        service.triggerIncrementalSend(gi);
        waitFor(() -> logs.getAllLogHistory(gi).stream().filter(l -> l.getStatus() == LogStatusEnum.OK).count() > ended);
        // Once s2 reaches LATEST_SUCCESSFUL_MIRRORED on the master, s1 must have been demoted to
        // MIRRORED.
        Snapshot s2 = snapshot("v2", "s2");
        waitFor(() -> "LATEST_SUCCESSFUL_MIRRORED".equals(dao.getSnapshot(s2.getId()).getMirrorStatus()));
        assertEquals("MIRRORED", dao.getSnapshotByParentIdAndName(gi, "s1").getMirrorStatus());
        assertEquals("v2", mirrorData(sent));
        // The mirror's dataset now holds the anchor followed by s2, in that order.
        assertEquals(List.of(sent.getSnapshotId(), s2.getId()), mirrorZfsSnapshots(sent));
        assertEquals(List.of("MIRRORED", "LATEST_SUCCESSFUL_MIRRORED"), mirrorSnapshots(sent.getVolumeId()).stream().map(s -> s.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    @Order(6)
    void abortEndsARunningSendAndADisableWithoutOverrideIsRefusedMeanwhile() throws Exception {
        MirrorParameters sent = parameters();
        Snapshot s3;
        // Holding the lock keeps the send for s3 stuck in zfs receive, so the abort below meets a
        // running send. Closing the channel at the end of the try releases the lock.
        try (FileChannel held = mirrorZfsLocked()) {
            s3 = snapshot("v3", "s3");
            waitFor(() -> receiving(sent.getVolumeId()));
            // While the send runs, disabling without an override is refused with 409.
            assertStatus(409, "in progress", post(false, "v1/settings/mirroring", Map.of("mirroringEnabled", false)));
            // A non-admin login gets 405 for the abort.
            assertStatus(405, "permissions", call(false, "v1/mirroring/abort/" + gi, TestApp.login(APP, "user", "user")).post(null));
            assertStatus(200, "abort requested", call(false, "v1/mirroring/abort/" + gi).post(null));
            waitFor(() -> "ABORTED".equals(source().getMirrorStatus()));
        }
        assertEquals("ABORTED", dao.getSnapshot(s3.getId()).getMirrorStatus());
        // Only the anchor and s2 remain on the mirror, because the aborted s3 never arrived.
        assertEquals(2, mirrorZfsSnapshots(sent).size());
    }

    @Test
    @Order(7)
    void resyncCleansTheMirrorAndSendsTheLatestSnapshotAgain() throws Exception {
        MirrorParameters old = parameters();
        // Re-sync requested on the mirror side is refused.
        assertStatus(400, "only available on a Master", call(true, "v1/mirroring/resync/" + old.getVolumeId()).post(null));
        assertStatus(405, "permissions", call(false, "v1/mirroring/resync/" + gi, TestApp.login(APP, "user", "user")).post(null));
        assertStatus(200, "Re-sync operation started", call(false, "v1/mirroring/resync/" + gi).post(null));
        // MIRRORED alone could be the state before the re-sync, so the wait also requires a TDE id
        // different from the old one.
        waitFor(() -> "MIRRORED".equals(source().getMirrorStatus()) && !old.getTdeId().equals(parameters().getTdeId()));
        MirrorParameters sent = parameters();
        // The old copy of the database and the old volume directory must be gone from the mirror.
        assertEquals(404, call(true, "v1/databases/src_db/" + old.getTdeId()).get().getStatus());
        assertFalse(Files.exists(mirrorRoot.resolve(POOL).resolve(old.getVolumeId())));
        assertEquals(List.of("v3", sent.getSnapshotId()), List.of(mirrorData(sent), dao.getSnapshotByParentIdAndName(gi, "s3").getId()));
        assertEquals("LATEST_SUCCESSFUL_MIRRORED", dao.getSnapshot(sent.getSnapshotId()).getMirrorStatus());
    }

    @Test
    @Order(8)
    void disablingOneDatabaseNeedsAnOverrideAndKeepsTheMirroredData() throws Exception {
        MirrorParameters sent = parameters();
        // A second mirrored database keeps its anchor lock when this one is disabled.
        String other = TestApp.get(APP, SettingsService.class).getNewId();
        // A second database with its own golden image and anchor snapshot; its anchor lock is
        // checked at the end.
        Snapshot anchor = snapshot(golden(other, "orcl2"), "w1", "s1");
        service.triggerInitialFullSend(other);
        waitFor(() -> "MIRRORED".equals(TestApp.get(APP, SrcAgentDao.class).getSourceDatabase(other).getMirrorStatus()));
        // The master refuses to clear the status while mirrored databases exist and no override is
        // given.
        assertStatus(409, "Mirrored source databases exist", put(false, "", withStatus(null)));
        // A copy of the mirror's own database record with mirrorStatus cleared, sent back to the
        // mirror, which refuses it.
        Map<String, Object> onMirror = new HashMap<>(mirrorDb(sent));
        onMirror.put("mirrorStatus", null);
        assertStatus(409, "has mirrorStatus", put(true, "", onMirror));
        // A VDB on a clone of the mirror's golden image blocks the deletes on the mirror.
        mirrorQuery("INSERT INTO volumes (id, type, name, parent_id) VALUES ('c7', 'CLONE', 'c7', ?)", mirrorQuery("SELECT id FROM snapshots WHERE parent_id = ?", sent.getVolumeId()).get(0));
        mirrorQuery("INSERT INTO vdbs (id, volume_id, name) VALUES ('d7', 'c7', 'd7')");
        assertStatus(409, "running VDB(s) found: c7", put(true, "?mirroring_override=DELETE_MIRRORED", onMirror));
        assertStatus(409, "running VDB(s) found: c7", post(true, "v1/settings/mirroring?mirroring_override=DELETE_MIRRORED", Map.of("mirroringEnabled", false)));
        // Both rows are removed again, otherwise every later delete on the mirror would stay
        // blocked.
        mirrorQuery("DELETE FROM vdbs WHERE id = 'd7'");
        mirrorQuery("DELETE FROM volumes WHERE id = 'c7'");
        // KEEP_MIRRORED clears the master's statuses, and the mirror keeps the data as a DUPLICATE
        // volume that still holds v3.
        assertStatus(200, "", put(false, "?mirroring_override=KEEP_MIRRORED", withStatus(null)));
        assertNull(source().getMirrorStatus());
        assertTrue(dao.getSnapshotsByParentId(gi).stream().allMatch(s -> s.getMirrorStatus() == null));
        assertNull(mirrorDb(sent).get("mirrorStatus"));
        assertEquals("DUPLICATE", volumes(sent).get(0).get("type"));
        assertEquals("v3", mirrorData(sent));
        assertTrue(TestApp.get(APP, LockManager.class).isLockedInternalRes(anchor.getId()));
    }

    @Test
    @Order(9)
    void deleteMirrorVolumeRemovesTheKeptGoldenImage() {
        // The master still returns the kept parameters after step 8, so the mirror's leftover
        // volume can be addressed.
        MirrorParameters kept = parameters();
        assertStatus(200, "", call(true, "v1/mirroring/volume/" + kept.getVolumeId()).delete());
        waitFor(() -> volumes(kept).isEmpty());
        assertFalse(Files.exists(mirrorRoot.resolve(POOL).resolve(kept.getVolumeId())));
        // A second delete of the same volume gives 404.
        assertEquals(404, call(true, "v1/mirroring/volume/" + kept.getVolumeId()).delete().getStatus());
    }

    @Test
    @Order(10)
    void disablingOneDatabaseWithDeleteMirroredCleansTheMirror() throws Exception {
        // Mirrors the database again, this time under a new TDE id.
        MirrorParameters sent = mirrorDatabase();
        assertStatus(200, "", put(false, "?mirroring_override=DELETE_MIRRORED", withStatus(null)));
        assertNull(source().getMirrorStatus());
        assertEquals(404, call(true, "v1/databases/src_db/" + sent.getTdeId()).get().getStatus());
        assertFalse(Files.exists(mirrorRoot.resolve(POOL).resolve(sent.getVolumeId())));
    }

    @Test
    @Order(11)
    void disablingOneDatabaseWithAnOverrideAbortsItsRunningFullSend() throws Exception {
        try (FileChannel held = mirrorZfsLocked()) {
            // The lock makes the full send wait in zfs receive. receiving("") matches any receive
            // into the pool, because the volume id of the new send is not known yet.
            assertStatus(200, "", put(false, "", withStatus("AWAITING_MIRRORING")));
            waitFor(() -> receiving(""));
            // With an override, disabling succeeds mid-send, and afterwards no receive process is
            // left.
            assertStatus(200, "", put(false, "?mirroring_override=KEEP_MIRRORED", withStatus(null)));
            assertFalse(receiving(""));
        }
        assertNull(source().getMirrorStatus());
    }

    @Test
    @Order(12)
    void disablingMirroringWithKeepMirroredLeavesTheDataOnTheMirror() throws Exception {
        MirrorParameters sent = mirrorDatabase();
        assertStatus(200, "\"mirroringEnabled\":false", post(false, "v1/settings/mirroring?mirroring_override=KEEP_MIRRORED", Map.of("mirroringEnabled", false)));
        assertEquals(false, call(true, "v1/settings/mirroring").get(Map.class).get("mirroringEnabled"));
        assertNull(source().getMirrorStatus());
        assertNull(mirrorDb(sent).get("mirrorStatus"));
        assertEquals("DUPLICATE", volumes(sent).get(0).get("type"));
    }

    @Test
    @Order(13)
    void disablingMirroringWithDeleteMirroredCleansTheMirrorAndRemovesItsAgent() throws Exception {
        // Step 12 disabled mirroring, so both roles are set again before sending.
        assertStatus(200, "MIRROR", post(true, "v1/settings/mirroring", Map.of("mirroringEnabled", true, "mirroringRole", "MIRROR")));
        assertStatus(200, "MASTER", post(false, "v1/settings/mirroring", master("admin")));
        MirrorParameters sent = mirrorDatabase();
        assertStatus(200, "", post(false, "v1/settings/mirroring?mirroring_override=DELETE_MIRRORED", Map.of("mirroringEnabled", false)));
        assertEquals(false, call(true, "v1/settings/mirroring").get(Map.class).get("mirroringEnabled"));
        assertNull(source().getMirrorStatus());
        assertEquals(404, call(true, "v1/databases/src_db/" + sent.getTdeId()).get().getStatus());
        assertFalse(Files.exists(mirrorRoot.resolve(POOL).resolve(sent.getVolumeId())));
        // DELETE_MIRRORED also removes the master's agent from the mirror.
        assertEquals(List.of("0"), mirrorQuery("SELECT count(*) FROM gi_agents"));
    }

    /** Sets AWAITING_MIRRORING on the master's source database and waits for the full send. */
    private static MirrorParameters mirrorDatabase() {
        // On the first call old is null. Later calls wait for a TDE id different from the old one,
        // so a MIRRORED status left over from an earlier send is not taken as the new one.
        MirrorParameters old = parameters();
        assertStatus(200, "", put(false, "", withStatus("AWAITING_MIRRORING")));
        waitFor(() -> "MIRRORED".equals(source().getMirrorStatus()) && (old == null || !old.getTdeId().equals(parameters().getTdeId())));
        return parameters();
    }

    /**
     * The pairing body: the master role plus the mirror's host, ports and app credentials, with
     * only the password varying between tests.
     */
    private static Map<String, Object> master(String password) {
        return Map.of("mirroringEnabled", true, "mirroringRole", "MASTER", "mirrorServerSettings", Map.of("hostname", HOST, "appPort", mirrorPort,
                "sshPort", 22, "sshHttpTunnelPort", tunnelPort, "httpProtocol", "HTTP", "sshUsername", "root", "appUser", "admin", "appPassword", password));
    }

    /** A source database of agent7 with a golden image; gives the golden image's id. */
    private static String golden(String id, String name) throws Exception {
        // The source database is stored first, and the GI_RMAN volume is created for it as admin.
        // The new volume's id is read from the volume_id field of the call's result.
        SourceDatabase database = new SourceDatabase();
        database.setId(id);
        database.setAgentId("agent7");
        database.setName(name);
        database.setType("GI_RMAN");
        TestApp.get(APP, SrcAgentDao.class).addSourceDatabase(database);
        return TestApp.get(APP, LvmService.class).createVolume(new Volume(null, id, "GI_RMAN", "gi", "", null, null, null, null),
                TestApp.get(APP, AuthenticationService.class).getAuthInfo(TestApp.login(APP, "admin", "admin")), true).getResult().get("volume_id").asText();
    }

    private static Snapshot snapshot(String data, String name) throws Exception {
        return snapshot(gi, data, name);
    }

    private static Snapshot snapshot(String volume, String data, String name) throws Exception {
        // The data file is written under ROOT at the volume's source path before the snapshot is
        // taken, so mirrorData can later compare that text on the mirror.
        Files.writeString(Paths.get(ROOT, dao.getVolume(volume).getSourcePath(), "data.dbf"), data);
        // The join waits for the snapshot's thread, so the lookup below finds the finished
        // snapshot.
        TestApp.get(APP, LvmService.class).createSnapshot(new Snapshot(null, volume, name, "", null), TestApp.login(APP, "admin", "admin")).getThread().join();
        return dao.getSnapshotByParentIdAndName(volume, name);
    }

    private static SourceDatabase source() {
        return TestApp.get(APP, SrcAgentDao.class).getSourceDatabase(db);
    }

    private static MirrorParameters parameters() {
        return source().getMirrorParameters();
    }

    private static Map<String, Object> withStatus(String status) {
        // The current record is read back from the master and only mirrorStatus is replaced, so
        // the PUT sends every other field unchanged.
        @SuppressWarnings("unchecked")
        Map<String, Object> read = new HashMap<>(call(false, "v1/databases/src_db/" + db).get(Map.class));
        read.put("mirrorStatus", status);
        return read;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mirrorDb(MirrorParameters sent) {
        // The mirror keeps its copy under the TDE id, not under the master's database id.
        return call(true, "v1/databases/src_db/" + sent.getTdeId()).get(Map.class);
    }

    private static List<Map<?, ?>> volumes(MirrorParameters sent) {
        @SuppressWarnings("unchecked")
        List<Map<?, ?>> volumes = (List<Map<?, ?>>) call(true, "v1/lvm/volumes_tree/" + sent.getTdeId()).get(Map.class).get("volumes");
        return volumes;
    }

    private static String mirrorData(MirrorParameters sent) throws Exception {
        // The content of the data file that zfs receive placed in the mirror's volume directory.
        return Files.readString(mirrorRoot.resolve(POOL).resolve(sent.getVolumeId()).resolve("data.dbf"));
    }

    private static List<String> mirrorZfsSnapshots(MirrorParameters sent) throws Exception {
        // The stub state maps each dataset to its snapshot list. path returns a missing node for
        // an unknown dataset, so the result is then an empty list.
        JsonNode state = ServerApp.getObjectMapper().readTree(mirrorRoot.resolve("etc/zfs/stub-state.json").toFile());
        List<String> snaps = new ArrayList<>();
        state.path(POOL + "/" + sent.getVolumeId()).path("snaps").forEach(s -> snaps.add(s.asText()));
        return snaps;
    }

    /** "status source_path" of the mirror's snapshots of the volume, oldest first. */
    private static List<String> mirrorSnapshots(String volumeId) throws Exception {
        return mirrorQuery("SELECT mirror_status || ' ' || source_path FROM snapshots WHERE parent_id = ? ORDER BY created_at", volumeId);
    }

    private static List<String> mirrorQuery(String sql, String... parameters) throws Exception {
        // Each call opens its own connection to the mirror's H2 file and closes it again.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + mirrorRoot + "/db/valnetra;NON_KEYWORDS=VALUE;AUTO_SERVER=TRUE", "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so index i is bound at i + 1.
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            List<String> rows = new ArrayList<>();
            // execute is true only for a result set. INSERT and DELETE therefore return an empty
            // list, and a query returns the first column of each row.
            if (statement.execute()) {
                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) {
                        rows.add(result.getString(1));
                    }
                }
            }
            return rows;
        }
    }

    private static Invocation.Builder call(boolean onMirror, String path) {
        // Mirror calls log in again each time with admin credentials; master calls take their
        // token from TestApp.login.
        return call(onMirror, path, onMirror ? login(mirrorPort) : TestApp.login(APP, "admin", "admin"));
    }

    private static Invocation.Builder call(boolean onMirror, String path, String token) {
        return CLIENT.target("http://localhost:" + (onMirror ? mirrorPort : APP.getLocalPort()) + "/api/" + path).request()
                .header("Authorization", "Bearer " + token);
    }

    private static String login(int port) {
        return (String) CLIENT.target("http://localhost:" + port + "/api/v1/login").request()
                .post(Entity.json(Map.of("username", "admin", "password", "admin")), Map.class).get("authToken");
    }

    private static Response post(boolean onMirror, String path, Object body) {
        return call(onMirror, path).post(Entity.json(body));
    }

    private static Response put(boolean onMirror, String query, Object body) {
        return call(onMirror, "v1/databases/src_db" + query).put(Entity.json(body));
    }

    private static void assertStatus(int status, String text, Response response) {
        // The body is read once and used both as the failure message and for the text check.
        String body = response.readEntity(String.class);
        assertEquals(status, response.getStatus(), body);
        assertTrue(body.contains(text), body);
    }

    /** Holding the mirror's zfs state lock keeps a send's zfs receive waiting. */
    private static FileChannel mirrorZfsLocked() throws Exception {
        // WRITE without CREATE requires the lock file to exist already; otherwise open throws
        // NoSuchFileException. The lock lasts until the returned channel is closed.
        FileChannel state = FileChannel.open(mirrorRoot.resolve("etc/zfs/stub-state.json.lock"), StandardOpenOption.WRITE);
        state.lock();
        return state;
    }

    private static boolean receiving(String volumeId) {
        String receive = "zfs receive " + POOL + "/" + volumeId;
        // Every OS process visible to this JVM is scanned for a matching command line; processes
        // without a readable command line count as empty.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(receive));
    }

    private static boolean listening(int port) {
        // A successful connect means something is listening; any failure counts as not listening.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 200 ms for at most 60 s, then fails the test with "timed out".
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt aborts the wait as an unchecked exception, so callers need no
                // throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
