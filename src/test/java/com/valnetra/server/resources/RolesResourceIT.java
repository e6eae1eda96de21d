/*
 * Checks the roles HTTP API end to end on one running server: a sign-in at v1/login yields a
 * token, and every role call carries one through TestApp.call. All tests share that server and its
 * stored roles, so each creates roles under its own names ("dev", "ops", "qa", "temp" and so on)
 * to stay clear of the 409 duplicate-name rule. The "admin" account gets every role job. The plain
 * "user" account can list roles but is refused role details.
 */
package com.valnetra.server.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Sign-in and the five role jobs over HTTP, as issue 3's "done when" lists them. */
@ExtendWith(DropwizardExtensionsSupport.class)
class RolesResourceIT {

    /**
     * Static, so the extension starts the server once for the class, and every test sees the roles
     * the others left behind.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();

    /**
     * Signs in on each call, so every request carries a newly issued admin token and none is
     * shared across tests.
     */
    private static String admin() {
        return TestApp.login(APP, "admin", "admin");
    }

    /**
     * The body is exactly name and users. The status is left to the caller, which lets tests see
     * 409 and other refusals.
     */
    private static Response post(String name, List<String> users) {
        return TestApp.call(APP, "v1/roles", admin()).post(Entity.json(Map.of("name", name, "users", users)));
    }

    /**
     * For creates that must succeed; it returns the id the server assigned, read from the JSON
     * answer, for later detail, rename and delete calls.
     */
    private static String create(String name, List<String> users) {
        Response response = post(name, users);
        assertEquals(200, response.getStatus());
        return (String) response.readEntity(Map.class).get("id");
    }

    @Test
    void signInAndTokenAreRequired() {
        Response wrong = APP.client().target(TestApp.url(APP, "v1/login")).request()
                .post(Entity.json(Map.of("username", "admin", "password", "nope")));
        // A wrong password is refused with 403, not 401, and the JSON message says why.
        assertEquals(403, wrong.getStatus());
        assertTrue(wrong.readEntity(Map.class).get("message").toString().contains("Invalid"));
        // A missing token and a token the server never issued are refused the same way; only the
        // issued admin token gets 200.
        assertEquals(403, APP.client().target(TestApp.url(APP, "v1/roles")).request().get().getStatus());
        assertEquals(403, TestApp.call(APP, "v1/roles", "not-a-token").get().getStatus());
        assertEquals(200, TestApp.call(APP, "v1/roles", admin()).get().getStatus());
    }

    @Test
    void createAndListRoles() {
        Response created = post("dev", List.of());
        assertEquals(200, created.getStatus());
        Map<?, ?> role = created.readEntity(Map.class);
        assertEquals("admin", role.get("createdBy"));
        // Posting "dev" a second time breaks the unique-name rule.
        assertEquals(409, post("dev", List.of()).getStatus());
        // A create body that carries an id and no users is a bad request.
        assertEquals(400, TestApp.call(APP, "v1/roles", admin()).post(Entity.json(Map.of("id", "1", "name", "x"))).getStatus());
        List<?> all = TestApp.call(APP, "v1/roles", TestApp.login(APP, "user", "user")).get(List.class);
        // The role is matched by id because the list also holds roles made by other tests.
        assertTrue(all.stream().anyMatch(r -> role.get("id").equals(((Map<?, ?>) r).get("id"))), all.toString());
    }

    @Test
    void detailsAreForAdministratorsOnly() {
        String id = create("ops", List.of("user"));
        Map<?, ?> details = TestApp.call(APP, "v1/roles/" + id, admin()).get(Map.class);
        assertEquals("ops", details.get("name"));
        assertEquals(List.of("user"), details.get("users"));
        // A plain user asking for details gets 405, not 403; an id no role has gets 404.
        assertEquals(405, TestApp.call(APP, "v1/roles/" + id, TestApp.login(APP, "user", "user")).get().getStatus());
        assertEquals(404, TestApp.call(APP, "v1/roles/99999999", admin()).get().getStatus());
    }

    @Test
    void renameIsRefusedANameAnotherRoleHolds() {
        String id = create("qa", List.of());
        create("support", List.of());
        // A rename is a PUT to the collection with the role id in the body, not in the path.
        Response renamed = TestApp.call(APP, "v1/roles", admin()).put(Entity.json(Map.of("id", id, "name", "testers")));
        assertEquals(200, renamed.getStatus());
        assertEquals("testers", TestApp.call(APP, "v1/roles/" + id, admin()).get(Map.class).get("name"));
        // "support" is held by the role made above, so taking it is a 409; an unknown id is a 404.
        assertEquals(409, TestApp.call(APP, "v1/roles", admin()).put(Entity.json(Map.of("id", id, "name", "support"))).getStatus());
        assertEquals(404, TestApp.call(APP, "v1/roles", admin()).put(Entity.json(Map.of("id", "99999999", "name", "z"))).getStatus());
    }

    @Test
    void onlyAnEmptyRoleIsDeleted() {
        String empty = create("temp", List.of());
        String held = create("holders", List.of("user"));
        assertEquals(200, TestApp.call(APP, "v1/roles/" + empty, admin()).delete().getStatus());
        assertEquals(404, TestApp.call(APP, "v1/roles/" + empty, admin()).get().getStatus());
        // A role that still lists a user is refused with 400. Deleting the already deleted role
        // then gives 404, so a repeated delete is not a success.
        assertEquals(400, TestApp.call(APP, "v1/roles/" + held, admin()).delete().getStatus());
        assertEquals(404, TestApp.call(APP, "v1/roles/" + empty, admin()).delete().getStatus());
    }
}
