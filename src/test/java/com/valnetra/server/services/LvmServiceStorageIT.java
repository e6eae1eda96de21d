/*
 * Exercises the storage jobs of LvmService on zfs and targetcli commands rooted at ROOT. Each
 * result is checked both in the DAOs and in the files those tools leave behind: dataset
 * directories, .zfs/snapshot copies, the NFS exports file and the targetcli JSON files. The two
 * pool names are random and go into the app's configuration. setUp creates their directories
 * before any test runs, and removePools deletes them together with their zvol device directories.
 * Every test builds its own source database and golden image through gi, so tests share only the
 * app, the source agent "agent" and the two pools. waitFor polls for the conditions that the
 * asynchronous jobs eventually make true.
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
import com.valnetra.server.dao.DstAgentDao;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.request.CreateDeepCopyRequest;
import com.valnetra.server.model.representation.request.CreateRoleRequest;
import com.valnetra.server.model.representation.request.ShareSnapshotRequest;
import com.valnetra.server.model.representation.request.SrcDbIdListRequest;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.utils.CommandLineExecutorUtils;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.slf4j.LoggerFactory;

/**
 * The storage jobs of LvmService on stubs/zfs and stubs/targetcli, whose host root is $ZFS_STUB_ROOT (default "/").
 * The pools get names of their own, so runs and test classes sharing a root do not meet.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class LvmServiceStorageIT {

    /**
     * Every path helper resolves under this root. With the default "/", paths such as
     * etc/exports.d and dev/zvol are at the filesystem root.
     */
    static final String ROOT = System.getenv().getOrDefault("ZFS_STUB_ROOT", "/");
    /**
     * Random names such as "it5m012345" keep runs and other classes that share ROOT out of each
     * other's datasets.
     */
    static final String MAIN = "it5m" + RandomStringUtils.randomNumeric(6);
    static final String SEC = "it5s" + RandomStringUtils.randomNumeric(6);
    /**
     * MAIN becomes the first configured pool and SEC the second; deep copies target SEC.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create(
            ConfigOverride.config("pools[0].name", MAIN), ConfigOverride.config("pools[1].name", SEC));

    static LvmService lvm;
    static VolumeDao dao;
    static String adminToken;
    static AuthInfo admin;
    static AuthInfo user;

    @BeforeAll
    static void setUp() throws IOException {
        // The pool directories must exist before any dataset is created in them. createDirectories
        // does not fail if they already exist.
        Files.createDirectories(Paths.get(ROOT, MAIN));
        Files.createDirectories(Paths.get(ROOT, SEC));
        lvm = TestApp.get(APP, LvmService.class);
        dao = TestApp.get(APP, VolumeDao.class);
        // The admin token is kept for the calls that take a token (createSnapshot,
        // deleteSnapshotAsync), while AuthInfo is used everywhere else.
        adminToken = TestApp.login(APP, "admin", "admin");
        admin = TestApp.get(APP, AuthenticationService.class).getAuthInfo(adminToken);
        // The plain "user" account is used for the permission refusals and the shared-tree check.
        user = TestApp.get(APP, AuthenticationService.class).getAuthInfo(TestApp.login(APP, "user", "user"));
        TestApp.get(APP, SrcAgentDao.class).addAgent(new GiAgent("agent", "127.0.0.1", 1, "HTTP", new AgentOS(), "", "agent",
                null, null, new AgentProperties()));
    }

    @AfterAll
    static void removePools() {
        // deleteQuietly ignores paths that are missing, for example when no zvol was ever created
        // in SEC.
        for (String pool : List.of(MAIN, SEC)) {
            FileUtils.deleteQuietly(Paths.get(ROOT, pool).toFile());
            FileUtils.deleteQuietly(Paths.get(ROOT, "dev/zvol", pool).toFile());
        }
    }

    @Test
    void snapshotCopiesTheGoldenImage() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        write(gi, "v1");
        Snapshot snapshot = snap(gi, "s1");
        // A snapshot's source path is the dataset name (the volume's source path without its
        // leading slash), "@", and the snapshot id. For example, "/it5m1/42" with id 7 gives
        // "it5m1/42@7".
        assertEquals(gi.getSourcePath().substring(1) + "@" + snapshot.getId(), snapshot.getSourcePath());
        // The snapshot directory keeps the content written before the snapshot was taken.
        assertEquals("v1", Files.readString(snapDir(gi, snapshot).resolve("data.dbf")));
    }

    @Test
    void deleteOneSnapshotThenSeveralAtOnce() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        Snapshot a = snap(gi, "a");
        Snapshot b = snap(gi, "b");
        Snapshot c = snap(gi, "c");
        lvm.deleteSnapshotAsync(a.getId(), adminToken, false);
        // deleteSnapshotAsync returns before the work is done, so the row's removal is awaited
        // before the directory is checked.
        waitFor(() -> dao.getSnapshot(a.getId()) == null);
        assertFalse(Files.exists(snapDir(gi, a)));
        // "99999999" matches no snapshot, so it is counted as not deleted while b and c are
        // deleted.
        JsonNode result = lvm.bulkDeleteSnapshotSync(List.of(b.getId(), c.getId(), "99999999"), admin);
        assertEquals(2, result.get("Snapshots deleted successfully").asInt());
        assertEquals(1, result.get("Snapshots not deleted due to nested VDBs or absence").asInt());
        assertEquals(List.of(), dao.getSnapshotsByParentId(gi.getId()));
        assertFalse(Files.exists(snapDir(gi, c)));
    }

    @Test
    void goldenImageOnNfsIsSharedToItsHostAndOnIscsiGetsATarget() throws Exception {
        Volume nfs = gi("GI_LIVE", "NFS");
        // An NFS golden image is a dataset at /MAIN/<volume id>.
        assertEquals("/" + MAIN + "/" + nfs.getId(), nfs.getSourcePath());
        Path dir = path(nfs);
        // The shared directory is opened to everyone, mode 777.
        assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir)));
        // The export line quotes the path and opens it to the source agent's host with rw and
        // no_root_squash.
        assertTrue(exports().contains("\"" + dir + "\" 127.0.0.1(rw,no_root_squash)"), exports());

        Volume iscsi = gi("GI_LIVE", "ISCSI");
        // An iSCSI golden image is a zvol sized from capacityGB 1: 1L << 30 = 1073741824 bytes.
        assertEquals(1L << 30, Files.size(Paths.get(ROOT, "dev/zvol", MAIN, iscsi.getId())));
        // The IQN generated for the volume is also written onto its source database.
        assertEquals(iscsi.getIqn(), TestApp.get(APP, SrcAgentDao.class).getSourceDatabase(iscsi.getParentId()).getIqn());
        // Takes the first portal group of the target named by the IQN from the saved targetcli
        // configuration.
        JsonNode tpg = targets("etc/target/saveconfig.json").path("iscsi").path(iscsi.getIqn()).path("tpgs").elements().next();
        // LUN 0 is backed by the block store "<pool>-<volume id>".
        assertEquals("block/" + MAIN + "-" + iscsi.getId(), tpg.path("luns").path("0").asText());
        // CHAP is set from the database's storage user "chap", and authentication is switched on
        // ("1").
        assertEquals("chap", tpg.path("auth").path("userid").asText());
        assertEquals("1", tpg.path("attributes").path("authentication").asText());
    }

    @Test
    void mssqlGoldenImageWithoutAStorageTypeIsOnNfsAndCloned() throws Exception {
        Volume gi = gi("MSSQL_GI_NATIVE_BACKUP", null);
        // An MSSQL golden image with no storage type is still exported over NFS.
        assertTrue(exports().contains("\"" + path(gi) + "\" 127.0.0.1(rw,no_root_squash)"), exports());
        // syncSnap is used so that taking the snapshot involves no agent call.
        assertEquals("c1", create(syncSnap(gi).getId(), "CLONE", "c1").getName());
    }

    @Test
    void iscsiGoldenImagesCreatedTogetherGetATargetEach() throws Exception {
        // Both creations are started before either is waited on, so their target setups run
        // together. Each must still end with its own target and LUN.
        List<AsyncInfo> creations = List.of(lvm.createVolume(new Volume(null, database("GI_LIVE", "ISCSI"), "GI_LIVE", "gi", "", null, null, null, null), admin),
                lvm.createVolume(new Volume(null, database("GI_LIVE", "ISCSI"), "GI_LIVE", "gi", "", null, null, null, null), admin));
        for (AsyncInfo creation : creations) {
            // Waits for each worker thread before reading the result and the saved configuration.
            creation.getThread().join();
            Volume gi = dao.getVolume(creation.getResult().get("volume_id").asText());
            JsonNode tpg = targets("etc/target/saveconfig.json").path("iscsi").path(gi.getIqn()).path("tpgs").elements().next();
            assertEquals("block/" + MAIN + "-" + gi.getId(), tpg.path("luns").path("0").asText());
        }
    }

    @Test
    void cloneAndDuplicateOfASnapshotTakeTheirFirstSnapshot() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        write(gi, "v1");
        Snapshot snapshot = snap(gi, "s1");
        // A clone and a duplicate are taken from the same snapshot.
        Volume clone = create(snapshot.getId(), "CLONE", "c1");
        Volume duplicate = create(snapshot.getId(), "DUPLICATE", "d1");
        // The clone's zfs origin property is the snapshot it came from.
        assertEquals(snapshot.getSourcePath(), zfs("get -H -o value origin " + clone.getSourcePath().substring(1)));
        assertEquals("v1", read(clone));
        // A clone's first snapshot is named "Initial raw snapshot".
        assertEquals("Initial raw snapshot", dao.getSnapshotsByParentId(clone.getId()).get(0).getName());
        Snapshot first = dao.getSnapshotsByParentId(duplicate.getId()).get(0);
        // A duplicate's first snapshot is named "Snapshot_" + its id and holds the copied data.
        assertEquals("Snapshot_" + first.getId(), first.getName());
        assertEquals("v1", Files.readString(snapDir(duplicate, first).resolve("data.dbf")));
    }

    @Test
    void deepCopyGoesToTheSecondaryPoolSharedOrAsIscsiTarget() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        write(gi, "v1");
        Snapshot snapshot = snap(gi, "s1");
        CreateDeepCopyRequest request = new CreateDeepCopyRequest();
        request.setSnapshotId(snapshot.getId());
        request.setDstPoolId(SEC);
        request.setName("copy");
        // deepCopy waits for the copy's first snapshot, which is the sign that the copy has
        // finished.
        Volume copy = deepCopy(lvm.createDeepCopy(request, admin));
        assertEquals("/" + SEC + "/" + copy.getId(), copy.getSourcePath());
        assertEquals("v1", read(copy));
        Snapshot copied = dao.getSnapshotsByParentId(copy.getId()).get(0);
        // The copied snapshot keeps the source snapshot's id after the "@": SEC/<copy
        // id>@<snapshot id>.
        assertEquals(SEC + "/" + copy.getId() + "@" + snapshot.getId(), copied.getSourcePath());
        assertEquals("v1", Files.readString(snapDir(copy, copied).resolve("data.dbf")));
        // The copy is exported to the source agent's host, just like the golden image.
        assertTrue(exports().contains("\"" + path(copy) + "\" 127.0.0.1(rw,no_root_squash)"), exports());

        Volume iscsi = gi("GI_LIVE", "ISCSI");
        Snapshot block = syncSnap(iscsi);
        // With no pool given in the Volume, the copy of an iSCSI snapshot still lands in SEC, as a
        // zvol with its own target.
        Volume blockCopy = deepCopy(lvm.createDeepCopy(new Volume(null, block.getId(), "DUPLICATE", "bcopy", "", null, null, null, null), admin));
        assertTrue(Files.exists(Paths.get(ROOT, "dev/zvol", SEC, blockCopy.getId())));
        JsonNode target = targets("etc/target/saveconfig.json").path("iscsi").path(blockCopy.getIqn());
        assertEquals("block/" + SEC + "-" + blockCopy.getId(), target.path("tpgs").elements().next().path("luns").path("0").asText());
    }

    @Test
    void forceStopEndsARunningDeepCopy() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        Snapshot snapshot = snap(gi, "s1");
        Volume copy;
        // Holding the stand-in's state lock keeps the copy's zfs send waiting.
        try (FileChannel state = FileChannel.open(Paths.get(ROOT, "etc/zfs/stub-state.json.lock"), StandardOpenOption.WRITE);
             FileLock held = state.lock()) {
            copy = lvm.createDeepCopy(new Volume(null, snapshot.getId(), "DUPLICATE", "copy", "", null, null, SEC, null), admin);
            // The receiving side of the copy is identified by the command line it ends with.
            String receive = "zfs receive " + SEC + "/" + copy.getId();
            // Waiting for that process guarantees that the force stop hits a copy that is in
            // progress.
            waitFor(() -> ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").endsWith(receive)));
            lvm.forceStopCreateDeepCopy(copy.getId(), admin);
        }
        // After the stop, the row is removed and the locks on both the copy and its source
        // snapshot are released.
        waitFor(() -> dao.getVolume(copy.getId()) == null);
        assertFalse(TestApp.get(APP, LockManager.class).isLockedInternalRes(copy.getId()));
        assertFalse(TestApp.get(APP, LockManager.class).isLockedInternalRes(snapshot.getId()));
        assertFalse(Files.exists(Paths.get(ROOT, SEC, copy.getId())));
    }

    @Test
    void aFailedDeepCopyTellsWhy() throws Exception {
        Snapshot snapshot = snap(gi("GI_RMAN", null), "s1");
        // The snapshot is destroyed directly with zfs, so the service's zfs send has nothing to
        // send.
        zfs("destroy " + snapshot.getSourcePath());
        Queue<String> events = new ConcurrentLinkedQueue<>();
        // Collects every formatted message that EventService logs while the copy runs.
        AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                events.add(event.getFormattedMessage());
            }
        };
        // The cast to logback's Logger is what allows an appender to be attached.
        appender.start();
        ((Logger) LoggerFactory.getLogger(EventService.class)).addAppender(appender);
        try {
            lvm.createDeepCopy(new Volume(null, snapshot.getId(), "DUPLICATE", "copy", "", null, null, SEC, null), admin);
            // Waits for the failure event, then checks that it names the command that failed.
            waitFor(() -> events.stream().anyMatch(e -> e.contains("Failed to create Duplicate copy due to")));
            assertTrue(events.stream().anyMatch(e -> e.contains("Failed to create Duplicate copy due to Command 'zfs send")), events.toString());
        } finally {
            ((Logger) LoggerFactory.getLogger(EventService.class)).detachAppender(appender);
        }
    }

    @Test
    void updateVolumeAndClearItsNotification() throws Exception {
        Volume clone = create(snap(gi("GI_RMAN", null), "s1").getId(), "CLONE", "c1");
        UpdateVolumeRequest request = new UpdateVolumeRequest();
        request.setId(clone.getId());
        request.setName("renamed");
        request.setDescription("for tests");
        request.setSnapshotInterval(6);
        lvm.updateVolume(request, admin);
        Volume stored = dao.getVolume(clone.getId());
        // Name, description and snapshot interval are all stored by a single update.
        assertEquals(List.of("renamed", "for tests", 6), List.of(stored.getName(), stored.getDescription(), stored.getSnapshotInterval()));
        stored.setNotificationMsg("VDB has stopped");
        // The notification is written straight through the DAO so that there is something for the
        // service to clear.
        dao.updateVolumeNotification(stored);
        lvm.removeVolumeNotification(clone.getId(), admin);
        assertNull(dao.getVolume(clone.getId()).getNotificationMsg());
    }

    @Test
    void rollbackRestoresTheFilesDropsLaterSnapshotsAndSharesAgain() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        write(gi, "v1");
        Snapshot a = snap(gi, "a");
        write(gi, "v2");
        Snapshot b = snap(gi, "b");
        write(gi, "v3");
        Snapshot c = snap(gi, "c");
        // Rolling back to b restores b's content and drops c, both its row and its snapshot
        // directory.
        lvm.rollbackVolumeToSnapshot(gi.getId(), b.getId(), adminToken, "");
        assertEquals("v2", read(gi));
        assertEquals(List.of(a.getId(), b.getId()), ids(dao.getSnapshotsByParentId(gi.getId())));
        assertFalse(Files.exists(snapDir(gi, c)));
        // With a and b left, rollbackVolume ends at a's content "v1" and drops b.
        lvm.rollbackVolume(gi.getId(), admin);
        assertEquals("v1", read(gi));
        assertEquals(List.of(a.getId()), ids(dao.getSnapshotsByParentId(gi.getId())));

        // A failed clone with a VDB is shared again to the VDB's target host.
        Volume clone = create(a.getId(), "CLONE", "c1");
        String id = newId();
        TestApp.get(APP, DstAgentDao.class).addAgent(new DstAgent(id, "127.0.0.2", 1, "HTTP", new AgentOS(), "", "t" + id, null, null, null));
        TestApp.get(APP, DstAgentDao.class).addDstDbHome(new DstDBHome(id, id, VdbType.ORACLE, "u", "p", "/u01", "oracle", 1521,
                "h" + id, null, "19", null, null, null, null, null, "127.0.0.2"));
        // This VDB binds the clone to the home whose id equals the agent id.
        dao.addVdb(new Vdb(id, clone.getId(), "vdb" + id, null, null, id, "VDB1", 1521));
        // Marking the clone as failed is what makes rollbackVolume share it again to the VDB's
        // host.
        dao.updateVolumeFailedFlag(clone.getId(), true);
        lvm.rollbackVolume(clone.getId(), admin);
        assertTrue(exports().contains("\"" + path(clone) + "\" 127.0.0.2(rw,no_root_squash)"), exports());
    }

    @Test
    void deleteVolumeUnsharesOrRemovesItsTargetAndDestroysTheDataset() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        CreateDeepCopyRequest request = new CreateDeepCopyRequest();
        request.setSnapshotId(snap(gi, "s1").getId());
        request.setDstPoolId(SEC);
        request.setName("copy");
        Volume copy = deepCopy(lvm.createDeepCopy(request, admin));
        // join waits for the deletion thread before the row, the snapshots, the directory and the
        // export line are checked.
        lvm.deleteVolumeInSeparateThread(copy.getId(), admin, true, true).join();
        assertNull(dao.getVolume(copy.getId()));
        assertEquals(List.of(), dao.getSnapshotsByParentId(copy.getId()));
        assertFalse(Files.exists(path(copy)));
        assertFalse(exports().contains(path(copy).toString()), exports());

        Volume clone = create(syncSnap(gi("GI_LIVE", "ISCSI")).getId(), "CLONE", "c1");
        // While the clone exists, its target is listed in run/targetcli-stub.json.
        assertTrue(targets("run/targetcli-stub.json").path("iscsi").has(clone.getIqn()));
        lvm.deleteVolumeInSeparateThread(clone.getId(), admin, true, true).join();
        assertNull(dao.getVolume(clone.getId()));
        // After deletion, neither the target nor the block store "<pool>-<id>" remains in the
        // saved configuration, and the zvol device is gone.
        assertFalse(targets("etc/target/saveconfig.json").path("iscsi").has(clone.getIqn()));
        assertFalse(targets("etc/target/saveconfig.json").path("block").has(MAIN + "-" + clone.getId()));
        assertFalse(Files.exists(Paths.get(ROOT, "dev/zvol", MAIN, clone.getId())));
    }

    @Test
    void treesSnapshotListsAndSizes() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        // Writes 1 MiB of zeros (1 << 20 = 1048576 bytes) before the snapshot is taken.
        Files.write(path(gi).resolve("data.dbf"), new byte[1 << 20]);
        Snapshot snapshot = snap(gi, "s1");
        Volume clone = create(snapshot.getId(), "CLONE", "c1");
        // The golden image is the first root and the clone its first child, both in the plain tree
        // and in the UI tree.
        assertEquals(clone.getId(), lvm.getVolumesTree(gi.getParentId(), admin).get(0).getChildren().get(0).getId());
        assertEquals(clone.getId(), lvm.getVolumesTreeUI(gi.getParentId(), admin).getVolumes().get(0).getChildren().get(0).getId());
        SrcDbIdListRequest srcDbs = new SrcDbIdListRequest();
        srcDbs.setSrcDbIds(List.of(gi.getParentId()));
        // The per-source-database tree puts the golden image one level deeper.
        assertEquals(clone.getId(), lvm.getVolumesTreesUI4SrcDb(srcDbs, admin).get(0).getChildren().get(0).getChildren().get(0).getId());
        assertEquals(List.of(snapshot.getId()), ids(lvm.getSnapshots(gi.getId())));
        assertEquals(List.of(snapshot.getId()), ids(lvm.getSnapshotsForUI(gi.getId(), admin)));
        // Right after the snapshot nothing has changed, so it holds "0B".
        assertEquals("0B", lvm.getSnapshotInfo(snapshot.getId(), admin).getSizeStr());
        Files.write(path(gi).resolve("data.dbf"), new byte[0]);
        // Truncating the file leaves the snapshot as the only holder of the 1 MiB, so its size
        // becomes "1M".
        assertEquals("1M", lvm.getSnapshotInfo(snapshot.getId(), admin).getSizeStr());
        // The total is read first, so whatever earlier tests created cancels out and only the 5000
        // added here counts.
        long total = lvm.getTotalGiVolumesSize();
        dao.updateVolumeWithDbSize(gi.getId(), 5000, null);
        assertEquals(total + 5000, lvm.getTotalGiVolumesSize());
    }

    @Test
    void shareAndUnshareASnapshotWithARole() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        Snapshot snapshot = snap(gi, "s1");
        Volume clone = create(snapshot.getId(), "CLONE", "c1");
        Role role = TestApp.get(APP, UserPermissionsService.class).createRole(
                new CreateRoleRequest(null, "r" + snapshot.getId(), null, List.of("user"), List.of(gi.getParentId()), null), admin);
        assertEquals(List.of(role.getId()), lvm.getRoles4Share(snapshot.getId(), admin).stream().map(Role::getId).collect(Collectors.toList()));
        ShareSnapshotRequest request = new ShareSnapshotRequest();
        request.setId(snapshot.getId());
        request.setRoles(List.of(role.getId()));
        lvm.shareSnapshot(request, admin);
        UserPermissionsDao permissions = TestApp.get(APP, UserPermissionsDao.class);
        assertEquals(List.of(snapshot.getId()), permissions.getRoleSharePermissions(role.getId()).stream()
                .map(RoleSharePermission::getSnapshotId).collect(Collectors.toList()));
        // Once the snapshot is shared, "user" sees the clone in the shared tree.
        assertEquals(clone.getId(), lvm.getSharedVolumesTree(gi.getParentId(), user).get(0).getChildren().get(0).getId());
        lvm.unshareSnapshot(snapshot.getId(), admin);
        // Unsharing removes every role permission for the snapshot.
        assertEquals(List.of(), permissions.getRoleSharePermissionsBySnapshot(snapshot.getId()));
    }

    @Test
    void resetNfsServerSharesAgainWhatIsShared() throws Exception {
        Volume nfs = gi("GI_LIVE", "NFS");
        // Removes every export from the file, including the golden image's.
        zfs("unshare -a");
        assertFalse(exports().contains(path(nfs).toString()));
        // resetNfsServer exports again the datasets the service has shared.
        lvm.resetNfsServer();
        assertTrue(exports().contains("\"" + path(nfs) + "\" 127.0.0.1(rw,no_root_squash)"), exports());
    }

    @Test
    void refusedWithTheCodesOwnMessages() throws Exception {
        Volume gi = gi("GI_RMAN", null);
        Snapshot snapshot = snap(gi, "s1");
        create(snapshot.getId(), "CLONE", "c1");
        // The messages must match exactly, including the trailing space of this one.
        refused("CLONE with the same name 'c1' already exists for this parent ", () -> create(snapshot.getId(), "CLONE", "c1"));
        refused("The parent snapshot with ID '99999999' was not found", () -> create("99999999", "CLONE", "c2"));
        refused("You do not have permission to create Volume",
                () -> lvm.createVolume(new Volume(null, snapshot.getId(), "CLONE", "c3", "", null, null, null, null), user, true));
        // The golden image's snapshot is the origin of clone "c1", so deleting the image is
        // refused.
        refused("The Volume 'gi' (id: " + gi.getId() + ") has snapshots with another volumes",
                () -> lvm.deleteVolumeInSeparateThread(gi.getId(), admin, true, true));
        refused("You do not have permission to delete this snapshot", () -> lvm.deleteSnapshotAsync(snap(gi, "s2").getId(),
                TestApp.login(APP, "user", "user"), false));

        LockManager locks = TestApp.get(APP, LockManager.class);
        // Holds a DELETE lock on the snapshot and a TAKE_SNAPSHOT lock on the golden image; both
        // are released in finally so later tests are not blocked.
        locks.lock("it-lock", new LockObject(new InternalResource(snapshot.getId()), null, new HashSet<>(Set.of(LockActionEnum.DELETE))));
        locks.lock("it-lock2", new LockObject(new InternalResource(gi.getId()), null, new HashSet<>(Set.of(LockActionEnum.TAKE_SNAPSHOT))));
        try {
            refused("The Snapshot 's1' (id: " + snapshot.getId() + ") is currently locked",
                    () -> lvm.deleteSnapshotAsync(snapshot.getId(), adminToken, false));
            refused("Can not take Snapshot. The parent Volume 'gi' (id: " + gi.getId() + ") is currently locked", () -> snap(gi, "s3"));
        } finally {
            locks.unLock("it-lock");
            locks.unLock("it-lock2");
        }

        // A threshold of 0 is reached by any pool, even an empty one, so the deep copy is refused.
        TestApp.get(APP, SettingsService.class).saveProperty(SettingsDao.POOLS_UTILIZATION_THRESHOLD, "0");
        try {
            CreateDeepCopyRequest request = new CreateDeepCopyRequest();
            request.setSnapshotId(snapshot.getId());
            request.setDstPoolId(SEC);
            request.setName("copy");
            refused("The pool '" + SEC + "' is 0% full, which reaches the critical utilization of 0%", () -> lvm.createDeepCopy(request, admin));
        } finally {
            // The threshold is set back to an empty value even if the assertion fails.
            TestApp.get(APP, SettingsService.class).saveProperty(SettingsDao.POOLS_UTILIZATION_THRESHOLD, "");
        }
    }

    private static String newId() {
        return TestApp.get(APP, SettingsService.class).getNewId();
    }

    /** A golden image of a new source database; its agent's port is closed, so agent calls fail at once. */
    private static Volume gi(String type, String storageType) throws Exception {
        return create(database(type, storageType), type, "gi");
    }

    private static String database(String type, String storageType) {
        // A fresh id makes the database name unique. Capacity 1 gives the 1 GiB zvol above, and
        // storageUser becomes the target's CHAP user id.
        String id = newId();
        SourceDatabase db = new SourceDatabase();
        db.setId(id);
        db.setAgentId("agent");
        db.setName("db" + id);
        db.setType(type);
        db.setStorageType(storageType);
        db.setCapacityGB(1);
        db.setStorageUser("chap");
        db.setStoragePassword("secret12");
        TestApp.get(APP, SrcAgentDao.class).addSourceDatabase(db);
        return id;
    }

    private static Volume create(String parentId, String type, String name) throws Exception {
        // This createVolume call returns a result holding "volume_id", and the row is then
        // reloaded from VolumeDao.
        return dao.getVolume(lvm.createVolume(new Volume(null, parentId, type, name, "", null, null, null, null), admin, true)
                .getResult().get("volume_id").asText());
    }

    private static Snapshot snap(Volume volume, String name) throws Exception {
        // Waits on the snapshot's worker thread, then finds the snapshot by its volume and name.
        // Snapshot names within one volume must therefore differ, as with a, b and c.
        lvm.createSnapshot(new Snapshot(null, volume.getId(), name, "", null), adminToken).getThread().join();
        return dao.getSnapshotByParentIdAndName(volume.getId(), name);
    }

    /** A snapshot without the agent calls of createSnapshot (a live golden image would ask its agent). */
    private static Snapshot syncSnap(Volume volume) {
        // Gives a fresh id up front, and the snapshot created is returned directly.
        return lvm.createSnapshotSync(new Snapshot(newId(), volume.getId(), "s1", "", null));
    }

    private static Volume deepCopy(Volume copy) {
        // createDeepCopy returns before the data is copied, so the first snapshot of the copy is
        // awaited and the row reloaded.
        waitFor(() -> !dao.getSnapshotsByParentId(copy.getId()).isEmpty());
        return dao.getVolume(copy.getId());
    }

    private static Path path(Volume volume) {
        // Makes the stored source path, which begins with a slash, relative to ROOT.
        return Paths.get(ROOT, volume.getSourcePath());
    }

    private static Path snapDir(Volume volume, Snapshot snapshot) {
        // Uses the part after "@" as the snapshot's directory name; for example, "it5m1/42@7"
        // gives .zfs/snapshot/7 under the dataset.
        return path(volume).resolve(".zfs/snapshot/" + snapshot.getSourcePath().split("@")[1]);
    }

    private static void write(Volume volume, String text) throws IOException {
        Files.writeString(path(volume).resolve("data.dbf"), text);
    }

    private static String read(Volume volume) throws IOException {
        return Files.readString(path(volume).resolve("data.dbf"));
    }

    private static String exports() throws IOException {
        // Reads the whole exports file on each call, so the file is never cached between steps.
        return Files.readString(Paths.get(ROOT, "etc/exports.d/zfs.exports"));
    }

    private static JsonNode targets(String file) throws IOException {
        return ServerApp.getObjectMapper().readTree(Paths.get(ROOT, file).toFile());
    }

    private static String zfs(String args) {
        // The output is trimmed so that a single value from "get -H" compares directly.
        return CommandLineExecutorUtils.executeCommandLine("zfs " + args, false).trim();
    }

    private static List<String> ids(List<? extends Snapshot> snapshots) {
        return snapshots.stream().map(Snapshot::getId).collect(Collectors.toList());
    }

    private static void refused(String message, Executable call) {
        // Accepts any Exception but requires the exact message.
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 300 times every 100 ms, about 30 s in all.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checks once more at the end, so a timeout fails the test instead of returning silently.
        assertTrue(condition.getAsBoolean());
    }
}
