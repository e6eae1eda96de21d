/*
 * Creates a separately configured HTTP client instance that the caller owns and must close.
 */
package com.valnetra.server.utils;

import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

public class UnirestUtils {

    /**
     * A new instance the caller closes, with no automatic retries. Host names of HTTPS peers are not
     * checked, since the peer is reached through a local tunnel under "localhost".
     */
    public static UnirestInstance spawnUnirestInstanceNoRetries(int connectTimeoutMs) {
        // A spawned instance has its own config, so these settings do not touch the shared default
        // Unirest instance.
        UnirestInstance instance = Unirest.spawnInstance();
        instance.config()
                .connectTimeout(connectTimeoutMs)
                .automaticRetries(false)
                .hostnameVerifier((hostname, session) -> true);
        return instance;
    }
}
