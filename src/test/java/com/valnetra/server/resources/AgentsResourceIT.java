/*
 * HTTP integration tests of source agents and source databases, run against one app started for
 * the class, with request bodies shaped like those a mirroring master sends. Small helpers log in,
 * send JSON and assert a 200 on create, returning the new id. The tests cover reading back mirror
 * fields, updates that send back a read body, the status codes of refused requests, and deletes
 * blocked by a volume that uses the database.
 */
package com.valnetra.server.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.Volume;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Agents (v1/agents) and source databases (v1/databases) over HTTP, in the bodies a mirroring master sends. */
@ExtendWith(DropwizardExtensionsSupport.class)
class AgentsResourceIT {

    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();

    private static String admin() {
        // Logs in again on every call, so each request carries a fresh token.
        return TestApp.login(APP, "admin", "admin");
    }

    private static Response send(String method, String path, Object body) {
        // A null body sends the request without any entity, as DELETE needs.
        return TestApp.call(APP, path, admin()).method(method, body == null ? null : Entity.json(body));
    }

    private static Map<String, Object> agent(String host, int port) {
        // Wrapped in HashMap because Map.of is immutable and tests add or replace fields.
        return new HashMap<>(Map.of("name", "Mirror agent", "host", host, "protocol", "http", "port", port, "os", Map.of("OS_NAME", "LINUX")));
    }

    private static String create(String path, Map<String, Object> body) {
        Response response = send("POST", path, body);
        assertEquals(200, response.getStatus());
        return (String) response.readEntity(Map.class).get("id");
    }

    private static Map<String, Object> database(String agentId, String name) {
        return new HashMap<>(Map.of("agentId", agentId, "name", name, "type", "GI_LIVE", "dbSid", name, "dbPort", 1521));
    }

    @Test
    void registerAnAgentAndASourceDatabase() {
        Map<String, Object> body = agent("db1.example.com", 9001);
        body.put("mirrorStatus", "MIRROR");
        String agentId = create("v1/agents/source_agent", body);
        Map<String, Object> db = database(agentId, "orcl");
        db.putAll(Map.of("mirrorStatus", "MIRRORED", "force", true, "isCopyOnlyBackup", true, "oraclePdbs", List.of(Map.of("name", "PDB1")),
                "mirrorParameters", Map.of("poolName", "main_pool", "tdeId", "t1", "volumeId", "m1", "snapshotId", "s1", "dbSize", 42)));
        String dbId = create("v1/databases/src_db", db);

        Map<?, ?> read = TestApp.call(APP, "v1/databases/src_db/" + dbId, admin()).get(Map.class);
        // Field names differ between request and response: isCopyOnlyBackup comes back as
        // copyOnlyBackup and oraclePdbs as oraclePdbParameters.
        assertEquals(List.of("orcl", "MIRRORED", true, List.of(Map.of("name", "PDB1")), "m1"), List.of(read.get("dbSid"), read.get("mirrorStatus"),
                read.get("copyOnlyBackup"), read.get("oraclePdbParameters"), ((Map<?, ?>) read.get("mirrorParameters")).get("volumeId")));
        List<?> ofAgent = TestApp.call(APP, "v1/databases/src_dbs/" + agentId, admin()).get(List.class);
        assertEquals(dbId, ((Map<?, ?>) ofAgent.get(0)).get("id"));
        // what a source-agent listing shows is issue 7's: agents with a mirror status are left out of it
        String plain = create("v1/agents/source_agent", agent("db2.example.com", 9001));
        // The listing is fetched as the non-admin "user", and the agent without a mirror status
        // must be in it.
        List<?> agents = TestApp.call(APP, "v1/agents/source_agents", TestApp.login(APP, "user", "user")).get(List.class);
        assertTrue(agents.stream().anyMatch(a -> plain.equals(((Map<?, ?>) a).get("id"))), agents.toString());
    }

    @Test
    void updatesTakeBackWhatWasRead() {
        Map<String, Object> body = agent("db3.example.com", 9001);
        String agentId = create("v1/agents/source_agent", body);
        // Sending the id turns the same body into an update that renames the agent and moves it to
        // port 9002.
        body.putAll(Map.of("id", agentId, "name", "renamed", "port", 9002));
        assertEquals(200, send("PUT", "v1/agents/source_agent", body).getStatus());
        Map<String, Object> db = database(agentId, "pgdb");
        db.put("mirrorStatus", "MIRRORED");
        String dbId = create("v1/databases/src_db", db);

        Map<String, Object> read = TestApp.call(APP, "v1/databases/src_db/" + dbId, admin()).get(Map.class);
        read.put("mirrorStatus", null);
        read.put("description", "kept");
        // The body is the one just read, with mirrorStatus cleared and a description added.
        assertEquals(200, send("PUT", "v1/databases/src_db?mirroring_override=KEEP_MIRRORED", read).getStatus());
        Map<?, ?> again = TestApp.call(APP, "v1/databases/src_db/" + dbId, admin()).get(Map.class);
        // Even with KEEP_MIRRORED in the query, the null mirrorStatus from the body is what gets
        // stored.
        assertNull(again.get("mirrorStatus"));
        // The database read embeds its agent, which already shows the name and port of the earlier
        // update.
        assertEquals(List.of("kept", "renamed", 9002), List.of(again.get("description"), ((Map<?, ?>) again.get("agent")).get("name"),
                ((Map<?, ?>) again.get("agent")).get("port")));
    }

    @Test
    void refusals() {
        String agentId = create("v1/agents/source_agent", agent("db4.example.com", 9001));
        // The same host is refused even on another port when the request is not forced.
        assertEquals(409, send("POST", "v1/agents/source_agent", agent("db4.example.com", 9002)).getStatus());
        Map<String, Object> forced = agent("db4.example.com", 9001);
        forced.put("forced", true);
        assertEquals(409, send("POST", "v1/agents/source_agent", forced).getStatus());
        forced.put("port", 9002);
        assertEquals(200, send("POST", "v1/agents/source_agent", forced).getStatus());
        // A non-admin create is answered with 400, not 403.
        assertEquals(400, TestApp.call(APP, "v1/agents/source_agent", TestApp.login(APP, "user", "user"))
                .post(Entity.json(agent("db5.example.com", 9001))).getStatus());
        // A body without a host fails validation with 422.
        assertEquals(422, send("POST", "v1/agents/source_agent", Map.of("name", "no host")).getStatus());

        create("v1/databases/src_db", database(agentId, "dup"));
        // A second database of the same name on the same agent is a conflict.
        assertEquals(409, send("POST", "v1/databases/src_db", database(agentId, "dup")).getStatus());
        Map<String, Object> unknownType = database(agentId, "other");
        unknownType.put("type", "NOSQL");
        assertEquals(400, send("POST", "v1/databases/src_db", unknownType).getStatus());
        // An unknown agent id in the body is a 400, while an unknown path id below gives 404.
        assertEquals(400, send("POST", "v1/databases/src_db", database("99999999", "other")).getStatus());
        assertEquals(404, TestApp.call(APP, "v1/databases/src_db/99999999", admin()).get().getStatus());
        assertEquals(404, send("DELETE", "v1/agents/source_agent/99999999", null).getStatus());
        // A bad token is refused with 403 before any lookup.
        assertEquals(403, TestApp.call(APP, "v1/agents/source_agents", "not-a-token").get().getStatus());
    }

    @Test
    void aSourceDatabaseWithAGoldenImageStays() {
        String agentId = create("v1/agents/source_agent", agent("db6.example.com", 9001));
        String dbId = create("v1/databases/src_db", database(agentId, "gidb"));
        VolumeDao volumeDao = TestApp.get(APP, VolumeDao.class);
        // The volume is added through the DAO with the database id as its parent, so it counts as
        // that database's golden image.
        volumeDao.addVolume(new Volume("gi-" + dbId, dbId, "GI_LIVE", "gi", null, null, "main_pool/gi-" + dbId, null, 1));
        // The delete is refused with 400 while the volume exists, and goes through once it is
        // removed.
        assertEquals(400, send("DELETE", "v1/databases/src_db/" + dbId, null).getStatus());
        volumeDao.deleteVolume("gi-" + dbId);
        assertEquals(200, send("DELETE", "v1/databases/src_db/" + dbId, null).getStatus());
        assertEquals(404, TestApp.call(APP, "v1/databases/src_db/" + dbId, admin()).get().getStatus());

        create("v1/databases/src_db", database(agentId, "gidb2"));
        // Deleting the agent also removes its remaining database, so the agent's list comes back
        // empty.
        assertEquals(200, send("DELETE", "v1/agents/source_agent/" + agentId, null).getStatus());
        assertEquals(List.of(), TestApp.call(APP, "v1/databases/src_dbs/" + agentId, admin()).get(List.class));
    }
}
