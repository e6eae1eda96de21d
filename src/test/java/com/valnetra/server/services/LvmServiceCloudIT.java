/*
 * Checks LvmService and the agent DAOs in cloud mode against an `aws fsx` command whose JSON state
 * file is read back after each step, so every test compares what the service stored with what the
 * cloud side holds. Static initialisation creates a file system before the app is built, because
 * its root volume id becomes the first pool's name. setUp stores the run mode and the key pair in
 * the settings and registers the one cloud agent that every source database here is bound to. The
 * helpers gi, snap and create go through the service, and state reads the cloud side. The test
 * ordered last deletes the file system, so all other tests must run before it.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.DstAgentDao;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.functions.Cipher;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.utils.CommandLineExecutorUtils;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Cloud mode (setting app_run_mode=cloud) on stubs/aws: a file system of its own, whose root volume is the MAIN pool;
 * the key pair and region reach the stand-in from the settings, the secret stored encrypted.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LvmServiceCloudIT {

    /**
     * A fresh random key pair for each run. It is passed as the environment of every aws call, and
     * setUp writes the same values into the settings, so the helper and the service use the same
     * account.
     */
    static final Map<String, String> AWS = Map.of("AWS_ACCESS_KEY_ID", "AKIA" + RandomStringUtils.randomNumeric(12),
            "AWS_SECRET_ACCESS_KEY", RandomStringUtils.randomAlphanumeric(20), "AWS_DEFAULT_REGION", "eu-west-1");
    /**
     * Runs during class initialisation, before APP exists. If the command's output cannot be
     * parsed, the IllegalStateException from aws fails the whole class before any test runs.
     */
    static final JsonNode FS = aws("create-file-system --file-system-type OPENZFS").get("FileSystem");
    static final String ROOT = FS.at("/OpenZFSConfiguration/RootVolumeId").asText();
    /**
     * Overriding the first pool's name with the root volume id is what makes that root volume the
     * MAIN pool.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create(ConfigOverride.config("pools[0].name", ROOT));

    /**
     * Its port is given to the cloud agent registered in setUp, and it is closed once all tests
     * have run.
     */
    static AgentStub agent;
    static LvmService lvm;
    static String token;
    static AuthInfo admin;

    @BeforeAll
    static void setUp() throws Exception {
        agent = new AgentStub();
        lvm = TestApp.get(APP, LvmService.class);
        // The token is kept because createSnapshot and deleteSnapshotAsync take a token, while the
        // other service calls take the AuthInfo derived from it.
        token = TestApp.login(APP, "admin", "admin");
        admin = TestApp.get(APP, AuthenticationService.class).getAuthInfo(token);
        setting(SettingsDao.APP_RUN_MODE, "cloud");
        setting(SettingsDao.AWS_ACCESS_KEY, AWS.get("AWS_ACCESS_KEY_ID"));
        // The secret is stored encrypted with Cipher, while the access key and region are stored
        // in plain text.
        setting(SettingsDao.AWS_SECRET_KEY, Cipher.encrypt(AWS.get("AWS_SECRET_ACCESS_KEY")));
        setting(SettingsDao.AWS_CURRENT_REGION, "eu-west-1");
        // Registers agent "cl-1" on localhost at the AgentStub port; database() binds every source
        // database to this id.
        cloud().getDaoForAgent(CloudAgent.class).addAgent(new CloudAgent(
                new GiAgent("cl-1", "localhost", agent.port, "http", new AgentOS(), "", "cloud", null, null, null)));
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    @Test
    void goldenImageIsAVolumeUnderTheMainPoolTaggedWithItsUrl() throws Exception {
        Volume gi = gi();
        JsonNode volume = state("volumes", gi.getId());
        // The golden image is created directly under the file system's root volume, which is the
        // MAIN pool.
        assertEquals(ROOT, volume.at("/OpenZFSConfiguration/ParentVolumeId").asText());
        // The service stores the cloud VolumePath as the volume's source path.
        assertEquals(volume.at("/OpenZFSConfiguration/VolumePath").asText(), gi.getSourcePath());
        // The service's id is the cloud volume id: "fsvol-" followed by 17 lowercase hex digits.
        assertTrue(gi.getId().matches("fsvol-[0-9a-f]{17}"), gi.getId());
        assertEquals("GI_RMAN", volume.at("/Tags/0/Key").asText());
        // The first tag holds the server URL plus the parent's snapshot route. For example, parent
        // "42" gives url + "snapshots/42/vdbs/".
        assertEquals(APP.getConfiguration().getUrl() + "snapshots/" + gi.getParentId() + "/vdbs/", volume.at("/Tags/0/Value").asText());
        // While the file system exists, the tree must not be flagged as having lost its main pool.
        assertFalse(lvm.getVolumesTreeUI(gi.getParentId(), admin).isMainPoolDropped());
    }

    @Test
    void snapshotIdIsTheLastSegmentOfItsArnAndDeletionRemovesIt() throws Exception {
        Volume gi = gi();
        Snapshot snapshot = snap(gi);
        // The source path is the full snapshot ARN (region, 12-digit account, volume id), and its
        // last segment is the service's snapshot id.
        assertTrue(snapshot.getSourcePath().matches("arn:aws:fsx:eu-west-1:\\d{12}:snapshot/" + gi.getId() + "/" + snapshot.getId()),
                snapshot.getSourcePath());
        assertEquals(gi.getId(), state("snapshots", snapshot.getId()).get("VolumeId").asText());

        lvm.deleteSnapshotAsync(snapshot.getId(), token, false);
        // Deletion is asynchronous, so this polls up to 100 times every 100 ms (about 10 s) until
        // the service forgets the snapshot.
        for (int i = 0; i < 100 && lvm.getSnapshot(snapshot.getId()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(lvm.getSnapshot(snapshot.getId()));
        assertTrue(state("snapshots", snapshot.getId()).isMissingNode());
    }

    @Test
    void aFailureInTheCloudIsNotReportedAsDone() throws Exception {
        // The golden image is made before the secret is broken, because snap needs an existing
        // volume.
        Volume gi = gi();
        setting(SettingsDao.AWS_SECRET_KEY, "wrong");
        try {
            // Both creation paths must throw and carry the CLI's error code in the message,
            // instead of finishing as if the job had succeeded.
            assertTrue(assertThrows(RuntimeException.class, LvmServiceCloudIT::gi).getMessage().contains("(UnrecognizedClientException)"));
            assertTrue(assertThrows(RuntimeException.class, () -> snap(gi)).getMessage().contains("(UnrecognizedClientException)"));
        } finally {
            setting(SettingsDao.AWS_SECRET_KEY, AWS.get("AWS_SECRET_ACCESS_KEY"));
        }
    }

    @Test
    void cloneOfASnapshotAndDeletionOfTheVolumeTree() throws Exception {
        Volume gi = gi();
        Snapshot snapshot = snap(gi);
        Volume clone = create(snapshot.getId(), "CLONE");
        JsonNode volume = state("volumes", clone.getId());
        // The clone is created from the snapshot: its origin ARN equals the snapshot's stored
        // source path.
        assertEquals(snapshot.getSourcePath(), volume.at("/OpenZFSConfiguration/OriginSnapshot/SnapshotARN").asText());
        assertEquals("CLONE", volume.at("/Tags/0/Key").asText());
        // Creating a clone also records a first snapshot of the clone, and that snapshot exists on
        // the cloud side under the clone's volume.
        Snapshot first = lvm.getSnapshots(clone.getId()).get(0);
        assertEquals("Initial raw snapshot", first.getName());
        assertEquals(clone.getId(), state("snapshots", first.getId()).get("VolumeId").asText());

        // Each volume goes in the cloud with its snapshots (the stand-in refuses that without the recursive option).
        lvm.deleteVolumeInSeparateThread(clone.getId(), admin, true, true).join();
        // The clone is deleted first because the golden image's snapshot is its origin. join waits
        // for each deletion thread.
        lvm.deleteVolumeInSeparateThread(gi.getId(), admin, true, true).join();
        for (String id : new String[] {clone.getId(), gi.getId()}) {
            assertNull(lvm.getVolume(id));
            assertTrue(state("volumes", id).isMissingNode());
        }
        // The snapshots of both volumes must have gone from the cloud state together with their
        // volumes.
        assertTrue(state("snapshots", first.getId()).isMissingNode());
        assertTrue(state("snapshots", snapshot.getId()).isMissingNode());
    }

    @Test
    void cloudModeKeepsAgentsSourceDatabasesAndHomesThroughTheCloudDao() {
        DaoAgentService dao = cloud();
        SourceDatabase db = database();
        // The source database was added through the DAO from cloud() and must be readable through
        // it by id.
        assertEquals(db.getName(), dao.getSourceDatabase(db.getId()).getName());
        // In cloud mode the source agent comes back as a CloudAgent.
        assertEquals(CloudAgent.class, dao.getSourceAgent("cl-1").getClass());
        assertEquals("cl-1", dao.getSourceAgentsByHost("localhost").get(0).getId());

        String id = TestApp.get(APP, SettingsService.class).getNewId();
        // The target agent and its home are added through DstAgentDao. The reads below check that
        // the cloud DAO returns them as a CloudAgent with the agent's host.
        TestApp.get(APP, DstAgentDao.class).addAgent(new DstAgent(id, "127.0.0.2", 1, "HTTP", new AgentOS(), "", "t" + id, null, null, null));
        dao.addDstDbHome(new DstDBHome(id, id, VdbType.ORACLE, "u", "p", "/u01", "oracle", 1521, "h" + id, null, "19", null, null, null, null, null, null));
        assertEquals(CloudAgent.class, dao.getTargetAgent(id).getClass());
        assertEquals("127.0.0.2", dao.getTargetHost(id));
        // The cloud agent "cl-1" is listed among the target agents as well.
        assertTrue(dao.getAllTargetAgents().stream().anyMatch(a -> a.getId().equals("cl-1")));

        // Deleting the target agent through the Target DAO removes its DB home as well as the
        // agent.
        dao.getDaoForAgent(AgentType.Target).deleteAgent(id);
        assertNull(dao.getTargetAgent(id));
        assertNull(dao.getDstDbHome(id));
    }

    @Test
    void theSettingsKeyPairIsUsedAndAFailureIsNotADroppedPool() {
        AwsFsxService fsx = TestApp.get(APP, AwsFsxService.class);
        setting(SettingsDao.AWS_SECRET_KEY, "wrong");
        try {
            // With a rejected key pair, the dropped-pool check must throw instead of returning a
            // root id, which would falsely report the pool as dropped.
            assertTrue(assertThrows(RuntimeException.class, fsx::getRootIdOfDroppedMainPool).getMessage().contains("(UnrecognizedClientException)"));
        } finally {
            setting(SettingsDao.AWS_SECRET_KEY, AWS.get("AWS_SECRET_ACCESS_KEY"));
        }
        // With the key pair back and the file system still present, no root id is reported.
        assertNull(fsx.getRootIdOfDroppedMainPool());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aDroppedMainPoolStopsSnapshotsAndIsShownInTheTree() throws Exception {
        Volume gi = gi();
        // The file system is deleted behind the service's back through the CLI; the golden image
        // was created before this.
        aws("delete-file-system --file-system-id " + FS.get("FileSystemId").asText());
        // The service now reports the MAIN root volume id as the dropped pool.
        assertEquals(ROOT, TestApp.get(APP, AwsFsxService.class).getRootIdOfDroppedMainPool());
        // Taking a snapshot is refused with this exact message once the pool is gone.
        assertEquals("The main pool has been dropped", assertThrows(RuntimeException.class,
                () -> lvm.createSnapshot(new Snapshot(null, gi.getId(), "s", "", null), token)).getMessage());
        assertTrue(lvm.getVolumesTreeUI(gi.getParentId(), admin).isMainPoolDropped());
    }

    private static DaoAgentService cloud() {
        return TestApp.get(APP, DaoAgentService.class);
    }

    private static SourceDatabase database() {
        // Builds a GI_RMAN source database on "cl-1" with a fresh id. The name and sid are derived
        // from that id, for example id "17" gives "db17" and "sid17".
        SourceDatabase db = new SourceDatabase();
        db.setId(TestApp.get(APP, SettingsService.class).getNewId());
        db.setAgentId("cl-1");
        db.setName("db" + db.getId());
        db.setDbSid("sid" + db.getId());
        db.setType("GI_RMAN");
        cloud().addSourceDatabase(db);
        return db;
    }

    private static Volume gi() throws Exception {
        // Every call makes a new source database, so no two golden images share a parent.
        return create(database().getId(), "GI_RMAN");
    }

    private static Volume create(String parentId, String type) throws Exception {
        // Uses a random six-digit name so that repeated clones of one snapshot get distinct names.
        // The id is taken from the result and the volume is reloaded from the service.
        String id = lvm.createVolume(new Volume(null, parentId, type, "v" + RandomStringUtils.randomNumeric(6), "", null, null, null, null), admin, true)
                .getResult().get("volume_id").asText();
        return lvm.getVolume(id);
    }

    private static Snapshot snap(Volume volume) throws Exception {
        // Uses a random six-digit name, then reloads the snapshot by the id in the result.
        String id = lvm.createSnapshot(new Snapshot(null, volume.getId(), "s" + RandomStringUtils.randomNumeric(6), "", null), token)
                .getResult().get("snapshot_id").asText();
        return lvm.getSnapshot(id);
    }

    private static void setting(String key, String value) {
        // Saves through SettingsService and is used both to set and to restore the values of a
        // test.
        TestApp.get(APP, SettingsService.class).saveProperty(key, value);
    }

    private static JsonNode aws(String arguments) {
        try {
            // Runs "aws fsx <arguments> --output json" with the AWS map as its environment and
            // parses the output. The IOException is wrapped so that the static initialiser can
            // call this method.
            return ServerApp.getObjectMapper().readTree(CommandLineExecutorUtils.executeCommandLine("aws fsx " + arguments + " --output json", AWS, false));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode state(String kind, String id) throws IOException {
        // Reads the state file again on every call, from AWS_STUB_STATE or data/aws-stub.json.
        // path() yields a missing node instead of null when the kind or the id is absent, which is
        // what the isMissingNode checks rely on.
        return ServerApp.getObjectMapper().readTree(Paths.get(System.getenv().getOrDefault("AWS_STUB_STATE", "data/aws-stub.json")).toFile())
                .path(kind).path(id);
    }
}
