/*
 * Integration tests that start the whole server once per class on a fresh H2 file and check the
 * schema, upgrade properties, DAO column handling and the recursive volume query. Most tests share
 * that one database, so each uses its own ids. The last test builds a throwaway jar of upgrade
 * scripts and runs the upgrade method through a separate class loader against a private in-memory
 * database.
 */
package com.valnetra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(DropwizardExtensionsSupport.class)
class ServerAppIT {

    /**
     * The extension finds this static field, starts the app before the first test and keeps it
     * running for every test in the class.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();

    private Jdbi jdbi() {
        return TestApp.get(APP, Jdbi.class);
    }

    @Test
    void startCreatesTablesRunsUpgradeAndAnswersHttp() {
        // H2 upper-cases unquoted names, hence schema 'PUBLIC' and LOWER(table_name) for comparing
        // with the lower-case list.
        List<String> tables = jdbi().withHandle(h -> h.createQuery(
                "SELECT LOWER(table_name) FROM information_schema.tables WHERE table_schema = 'PUBLIC'").mapTo(String.class).list());
        assertTrue(tables.containsAll(List.of("properties", "gi_agents", "src_databases", "dst_agents", "dst_databases",
                "volumes", "snapshots", "vdbs", "log_history", "users", "roles", "roles_users", "roles_volumes",
                "roles_srcdbs", "roles_shares", "object_info", "object_log")), tables.toString());
        assertEquals("1.0", jdbi().withHandle(h -> h.createQuery("SELECT value FROM properties WHERE name = 'db_version'")
                .mapTo(String.class).one()));
        assertEquals("1800", jdbi().withHandle(h -> h.createQuery("SELECT value FROM properties WHERE name = 'start_VDB_duration_sec'")
                .mapTo(String.class).one()));
        // A non-null token shows the default admin account exists and the HTTP stack answers.
        assertNotNull(TestApp.login(APP, "admin", "admin"));
    }

    @Test
    void jsonColumnRoundTrips() {
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        Volume volume = new Volume("json-vol", "src-1", "GI_LIVE", "json", null, null, "main_pool/json-vol", null, 1);
        ObjectNode schedule = ServerApp.getObjectMapper().createObjectNode().put("interval", "DAYS").put("count", 2);
        volume.setRefreshSchedule(schedule);
        volumeDao.addVolume(volume);
        // ObjectNode.equals compares contents, so this passes only if the column gives back the
        // same fields and values.
        assertEquals(schedule, volumeDao.getVolume("json-vol").getRefreshSchedule());
    }

    @Test
    void passwordColumnsAreStoredEncryptedAndReadPlain() {
        SrcAgentDao srcAgentDao = TestApp.get(APP, SrcAgentDao.class);
        srcAgentDao.addAgent(new GiAgent("agent-1", "localhost", 9101, "HTTP", new AgentOS(), "", "a1", null, null, new AgentProperties()));
        SourceDatabase db = new SourceDatabase();
        db.setId("srcdb-1");
        db.setAgentId("agent-1");
        db.setName("orcl");
        db.setType("GI_LIVE");
        db.setDbPassword("s3cret");
        srcAgentDao.addSourceDatabase(db);
        // Reads the raw column through SQL, bypassing the DAO, so this value is what is actually
        // stored.
        String stored = jdbi().withHandle(h -> h.createQuery("SELECT db_password FROM src_databases WHERE id = 'srcdb-1'")
                .mapTo(String.class).one());
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", srcAgentDao.getSourceDatabase("srcdb-1").getDbPassword());
    }

    @Test
    void deletingAVolumeRemovesItsRoleGrants() {
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        volumeDao.addVolume(new Volume("trg-vol", "src-1", "GI_LIVE", "trg", null, null, "main_pool/trg-vol", null, 1));
        // The grant row is inserted with plain SQL, so only the delete path can have removed it.
        jdbi().useHandle(h -> h.execute("INSERT INTO roles_volumes (role_id, volume_id) VALUES ('r1', 'trg-vol')"));
        volumeDao.deleteVolume("trg-vol");
        assertEquals(0, (int) jdbi().withHandle(h -> h.createQuery("SELECT COUNT(*) FROM roles_volumes WHERE volume_id = 'trg-vol'")
                .mapTo(Integer.class).one()));
    }

    @Test
    void volumeQueriesFollowSnapshotsAndKeepOtherParameters() {
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        // Builds a chain tree-src -> tree-gi -> snapshot s1 -> clone c1 -> snapshot s2 -> clone
        // c2, linking each volume through its second constructor argument.
        volumeDao.addVolume(new Volume("tree-gi", "tree-src", "GI_LIVE", "gi", null, null, "main_pool/tree-gi", null, 1));
        volumeDao.addSnapshot(new Snapshot("tree-s1", "tree-gi", "s1", null, "main_pool/tree-gi@s1"));
        volumeDao.addVolume(new Volume("tree-c1", "tree-s1", "CLONE", "c1", null, null, "main_pool/tree-c1", null, 1));
        volumeDao.addSnapshot(new Snapshot("tree-s2", "tree-c1", "s2", null, "main_pool/tree-c1@s2"));
        volumeDao.addVolume(new Volume("tree-c2", "tree-s2", "CLONE", "c2", null, null, "main_pool/tree-c2", null, 1));
        // The list holds all three volumes, parent before child, so the query follows
        // volume-snapshot-volume links to any depth from the source id.
        assertEquals(List.of("tree-gi", "tree-c1", "tree-c2"),
                volumeDao.getChildrenVolumes("tree-src").stream().map(Volume::getId).collect(Collectors.toList()));

        volumeDao.addAdvancedParameter(new VolumeAdvancedParameter("tree-gi", "a", "1"));
        volumeDao.addAdvancedParameter(new VolumeAdvancedParameter("tree-gi", "b", "2"));
        // Updating "a" replaces its value while "b" stays; the result is sorted because the DAO's
        // order is not part of the check.
        volumeDao.updateAdvancedParameter(new VolumeAdvancedParameter("tree-gi", "a", "3"));
        assertEquals(List.of("a=3", "b=2"), volumeDao.getVolumeAdvancedParameters("tree-gi").stream()
                .map(p -> p.getName() + "=" + p.getValue()).sorted().collect(Collectors.toList()));
    }

    /** Runs the upgrade from a jar whose version folder fails in its second script. */
    @Test
    void upgradeFolderThatFailsHalfwayIsNotMarkedApplied(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("upgrade.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Directory entries are written too, with empty content, so the folder H2_UPGRADE/9.0
            // exists as a resource. Script 1 succeeds and script 2 fails on a missing table.
            for (String[] entry : new String[][] {{"H2_UPGRADE/", ""}, {"H2_UPGRADE/9.0/", ""},
                    {"H2_UPGRADE/9.0/1.sql", "CREATE TABLE first_script (id INT);"}, {"H2_UPGRADE/9.0/2.sql", "INSERT INTO no_such_table VALUES (1);"}}) {
                out.putNextEntry(new JarEntry(entry[0]));
                out.write(entry[1].getBytes());
            }
        }
        // The location of the server's own classes, put second on the new loader's path.
        URL appJar = ServerApp.class.getProtectionDomain().getCodeSource().getLocation();
        // Server classes are loaded child-first from this loader's URLs, so this loader's copy of
        // the upgrade class reads its scripts from the test jar. All other classes, Jdbi included,
        // come from the parent, so the Jdbi passed in is the type the method expects.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL(), appJar}, ServerApp.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.valnetra.server.")) {
                    return super.loadClass(name, resolve);
                }
                // Takes the loading lock and reuses a class already defined here, since defining
                // the same name twice in one loader fails with LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            @Override
            public URL getResource(String name) {
                // Looks only in this loader's own URLs, test jar first, so the parent's H2_UPGRADE
                // folder is never seen.
                return findResource(name);
            }
        }) {
            // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between handles;
            // NON_KEYWORDS=VALUE lets a column be named value.
            Jdbi db = Jdbi.create("jdbc:h2:mem:upgrade;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
            // The properties table starts empty; any db_version row found afterwards was written
            // by the upgrade run.
            db.useHandle(h -> h.execute("CREATE TABLE properties (name VARCHAR(50), value VARCHAR)"));
            // Reflection is needed because the class must come from the new loader, and
            // setAccessible because the method is not public; invoke(null, …) works because it is
            // static.
            Method upgrade = loader.loadClass(H2UpgradeExecuteProcessor.class.getName()).getDeclaredMethod("executeH2DatabaseUpgradingScripts", Jdbi.class);
            upgrade.setAccessible(true);
            // The upgrade's own exception reaches the test wrapped in InvocationTargetException.
            assertThrows(InvocationTargetException.class, () -> upgrade.invoke(null, db));
            // "0" rather than "9.0" shows that a folder whose second script failed was not
            // recorded as applied.
            assertEquals("0", db.withHandle(h -> h.createQuery("SELECT value FROM properties WHERE name = 'db_version'")
                    .mapTo(String.class).one()));
        }
    }
}
