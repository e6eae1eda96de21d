/*
 * Checks that deleting a VDB volume through LvmService removes that volume's exporter container
 * and no other. The server's first pool gets a name made fresh for this run. The test creates that
 * pool as a folder under ZFS_STUB_ROOT, and the folder is removed after all tests. The dataset is
 * made with the zfs command, the containers with docker, and the volume and VDB rows through
 * VolumeDao. The delete therefore meets command state and stored records together.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.utils.CommandLineExecutorUtils;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Runs on stubs/docker (containers kept in the working directory) and stubs/zfs (a pool of its own under $ZFS_STUB_ROOT). */
@ExtendWith(DropwizardExtensionsSupport.class)
class DockerServiceIT {

    static final String ROOT = System.getenv().getOrDefault("ZFS_STUB_ROOT", "/");
    /**
     * "it8m" plus six random digits keeps runs apart. The same name is set as pools[0].name and
     * used for the folder removed in removePool.
     */
    static final String POOL = "it8m" + RandomStringUtils.randomNumeric(6);
    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create(ConfigOverride.config("pools[0].name", POOL));

    @AfterAll
    static void removePool() {
        FileUtils.deleteQuietly(Paths.get(ROOT, POOL).toFile());
    }

    private static List<String> run(String command) {
        // Splits the command's output into lines so container names can be checked by exact match.
        return List.of(CommandLineExecutorUtils.executeCommandLine(command, false).split("\n"));
    }

    @Test
    void deletingAVdbVolumeRemovesItsExporterOnly() throws Exception {
        Files.createDirectories(Paths.get(ROOT, POOL));
        String id = RandomStringUtils.randomNumeric(8);
        run("zfs create " + POOL + "/" + id);
        // The source path is the dataset name under the pool with a leading slash, matching what
        // the zfs create above made.
        Volume volume = new Volume(id, "gi-snapshot", "VDB", "vdb" + id, null, null, "/" + POOL + "/" + id, null, 1);
        volume.setFailed(true);
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        volumeDao.addVolume(volume);
        volumeDao.addVdb(new Vdb(id + "-vdb", id, "vdb" + id, null, null, "dst-1", "ORCL", 1521));
        run("docker run -d --name db-exporter-" + id + " db-exporter");
        // The second container's name starts with the first's full name, so the assertions prove
        // the delete matches the exact name db-exporter-<id>, not a prefix.
        run("docker run -d --name db-exporter-" + id + "x db-exporter");
        AuthenticationService auth = TestApp.get(APP, AuthenticationService.class);
        // The delete runs on its own thread; join waits for it, so the assertions below see the
        // finished job.
        TestApp.get(APP, LvmService.class).deleteVolumeInSeparateThread(id, auth.getAuthInfo(TestApp.login(APP, "admin", "admin")), false, false).join();
        assertNull(volumeDao.getVolume(id));
        List<String> names = run("docker ps -a --format '{{.Names}}'");
        assertFalse(names.contains("db-exporter-" + id), names.toString());
        assertTrue(names.contains("db-exporter-" + id + "x"), names.toString());
        // No container carries this name, so the test also requires deleting a missing exporter to
        // return without throwing.
        TestApp.get(APP, DockerService.class).deleteDbExporter(id + "y");
    }
}
