/*
 * Keeps application settings as name/value string rows in a properties table, keeps a list of
 * template names per vdb type in advParamTemplates, and hands out numeric ids from a cycling
 * sequence. The string constants are the property names that callers pass as :name. Setup order
 * matters: createSequences and createTables must run before getId, initPropertyTable or any read,
 * because those statements assume the objects exist. initPropertyTable then merges defaults for
 * the SMTP, AD and VDB-duration keys. The PropertiesMapper registered on the interface builds
 * Property objects for getAllProperties.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.Property;

import java.sql.ResultSet;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.core.statement.StatementException;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered at interface level, so every method returning Property uses PropertiesMapper.
 */
@RegisterRowMapper(SettingsDao.PropertiesMapper.class)
public interface SettingsDao {
    /**
     * Values run from 1 to 99999999. CYCLE restarts at 1 after the maximum, so ids repeat once
     * 99,999,999 have been issued.
     */
    String CREATE_ID_SEQUENCE = "CREATE SEQUENCE IF NOT EXISTS id_sequence START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 99999999 CYCLE" ;

    /**
     * These constants are values for the name column. Because that column ignores case, lookups
     * match regardless of how a caller cases them.
     */
    String SMTP_ENABLED_KEY = "smtp_enabled";
    String SMTP_HOST_KEY = "smtp_host";
    String SMTP_PORT_KEY = "smtp_port";
    String SMTP_BIND_USERNAME_KEY = "smtp_bind_username";
    String SMTP_BIND_PASSWORD_KEY = "smtp_bind_password";
    String SMTP_USE_SSL_KEY = "smtp_use_ssl";
    String SMTP_EMAIL_FROM_KEY = "smtp_email_from";
    String SMTP_EMAIL_RECIPIENTS_KEY = "smtp_email_recipients";
    String SMTP_SEND_ERRORS_KEY= "smtp_send_errors";
    String SMTP_SEND_WARNINGS_KEY = "smtp_send_warnings";
    String SMTP_SEND_INFO_KEY = "smtp_send_info";
    String AD_ENABLED_KEY = "ad_enabled";
    String AD_HOST_KEY = "ad_host";
    String AD_PORT_KEY = "ad_port";
    String AD_AUTH_TYPE_KEY = "ad_auth_type";
    String AD_DOMAIN_NAME_KEY = "ad_domain_name";
    String AD_BIND_USERNAME_KEY = "ad_bind_username";
    String AD_BIND_PASSWORD_KEY = "ad_bind_password";
    String AD_RESET_HOUR_KEY = "ad_reset_hour";
    /**
     * The mixed case here still matches the lowercase-insensitive unique index, so this key and
     * any differently cased spelling refer to the same row.
     */
    String VDB_DURATION_KEY = "start_VDB_duration_sec";
    /**
     * None of the keys from here on is seeded by INSERT_PROPERTIES_DEFAULT_VALUES, so getProperty
     * returns null for them until a row is added with addNewProperty.
     */
    String SELF_SERVICE_STEPS  = "self_service_steps";
    String START_INITIAL_SELF_SERVICE_FLAG = "initial_self_service_flag";
    String MASKING_IS_ACTIVE= "masking_is_active";
    String MASKING_HOST = "masking_host";
    String MASKING_PORT = "masking_port";
    String MASKING_USERNAME = "masking_username";
    String MASKING_PASSWORD = "masking_password";
    String MASKING_POLICY_ID = "masking_policy_id";
    String MONITORING_IS_ENABLED = "monitoring_is_enabled";
    String APP_RUN_MODE = "app_run_mode";

    // AWS integration
    String AWS_ACCESS_KEY = "aws_access_key";
    String AWS_SECRET_KEY = "aws_secret_key";
    String AWS_CURRENT_REGION = "aws_current_region";

    // HTTP Proxy
    String HTTP_PROXY_ENABLED = "http_proxy_enabled";
    String HTTP_PROXY_HOST = "http_proxy_host";
    String HTTP_PROXY_PORT = "http_proxy_port";
    String HTTP_PROXY_USER = "http_proxy_user";
    String HTTP_PROXY_PASSWORD = "http_proxy_password";

    // Mirroring
    String MIRRORING_ENABLED = "mirroring_enabled";
    String MIRRORING_ROLE = "mirroring_role";
    String MIRRORING_HOSTNAME = "mirroring_hostname";
    String MIRRORING_APP_PORT = "mirroring_app_port";
    String MIRRORING_SSH_PORT = "mirroring_ssh_port";
    String MIRRORING_SSH_HTTP_TUNNEL_PORT = "mirroring_ssh_http_tunnel_port";
    String MIRRORING_HTTP_PROTOCOL = "mirroring_http_protocol";
    String MIRRORING_SSH_USERNAME = "mirroring_ssh_username";
    String MIRRORING_APP_USER = "mirroring_app_user";
    String MIRRORING_APP_PASSWORD = "mirroring_app_password";
    String VDB_ZFS_SYNC = "vdb_zfs_sync";
    String MYSQL_SNAPSHOT_LOCK_TYPE = "mysql_snapshot_lock_type";
    String SEND_EVENTS_TO_USAGE_MATE = "send_events_to_usage_mate";
    String NFS_ACCESS_IS_ENABLED = "nfs_access_is_enabled";
    String DUAP_IP_MODE_IS_ACTIVATED = "duap_ip_mode_is_activated";

    // Engine dashborad
    String POOLS_UTILIZATION_THRESHOLD = "pools_utilization_threshold";
    String SETTINGS_DASHBOARD_TIME_TO_GI_PROVISION = "time_to_gi_provision";
    String SETTINGS_DASHBOARD_TIME_TO_VDB_REFRESH = "time_to_vdb_refresh";
    String SETTINGS_DASHBOARD_REFRESH_FREQUENCY = "refresh_frequency";
    String SETTINGS_DASHBOARD_REFRESH_TEMPORAL_TYPE = "refresh_temporal_type";
    String SETTINGS_DASHBOARD_VIRTUALIZATION_COST_RATE = "virtualization_cost_rate";
    String SETTINGS_DASHBOARD_ANNUAL_PRICE_PER_GB = "annual_price_per_gb";

    String OUT_OF_FREE_SPACE_EVENT_CREATED = "out_of_free_space_event_created";
    String NEW_VERSION_INFO = "new_version_info";

    /**
     * There is no primary key. The unique index on a case-insensitive name makes "SMTP_HOST" and
     * "smtp_host" collide. Because value is NOT NULL, blank defaults are stored as empty strings.
     * The string holds two statements that createTables runs together.
     */
    String CREATE_TABLE_PROPERTIES =
            "CREATE TABLE IF NOT EXISTS properties (" +
                    "name   VARCHAR_IGNORECASE(50) NOT NULL, " +
                    "value  VARCHAR     NOT NULL " +
                    "); " +
                    "CREATE UNIQUE INDEX IF NOT EXISTS NAME_INDEX_DST ON properties (name); " ;

    String DELETE_FROM_PROPERTIES =
            "DELETE FROM properties ";
    /**
     * MERGE on name sets this key to '1800', replacing any value already stored.
     */
    String INSERT_DEFAULT_VDB_DURATION =
            "MERGE INTO properties KEY(name) VALUES ( 'start_VDB_duration_sec', '1800');" ;

    /**
     * MERGE KEY(name) updates rows whose name exists and inserts the rest, so running this resets
     * all 20 listed keys to these values, discarding user changes. Flags are stored as the strings
     * '0' and '1'.
     */
    String INSERT_PROPERTIES_DEFAULT_VALUES =
                "MERGE INTO properties KEY (name) VALUES " +
                "('smtp_enabled', '0'), " +
                "('smtp_host', 'localhost'), " +
                "('smtp_port', '587'), " +
                "('smtp_bind_username', ''), " +
                "('smtp_bind_password', ''), " +
                "('smtp_use_ssl', '0'), " +
                "('smtp_email_from', ''), " +
                "('smtp_email_recipients', ''), " +
                "('smtp_send_errors', '1'), " +
                "('smtp_send_warnings', '1'), " +
                "('smtp_send_info', '1'), " +
                "('ad_enabled', '0'), " +
                "('ad_host', 'localhost'), " +
                "('ad_port', '636'), " +
                "('ad_auth_type', 'simple'), " +
                "('ad_domain_name', ''), " +
                "('ad_bind_username', ''), " +
                "('ad_bind_password', ''), " +
                "('ad_reset_hour', '0'), " +
                "('start_VDB_duration_sec', '1800'); " ;

    /**
     * The unique index spans (name, vdb_type), so the same name may appear once per vdb type.
     * Names compare case-insensitively.
     */
    String CREATE_TABLE_ADV_PARAMS_TEMPLATES =
            "CREATE TABLE IF NOT EXISTS advParamTemplates (" +
                    "name VARCHAR_IGNORECASE(50) NOT NULL, " +
                    "vdb_type VARCHAR(30) NOT NULL " +
                    "); " +
                    "CREATE UNIQUE INDEX IF NOT EXISTS ADV_PARAM_IDX ON advParamTemplates (name, vdb_type); " ;

    /**
     * The trailing space lets callers append a WHERE clause.
     */
    String SELECT_FROM_ADV_PARAMS_TEMPLATES =
            "SELECT advParamTemplates.name FROM advParamTemplates ";

    String DELETE_FROM_ADV_PARAMS_TEMPLATES =
            "DELETE FROM advParamTemplates ";

    @SqlUpdate(CREATE_ID_SEQUENCE)
    void createSequences();

    /**
     * Runs both table definitions, and each index statement, as one update. This must precede
     * initPropertyTable and the property and template queries.
     */
    @SqlUpdate(CREATE_TABLE_PROPERTIES +
            CREATE_TABLE_ADV_PARAMS_TEMPLATES)
    void createTables();

    @SqlUpdate(INSERT_PROPERTIES_DEFAULT_VALUES)
    void initPropertyTable();

    /**
     * Each call consumes one sequence value, returned as text.
     */
    @SqlQuery("CALL NEXT VALUE FOR id_sequence")
    String getId();

    /**
     * No matching row returns null.
     */
    @SqlQuery("SELECT value FROM properties WHERE name = :name")
    String getProperty(@Bind("name") String name);

    /**
     * Because of the unique index this returns 0 or 1, which lets a caller choose between
     * addNewProperty and updateProperty.
     */
    @SqlQuery("SELECT COUNT(*) FROM properties WHERE name = :name")
    long getCount(@Bind("name") String name);

    /**
     * Rows the mapper cannot build appear as null elements in the list, not as an exception.
     */
    @SqlQuery("SELECT name, value FROM properties")
    List<Property> getAllProperties();

    /**
     * A name already present, in any case, violates the unique index, and Jdbi reports it as a
     * StatementException.
     */
    @SqlUpdate("INSERT INTO properties (name, value) VALUES (:name, :value)")
    int addNewProperty(@Bind("name") String name, @Bind("value") String value) throws StatementException;

    /**
     * Returns 0 and inserts nothing when the name does not exist.
     */
    @SqlUpdate("UPDATE properties SET value = :value WHERE name = :name")
    int updateProperty(@Bind("name") String name, @Bind("value") String value);

    @SqlUpdate("DELETE FROM properties WHERE name = :name")
    int deleteProperty(@Bind("name") String name);

    /**
     * Removes every property, including the seeded defaults, until initPropertyTable runs again.
     */
    @SqlUpdate(DELETE_FROM_PROPERTIES)
    int deleteAllProperties();

    @SqlQuery(SELECT_FROM_ADV_PARAMS_TEMPLATES + "WHERE vdb_type = :vdbType")
    List<String> getAllAdvancedParamTemplates(@Bind("vdbType") String vdbType);

    /**
     * The returned name is the stored spelling, which may differ in case from the argument because
     * matching ignores case.
     */
    @SqlQuery(SELECT_FROM_ADV_PARAMS_TEMPLATES + "WHERE advParamTemplates.name = :name AND vdb_type = :vdbType")
    String getAdvancedParamTemplate(@Bind("name") String name, @Bind("vdbType") String vdbType);

    /**
     * A second insert of the same (name, vdbType) pair fails on ADV_PARAM_IDX.
     */
    @SqlUpdate("INSERT INTO advParamTemplates (name, vdb_type) VALUES (:name, :vdbType)")
    int addNewAdvancedParamTemplate(@Bind("name") String name, @Bind("vdbType") String vdbType);

    /**
     * Renaming fails on ADV_PARAM_IDX when newName already exists for that vdb type. Returns 0
     * when the old name is absent.
     */
    @SqlUpdate("UPDATE advParamTemplates SET name = :newName WHERE name = :name AND vdb_type = :vdbType")
    int updateAdvancedParamTemplate(@Bind("name") String name, @Bind("newName") String newName, @Bind("vdbType") String vdbType);

    @SqlUpdate("DELETE FROM advParamTemplates WHERE name = :name and vdb_type = :vdbType")
    int deleteAdvancedParamTemplate(@Bind("name") String name, @Bind("vdbType") String vdbType);

    @SqlUpdate(DELETE_FROM_ADV_PARAMS_TEMPLATES)
    int deleteAllAdvancedParamTemplates();

    /**
     * Catches any exception while reading a row, logs only its message and returns null for that
     * row, so a bad row does not abort the query.
     */
    class PropertiesMapper implements RowMapper<Property> {
        private static final Logger logger = LoggerFactory.getLogger(SettingsDao.PropertiesMapper.class);

        public Property map(ResultSet rs, StatementContext ctx) {
            Property property = null;
            try {
                property = new Property(rs.getString("name"), rs.getString("value"));
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            return property;
        }
    }
}
