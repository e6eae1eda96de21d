/*
 * A source database record holding connection, backup, storage and cloud settings for every
 * SourceDatabaseType, most of which apply only to some types. Per-engine settings live in nullable
 * nested parameter objects. The agent back-reference is kept out of equals and toString, and its
 * sourceDatabases list is skipped in JSON, so GiAgent and SourceDatabase do not recurse into each
 * other. Every password field is left out of toString.
 */
package com.valnetra.server.model;

import com.valnetra.server.model.representation.response.OraclePdb;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A source database behind a source agent. type holds a SourceDatabaseType name. Passwords are
 * kept in plain text here; the DAO encrypts them on the way to the table.
 */
@Data
@NoArgsConstructor
public class SourceDatabase {
    private String id;
    private String agentId;
    private String name;
    private String description;
    private String version;
    private String dbUser;
    @ToString.Exclude
    private String dbPassword;
    @ToString.Exclude
    private String newDbPassword;
    @ToString.Exclude
    private String sysPassword;
    private String backupLogin;
    @ToString.Exclude
    private String backupPassword;
    private int dbPort;
    private String dbService;
    private String osUser;
    private String dbSid;
    private String dbHomeDir;
    private String instanceName;
    private String backupPath;
    /** Boxed so that the bean property is named isLocalBackupFolder. */
    private Boolean isLocalBackupFolder;
    /**
     * A plain String, so nothing here checks it against the SourceDatabaseType names.
     */
    private String type;
    /**
     * Primitive ints such as dbPort, parallelProcessNo and capacityGB read 0 when never set, not
     * null.
     */
    private int parallelProcessNo;
    private boolean compression;
    private boolean encryptionEnabled;
    private boolean dbScanEnabled;
    private String tnsAlias;
    private boolean copyOnlyBackup;
    private Timestamp createdAt;
    private boolean useSsl;
    private String storageType;
    private int capacityGB;
    private String storageUser;
    @ToString.Exclude
    private String storagePassword;
    private String iqn;
    private String sourceDbName;
    /**
     * Kept as free JSON, so the schedule's shape is not checked here.
     */
    private ObjectNode refreshSchedule;
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @JsonIgnoreProperties("sourceDatabases")
    private Agent agent;
    private AWSParameters awsParameters;
    private OracleRdsParameters oracleRdsParameters;
    private OraclePitrParameters oraclePitrParameters;
    private MssqlRdsParameters mssqlRdsParameters;
    private MssqlAzureParameters mssqlAzureParameters;
    private String mssqlVdbUser;
    @ToString.Exclude
    private String mssqlVdbPassword;
    private List<OraclePdb> oraclePdbParameters;
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;
    private MysqlRdsParameters mysqlRdsParameters;
    private PgNativeBackupParameters pgNativeBackupParameters;
    private VdbRefreshMetadata vdbRefreshMetadata;
    private MirrorParameters mirrorParameters;
    private String mirrorStatus;

    /**
     * Covers the core columns only. createdAt, useSsl, the storage and iSCSI fields, sourceDbName,
     * refreshSchedule, agent, all parameter objects, the MS SQL VDB credentials and the mirror
     * fields stay null, zero or false until set.
     */
    public SourceDatabase(String id, String agentId, String name, String description, String version, String dbUser,
                          String dbPassword, String newDbPassword, String sysPassword, String backupLogin,
                          String backupPassword, int dbPort, String dbService, String osUser, String dbSid,
                          String dbHomeDir, String instanceName, String backupPath, Boolean isLocalBackupFolder,
                          String type, int parallelProcessNo, boolean compression, boolean encryptionEnabled,
                          boolean dbScanEnabled, String tnsAlias, boolean copyOnlyBackup) {
        this.id = id;
        this.agentId = agentId;
        this.name = name;
        this.description = description;
        this.version = version;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.newDbPassword = newDbPassword;
        this.sysPassword = sysPassword;
        this.backupLogin = backupLogin;
        this.backupPassword = backupPassword;
        this.dbPort = dbPort;
        this.dbService = dbService;
        this.osUser = osUser;
        this.dbSid = dbSid;
        this.dbHomeDir = dbHomeDir;
        this.instanceName = instanceName;
        this.backupPath = backupPath;
        // Taken as given, so null stays null and remains distinct from false.
        this.isLocalBackupFolder = isLocalBackupFolder;
        this.type = type;
        this.parallelProcessNo = parallelProcessNo;
        this.compression = compression;
        this.encryptionEnabled = encryptionEnabled;
        this.dbScanEnabled = dbScanEnabled;
        this.tnsAlias = tnsAlias;
        this.copyOnlyBackup = copyOnlyBackup;
    }
}
