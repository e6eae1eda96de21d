package com.valnetra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.List;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DropwizardExtensionsSupport.class)
class ServerAppIT {

    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();

    private Jdbi jdbi() {
        return TestApp.get(APP, Jdbi.class);
    }

    @Test
    void startCreatesTablesRunsUpgradeAndAnswersHttp() {
        List<String> tables = jdbi().withHandle(h -> h.createQuery(
                "SELECT LOWER(table_name) FROM information_schema.tables WHERE table_schema = 'PUBLIC'").mapTo(String.class).list());
        assertTrue(tables.containsAll(List.of("properties", "gi_agents", "src_databases", "dst_agents", "dst_databases",
                "volumes", "snapshots", "vdbs", "log_history", "users", "roles", "roles_users", "roles_volumes",
                "roles_srcdbs", "roles_shares", "object_info", "object_log")), tables.toString());
        assertEquals("1.0", jdbi().withHandle(h -> h.createQuery("SELECT value FROM properties WHERE name = 'db_version'")
                .mapTo(String.class).one()));
        assertEquals("1800", jdbi().withHandle(h -> h.createQuery("SELECT value FROM properties WHERE name = 'start_VDB_duration_sec'")
                .mapTo(String.class).one()));
        assertNotNull(TestApp.login(APP, "admin", "admin"));
    }

    @Test
    void jsonColumnRoundTrips() {
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        Volume volume = new Volume("json-vol", "src-1", "GI_LIVE", "json", null, null, "main_pool/json-vol", null, 1);
        ObjectNode schedule = ServerApp.getObjectMapper().createObjectNode().put("interval", "DAYS").put("count", 2);
        volume.setRefreshSchedule(schedule);
        volumeDao.addVolume(volume);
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
        String stored = jdbi().withHandle(h -> h.createQuery("SELECT db_password FROM src_databases WHERE id = 'srcdb-1'")
                .mapTo(String.class).one());
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", srcAgentDao.getSourceDatabase("srcdb-1").getDbPassword());
    }

    @Test
    void deletingAVolumeRemovesItsRoleGrants() {
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        volumeDao.addVolume(new Volume("trg-vol", "src-1", "GI_LIVE", "trg", null, null, "main_pool/trg-vol", null, 1));
        jdbi().useHandle(h -> h.execute("INSERT INTO roles_volumes (role_id, volume_id) VALUES ('r1', 'trg-vol')"));
        volumeDao.deleteVolume("trg-vol");
        assertEquals(0, (int) jdbi().withHandle(h -> h.createQuery("SELECT COUNT(*) FROM roles_volumes WHERE volume_id = 'trg-vol'")
                .mapTo(Integer.class).one()));
    }
}
