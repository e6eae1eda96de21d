/*
 * Checks how the state of an external masking run, served by a stub started as a child process,
 * decides whether a VDB volume may be rolled back and what the server reports as its masking
 * process. The stub is started once before all tests, and its port is read from its output. Each
 * test first rewrites the shared masking settings through useMaskingServer. It then creates a
 * failed VDB volume with a masking record through vdbWithMaskingRecord and sets the run's status
 * and phase directly on the stub with setRun before calling into the server. Settings persist in
 * the app between tests, so each test must set them again rather than rely on the previous test.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.MaskingProcess;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import kong.unirest.Unirest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;

/** Runs against stubs/masking on this machine; testMode keeps the rollback off the storage pool. */
@ExtendWith(DropwizardExtensionsSupport.class)
class MaskingServiceIT {

    /**
     * One server instance, shared by every test in the class and started by the Dropwizard
     * extension.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create(ConfigOverride.config("testMode", "true"));
    private static Process maskingServer;
    /**
     * The port the stub reported; it is both written into the settings and used by setRun to talk
     * to the stub directly.
     */
    private static int port;

    @BeforeAll
    static void startMaskingServer() throws Exception {
        // The port argument 0 leaves the choice of port to the stub. The next line expects the
        // stub's first output line to be that port, and readLine blocks until the line arrives; if
        // the stub exits first, readLine gives null and trim throws.
        maskingServer = new ProcessBuilder("masking", "0", "--auth", "mask:secret").start();
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(maskingServer.getInputStream())).readLine().trim());
    }

    @AfterAll
    static void stopMaskingServer() {
        // The stub is only signalled, not waited for.
        maskingServer.destroy();
    }

    /**
     * Writes all six masking settings every time, so a test can switch masking off or aim it at
     * another port, such as the closed one in failsWhenTheMaskingServerIsDown. The password goes
     * in through EncryptionService rather than as plain text.
     */
    private static void useMaskingServer(boolean active, int serverPort) {
        SettingsService settings = TestApp.get(APP, SettingsService.class);
        settings.saveProperty(SettingsDao.MASKING_IS_ACTIVE, String.valueOf(active));
        settings.saveProperty(SettingsDao.MASKING_HOST, "127.0.0.1");
        settings.saveProperty(SettingsDao.MASKING_PORT, String.valueOf(serverPort));
        settings.saveProperty(SettingsDao.MASKING_POLICY_ID, "policy-1");
        settings.saveProperty(SettingsDao.MASKING_USERNAME, "mask");
        settings.saveProperty(SettingsDao.MASKING_PASSWORD, EncryptionService.encryptDbValueWithBackwardCompatibility("secret"));
    }

    /** A failed VDB volume with one snapshot and a masking record (pid id-run); returns the volume id. */
    private static String vdbWithMaskingRecord(String id) {
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        // The volume's data path is main_pool/<id>, and the snapshot path below extends it with
        // @<id>-s.
        Volume volume = new Volume(id, "gi-snap", "VDB", id, null, null, "main_pool/" + id, null, 1);
        volume.setFailed(true);
        volumeDao.addVolume(volume);
        // For id "mask-rb", this gives snapshot "mask-rb-s", which is the snapshot the rollback
        // test targets.
        volumeDao.addSnapshot(new Snapshot(id + "-s", id, id + "-s", "", "main_pool/" + id + "@" + id + "-s"));
        volumeDao.addVdb(new Vdb(id + "-vdb", id, id, null, null, "dst-1", "ORCL", 1521));
        // The run pid <id>-run is the key that setRun uses on the stub; for "mask-rb" the test
        // sets "mask-rb-run".
        volumeDao.addVdbMaskingInfo(new VdbMaskingInfo(id + "-vdb", "endpoint-1", "model-1", "policy-1", id + "-run", null));
        return id;
    }

    /**
     * A null phase is sent as a JSON null rather than a quoted string: setRun("x", "COMPLETED",
     * null) sends {"status":"COMPLETED","phase":null}. The response is discarded, so a rejected
     * update only shows up in the later assertions.
     */
    private static void setRun(String pid, String status, String phase) {
        Unirest.put("http://127.0.0.1:" + port + "/api/processes/" + pid).basicAuth("mask", "secret")
                .body("{\"status\":\"" + status + "\",\"phase\":" + (phase == null ? "null" : "\"" + phase + "\"") + "}").asEmpty();
    }

    @Test
    void runInProgressOrFailedBlocksRollbackFinishedOrAbsentDoesNot() throws Throwable {
        useMaskingServer(true, port);
        LvmService lvmService = TestApp.get(APP, LvmService.class);
        String volumeId = vdbWithMaskingRecord("mask-rb");
        // The same rollback is wrapped once so it can be attempted under each run state in turn.
        Executable rollback = () -> lvmService.rollbackVolumeToSnapshot(volumeId, volumeId + "-s", null, "", false);
        setRun("mask-rb-run", "IN_PROGRESS", "SCANNING");
        assertEquals("The masking process is in progress", assertThrows(AccServerException.class, rollback).getMessage());
        setRun("mask-rb-run", "ERROR", "MASKING");
        assertEquals("The masking process finished with an error", assertThrows(AccServerException.class, rollback).getMessage());
        // Only after the run reaches COMPLETED does the same rollback go through without an
        // exception.
        setRun("mask-rb-run", "COMPLETED", null);
        rollback.execute();
        // This VDB's run pid was never set on the stub, and the rollback still succeeds.
        String noRunId = vdbWithMaskingRecord("mask-norun");
        lvmService.rollbackVolumeToSnapshot(noRunId, noRunId + "-s", null, "", false);
    }

    @Test
    void noneWithoutRecordOrWhenMaskingIsOff() {
        MaskingService maskingService = TestApp.get(APP, MaskingService.class);
        useMaskingServer(true, port);
        vdbWithMaskingRecord("mask-off");
        setRun("mask-off-run", "IN_PROGRESS", "MASKING");
        // While masking is active and a record exists, the stub's status and phase come back as an
        // equal MaskingProcess.
        assertEquals(new MaskingProcess(MaskingStatus.IN_PROGRESS, MaskingPhase.MASKING), maskingService.getMaskingProcess("mask-off-vdb"));
        assertNull(maskingService.getMaskingProcess("no-record-vdb"));
        // With masking switched off, the same VDB yields null even though the stub still holds a
        // run for it.
        useMaskingServer(false, port);
        assertNull(maskingService.getMaskingProcess("mask-off-vdb"));
    }

    @Test
    void failsWhenTheMaskingServerIsDown() throws Exception {
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useMaskingServer(true, closedPort);
        vdbWithMaskingRecord("mask-down");
        // The error names the VDB and the URL built from the configured host and port, which is
        // why the message prefix is compared.
        assertTrue(assertThrows(AccServerException.class, () -> TestApp.get(APP, MaskingService.class).getMaskingProcess("mask-down-vdb"))
                .getMessage().startsWith("Can not get the masking process of VDB 'mask-down-vdb' from 'http://127.0.0.1:" + closedPort));
    }
}
