/*
 * Builds the Dropwizard test extensions, one fresh temporary H2 file and one free port per create
 * call, and offers helpers to reach the running app's injector and HTTP API.
 */
package com.valnetra.server;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;

/** Starts the server from the packaged jar on a fresh H2 file and a free port. */
public final class TestApp {

    private TestApp() {
    }

    public static DropwizardAppExtension<ServerAppConfiguration> create(ConfigOverride... overrides) {
        try {
            String dir = Files.createTempDirectory("valnetra-it").toString();
            // The two defaults come first, and any caller overrides are copied in after them.
            ConfigOverride[] all = new ConfigOverride[overrides.length + 2];
            all[0] = ConfigOverride.config("database.url", "jdbc:h2:" + dir + "/valnetra;NON_KEYWORDS=VALUE");
            // Port 0 lets the server bind a free port; url() reads the real one back.
            all[1] = ConfigOverride.config("server.connector.port", "0");
            System.arraycopy(overrides, 0, all, 2, overrides.length);
            // config.yml is resolved under the basedir system property, or under the working
            // directory when that property is unset.
            return new DropwizardAppExtension<>(ServerApp.class, new File(System.getProperty("basedir", "."), "config.yml").getAbsolutePath(), all);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T get(DropwizardAppExtension<ServerAppConfiguration> app, Class<T> type) {
        // Casts to ServerApp to reach its injector, so DAOs and Jdbi are the very instances the
        // running server uses.
        return ((ServerApp) app.getApplication()).getInjector().getInstance(type);
    }

    public static String login(DropwizardAppExtension<ServerAppConfiguration> app, String username, String password) {
        // Posts the credentials as JSON and returns the authToken field of the reply, or null when
        // the reply has none.
        return (String) app.client().target(url(app, "v1/login")).request()
                .post(Entity.json(Map.of("username", username, "password", password)), Map.class).get("authToken");
    }

    public static Invocation.Builder call(DropwizardAppExtension<ServerAppConfiguration> app, String path, String token) {
        return app.client().target(url(app, path)).request().header("Authorization", "Bearer " + token);
    }

    public static String url(DropwizardAppExtension<ServerAppConfiguration> app, String path) {
        // Every resource path is placed under /api/ on the port the app actually bound.
        return "http://localhost:" + app.getLocalPort() + "/api/" + path;
    }
}
