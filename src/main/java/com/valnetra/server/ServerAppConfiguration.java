/*
 * Holds the values Dropwizard reads from the YAML configuration. @Valid carries validation into
 * the data source, the refresh block, each user and each pool, so a user without a password or a
 * pool without an ip stops startup. Lombok generates getters and setters, and equality ignores the
 * Dropwizard base fields.
 */
package com.valnetra.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valnetra.server.conf.RefreshConfiguration;
import com.valnetra.server.enums.PoolType;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The settings read from config.yml.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ServerAppConfiguration extends Configuration {

    @Valid
    @NotNull
    @JsonProperty("database")
    private DataSourceFactory database = new DataSourceFactory();

    /** Base URL of this server's API, ending in "/". */
    @NotNull
    private String url;

    /**
     * Public field; Lombok still generates isStopVdbsOnRestart and its setter.
     */
    public boolean stopVdbsOnRestart;

    /**
     * Public field like the one above; false unless the file sets it.
     */
    public boolean testMode;

    @Valid
    @NotNull
    private RefreshConfiguration refresh = new RefreshConfiguration();

    /** The accounts that may sign in; a plain stand-in for a user directory. */
    @Valid
    @NotNull
    private List<User> users = new ArrayList<>();

    /** The ZFS pools of the storage host. */
    @Valid
    @NotNull
    private List<PoolSettings> pools = new ArrayList<>();

    @Data
    public static class User {
        @NotNull
        private String username;
        @NotNull
        private String password;
        /**
         * False unless the file sets it.
         */
        private boolean admin;
    }

    @Data
    public static class PoolSettings {
        @NotNull
        private String name;
        @NotNull
        private PoolType type;
        /** The address agents mount the pool's shares from. */
        @NotNull
        private String ip;
    }
}
