/*
 * Boots the Dropwizard server on an H2 database in a fixed order. It builds Jdbi from the
 * configured data source and teaches it to bind JSON values, then creates sequences and base
 * tables. It seeds default settings only on a fresh database, runs the H2 upgrade scripts, and
 * only then builds the Guice injector. The injector shares the configuration, the Jdbi instance,
 * one on-demand proxy per DAO and one instance of each listed service. The REST resources are
 * taken from the injector and registered with Jersey, and MirroringService follows the server
 * lifecycle.
 */
package com.valnetra.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.valnetra.server.dao.CloudAgentDao;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.DstAgentDao;
import com.valnetra.server.dao.InfoDao;
import com.valnetra.server.dao.LogDao;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.resources.LoginResource;
import com.valnetra.server.resources.MirroringResource;
import com.valnetra.server.resources.RolesResource;
import com.valnetra.server.services.InfoService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.MirroringService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.UserPermissionsService;

import io.dropwizard.Application;
import io.dropwizard.jackson.Jackson;
import io.dropwizard.jdbi3.JdbiFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.lang.reflect.Type;
import java.sql.Types;
import java.util.List;
import java.util.Optional;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.argument.Argument;
import org.jdbi.v3.core.argument.ArgumentFactory;
import org.jdbi.v3.core.generic.GenericTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the server: the H2 database and its tables, the upgrade scripts, then the Guice-built services and resources.
 */
public class ServerApp extends Application<ServerAppConfiguration> {

    private final static Logger logger = LoggerFactory.getLogger(ServerApp.class);

    /**
     * Shared by Dropwizard (set in initialize), by JsonArgumentFactory when writing JSON
     * parameters, and by row mappers such as InfoDao.ObjectInfoMapper through getObjectMapper, so
     * values are written and read with the same settings.
     */
    private static final ObjectMapper objectMapper = Jackson.newObjectMapper();

    /**
     * Each of these DAO interfaces is bound in the injector to one jdbi.onDemand proxy; an
     * interface left out of this list has no binding, so Guice cannot inject it.
     */
    private static final List<Class<?>> DAOS = List.of(SettingsDao.class, SrcAgentDao.class, DstAgentDao.class,
            VolumeDao.class, LogDao.class, InfoDao.class, CloudAgentDao.class, UserPermissionsDao.class);

    /**
     * Bound in singleton scope, so every injection point shares one instance per injector; a class
     * not listed here gets a new instance on each injector request unless the class itself
     * declares a scope.
     */
    private static final List<Class<?>> SINGLETONS = List.of(SettingsService.class, DaoAgentService.class,
            UserPermissionsService.class, InfoService.class, LvmService.class, MirroringService.class);

    private Injector injector;

    public static void main(String[] args) throws Exception {
        new ServerApp().run(args);
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /** The Guice injector that built the services, once the server runs. */
    public Injector getInjector() {
        // Null until run has built the injector.
        return injector;
    }

    @Override
    public String getName() {
        return "valnetra-server";
    }

    @Override
    public void initialize(Bootstrap<ServerAppConfiguration> bootstrap) {
        // Makes configuration parsing and Jersey use the shared mapper instead of a separately
        // built one.
        bootstrap.setObjectMapper(objectMapper);
    }

    @Override
    public void run(ServerAppConfiguration configuration, Environment environment) throws Exception {
        // The "h2" name labels this pool's health check and metrics in Dropwizard.
        Jdbi jdbi = new JdbiFactory().build(environment, configuration.getDatabase(), "h2");
        // Registered before any DAO is used, so every statement from here on, the table creation
        // included, binds JSON nodes, lists and model objects as JSON text.
        jdbi.registerArgument(new JsonArgumentFactory());

        SettingsDao settingsDao = jdbi.onDemand(SettingsDao.class);
        settingsDao.createSequences();
        settingsDao.createTables();
        // Counted after the settings table exists and before anything writes that key; zero rows
        // for the SMTP-enabled key marks a database that has never been initialised.
        boolean newDatabase = settingsDao.getCount(SettingsDao.SMTP_ENABLED_KEY) == 0;
        jdbi.onDemand(SrcAgentDao.class).createTables();
        jdbi.onDemand(DstAgentDao.class).createTables();
        jdbi.onDemand(VolumeDao.class).createTables();
        jdbi.onDemand(LogDao.class).createTables();
        // Defaults are written once, after all base tables exist; on an existing database the
        // stored settings are left untouched.
        if (newDatabase) {
            logger.info("New database: writing the default properties");
            settingsDao.initPropertyTable();
        }
        // Runs after the base tables are in place and before the injector is built, so no service
        // is created against a schema the scripts have yet to change.
        H2UpgradeExecuteProcessor.executeH2DatabaseUpgradingScripts(jdbi);

        injector = Guice.createInjector(new AbstractModule() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            protected void configure() {
                bind(ServerAppConfiguration.class).toInstance(configuration);
                bind(Jdbi.class).toInstance(jdbi);
                for (Class dao : DAOS) {
                    // One proxy per DAO type; each call on it opens and closes its own handle.
                    bind(dao).toInstance(jdbi.onDemand(dao));
                }
                SINGLETONS.forEach(service -> bind(service).in(Singleton.class));
            }
        });
        // Resources are built by the injector so their constructor dependencies are filled, then
        // registered as finished instances, so Jersey serves these exact objects.
        environment.jersey().register(injector.getInstance(LoginResource.class));
        environment.jersey().register(injector.getInstance(RolesResource.class));
        environment.jersey().register(injector.getInstance(MirroringResource.class));
        environment.jersey().register(injector.getInstance(com.valnetra.server.resources.AgentsResource.class));
        environment.jersey().register(injector.getInstance(com.valnetra.server.resources.DatabasesResource.class));
        environment.jersey().register(injector.getInstance(com.valnetra.server.resources.GeneralResource.class));
        environment.jersey().register(injector.getInstance(com.valnetra.server.resources.SettingsResource.class));
        environment.jersey().register(injector.getInstance(com.valnetra.server.resources.LvmResource.class));
        // The same singleton the resources received; Dropwizard starts it with the server and
        // stops it on shutdown.
        environment.lifecycle().manage(injector.getInstance(MirroringService.class));
    }

    /**
     * Binds JSON nodes, lists and the parameter objects of the model package as JSON text; H2 keeps such text in
     * a JSON column as a JSON string, which the row mappers parse twice.
     */
    static class JsonArgumentFactory implements ArgumentFactory {
        @Override
        public Optional<Argument> build(Type type, Object value, org.jdbi.v3.core.config.ConfigRegistry config) {
            // Erases generics, e.g. List<String> becomes List, so the checks below work on the raw
            // class.
            Class<?> raw = GenericTypes.getErasedType(type);
            // startsWith also matches subpackages such as model.representation; enums are excluded
            // so Jdbi's own enum binding still applies to them.
            boolean json = JsonNode.class.isAssignableFrom(raw) || List.class.isAssignableFrom(raw)
                    || (!raw.isEnum() && raw.getName().startsWith("com.valnetra.server.model."));
            if (!json) {
                // Empty lets Jdbi try its other argument factories for this type.
                return Optional.empty();
            }
            // Serialisation is deferred until Jdbi applies the argument to the prepared statement.
            return Optional.of((position, statement, ctx) -> {
                if (value == null) {
                    statement.setNull(position, Types.VARCHAR);
                } else {
                    try {
                        // E.g. List.of("a", "b") is bound as the text ["a","b"]; a value Jackson
                        // cannot serialise surfaces as IllegalArgumentException while the
                        // statement is being prepared.
                        statement.setString(position, objectMapper.writeValueAsString(value));
                    } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });
        }
    }
}
