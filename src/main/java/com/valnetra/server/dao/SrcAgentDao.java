/*
 * Persists source agents and the source databases attached to them in two linked tables, using
 * Jdbi declarative SQL methods over SQL text held in string constants. Writes bind bean properties
 * by name, and reads map rows back through the nested row mappers. Secret columns pass through the
 * ENCRYPTC alias when stored and DECRYPTC when selected, so model objects carry plain values.
 * Secrets nested inside JSON columns are decrypted in Java by Cipher after deserialization
 * instead. createTables must run before any other method, because it creates both tables and
 * registers the aliases that every password-bearing statement calls.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.dao.functions.Cipher;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.MirrorParameters;
import com.valnetra.server.model.MssqlAzureParameters;
import com.valnetra.server.model.MssqlRdsParameters;
import com.valnetra.server.model.MysqlRdsConnectivityParameters;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.representation.SourceDetails4Role;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.result.LinkedHashMapRowReducer;
import org.jdbi.v3.core.result.RowView;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMappers;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface SrcAgentDao extends AbstractAgentDao<GiAgent> {

    /**
     * Agents are keyed by a 10-character id, and the unique index on (host, port) makes a second
     * addAgent with the same host and port pair fail. mirror_status is nullable and starts unset.
     */
    String CREATE_TABLE_GI_AGENTS = "CREATE TABLE IF NOT EXISTS gi_agents ("
            + "id           VARCHAR(10) PRIMARY KEY NOT NULL, "
            + "host         VARCHAR(100) NOT NULL, "
            + "port         INT NOT NULL, "
            + "protocol     VARCHAR(10) NOT NULL, "
            + "os           VARCHAR(500), "
            + "name         VARCHAR(50) NOT NULL, "
            + "description  VARCHAR(255),"
            + "mountOpt     VARCHAR(500), "
            + "mirror_status  VARCHAR(50)); "
            + "CREATE UNIQUE INDEX IF NOT EXISTS HOST_N_PORT_INDEX_GI ON gi_agents (host, port); ";

    /**
     * The agent row is deleted before its src_databases rows, which the foreign key on gi_agent_id
     * would reject, so referential integrity is switched off around the transaction and switched
     * back on after COMMIT. Each deleted database row still fires the delete trigger defined
     * below.
     */
    String DELETE_GI_AGENT = "SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; "
            + "DELETE FROM gi_agents WHERE id = :id; "
            + "DELETE FROM src_databases WHERE gi_agent_id = :id; "
            + "COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ";

    /**
     * Clears both tables in the same parent-first order as DELETE_GI_AGENT, again with integrity
     * checks switched off so the foreign key does not block the first delete.
     */
    String DELETE_ALL_GI_AGENTS = "SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; "
            + "DELETE FROM gi_agents; "
            + "DELETE FROM src_databases; "
            + "COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ";

    /**
     * JSON columns hold serialized parameter objects that the mapper parses twice, as described at
     * deserializeJsonValue. Password columns hold whatever ENCRYPTC returns, which is why they are
     * wider (200 to 400) than the matching login columns. The foreign key ties each database to an
     * existing agent.
     */
    String CREATE_TABLE_SRC_DATABASES = "CREATE TABLE IF NOT EXISTS src_databases ("
            + "id                   VARCHAR(10) PRIMARY KEY NOT NULL, "
            + "gi_agent_id          VARCHAR(10) NOT NULL, "
            + "name                 VARCHAR(50), "
            + "description          VARCHAR(255), "
            + "version              VARCHAR(50), "
            + "db_user              VARCHAR(50), "
            + "db_password          VARCHAR(200), "
            + "new_db_password      VARCHAR(200), "
            + "sys_password         VARCHAR(200), "
            + "backup_login         VARCHAR(50), "
            + "backup_password      VARCHAR(400), "
            + "db_port              INT NOT NULL, "
            + "db_service           VARCHAR(1000), "
            + "os_user              VARCHAR(255), "
            + "db_sid               VARCHAR(50), "
            + "db_home_dir          VARCHAR(255), "
            + "instance_name        VARCHAR(255), "
            + "backup_path          VARCHAR(255), "
            + "parallel_process_no  INT NOT NULL, "
            + "type                 VARCHAR(50) COMMENT('LIVE or RMAN'), "
            + "refresh_schedule     JSON, "
            + "storage_type         VARCHAR(50) COMMENT('ISCSI or NFS'), "
            + "capacity_gb          INT, "
            + "storage_user         VARCHAR(50), "
            + "storage_password     VARCHAR(255), "
            + "iqn                  VARCHAR(255), "
            + "source_db_name       VARCHAR(50), "
            + "created_at           TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), "
            + "aws_parameters       JSON, "
            + "oracle_rds_parameters  JSON, "
            + "oracle_pitr_parameters  JSON, "
            + "mssql_rds_parameters   JSON, "
            + "mssql_azure_parameters JSON, "
            + "mssql_vdb_user         VARCHAR(50), "
            + "mssql_vdb_password     VARCHAR(255), "
            + "compression            TINYINT, "
            + "encryption             BOOLEAN, "
            + "tns_alias              VARCHAR(10000), "
            + "is_local_backup_folder BOOLEAN, "
            + "is_copy_only_backup    BOOLEAN DEFAULT FALSE, "
            + "oracle_pdb_parameters  JSON, "
            + "mysql_xtra_backup_parameters JSON, "
            + "mysql_rds_parameters         JSON, "
            + "db_scan_enabled         BOOLEAN, "
            + "use_ssl                 BOOLEAN DEFAULT FALSE, "
            + "pg_native_backup_parameters JSON, "
            + "vdb_refresh_metadata  JSON, "
            + "mirror_parameters       JSON, "
            + "mirror_status           VARCHAR(50), "
            + "FOREIGN KEY (gi_agent_id) references gi_agents(id)); ";

    /**
     * Shared prefix for every single-table database lookup. Each query appends its own WHERE
     * clause with a leading space or keyword, so this string must keep its trailing space.
     * Decrypted columns are aliased back to their qualified names so SourceDatabaseMapper can read
     * them under the same labels. gi_agents.mirror_status gets an explicit alias because
     * src_databases also has a mirror_status column.
     */
    String SELECT_FROM_SRC_DATABASES = "SELECT src_databases.id, src_databases.gi_agent_id, src_databases.name, src_databases.description, src_databases.version, src_databases.db_user, DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", src_databases.backup_login, DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", src_databases.db_port, src_databases.db_service, src_databases.os_user, src_databases.db_sid, src_databases.db_home_dir, src_databases.instance_name, src_databases.backup_path, src_databases.type, src_databases.parallel_process_no, src_databases.refresh_schedule, src_databases.compression, src_databases.encryption, src_databases.tns_alias, src_databases.is_copy_only_backup, src_databases.db_scan_enabled, src_databases.use_ssl, src_databases.storage_type, src_databases.capacity_gb, src_databases.storage_user, DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", src_databases.iqn, src_databases.source_db_name, src_databases.created_at, src_databases.aws_parameters, src_databases.oracle_rds_parameters, src_databases.oracle_pitr_parameters, src_databases.mssql_rds_parameters, src_databases.mssql_azure_parameters, src_databases.mssql_vdb_user, DECRYPTC(src_databases.mssql_vdb_password) AS \"src_databases.mssql_vdb_password\", src_databases.is_local_backup_folder, src_databases.oracle_pdb_parameters, src_databases.mysql_xtra_backup_parameters, src_databases.mysql_rds_parameters, src_databases.pg_native_backup_parameters, src_databases.vdb_refresh_metadata, src_databases.mirror_parameters, src_databases.mirror_status, gi_agents.id, gi_agents.host, gi_agents.port, gi_agents.protocol, gi_agents.os, gi_agents.name, gi_agents.description, gi_agents.mountOpt, gi_agents.mirror_status AS \"gi_agents.mirror_status\" FROM src_databases JOIN gi_agents ON src_databases.gi_agent_id = gi_agents.id ";

    String ADD_NEW_SOURCE_DB = "INSERT INTO src_databases (id, gi_agent_id, name, description, version, db_user, db_password, new_db_password, sys_password, backup_login, backup_password, db_port, db_service, os_user, db_sid, db_home_dir, instance_name, backup_path, type, parallel_process_no, refresh_schedule, storage_type, capacity_gb, storage_user, storage_password, iqn, source_db_name, aws_parameters, oracle_rds_parameters, oracle_pitr_parameters, mssql_rds_parameters, mssql_azure_parameters, mssql_vdb_user, mssql_vdb_password, compression, encryption, tns_alias, is_local_backup_folder, is_copy_only_backup, oracle_pdb_parameters, mysql_xtra_backup_parameters, mysql_rds_parameters, db_scan_enabled, use_ssl, pg_native_backup_parameters, vdb_refresh_metadata, mirror_parameters, mirror_status) VALUES (:id, :agentId, :name, :description, :version, :dbUser, ENCRYPTC(:dbPassword), ENCRYPTC(:newDbPassword), ENCRYPTC(:sysPassword), "
            + ":backupLogin, ENCRYPTC(:backupPassword), :dbPort, :dbService, :osUser, :dbSid, :dbHomeDir, :instanceName, :backupPath, :type, :parallelProcessNo, :refreshSchedule, :storageType, :capacityGB, :storageUser, ENCRYPTC(:storagePassword), :iqn, :sourceDbName, :awsParameters, :oracleRdsParameters, :oraclePitrParameters, :mssqlRdsParameters, :mssqlAzureParameters, :mssqlVdbUser, ENCRYPTC(:mssqlVdbPassword), "
            + ":compression, :encryptionEnabled, :tnsAlias, :isLocalBackupFolder, :copyOnlyBackup, :oraclePdbParameters, :mysqlXtraBackupParameters, :mysqlRdsParameters, :dbScanEnabled, :useSsl, :pgNativeBackupParameters, :vdbRefreshMetadata, :mirrorParameters, :mirrorStatus)";

    /**
     * Has no WHERE clause of its own, so used as-is it would rewrite every row;
     * updateSourceDatabase appends the id filter. The id, created_at and oracle_pdb_parameters
     * columns are not in the SET list, so an update leaves them as stored. Passwords are
     * re-encrypted on every update.
     */
    String UPDATE_SOURCE_DBS = "UPDATE src_databases set src_databases.gi_agent_id = :agentId, src_databases.name = :name, src_databases.description = :description, src_databases.version = :version, src_databases.db_user = :dbUser, src_databases.db_password = ENCRYPTC(:dbPassword), src_databases.new_db_password = ENCRYPTC(:newDbPassword), src_databases.sys_password = ENCRYPTC(:sysPassword), src_databases.backup_login = :backupLogin, src_databases.backup_password = ENCRYPTC(:backupPassword), src_databases.db_port = :dbPort, src_databases.db_service = :dbService, src_databases.os_user = :osUser, src_databases.db_sid = :dbSid, src_databases.db_home_dir = :dbHomeDir, src_databases.instance_name = :instanceName, src_databases.backup_path = :backupPath, src_databases.type = :type, src_databases.parallel_process_no = :parallelProcessNo, src_databases.refresh_schedule = :refreshSchedule, src_databases.storage_type = :storageType, src_databases.capacity_gb = :capacityGB, src_databases.storage_user = :storageUser,  src_databases.storage_password = ENCRYPTC(:storagePassword), src_databases.iqn = :iqn, src_databases.source_db_name = :sourceDbName, src_databases.aws_parameters = :awsParameters, "
            + "src_databases.oracle_rds_parameters = :oracleRdsParameters, src_databases.oracle_pitr_parameters = :oraclePitrParameters, "
            + "src_databases.mssql_rds_parameters = :mssqlRdsParameters, src_databases.mssql_azure_parameters = :mssqlAzureParameters, src_databases.mysql_xtra_backup_parameters = :mysqlXtraBackupParameters, src_databases.mysql_rds_parameters = :mysqlRdsParameters, src_databases.mssql_vdb_user = :mssqlVdbUser, src_databases.compression = :compression, "
            + "src_databases.encryption = :encryptionEnabled, src_databases.tns_alias = :tnsAlias, "
            + "src_databases.is_copy_only_backup = :copyOnlyBackup, "
            + "src_databases.mssql_vdb_password = ENCRYPTC(:mssqlVdbPassword), "
            + "src_databases.is_local_backup_folder = :isLocalBackupFolder, "
            + "src_databases.db_scan_enabled = :dbScanEnabled, src_databases.use_ssl = :useSsl, "
            + "src_databases.pg_native_backup_parameters = :pgNativeBackupParameters, "
            + "src_databases.vdb_refresh_metadata = :vdbRefreshMetadata, "
            + "src_databases.mirror_parameters = :mirrorParameters, "
            + "src_databases.mirror_status = :mirrorStatus ";

    /**
     * Each row removed from src_databases calls the named Java trigger class. This includes rows
     * removed by deleteSourceDatabase, deleteAllSourceDatabases and both agent delete statements.
     */
    String CREATE_TRIGGER_ON_DELETE_SRC_DATABASES =
            "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_SRC_DATABASES AFTER DELETE ON src_databases "
                    + "FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnSrcDbDeleteTrigger\"; ";

    /**
     * Registers ENCRYPTC as a SQL function backed by a static Java method, so insert and update
     * statements can encrypt values inside the database call.
     */
    String CREATE_FUNCTION_ENCRYPT =
            "CREATE ALIAS IF NOT EXISTS ENCRYPTC FOR " +
                    "\"com.valnetra.server.services.EncryptionService.encryptDbValueWithBackwardCompatibility\"; ";

    /**
     * Counterpart of ENCRYPTC, used in the SELECT lists so that mapped objects receive decrypted
     * secrets.
     */
    String CREATE_FUNCTION_DECRYPT =
            "CREATE ALIAS IF NOT EXISTS DECRYPTC FOR " +
                    "\"com.valnetra.server.services.EncryptionService.decryptDbValueWithBackwardCompatibility\"; ";

    String CREATE_FUNCTION_JSON_SERIALIZER =
            "CREATE ALIAS IF NOT EXISTS TOJSON FOR " +
                    "\"com.valnetra.server.dao.functions.JsonTransformer.toJsonNode\"; ";

    /**
     * Runs all statements in one call, in dependency order: gi_agents before src_databases because
     * of the foreign key, and the table before its trigger. Every statement uses IF NOT EXISTS, so
     * calling this on an existing schema leaves the tables and their data untouched.
     */
    @SqlUpdate(CREATE_TABLE_GI_AGENTS + CREATE_TABLE_SRC_DATABASES + CREATE_TRIGGER_ON_DELETE_SRC_DATABASES + CREATE_FUNCTION_ENCRYPT + CREATE_FUNCTION_DECRYPT + CREATE_FUNCTION_JSON_SERIALIZER)
    void createTables();

    /**
     * agentOs is bound into the os column, which GiAgentMapper later reads back as JSON into
     * AgentOS. A duplicate id or host/port pair makes the insert fail.
     */
    @Override
    @SqlUpdate("INSERT INTO gi_agents (id, host, port, protocol, os, name, description, mountOpt, mirror_status) "
            + "VALUES (:id, :host, :port, :protocol, :agentOs, :name, :description, :mountOpt, :mirrorStatus)")
    int addAgent(@BindBean GiAgent giAgent);

    /**
     * Only port, protocol, name, description, mountOpt and mirror_status change. host and os keep
     * their stored values, and the id in the bean selects the row.
     */
    @Override
    @SqlUpdate("UPDATE gi_agents SET gi_agents.port = :port, gi_agents.protocol = :protocol, gi_agents.name = :name, gi_agents.description = :description, gi_agents.mountOpt = :mountOpt, gi_agents.mirror_status = :mirrorStatus  WHERE gi_agents.id = :id")
    int updateAgent(@BindBean GiAgent sourceAgent);

    /**
     * The LEFT JOIN yields one row per agent/database pair, and one row with null database columns
     * for an agent with none. AgentDatabaseReducer folds these rows back into one GiAgent per id.
     * The gi_agents columns come first so that unqualified names such as id and mirror_status,
     * read by GiAgentMapper, resolve to the agent's columns, since JDBC returns the first column
     * with a matching label. JSON parameter columns are not selected, so SourceDatabaseMapper
     * leaves those fields null.
     */
    @Override
    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, gi_agents.protocol, gi_agents.os, gi_agents.name, gi_agents.description, gi_agents.mountOpt, gi_agents.mirror_status, src_databases.id, src_databases.gi_agent_id, src_databases.name, src_databases.description, src_databases.version, src_databases.db_user, DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", src_databases.backup_login, DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", src_databases.db_port, src_databases.db_service, src_databases.os_user, src_databases.db_sid, src_databases.db_home_dir, src_databases.instance_name, src_databases.backup_path, src_databases.type, src_databases.parallel_process_no, src_databases.refresh_schedule, src_databases.storage_type, src_databases.capacity_gb, src_databases.storage_user, DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", src_databases.iqn, src_databases.source_db_name, src_databases.created_at, src_databases.compression, src_databases.encryption, src_databases.tns_alias, src_databases.is_local_backup_folder, src_databases.is_copy_only_backup, src_databases.db_scan_enabled, src_databases.use_ssl FROM gi_agents LEFT JOIN src_databases ON src_databases.gi_agent_id = gi_agents.id")
    @RegisterRowMappers(value = {
            @RegisterRowMapper(GiAgentMapper.class),
            @RegisterRowMapper(SourceDatabaseMapper.class)
    })
    @UseRowReducer(AgentDatabaseReducer.class)
    List<GiAgent> getAllAgents();

    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, gi_agents.protocol, gi_agents.os, gi_agents.name, gi_agents.description, gi_agents.mountOpt, gi_agents.mirror_status FROM gi_agents WHERE id IN (<idList>)")
    @RegisterRowMapper(GiAgentMapper.class)
    List<GiAgent> getAllAgentsByIds(@BindList("idList") List<String> ids);

    /**
     * Same join and reduction as getAllAgents, narrowed to one agent. The reducer yields at most
     * one GiAgent, which Jdbi returns as the single result.
     */
    @Override
    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, gi_agents.protocol, gi_agents.os, gi_agents.name, gi_agents.description, gi_agents.mountOpt, gi_agents.mirror_status, src_databases.id, src_databases.gi_agent_id, src_databases.name, src_databases.description, src_databases.version, src_databases.db_user, DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", src_databases.backup_login,  DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", src_databases.db_port, src_databases.db_service, src_databases.os_user, src_databases.db_sid, src_databases.db_home_dir, src_databases.instance_name,  src_databases.backup_path, src_databases.type, src_databases.parallel_process_no, src_databases.refresh_schedule, src_databases.storage_type, src_databases.capacity_gb, src_databases.storage_user, DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", src_databases.iqn, src_databases.source_db_name, src_databases.compression, src_databases.encryption, src_databases.tns_alias, src_databases.is_copy_only_backup, src_databases.created_at, src_databases.is_local_backup_folder, src_databases.db_scan_enabled, src_databases.use_ssl FROM gi_agents LEFT JOIN src_databases ON src_databases.gi_agent_id = gi_agents.id WHERE gi_agents.id = :agentId")
    @RegisterRowMappers(value = {
            @RegisterRowMapper(GiAgentMapper.class),
            @RegisterRowMapper(SourceDatabaseMapper.class)
    })
    @UseRowReducer(AgentDatabaseReducer.class)
    GiAgent getAgent(@Bind("agentId") String agentId);

    /**
     * Runs the multi-statement DELETE_GI_AGENT script, which removes the agent and all of its
     * databases together.
     */
    @Override
    @SqlUpdate(DELETE_GI_AGENT)
    int deleteAgent(@Bind("id") String agentId);

    @Override
    @SqlUpdate(DELETE_ALL_GI_AGENTS)
    int deleteAllAgents();

    /**
     * Binds the whole bean into ADD_NEW_SOURCE_DB. JSON-typed properties must already be in the
     * form the column accepts, since no conversion happens here.
     */
    @SqlUpdate(ADD_NEW_SOURCE_DB)
    int addSourceDatabase(@BindBean SourceDatabase sourceDatabase);

    /**
     * The appended WHERE clause limits the update to the database whose id the bean carries.
     */
    @SqlUpdate(UPDATE_SOURCE_DBS + " WHERE src_databases.id = :id")
    int updateSourceDatabase(@BindBean SourceDatabase sourceDatabase);

    /**
     * Changes only the mirror status column, leaving encrypted columns and JSON columns untouched.
     */
    @SqlUpdate("UPDATE src_databases SET mirror_status = :mirrorStatus WHERE id = :id")
    int updateSourceDatabaseMirrorStatus(@Bind("id") String id, @Bind("mirrorStatus") String mirrorStatus);

    /**
     * The IS NOT NULL filter means only rows that currently have a status are written, and the
     * returned count says how many were reset.
     */
    @SqlUpdate("UPDATE src_databases SET mirror_status = NULL WHERE mirror_status IS NOT NULL")
    int resetAllSourceDatabaseMirrorStatuses();

    /**
     * Deleting a row here fires the delete trigger; the owning agent row is not touched.
     */
    @SqlUpdate("DELETE FROM src_databases WHERE id = :id")
    int deleteSourceDatabase(@Bind("id") String sourceDbId);

    @SqlUpdate("DELETE FROM src_databases")
    int deleteAllSourceDatabases();

    /**
     * One SourceDatabase per row, each with its own GiAgent built from the joined agent columns,
     * so two databases of the same agent hold separate GiAgent objects.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES)
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getAllSourceDatabases();

    /**
     * The appended WHERE clause relies on the trailing space kept at the end of
     * SELECT_FROM_SRC_DATABASES.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.id = :sourceDatabaseId")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabase(@Bind("sourceDatabaseId") String id);

    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.id IN (<idList>)")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesByIds(@BindList("idList") List<String> ids);

    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agent_id = :agentId")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesByAgent(@Bind("agentId") String agentId);

    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.name = :name")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByName(@Bind("name") String name);

    /**
     * Matches on the agent's host together with the database's port and service. The host comes
     * from the joined gi_agents row, not from src_databases.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.db_service = :db_service")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortService(@Bind("host") String giHost, @Bind("port") int port, @Bind("db_service") String dbService);

    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPort(@Bind("host") String giHost, @Bind("port") int port);

    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.db_sid = :db_sid")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortOrasid(@Bind("host") String giHost, @Bind("port") int port, @Bind("db_sid") String db_sid);

    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.instance_name = :instance_name AND src_databases.db_sid = :db_sid")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(@Bind("host") String giHost, @Bind("port") int port, @Bind("instance_name") String instanceName, @Bind("db_sid") String db_sid);

    /**
     * Picks databases on iSCSI storage that have both a storage user and a stored encrypted
     * storage password. The password comes back decrypted through the shared SELECT prefix.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + " WHERE src_databases.storage_type = 'ISCSI' AND src_databases.storage_user IS NOT NULL AND src_databases.storage_password IS NOT NULL ")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesWithIscsiStorageSecurity();

    /**
     * Lists databases granted to one role, each paired with its GI volume, meaning a volume whose
     * parent is the database and whose type starts with GI. gi_access is TRUE when that volume is
     * also granted to the same role. For a database with no GI volume, vol.id is null, the
     * subquery counts 0 and gi_access is FALSE. DISTINCT folds identical rows.
     */
    @SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume "
            + "INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID AND role_v.ROLE_ID = :roleId AND volume.id = vol.id) > 0 THEN TRUE ELSE FALSE END AS gi_access "
            + "FROM SRC_DATABASES src INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%' WHERE role_src.ROLE_ID = :roleId")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetailsByRoleId(@Bind("roleId") String roleId);

    /**
     * Same shape for a user: a database appears if any of the user's roles grants it. gi_access is
     * TRUE if any of the user's roles grants the GI volume. DISTINCT removes the duplicate rows
     * produced when several roles grant the same database.
     */
    @SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume "
            + "INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID AND role_u.USER_ID = :userId WHERE volume.id = vol.id) > 0 THEN TRUE ELSE FALSE "
            + "END AS gi_access FROM SRC_DATABASES src INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID "
            + "LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%' WHERE role_user.USER_ID = :userId")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetailsByUserId(@Bind("userId") String userId);

    /**
     * Without a user filter, a database appears only if it is granted to a role that has at least
     * one user, because of the inner join on ROLES_USERS. gi_access is TRUE when any role with a
     * user grants the GI volume.
     */
    @SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume "
            + "INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID WHERE volume.id = vol.id) > 0 THEN TRUE ELSE FALSE "
            + "END AS gi_access FROM SRC_DATABASES src INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID "
            + "LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%'")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetails();

    /**
     * Several agents may share a host with different ports, since uniqueness is on host and port
     * together, so this returns a list.
     */
    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, gi_agents.protocol, gi_agents.os, gi_agents.name, gi_agents.description, gi_agents.mountOpt, gi_agents.mirror_status FROM GI_AGENTS gi_agents WHERE gi_agents.host = :host")
    @RegisterRowMapper(GiAgentMapper.class)
    List<GiAgent> getGiAgentsByHost(@Bind("host") String host);

    /**
     * Maps a gi_agents row, reading unqualified column labels. In joined queries it therefore
     * depends on the agent columns being listed first.
     */
    class GiAgentMapper implements RowMapper<GiAgent> {
        private static final Logger logger = LoggerFactory.getLogger(GiAgentMapper.class);

        @Override
        public GiAgent map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Stays null if the os JSON cannot be parsed. The error is logged and the caller
            // receives null instead of an exception.
            GiAgent giAgent = null;
            try {
                // The os column is parsed once, straight into AgentOS, unlike the JSON columns in
                // src_databases, which are parsed twice. A fresh ObjectMapper is created for each
                // row.
                giAgent = new GiAgent(rs.getString("id"), rs.getString("host"), rs.getInt("port"), rs.getString("protocol"),
                        new ObjectMapper().readValue(rs.getString("os"), AgentOS.class),
                        "", rs.getString("name"), rs.getString("description"), rs.getString("mountOpt"), new AgentProperties());
            } catch (JsonProcessingException e) {
                logger.error(e.getMessage());
            }
            if (giAgent != null) {
                // A query that does not select mirror_status leaves the status unset with only a debug log.
                try {
                    giAgent.setMirrorStatus(rs.getString("mirror_status"));
                } catch (SQLException e) {
                    logger.debug("Column mirror_status doesn't exist in gi_agents result set");
                }
            }
            return giAgent;
        }
    }

    /**
     * Maps a row from either SELECT_FROM_SRC_DATABASES or the agent join. Columns missing from the
     * shorter agent join are tolerated through the helpers at the end of the class, which log at
     * debug level and leave the field null.
     */
    class SourceDatabaseMapper implements RowMapper<SourceDatabase> {
        private static final Logger logger = LoggerFactory.getLogger(SourceDatabaseMapper.class);

        @Override
        public SourceDatabase map(ResultSet rs, StatementContext ctx) throws SQLException {
            // JDBC getBoolean and getInt turn SQL NULL into false and 0. is_local_backup_folder is
            // read with getObject and cast to Boolean so that a stored NULL stays null instead of
            // becoming false.
            SourceDatabase sourceDatabase = new SourceDatabase(rs.getString("src_databases.id"), rs.getString("src_databases.gi_agent_id"),
                    rs.getString("src_databases.name"), rs.getString("src_databases.description"), rs.getString("src_databases.version"),
                    rs.getString("src_databases.db_user"), rs.getString("src_databases.db_password"), rs.getString("src_databases.new_db_password"),
                    rs.getString("src_databases.sys_password"), rs.getString("src_databases.backup_login"), rs.getString("src_databases.backup_password"),
                    rs.getInt("src_databases.db_port"), rs.getString("src_databases.db_service"), rs.getString("src_databases.os_user"),
                    rs.getString("src_databases.db_sid"), rs.getString("src_databases.db_home_dir"), rs.getString("src_databases.instance_name"),
                    rs.getString("src_databases.backup_path"), (Boolean) rs.getObject("src_databases.is_local_backup_folder"), rs.getString("src_databases.type"),
                    rs.getInt("src_databases.parallel_process_no"), rs.getBoolean("src_databases.compression"), rs.getBoolean("src_databases.encryption"),
                    rs.getBoolean("src_databases.db_scan_enabled"), rs.getString("src_databases.tns_alias"), rs.getBoolean("src_databases.is_copy_only_backup"));
            sourceDatabase.setCreatedAt(rs.getTimestamp("src_databases.created_at"));
            // use_ssl is selected by every query in this interface, but the catch keeps the mapper
            // working if a query leaves it out. The field then keeps its constructed value.
            try {
                sourceDatabase.setUseSsl(rs.getBoolean("src_databases.use_ssl"));
            } catch (SQLException e) {
                logger.debug("Column src_databases.use_ssl doesn't exist in result set");
            }
            sourceDatabase.setStorageType(rs.getString("src_databases.storage_type"));
            // A NULL capacity_gb maps to 0 here, because getInt does not return null.
            sourceDatabase.setCapacityGB(rs.getInt("src_databases.capacity_gb"));
            sourceDatabase.setStorageUser(rs.getString("src_databases.storage_user"));
            sourceDatabase.setStoragePassword(rs.getString("src_databases.storage_password"));
            sourceDatabase.setIqn(rs.getString("src_databases.iqn"));
            sourceDatabase.setSourceDbName(rs.getString("src_databases.source_db_name"));
            // The refresh schedule is stored as a JSON string literal whose text is itself JSON,
            // so it is unwrapped twice below.
            String refreshScheduleData = rs.getString("src_databases.refresh_schedule");
            if (!Utils.isEmpty(refreshScheduleData)) {
                ObjectMapper mapper = ServerApp.getObjectMapper();
                try {
                    // For a column holding "{\"days\":1}", the outer readTree yields a text node,
                    // asText gives {"days":1}, and the inner readTree yields the object. Any parse
                    // failure, or a ClassCastException when the inner value is not an object, is
                    // logged and leaves the schedule unset.
                    JsonNode jsonRefreshScheduleData = mapper.readTree(mapper.readTree(refreshScheduleData).asText());
                    sourceDatabase.setRefreshSchedule((ObjectNode) jsonRefreshScheduleData);
                } catch (Exception ex) {
                    logger.error(ex.getMessage());
                }
            }
            // Builds the owning agent from the table-qualified gi_agents labels. If its os JSON
            // fails to parse, the database carries a null agent. AgentDatabaseReducer later
            // replaces this object with its shared instance.
            GiAgent giAgent = null;
            try {
                giAgent = new GiAgent(rs.getString("gi_agents.id"), rs.getString("gi_agents.host"),
                        rs.getInt("gi_agents.port"), rs.getString("gi_agents.protocol"),
                        new ObjectMapper().readValue(rs.getString("gi_agents.os"), AgentOS.class),
                        "", rs.getString("gi_agents.name"), rs.getString("gi_agents.description"),
                        rs.getString("gi_agents.mountOpt"), new AgentProperties());
            } catch (JsonProcessingException e) {
                logger.error(e.getMessage());
            }
            if (giAgent != null) {
                try {
                    giAgent.setMirrorStatus(rs.getString("gi_agents.mirror_status"));
                } catch (SQLException e) {
                    logger.debug("Column gi_agents.mirror_status doesn't exist in result set");
                }
            }
            // Each database gets its own agent instance here. Only the reducer path makes
            // databases of one agent share a single GiAgent.
            sourceDatabase.setAgent(giAgent);

            // DECRYPTC covers only plain columns, so secrets inside JSON parameter objects are
            // decrypted here after deserialization. A missing or empty column yields null, and the
            // decrypt step is skipped.
            AWSParameters awsParameters = deserializeJsonValue(rs, AWSParameters.class, "src_databases.aws_parameters");
            if (awsParameters != null) {
                awsParameters.setCredentialsAccessKeyId(Cipher.decrypt(awsParameters.getCredentialsAccessKeyId()));
                awsParameters.setCredentialsSecretAccessKey(Cipher.decrypt(awsParameters.getCredentialsSecretAccessKey()));
            }
            sourceDatabase.setAwsParameters(awsParameters);

            OracleRdsParameters oracleRdsParameters = deserializeJsonValue(rs, OracleRdsParameters.class, "src_databases.oracle_rds_parameters");
            if (oracleRdsParameters != null) {
                oracleRdsParameters.setPassword(Cipher.decrypt(oracleRdsParameters.getPassword()));
            }
            sourceDatabase.setOracleRdsParameters(oracleRdsParameters);

            // Unlike the other parameter objects, this one is only set when present; otherwise the
            // field keeps the value it had after construction. No secret is decrypted for it.
            OraclePitrParameters oraclePitrParameters = deserializeJsonValue(rs, OraclePitrParameters.class, "src_databases.oracle_pitr_parameters");
            if (oraclePitrParameters != null) {
                sourceDatabase.setOraclePitrParameters(oraclePitrParameters);
            }

            MssqlRdsParameters mssqlRdsParameters = deserializeJsonValue(rs, MssqlRdsParameters.class, "src_databases.mssql_rds_parameters");
            if (mssqlRdsParameters != null) {
                mssqlRdsParameters.setPassword(Cipher.decrypt(mssqlRdsParameters.getPassword()));
            }
            sourceDatabase.setMssqlRdsParameters(mssqlRdsParameters);

            MssqlAzureParameters mssqlAzureParameters = deserializeJsonValue(rs, MssqlAzureParameters.class, "src_databases.mssql_azure_parameters");
            if (mssqlAzureParameters != null) {
                mssqlAzureParameters.setSasToken(Cipher.decrypt(mssqlAzureParameters.getSasToken()));
            }
            sourceDatabase.setMssqlAzureParameters(mssqlAzureParameters);

            // The agent join does not select these two columns, so getOrDefault returns null for
            // them there. The password is already decrypted by DECRYPTC when the column is
            // present.
            sourceDatabase.setMssqlVdbUser(getOrDefault("src_databases.mssql_vdb_user", rs, null));
            sourceDatabase.setMssqlVdbPassword(getOrDefault("src_databases.mssql_vdb_password", rs, null));

            // The PDB list uses the same double parse as deserializeJsonValue but targets a
            // generic List, which needs a TypeReference. The inner catch handles bad JSON; the
            // outer one handles a column absent from the query.
            try {
                String pdbValues = rs.getString("src_databases.oracle_pdb_parameters");
                if (!Utils.isEmpty(pdbValues)) {
                    try {
                        ObjectMapper mapper = ServerApp.getObjectMapper();
                        // After unwrapping, the array node is re-serialized with toString and read
                        // again so that Jackson can bind it to List<OraclePdb>.
                        JsonNode arrayNode = mapper.readTree(mapper.readTree(pdbValues).asText());
                        List<OraclePdb> deserializedPdbList = mapper.readValue(arrayNode.toString(), new TypeReference<List<OraclePdb>>() {});
                        sourceDatabase.setOraclePdbParameters(deserializedPdbList);
                    } catch (Exception e) {
                        logger.error("Could not deserialize json array for property for column src_databases.oracle_pdb_parameters", e);
                    }
                }
            } catch (SQLException e) {
                logger.debug("Column oracle_pdb_parameters doesn't exist");
            } catch (Exception e) {
                logger.error("Could not deserialize json property value due to exception", e);
            }

            // Both the source password and the VDB password inside the XtraBackup parameters are
            // stored encrypted and are decrypted one after the other.
            MysqlXtraBackupParameters mysqlXtraBackupParameters = deserializeJsonValue(rs, MysqlXtraBackupParameters.class, "src_databases.mysql_xtra_backup_parameters");
            if (mysqlXtraBackupParameters != null) {
                mysqlXtraBackupParameters.setPassword(Cipher.decrypt(mysqlXtraBackupParameters.getPassword()));
                mysqlXtraBackupParameters.setVdbPassword(Cipher.decrypt(mysqlXtraBackupParameters.getVdbPassword()));
            }
            sourceDatabase.setMysqlXtraBackupParameters(mysqlXtraBackupParameters);

            // Besides its own two passwords, the RDS parameters may carry master and replica
            // connectivity blocks. Each one that is present has its own password decrypted, and a
            // missing block is skipped.
            MysqlRdsParameters mysqlRdsParameters = deserializeJsonValue(rs, MysqlRdsParameters.class, "src_databases.mysql_rds_parameters");
            if (mysqlRdsParameters != null) {
                mysqlRdsParameters.setDbPassword(Cipher.decrypt(mysqlRdsParameters.getDbPassword()));
                mysqlRdsParameters.setVdbPassword(Cipher.decrypt(mysqlRdsParameters.getVdbPassword()));
                MysqlRdsConnectivityParameters masterConnectivityParameters = mysqlRdsParameters.getMasterConnectivityParameters();
                if (masterConnectivityParameters != null) {
                    masterConnectivityParameters.setDbPassword(Cipher.decrypt(masterConnectivityParameters.getDbPassword()));
                }
                MysqlRdsConnectivityParameters replicaConnectivityParameters = mysqlRdsParameters.getReplicaConnectivityParameters();
                if (replicaConnectivityParameters != null) {
                    replicaConnectivityParameters.setDbPassword(Cipher.decrypt(replicaConnectivityParameters.getDbPassword()));
                }
            }
            sourceDatabase.setMysqlRdsParameters(mysqlRdsParameters);


            // Decrypts the source database password and the staging VDB password held in the
            // nested parameter objects.
            PgNativeBackupParameters pgNativeBackupParameters = deserializeJsonValue(rs, PgNativeBackupParameters.class, "src_databases.pg_native_backup_parameters");
            if (pgNativeBackupParameters != null) {
                pgNativeBackupParameters.getSourceDbParameters().setDbPassword(Cipher.decrypt(pgNativeBackupParameters.getSourceDbParameters().getDbPassword()));
                pgNativeBackupParameters.getStagingDbParameters().setVdbPassword(Cipher.decrypt(pgNativeBackupParameters.getStagingDbParameters().getVdbPassword()));
            }
            sourceDatabase.setPgNativeBackupParameters(pgNativeBackupParameters);

            VdbRefreshMetadata vdbRefreshMetadata = deserializeJsonValue(rs, VdbRefreshMetadata.class, "src_databases.vdb_refresh_metadata");
            sourceDatabase.setVdbRefreshMetadata(vdbRefreshMetadata);

            MirrorParameters mirrorParams = deserializeJsonValue(rs, MirrorParameters.class, "src_databases.mirror_parameters");
            sourceDatabase.setMirrorParameters(mirrorParams);

            sourceDatabase.setMirrorStatus(getOrDefault("src_databases.mirror_status", rs, null));

            return sourceDatabase;
        }

        /**
         * Returns the column value, which may itself be SQL NULL, or defaultValue when reading
         * fails, for example because the column is not in the result set. All callers here pass
         * null, so both cases look the same to them.
         */
        private String getOrDefault(String columnName, ResultSet rs, String defaultValue) {
            try {
                return rs.getString(columnName);
            } catch (Exception e) {
                logger.debug("Column {} doesn't exist", columnName);
            }
            return defaultValue;
        }

        /**
         * Reads a JSON column and binds it to clazz, returning null for an empty value, a column
         * missing from the result set (logged at debug), or any parse or binding failure (logged
         * as an error). A failure in one column therefore never stops the rest of the row from
         * mapping.
         */
        private <T> T deserializeJsonValue(ResultSet rs, Class<T> clazz, String propertyName) {
            try {
                String value = rs.getString(propertyName);
                if (Utils.isEmpty(value)) {
                    return null;
                }
                ObjectMapper mapper = ServerApp.getObjectMapper();
                // Column values are JSON string literals that wrap the real JSON. The outer parse
                // yields a text node, asText unwraps it, and the inner parse produces the tree
                // that treeToValue binds.
                JsonNode node = mapper.readTree(mapper.readTree(value).asText());
                return mapper.treeToValue(node, clazz);
            } catch (SQLException e) {
                logger.debug("Column {} doesn't exist", propertyName);
            } catch (Exception e) {
                logger.error("Could not deserialize json property value due to exception", e);
            }
            return null;
        }
    }

    /**
     * Maps the aliased columns of the three role and user detail queries. gi_name is null, and
     * gi_access false, when a database has no GI volume.
     */
    class SourceDetails4RoleMapper implements RowMapper<SourceDetails4Role> {
        private static final Logger logger = LoggerFactory.getLogger(SourceDetails4RoleMapper.class);

        @Override
        public SourceDetails4Role map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new SourceDetails4Role(rs.getString("id"), rs.getString("name"), rs.getString("description"),
                    rs.getString("gi_name"), rs.getBoolean("gi_access"));
        }
    }

    /**
     * Turns the agent/database join rows into one GiAgent per agent id. The LinkedHashMap keeps
     * agents in the order their first row arrived.
     */
    class AgentDatabaseReducer implements LinkedHashMapRowReducer<String, GiAgent> {
        @Override
        public void accumulate(Map<String, GiAgent> map, RowView rowView) {
            // The agent is mapped only on the first row for its id, through the registered
            // GiAgentMapper. Later rows for the same id reuse that instance, so its database list
            // keeps growing across rows.
            GiAgent giAgent = map.computeIfAbsent(
                    rowView.getColumn("id", String.class),
                    id -> rowView.getRow(GiAgent.class));
            // A LEFT JOIN row for an agent without databases has a null src_databases.id. Skipping
            // it keeps the agent in the map with an empty list instead of adding a database built
            // from null columns.
            if (null != rowView.getColumn("src_databases.id", String.class)) {
                SourceDatabase sourceDB = rowView.getRow(SourceDatabase.class);
                // Replaces the separate agent that SourceDatabaseMapper built with the shared
                // instance, so every database points back to the same GiAgent that lists it.
                sourceDB.setAgent(giAgent);
                giAgent.getSourceDatabases().add(sourceDB);
            }
        }
    }
}
