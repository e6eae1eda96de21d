/*
 * Tests InfoService's read-out on a chain of records built once: a source database on agent "a1",
 * its golden image volume, a snapshot of it, a clone from the snapshot, and a VDB on the clone
 * hosted by a destination Oracle home. Results are arrays of sections, each a caption with
 * label/value rows. section() flattens one caption into a map, and data() builds the same shape
 * for saving. The two mirroring logs get fixed update times, so the newer one is the failure and
 * the older one the last success. Other tests save and delete stored ObjectInfo of both InfoType
 * kinds, each under its own object id.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.DstAgentDao;
import com.valnetra.server.dao.LogDao;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.ObjectInfo;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * InfoService on records made for it: live GI "gi" of source database "src" (agent "agent-one", a mirroring
 * log), its snapshot "snap", the clone "clone" made from it, and VDB "vdb" on the clone.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class InfoServiceIT {

    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();
    /**
     * The server's own mapper, so the JSON built here compares equal with what InfoService stores
     * and returns.
     */
    private static final ObjectMapper MAPPER = ServerApp.getObjectMapper();

    private static InfoService info;

    @BeforeAll
    static void records() {
        info = TestApp.get(APP, InfoService.class);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // "agent-one" is the name expected under "Agent's name" in the golden image's connection
        // section.
        TestApp.get(APP, SrcAgentDao.class).addAgent(new GiAgent("a1", "localhost", 9101, "HTTP", new AgentOS(), "", "agent-one", null, null, new AgentProperties()));
        SourceDatabase src = new SourceDatabase();
        src.setId("src");
        src.setAgentId("a1");
        src.setName("orcl");
        src.setType("GI_LIVE");
        src.setDbPort(1521);
        src.setDbUser("sys");
        src.setDbPassword("pass");
        src.setDbService("ORCL");
        src.setMirrorStatus("MIRRORED");
        // A schedule of count 2 and interval HOURS is expected back as "2 hours" under "Snapshot
        // interval".
        src.setRefreshSchedule(MAPPER.createObjectNode().put("count", 2).put("interval", "HOURS"));
        TestApp.get(APP, SrcAgentDao.class).addSourceDatabase(src);
        VolumeDao volumes = TestApp.get(APP, VolumeDao.class);
        // Activation of 60_000 ms reads as "00:01:00". The clone below takes 120_000 ms, which the
        // VDB reports as "00:02:00".
        volumes.addVolume(volume("gi", "src", "GI_LIVE", now, 60_000));
        volumes.addSnapshot(new Snapshot("snap", "gi", "snap-one", null, "main_pool/gi@snap"));
        volumes.addVolume(volume("clone", "snap", "CLONE", now, 120_000));
        TestApp.get(APP, DstAgentDao.class).addAgent(new DstAgent("d1", "localhost", 9102, "HTTP", new AgentOS(), "", "dst", null, null, new AgentProperties()));
        TestApp.get(APP, DstAgentDao.class).addDstDbHome(new DstDBHome("h1", "d1", VdbType.ORACLE, "sys", "x", "/u01/home", "oracle",
                1521, "home", null, null, null, null, null, null, null, null));
        // The VDB's target is "t1". With the clone mounted at /mnt/x/base, the expected Target
        // path is /mnt/x/t1.
        volumes.addVdb(new Vdb("vdb", "clone", "vdb-one", null, now, "h1", "CLN1", 1522, "t1", null));
        LogDao logs = TestApp.get(APP, LogDao.class);
        // l1 is OK and l2 is FAIL. The updates below set l2's time after l1's, so the latest
        // status reads Failed while the latest successful time is l1's, printed in Timestamp's
        // toString form with a trailing ".0".
        logs.addLogHistory(new LogHistory("l1", "gi", "Mirror", "Mirroring Info", LogStatusEnum.OK, null, null, null, "ok"));
        logs.addLogHistory(new LogHistory("l2", "gi", "Mirror", "Mirroring Info", LogStatusEnum.FAIL, null, null, null, "fail"));
        TestApp.get(APP, Jdbi.class).useHandle(h -> {
            h.execute("UPDATE log_history SET updated_at = TIMESTAMP '2026-01-01 10:00:00' WHERE id = 'l1'");
            h.execute("UPDATE log_history SET updated_at = TIMESTAMP '2026-01-02 10:00:00' WHERE id = 'l2'");
        });
        // Mirroring is switched on so the golden image gets a Mirroring Info section.
        TestApp.get(APP, SettingsService.class).saveProperty(SettingsDao.MIRRORING_ENABLED, "1");
    }

    /**
     * Name is id + "-one" and storage path is main_pool/<id>. Activation runs from 1000 to 1000 +
     * activationMs, so the reported execution time is just activationMs.
     */
    private static Volume volume(String id, String parent, String type, Timestamp createdAt, long activationMs) {
        Volume v = new Volume(id, parent, type, id + "-one", "about " + id, null, "main_pool/" + id, "/mnt/x/base", null);
        v.setCreatedAt(createdAt);
        v.setStartActivationTime(1000);
        v.setEndActivationTime(1000 + activationMs);
        return v;
    }

    /**
     * Rows of every section with that caption go into one map, in order. A missing caption gives
     * an empty map, which is how the VDB test shows it has no mirroring section.
     */
    private static Map<String, String> section(ArrayNode result, String caption) {
        Map<String, String> rows = new LinkedHashMap<>();
        for (JsonNode s : result) {
            if (caption.equals(s.get("caption").asText())) {
                s.get("data").forEach(r -> rows.put(r.get("label").asText(), r.get("value").asText()));
            }
        }
        return rows;
    }

    /**
     * Arguments alternate label and value, so an even count is needed. The sections array holds
     * one inner array containing the captioned object, not the object itself.
     */
    private static ArrayNode data(String caption, String... labelValues) throws Exception {
        ArrayNode rows = MAPPER.createArrayNode();
        for (int i = 0; i < labelValues.length; i += 2) {
            rows.addObject().put("label", labelValues[i]).put("value", labelValues[i + 1]);
        }
        ArrayNode sections = MAPPER.createArrayNode();
        sections.addArray().addObject().put("caption", caption).set("data", rows);
        return sections;
    }

    @Test
    void infoOfAGoldenImageHasVolumeConnectionAndMirroringSections() {
        ArrayNode result = info.getInfoByObjectId("gi");
        Map<String, String> volume = section(result, "Volume Info");
        assertEquals("gi-one", volume.get("Name"));
        assertEquals("2 hours", volume.get("Snapshot interval"));
        assertEquals("00:01:00", volume.get("Overall execution time"));
        assertEquals("main_pool/gi", volume.get("Storage path"));
        // The golden image's password is masked as "****" here, while grabConnectionInformation
        // below returns the stored one.
        assertEquals(Map.of("Agent's name", "agent-one", "Host", "localhost", "Port", "1521", "Service", "ORCL",
                "Username", "sys", "Password", "****"), section(result, "Connection Info"));
        assertEquals(Map.of("Latest Mirroring Status", "Failed", "Latest Successful Mirroring Time", "2026-01-01 10:00:00.0"),
                section(result, "Mirroring Info"));
    }

    @Test
    void infoOfAVdbTakesTimesFromItsVolumeAndConnectionFromStoredInfo() throws Exception {
        // Stored connection info for the VDB. The test expects the result to show CLN1 as Service,
        // the home's /u01/home as ORACLE_HOME and "system" as Username, not the stored "sys".
        info.saveObjectInfo("vdb", data("Connection Info", "Agent's name", "dst", "Host", "dsthost", "Port", "1522",
                "SID", "CLN1", "User", "sys", "Password", "pw"), InfoType.EXTRA_INFO);
        ArrayNode result = info.getInfoByObjectId("vdb");
        Map<String, String> volume = section(result, "Volume Info");
        assertEquals("vdb-one", volume.get("Name"));
        assertEquals("snap-one", volume.get("Snapshot"));
        assertEquals("00:02:00", volume.get("Overall execution time"));
        assertEquals("/mnt/x/t1", volume.get("Target path"));
        // "From snapshot" holds JSON text whose snapshotId is the parent snapshot of the VDB's
        // clone.
        assertEquals("snap", MAPPER.readTree(volume.get("From snapshot")).get("snapshotId").asText());
        assertEquals("Yes", volume.get("Clean on failure"));
        Map<String, String> connection = section(result, "Connection Info");
        assertEquals("CLN1", connection.get("Service"));
        assertEquals("/u01/home", connection.get("ORACLE_HOME"));
        assertEquals("system", connection.get("Username"));
        assertTrue(section(result, "Mirroring Info").isEmpty());
    }

    @Test
    void unknownObjectIdGivesNull() {
        // An unknown id gives null from all three lookups, not an empty result.
        assertNull(info.getInfoByObjectId("nope"));
        assertNull(info.getLogInfoByObjectId("nope"));
        assertNull(info.getInfoById("nope"));
    }

    @Test
    void connectionInformationComesFromSourceDatabaseAndAgent() {
        DatabaseConnectionDetails details = info.grabConnectionInformation(TestApp.get(APP, VolumeDao.class).getVolume("gi"));
        assertEquals("agent-one", details.getAgentsName());
        assertEquals("localhost", details.getHost());
        assertEquals(1521, details.getPort());
        assertEquals("pass", details.getPassword());
        assertEquals("ORCL", details.getService());
    }

    @Test
    void savedInfoIsReadByIdAndLogByObjectId() throws Exception {
        ArrayNode ext = data("Connection Info", "Host", "h");
        ObjectInfo saved = info.saveObjectInfo("obj", ext, InfoType.EXTRA_INFO);
        // saveObjectInfo assigns an 8-character id, and reading by that id returns the same data.
        assertEquals(8, saved.getId().length());
        assertEquals(ext, info.getInfoById(saved.getId()).getData());
        // An ObjectInfo with a null id is given one on save. The log lookup returns the value of
        // the "Result" row, here "done".
        ObjectInfo log = info.saveObjectInfo(new ObjectInfo(null, "obj", data("Log", "Start", "t0", "Result", "done")), InfoType.LOG_INFO);
        assertEquals(8, log.getId().length());
        assertEquals("done", info.getLogInfoByObjectId("obj"));
    }

    @Test
    void deleteRemovesOnlyTheGivenKind() throws Exception {
        String id = info.saveObjectInfo("del", data("Connection Info", "Host", "h"), InfoType.EXTRA_INFO).getId();
        info.saveObjectInfo("del", data("Log", "Start", "t0", "Result", "done"), InfoType.LOG_INFO);
        // Deleting the EXTRA_INFO kind leaves the LOG_INFO row for the same object in place until
        // it is deleted by its own kind.
        info.deleteObjectInfo("del", InfoType.EXTRA_INFO);
        assertNull(info.getInfoById(id));
        assertEquals("done", info.getLogInfoByObjectId("del"));
        info.deleteObjectInfo("del", InfoType.LOG_INFO);
        assertNull(info.getLogInfoByObjectId("del"));
    }
}
