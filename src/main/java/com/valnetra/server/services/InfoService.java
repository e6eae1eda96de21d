/*
 * Builds and stores the information panels shown for volumes and virtual databases.
 * getInfoByObjectId resolves an id to a volume, a vdb or both, then collects label/value pairs
 * from the volume record, its parent snapshot or source database, the stored ObjectInfo JSON,
 * advanced parameters and, when mirroring is on, log history, and turns each list into a captioned
 * UI node. saveObjectInfo and deleteObjectInfo send ObjectInfo records to the info or log store
 * according to InfoType, and getLogInfoByObjectId reads one value back from a stored log record.
 * getSrcDatabaseForVolume climbs snapshot parents until it reaches a volume whose type ends the
 * chain, then loads that volume's source database.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.InfoDao;
import com.valnetra.server.dao.LogDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.ObjectInfo;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.MoreObjects;
import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mapper, settingsService, isCloudMode and isMirroringEnabled used below are not declared
 * here, so they come from BaseService.
 */
public class InfoService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(InfoService.class);
    /**
     * Most of these strings do two jobs: they are the labels of output pairs, and they are the
     * "label" values that getJsonNodeValue searches for in stored ObjectInfo data. Renaming one
     * changes both the UI text and which stored entries are found.
     */
    private static final String AGENT_NAME = "Agent's name";
    private static final String HOST = "Host";
    private static final String PORT = "Port";
    private static final String SERVICE = "Service";
    private static final String USERNAME = "Username";
    private static final String USER = "User";
    private static final String PASSWORD = "Password";
    private static final String DATABASES = "Databases";
    private static final String SID = "SID";
    private static final String ORACLE_HOME = "Oracle home";
    private static final String CLUSTER_NAME ="Cluster name";
    private static final String INSTANCE_NAME ="Instance name";
    private static final String DATABASE_NAME ="Database name";
    private static final String ORA_HOME_DIR ="ORACLE_HOME";
    private static final String CLEAN_ON_FAILURE ="Clean on failure";
    /**
     * Field names inside each stored data entry, for example {"label":"Host","value":"db01"}. An
     * entry may carry "options" instead of "value".
     */
    private static final String LABEL = "label";
    private static final String VALUE = "value";
    private static final String OPTIONS = "options";
    public static final String EXT_INFO_FIELD = "ext_info";
    public static final String LOG_INFO_FIELD = "log_info";
    public static final String CONNECTION_INFO_FIELD = "connection_info";
    /**
     * Labels used only for MySQL destinations in getInfoByObjectId.
     */
    public static final String MYSQL_HOME_DIR = "MySQL Home Dir";
    public static final String OS_USER = "OS User";
    public static final String PXB_BINARIES_PATH = "PXB binaries path";

    /**
     * infoDao holds both extra-info and log records. volumeDao supplies volumes, vdbs, snapshots
     * and advanced parameters. daoAgentService supplies source databases, agents and destination
     * DB homes. logDao supplies log history for the mirroring section.
     */
    private final InfoDao infoDao;
    private final DaoAgentService daoAgentService;
    private final VolumeDao volumeDao;
    private final LogDao logDao;

    /**
     * Built by Guice injection. The first three arguments go to BaseService, and the DAOs are kept
     * for the lookups below.
     */
    @Inject
    public InfoService(ServerAppConfiguration configuration,
                       SettingsService settingsService,
                       EventService eventService,
                       InfoDao infoDao,
                       VolumeDao volumeDao,
                       DaoAgentService daoAgentService,
                       LogDao logDao) {
        super(configuration, settingsService, eventService);
        this.infoDao = infoDao;
        this.volumeDao = volumeDao;
        this.daoAgentService = daoAgentService;
        this.logDao = logDao;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    /**
     * Looks up a record by its own id, not by the id of the object it describes. Whatever the DAO
     * returns, including null, is passed through unchanged.
     */
    public ObjectInfo getInfoById(String id) {
        if (logger.isDebugEnabled()) {
            logger.debug("getInfoById id = ''{}''", id);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get objectInfo from db: id = ''{}''", id);
        }
        ObjectInfo info = infoDao.getInfo(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got objectInfo from db: {}", info);
        }
        return info;
    }

    /**
     * Returns null only when the id names neither a volume nor a vdb. Otherwise it returns an
     * array of sections in the order PITR Info, Volume Info, Connection Info, Mirroring Info,
     * leaving out empty ones. Any exception is logged and the array built so far is returned.
     * Sections are only appended at the end, so a failure before that point yields an empty array.
     */
    public ArrayNode getInfoByObjectId(String objectId) {
        logger.debug("getInfoByObjectId objectId = ''{}''", objectId);
        // The same id is tried both as a volume id and as a vdb id, and either result may be null.
        Volume volume = getVolumeRecordById(objectId);
        logger.trace("get vdb from db: id = ''{}''", objectId);
        Vdb vdb = volumeDao.getVdb(objectId);
        logger.trace("got vdb from db: {}", vdb);
        if(null == volume && null == vdb) {
            return null;
        }
        logger.trace("get objectInfo from db: id = ''{}''", objectId);
        ObjectInfo objectInfo = infoDao.getInfoByObjectId(objectId);
        logger.trace("got objectInfo from db: {}", objectInfo);
        // If both records exist, the volume wins. Name, description and creation time are read by
        // reflection because Volume and Vdb share these getter names. A missing getter throws and
        // ends up in the outer catch.
        Object object = MoreObjects.firstNonNull(volume, vdb);
        // When the id names only a vdb, the backing volume is loaded so the rest of the method can
        // read volume fields. If that lookup also returns null, the first volume access below
        // throws, and the method returns an empty array.
        if(null == volume) {
            volume = getVolumeRecordById(vdb.getVolumeId());
        }
        ArrayNode resultInfo = mapper.createArrayNode();
        try {
            // These three lists become the Volume Info, PITR Info and Connection Info sections.
            // Pair order is the order in which the UI rows appear.
            List< Pair<String, String> > volumeInfo = new ArrayList<>();
            List< Pair<String, String> > pitrInfo = new ArrayList<>();
            List< Pair<String, String> > connectionInfo = new ArrayList<>();
            volumeInfo.add(Pair.of("Name", (String) MethodUtils.invokeExactMethod(object, "getName")));
            volumeInfo.add(Pair.of("Description", (String) MethodUtils.invokeExactMethod(object, "getDescription")));
            // The parent id names either a snapshot or a source database. It is tried as a
            // snapshot first.
            String parentId = volume.getParentId();
            Snapshot snapshot = null;
            SourceDatabase sourceDatabase = null;
            // A failing snapshot lookup is treated the same as "no snapshot", so the parent is
            // then taken to be a source database.
            try {
                snapshot = volumeDao.getSnapshot(parentId);
            }
            catch (Exception ignore) {}
            // sourceDatabase stays null whenever the parent is a snapshot. Later steps resolve it
            // through getSrcDatabaseForVolume when they need it.
            if(null != snapshot)
                volumeInfo.add(Pair.of("Snapshot", snapshot.getName()));
            else
                sourceDatabase = daoAgentService.getSourceDatabase(parentId);
            // A null creation time makes toString throw, which sends control to the outer catch.
            volumeInfo.add(Pair.of("Created at", MethodUtils.invokeExactMethod(object, "getCreatedAt").toString()));
            if(null != volume) {
                // GI backup-style volumes show their last update time. Other types may show a
                // snapshot interval taken from a refresh schedule: GI_LIVE uses the source
                // database's schedule, CLONE uses the volume's own, and every other type uses
                // none.
                if (volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name())
                        || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())|| volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())
                        || volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                    volumeInfo.add(Pair.of("Updated at", MethodUtils.invokeExactMethod(object, "getUpdatedAt").toString()));
                } else {
                    ObjectNode refreshSchedule = null;
                    if (volume.getType().equals(VolumeType.GI_LIVE.name())) {
                        refreshSchedule = sourceDatabase.getRefreshSchedule();
                    } else if (volume.getType().equals(VolumeType.CLONE.name())) {
                        refreshSchedule = volume.getRefreshSchedule();
                    }
                    if (null != refreshSchedule) {
                        // Example: {"count":2,"interval":"HOURS"} yields "2 hours". asInt(0)
                        // returns 0 for a non-numeric count, so such a schedule adds no row.
                        int count = refreshSchedule.get("count").asInt(0);
                        if(count > 0) {
                            String interval = refreshSchedule.get("interval").asText();
                            volumeInfo.add(Pair.of("Snapshot interval", String.valueOf(count) + " " + interval.toLowerCase()));
                        }
                    }
                }
                // "UNKNOWN" remains when either timestamp is zero or negative. A failed read or
                // parse replaces it with the error text instead of aborting the whole panel.
                String msg = "UNKNOWN";
                try {
                    // Both values are read by reflection and parsed from their string form, so any
                    // numeric getter type works. Example: start 1000 and end 61000 pass 60000 ms
                    // to Utils.formatTimeFromMsec.
                    long startActivationTime = Long.parseLong(MethodUtils.invokeExactMethod(volume, "getStartActivationTime").toString());
                    long endActivationTime = Long.parseLong(MethodUtils.invokeExactMethod(volume, "getEndActivationTime").toString());
                    if(startActivationTime > 0 && endActivationTime > 0) {
                        msg = Utils.formatTimeFromMsec(endActivationTime - startActivationTime);
                    }
                }
                catch (Exception e) {
                    msg = "Error during Calc:" + e.getMessage();
                }
                volumeInfo.add(Pair.of("Overall execution time", msg));
                DstDBHome dstDBHome = null;
                // Vdb branch: storage and target paths come from the volume, and the destination
                // DB home decides the path separator. dstDBHome is only non-null inside this
                // branch, and later checks rely on that.
                if (Objects.nonNull(vdb)) {
                    dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());
                    // A non-blank suffix replaces the last path segment. Example: target
                    // "/mnt/data/vol1" with suffix "db2" gives "/mnt/data/db2". A target without
                    // "/" gives just "db2", because lastIndexOf returns -1 and the prefix becomes
                    // empty.
                    String targetPath = StringUtils.isBlank(vdb.getDstPathSuffix()) ? volume.getTargetPath() : volume.getTargetPath().substring(0, volume.getTargetPath().lastIndexOf("/") + 1) + vdb.getDstPathSuffix();
                    String storagePath = volume.getSourcePath();
                    String dstAgentTargetPath = targetPath;
                    // For MSSQL destinations every "/" becomes "\", so "/mnt/data" is shown as
                    // "\mnt\data".
                    if (VdbType.MSSQL == dstDBHome.getType()) {
                        storagePath = storagePath.replace("/", "\\");
                        dstAgentTargetPath = dstAgentTargetPath.replace("/", "\\");
                    }
                    volumeInfo.add(Pair.of("Storage path", storagePath));
                    volumeInfo.add(Pair.of("Target path", dstAgentTargetPath));
                } else {
                    // Resolving the source database here can throw NotFoundException if the
                    // snapshot chain is broken. That lands in the outer catch.
                    if (Objects.isNull(sourceDatabase)) {
                        sourceDatabase = getSrcDatabaseForVolume(volume.getId());
                    }
                    String storagePath;
                    // Volumes backed by one of these four MSSQL source types show a
                    // backslash-separated storage path.
                    if (Objects.nonNull(sourceDatabase) &&
                            (SourceDatabaseType.MSSQL_GI_LIVE.name().equals(sourceDatabase.getType()) ||
                                    SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType()) ||
                                    SourceDatabaseType.RDS_MSSQL_GI_BACKUP.name().equals(sourceDatabase.getType())||
                                    SourceDatabaseType.AZURE_MSSQL_GI_BACKUP.name().equals(sourceDatabase.getType())
                            )
                    ) {
                        storagePath = volume.getSourcePath().replace("/", "\\");
                    } else {
                        storagePath = volume.getSourcePath();
                    }
                    volumeInfo.add(Pair.of("Storage path", storagePath));
                }
                // The value is a JSON object serialized as text with the keys parentId, snapshotId
                // and snapshotName, so the UI can link back to the snapshot.
                if (Objects.nonNull(snapshot)) {
                    ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                    objectNode.put("parentId", snapshot.getParentId());
                    objectNode.put("snapshotId", snapshot.getId());
                    objectNode.put("snapshotName", snapshot.getName());
                    volumeInfo.add(Pair.of("From snapshot", objectNode.toString()));
                }
                // Outside cloud mode, clones and duplicates report encryption and scan flags from
                // the volume itself. The clean-on-failure flag needs an Oracle destination, which
                // only exists when a vdb was found, so vdb is non-null there.
                if(!isCloudMode()) {
                    if (VolumeType.CLONE.name().equals(volume.getType())) {
                        volumeInfo.add(Pair.of("Encrypted", volume.isEncryptionEnabled() ? "Yes" : "No"));
                        volumeInfo.add(Pair.of("Analyze Snapshots", volume.isDbScanEnabled() ? "Yes" : "No"));
                        if (Objects.nonNull(dstDBHome) && dstDBHome.getType() == VdbType.ORACLE) {
                            volumeInfo.add(Pair.of(CLEAN_ON_FAILURE, vdb.isCleanOnFailure() ? "Yes" : "No"));
                        }
                    }
                    if (VolumeType.DUPLICATE.name().equals(volume.getType())) {
                        volumeInfo.add(Pair.of("Encrypted", volume.isEncryptionEnabled() ? "Yes" : "No"));
                        volumeInfo.add(Pair.of("Analyze Snapshots", volume.isDbScanEnabled() ? "Yes" : "No"));
                    }
                }
                // This is a substring test, so any type name containing "GI" qualifies, such as
                // GI_LIVE or MYSQL_GI_XTRA_BACKUP. Its flags come from the source database and
                // read "No" when none was resolved.
                if(volume.getType().contains("GI")) {
                    if(!isCloudMode()) {
                        volumeInfo.add(Pair.of("Encrypted", sourceDatabase != null && sourceDatabase.isEncryptionEnabled() ? "Yes" : "No"));
                        volumeInfo.add(Pair.of("Analyze Snapshots", sourceDatabase != null && sourceDatabase.isDbScanEnabled() ? "Yes" : "No"));
                    }
                    // String.valueOf turns a null size into the text "null" rather than dropping
                    // the row.
                    volumeInfo.add(Pair.of("DB size", String.valueOf(volume.getDbSize())));
                    if (volume.getDbSizeErrorDescription() != null) {
                        volumeInfo.add(Pair.of("DB size error description", volume.getDbSizeErrorDescription()));
                    }
                }
                // PITR rows come from the source database only for GI_RMAN and GI_RMAN_STANDBY
                // volumes. Other volumes may add PITR rows later from stored ObjectInfo data.
                if (Objects.nonNull(sourceDatabase) && sourceDatabase.getOraclePitrParameters() != null && (volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()))) {
                    OraclePitrParameters oraclePitrParameters = sourceDatabase.getOraclePitrParameters();
                    if (oraclePitrParameters.getArchiveSource() != null) {
                        // Example: archive source "/arch" is shown as "/arch/pitr_arch".
                        pitrInfo.add(Pair.of("Archive file location", oraclePitrParameters.getArchiveSource() + "/pitr_arch"));
                    }
                    if (oraclePitrParameters.getRetentionDays() != null) {
                        pitrInfo.add(Pair.of("Archive Retention days", String.valueOf(oraclePitrParameters.getRetentionDays())));
                    }
                    if (oraclePitrParameters.getInitTimestamp() != null) {
                        pitrInfo.add(Pair.of("Archive logs start from", oraclePitrParameters.getInitTimestamp()));
                    }
                }
                // GI_LIVE connection rows come straight from the source database and its agent,
                // not from stored ObjectInfo data.
                if(volume.getType().equals(VolumeType.GI_LIVE.name())) {
                    DatabaseConnectionDetails connectionDetails = grabConnectionInformation(volume);
                    connectionInfo.add(Pair.of(AGENT_NAME, connectionDetails.getAgentsName()));
                    connectionInfo.add(Pair.of(HOST, connectionDetails.getHost()));
                    connectionInfo.add(Pair.of(PORT, String.valueOf(connectionDetails.getPort())));
                    connectionInfo.add(Pair.of(SERVICE, connectionDetails.getService()));
                    connectionInfo.add(Pair.of(USERNAME, connectionDetails.getUsername()));
                    if(Objects.nonNull(connectionDetails.getPassword())) {
                        // Every character except line terminators becomes "*", so "secret" is
                        // shown as "******". The length of the password stays visible.
                        connectionInfo.add(Pair.of(PASSWORD, connectionDetails.getPassword().replaceAll(".", "*")));
                    }
                }
                else {
                    // These four types take the else branch below, which reads the source database
                    // directly. All other types read connection rows from the stored ObjectInfo,
                    // and add nothing when there is no ObjectInfo or it lacks the expected shape.
                    if(!volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name()) && !volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())&& !volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name()) &&!volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        if (null != objectInfo) {
                            JsonNode dataNode = null;
                            try {
                                // Expected shape: data[0][0].data is an array of label/value
                                // entries. A missing level makes a get on null throw, which is
                                // logged here, and the stored-data rows are skipped.
                                dataNode = objectInfo.getData().get(0).get(0).get("data");
                            } catch (Exception e) {
                                logger.warn(e.getMessage());
                            }
                            if (null != dataNode) {
                                // For RAC-to-RAC destinations, a single agent/host pair is used if
                                // it is present. Otherwise the nodes are read from numbered
                                // labels.
                                if (Objects.nonNull(dstDBHome) && dstDBHome.isRacToRacExecution()) {
                                    String agentNameValue = getJsonNodeValue(dataNode, AGENT_NAME);
                                    String hostValue = getJsonNodeValue(dataNode, HOST);
                                    if (Objects.isNull(agentNameValue) && Objects.isNull(hostValue)) {
                                        // RAC nodes are stored as numbered labels ("1.Host", "2.Host", ...)
                                        int index = 1;
                                        // Example: stored labels "1.Agent's name", "1.Host",
                                        // "2.Agent's name" and "2.Host" add four rows, then index
                                        // 3 finds neither label and the loop ends. A node with
                                        // only one of the two labels still adds both rows, and the
                                        // null one is filtered out before output.
                                        while (true) {
                                            String agentNameLabel = index + "." + AGENT_NAME;
                                            String hostLabel = index + "." + HOST;
                                            try {
                                                agentNameValue = getJsonNodeValue(dataNode, agentNameLabel);
                                                hostValue = getJsonNodeValue(dataNode, hostLabel);
                                                if (Objects.isNull(agentNameValue) && Objects.isNull(hostValue)) {
                                                    break;
                                                } else {
                                                    connectionInfo.add(Pair.of(agentNameLabel, agentNameValue));
                                                    connectionInfo.add(Pair.of(hostLabel, hostValue));
                                                    index = index + 1;
                                                }
                                            } catch (Exception exception) {
                                                break;
                                            }
                                        }
                                    } else {
                                        connectionInfo.add(Pair.of(AGENT_NAME, agentNameValue));
                                        connectionInfo.add(Pair.of(HOST, hostValue));
                                    }
                                    connectionInfo.add(Pair.of(PORT, getJsonNodeValue(dataNode, PORT)));
                                } else {
                                    connectionInfo.add(Pair.of(AGENT_NAME, getJsonNodeValue(dataNode, AGENT_NAME)));
                                    // A "local_listener" advanced parameter of the form
                                    // "host:port" overrides the stored host and port. Example:
                                    // "db01:1521" gives host db01 and port 1521. Values such as
                                    // "a:b:c" or "db01:" do not split into exactly two parts, so
                                    // the stored values are used.
                                    Optional<VolumeAdvancedParameter> localListener = volumeDao.getVolumeAdvancedParameters(volume.getId()).stream().filter(p -> p.getName().equals("local_listener")).findFirst();
                                    String host = null;
                                    String port = null;
                                    if (localListener.isPresent()) {
                                        String advValue = localListener.get().getValue();
                                        String[] parts = advValue.split(":");
                                        if (parts.length == 2) {
                                            host = parts[0];
                                            port = parts[1];
                                        }
                                    }
                                    if (!Utils.isEmpty(host) && !Utils.isEmpty(port)) {
                                        connectionInfo.add(Pair.of(HOST, host));
                                        connectionInfo.add(Pair.of(PORT, port));
                                    } else {
                                        connectionInfo.add(Pair.of(HOST, getJsonNodeValue(dataNode, HOST)));
                                        connectionInfo.add(Pair.of(PORT, getJsonNodeValue(dataNode, PORT)));
                                    }
                                }
                                // The destination type picks the remaining rows. Without a
                                // destination home, Oracle-style SID/Service rows are shown.
                                if (Objects.nonNull(dstDBHome)) {
                                    switch (dstDBHome.getType()) {
                                        case POSTGRES:
                                            // For Postgres the stored SID entry is shown as the
                                            // cluster name.
                                            connectionInfo.add(Pair.of(CLUSTER_NAME, getJsonNodeValue(dataNode, SID)));
                                            if (sourceDatabase == null) {
                                                sourceDatabase = getSrcDatabaseForVolume(vdb.getVolumeId());
                                            }
                                            // Username and password are added here only for a PG
                                            // native-backup source. The general username/password
                                            // step further down skips that source type.
                                            if (sourceDatabase.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name()))
                                            {
                                                connectionInfo.add(Pair.of(USERNAME, getJsonNodeValue(dataNode, USER)));
                                                connectionInfo.add(Pair.of(PASSWORD, getJsonNodeValue(dataNode, PASSWORD)));
                                            }

                                            break;
                                        case ORACLE:
                                            showSidAsService(dataNode, connectionInfo);
                                            connectionInfo.add(Pair.of(ORA_HOME_DIR,dstDBHome.getDbHomeDir()));
                                            break;
                                        case MSSQL:
                                            // For MSSQL the instance name comes from the vdb and
                                            // the database name from the stored SID entry.
                                            connectionInfo.add(Pair.of(INSTANCE_NAME, vdb.getInstanceName()));
                                            connectionInfo.add(Pair.of(DATABASE_NAME, getJsonNodeValue(dataNode, SID)));
                                            break;
                                        case MYSQL:
                                            if (sourceDatabase == null) {
                                                sourceDatabase = getSrcDatabaseForVolume(vdb.getVolumeId());
                                            }
                                            connectionInfo.add(Pair.of(MYSQL_HOME_DIR, dstDBHome.getDbHomeDir()));
                                            connectionInfo.add(Pair.of(OS_USER, dstDBHome.getOsUser()));
                                            if (sourceDatabase.getType().equals(SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name())) {
                                                connectionInfo.add(Pair.of(PXB_BINARIES_PATH, dstDBHome.getPxbBinariesPath()));
                                            }
                                            if (sourceDatabase.getType().equals(SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name()) || sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())) {
                                                connectionInfo.add(Pair.of(HOST, dstDBHome.getHost()));
                                            }
                                            // MySQL destinations show the fixed user "appuser",
                                            // and for that reason they are excluded from the
                                            // general username step below.
                                            connectionInfo.add(Pair.of(USERNAME, "appuser"));
                                            connectionInfo.add(Pair.of(PASSWORD, getJsonNodeValue(dataNode, PASSWORD)));
                                            break;
                                        default:
                                            // Any other destination type throws here. This ends in
                                            // the outer catch, before any section has been
                                            // appended, so the caller gets an empty array.
                                            throw new UnsupportedOperationException();
                                    }
                                } else {
                                    showSidAsService(dataNode, connectionInfo);
                                }
                                // Adds the stored username and password unless the destination is
                                // MySQL or the source resolved for this volume is
                                // PG_GI_NATIVE_BACKUP. A broken snapshot chain in this lookup
                                // throws into the outer catch.
                                if (dstDBHome == null || dstDBHome.getType() != VdbType.MYSQL) {
                                    SourceDatabase giSourceDatabase = getSrcDatabaseForVolume(volume.getId());
                                    boolean doHide = giSourceDatabase != null && VolumeType.PG_GI_NATIVE_BACKUP.name().equals(giSourceDatabase.getType());
                                    if (!doHide) {
                                        connectionInfo.add(Pair.of(USERNAME, replaceUsername(getJsonNodeValue(dataNode, USER))));
                                        connectionInfo.add(Pair.of(PASSWORD, getJsonNodeValue(dataNode, PASSWORD)));
                                    }
                                }
                                String databases = getJsonNodeValue(dataNode, DATABASES);
                                if (StringUtils.isNotBlank(databases)) {
                                    connectionInfo.add(Pair.of(DATABASES, databases));
                                }
                                // findValuesAsText searches the whole first group for "caption"
                                // fields. If any of them equals "Pitr Info", the label/value
                                // entries of the second group become PITR rows.
                                if(objectInfo.getData().get(0).findValuesAsText("caption").contains("Pitr Info")){
                                    JsonNode pitrNode = objectInfo.getData().get(0).get(1).get("data");
                                    pitrNode.forEach(node -> pitrInfo.add( Pair.of(node.get(LABEL).asText(),node.get(VALUE).asText())));
                                }
                            }
                        }
                    }
                    else {
                        DatabaseConnectionDetails connectionDetails = grabConnectionInformation(volume);
                        connectionInfo.add(Pair.of(AGENT_NAME, connectionDetails.getAgentsName()));
                        connectionInfo.add(Pair.of(HOST, connectionDetails.getHost()));
                        if (volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name()))
                        {
                            connectionInfo.add(Pair.of(PORT, String.valueOf(connectionDetails.getPort())));
                            connectionInfo.add(Pair.of(OS_USER, connectionDetails.getOsUser()));
                        }
                    }
                }
            }
            // PITR Info is added before Volume Info, and Volume Info is always present.
            if(!pitrInfo.isEmpty()){
                resultInfo.add(Utils.createUIResponseNode("PITR Info", pitrInfo));
            }
            resultInfo.add(Utils.createUIResponseNode("Volume Info", volumeInfo));
            if(!connectionInfo.isEmpty()) {
                // A port of "0", as produced by String.valueOf on an unset port, and any null
                // value are dropped. This filtering runs after the emptiness check, so a list
                // whose pairs are all dropped still produces an empty Connection Info section.
                connectionInfo.removeIf(info -> info.getLeft().equals("Port") && "0".equals(info.getRight()));
                connectionInfo.removeIf(info -> Objects.isNull(info.getRight()));
                resultInfo.add(Utils.createUIResponseNode("Connection Info", connectionInfo));
            }
            // VolumeType.valueOf throws for a type name that is not in the enum, which ends in the
            // outer catch. The mirroring section also requires a source database with a non-blank
            // mirror status.
            if (isMirroringEnabled() && VolumeType.valueOf(volume.getType()).isGiVolume()) {
                SourceDatabase tdeForMirror = sourceDatabase != null ? sourceDatabase
                        : daoAgentService.getSourceDatabase(volume.getParentId());
                if (tdeForMirror != null && StringUtils.isNotBlank(tdeForMirror.getMirrorStatus())) {
                    List<Pair<String, String>> mirroringInfo = buildMirroringInfo(volume.getId());
                    if (!mirroringInfo.isEmpty()) {
                        resultInfo.add(Utils.createUIResponseNode("Mirroring Info", mirroringInfo));
                    }
                }
            }
        }
        catch (Exception e) {
            // Every failure in the panel build ends here. The stack trace is logged and the caller
            // still receives the array.
            logger.error(ExceptionUtils.getStackTrace(e));
        }
        return resultInfo;
    }

    /**
     * If the stored data has no Service entry, the SID value is shown under the Service label.
     * Example: SID "orcl" with no service gives the single row Service=orcl. Otherwise both SID
     * and Service rows are added.
     */
    private void showSidAsService(JsonNode dataNode, List<Pair<String, String>> connectionInfo) {
        if(Objects.isNull(getJsonNodeValue(dataNode, SERVICE))) {
            connectionInfo.add(Pair.of(SERVICE, getJsonNodeValue(dataNode, SID)));
        } else {
            connectionInfo.add(Pair.of(SID, getJsonNodeValue(dataNode, SID)));
            connectionInfo.add(Pair.of(SERVICE, getJsonNodeValue(dataNode, SERVICE)));
        }
    }

    /**
     * Linear scan of an array of entries. It returns the text of the first entry whose label
     * matches and that carries "value", falling back to "options". Jackson gives "" as the text of
     * an object or array node. If a matching entry has neither field, the scan continues to later
     * entries. It returns null when nothing matches. An entry without a "label" field makes
     * get(LABEL) return null and throws.
     */
    private String getJsonNodeValue(JsonNode node, String label){
        for (int index=0; index<node.size(); index++){
            if(label.equals(node.get(index).get(LABEL).asText())){
                JsonNode value = node.get(index).get(VALUE);
                JsonNode options = node.get(index).get(OPTIONS);
                if(Objects.nonNull(value)){
                    return value.asText();
                } else if(Objects.nonNull(options)){
                        return options.asText();
                }
            }
        }
        return null;
    }

    /**
     * Only "sys", in any letter case, is shown as "system". Null, blank and all other names pass
     * through unchanged.
     */
    private String replaceUsername(String value){
        if(StringUtils.isNotBlank(value) && value.equalsIgnoreCase("sys")){
            return "system";
        }
        return value;
    }

    /**
     * Returns the value of the second entry in data[0][0].data of the object's log record. A
     * missing record or any missing level is logged as a warning and yields null.
     */
    public String getLogInfoByObjectId(String objectId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getLogInfoByObjectId objectId = ''{}''", objectId);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get volume from db: id = ''{}''", objectId);
        }
        String result = null;
        if (logger.isTraceEnabled()) {
            logger.trace("get objectLog from db: id = ''{}''", objectId);
        }
        ObjectInfo objectInfo = infoDao.getLogByObjectId(objectId);
        if (logger.isTraceEnabled()) {
            logger.trace("got objectLog from db: {}", objectInfo);
        }
        try {
            result = objectInfo.getData().get(0).get(0).get("data").get(1).get("value").asText();
        }
        catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return result;
    }

    /**
     * The volume's parent id must name a source database. A null source database or agent throws
     * NullPointerException to the caller, because nothing here catches it. For PG native-backup
     * volumes, the port and OS user are replaced with those of the staging database.
     */
    public DatabaseConnectionDetails grabConnectionInformation(Volume volume) {
        logger.debug("grabConnectionInformation {}", volume);
        logger.trace("get srcDatabase from db: id = ''{}''", volume.getParentId());
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volume.getParentId());
        logger.trace("got srcDatabase from db: {}", sourceDatabase);
        logger.trace("get srcAgent from db: id = ''{}''", sourceDatabase.getAgentId());
        Agent giAgent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
        logger.trace("got srcAgent from db: {}", giAgent);
        DatabaseConnectionDetails databaseConnectionDetails = new DatabaseConnectionDetails()
                        .setAgentsName(giAgent.getName())
                        .setHost(giAgent.getHost())
                        .setPort(sourceDatabase.getDbPort())
                        .setUsername(sourceDatabase.getDbUser())
                        .setPassword(sourceDatabase.getDbPassword())
                        .setService(sourceDatabase.getDbService());
        if (VolumeType.PG_GI_NATIVE_BACKUP.name().equals(volume.getType())){
            databaseConnectionDetails.setPort(sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getPort());
            databaseConnectionDetails.setOsUser(sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getOsUser());
        }
        return databaseConnectionDetails;

    }

    /**
     * An id is generated only when the object has none, and the object is changed in place and
     * returned. A type that matches neither case stores nothing but still returns the object.
     */
    public ObjectInfo saveObjectInfo(ObjectInfo objectInfo, InfoType type) {
        if (logger.isDebugEnabled()) { logger.debug("saveObjectInfo {}, {}", objectInfo, type); }
        if(Utils.isEmpty(objectInfo.getId())) { objectInfo.setId(settingsService.getNewId()); }
        switch (type) {
            case EXTRA_INFO: {
                addInfoRecordToDb(objectInfo);
                break;
            }
            case LOG_INFO: {
                addLogRecordToDb(objectInfo);
                break;
            }
        }
        return objectInfo;
    }

    /**
     * Unlike the other overload, this one always creates a fresh record with a new id, so calling
     * it twice stores two records for the same object.
     */
    public ObjectInfo saveObjectInfo(String objectId, ArrayNode info, InfoType type) {
        if (logger.isDebugEnabled()) { logger.debug("saveObjectInfo objectId = ''{}'', {}, {}", objectId, info, type); }
        ObjectInfo objectInfo = new ObjectInfo();
        objectInfo.setId(settingsService.getNewId());
        objectInfo.setObjectId(objectId);
        objectInfo.setData(info);
        switch (type) {
            case EXTRA_INFO: {
                addInfoRecordToDb(objectInfo);
                break;
            }
            case LOG_INFO: {
                addLogRecordToDb(objectInfo);
                break;
            }
        }
        return objectInfo;
    }

    /**
     * Deletes by the owning object's id rather than by record id. The type selects the info store
     * or the log store, and a type that matches neither case deletes nothing.
     */
    public void deleteObjectInfo(String objectId, InfoType type) {
        if (logger.isDebugEnabled()) { logger.debug("deleteObjectInfo objectId = ''{}'', {}", objectId, type); }
        switch (type) {
            case EXTRA_INFO: {
                if (logger.isTraceEnabled()) { logger.trace("remove objectInfo from db: id = ''{}''", objectId); }
                infoDao.deleteInfoByObjectId(objectId);
                if (logger.isTraceEnabled()) { logger.trace("objectInfo removed from db: id = ''{}''", objectId); }
                break;
            }
            case LOG_INFO: {
                if (logger.isTraceEnabled()) { logger.trace("remove objectLog from db: id = ''{}''", objectId); }
                infoDao.deleteLogByObjectId(objectId);
                if (logger.isTraceEnabled()) { logger.trace("objectLog removed from db"); }
                break;
            }
        }
    }

    /**
     * Used by getInfoByObjectId, where a null result means the id is not a volume.
     */
    private Volume getVolumeRecordById(String id) {
        if (logger.isTraceEnabled()) {
            logger.trace("get volume from db: id = ''{}''", id);
        }
        Volume volume = volumeDao.getVolume(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got volume from db: {}", volume);
        }
        return volume;
    }

    /**
     * Writes to the extra-info store that getInfoById and getInfoByObjectId read from.
     */
    private void addInfoRecordToDb(ObjectInfo objectInfo) {
        if (logger.isTraceEnabled()) {
            logger.trace("save objectInfo to db: {}", objectInfo);
        }
        infoDao.addInfo(objectInfo);
        if (logger.isTraceEnabled()) {
            logger.trace("objectInfo saved to db");
        }
    }

    /**
     * Writes to the log store that getLogInfoByObjectId reads from.
     */
    private void addLogRecordToDb(ObjectInfo objectInfo) {
        if (logger.isTraceEnabled()) {
            logger.trace("save objectLog to db: {}", objectInfo);
        }
        infoDao.addLog(objectInfo);
        if (logger.isTraceEnabled()) {
            logger.trace("objectLog saved to db");
        }
    }

    /**
     * Only log entries captioned "Mirroring Info" count. The newest one supplies the status row,
     * and the newest OK entry with a timestamp supplies the success time. Example: entries FAIL at
     * t3, OK at t2 and OK with no time give "Failed" and t2. No matching logs gives an empty list,
     * and the caller then adds no section.
     */
    private List<Pair<String, String>> buildMirroringInfo(String giVolumeId) {
        List<Pair<String, String>> mirroringInfo = new ArrayList<>();
        List<LogHistory> allLogs = logDao.getAllLogHistory(giVolumeId);
        if (allLogs == null || allLogs.isEmpty()) {
            return mirroringInfo;
        }
        // newest first, entries without update time last
        List<LogHistory> mirroringLogs = allLogs.stream()
                .filter(l -> "Mirroring Info".equals(l.getUiCaption()))
                .sorted((a, b) -> {
                    // Entries without an update time sort after all timed ones and stay equal to
                    // each other. Comparing b to a puts later times first.
                    if (a.getUpdatedAt() == null && b.getUpdatedAt() == null) {
                        return 0;
                    }
                    if (a.getUpdatedAt() == null) {
                        return 1;
                    }
                    if (b.getUpdatedAt() == null) {
                        return -1;
                    }
                    return b.getUpdatedAt().compareTo(a.getUpdatedAt());
                })
                .collect(Collectors.toList());
        if (mirroringLogs.isEmpty()) {
            return mirroringInfo;
        }
        LogHistory latest = mirroringLogs.get(0);
        // The status row is left out when the newest entry has no status, but the success-time
        // search below still runs.
        if (latest.getStatus() != null) {
            mirroringInfo.add(Pair.of("Latest Mirroring Status", logStatusToText(latest.getStatus())));
        }
        for (LogHistory log : mirroringLogs) {
            if (LogStatusEnum.OK == log.getStatus() && log.getUpdatedAt() != null) {
                mirroringInfo.add(Pair.of("Latest Successful Mirroring Time", log.getUpdatedAt().toString()));
                break;
            }
        }
        return mirroringInfo;
    }

    /**
     * Maps the three known statuses to UI text, and shows any other status by its enum name.
     */
    private String logStatusToText(LogStatusEnum status) {
        switch (status) {
            case OK:
                return "Successful";
            case FAIL:
                return "Failed";
            case IN_PROGRESS:
                return "In progress";
            default:
                return status.name();
        }
    }

    /**
     * Each step moves from a volume to its parent snapshot and on to that snapshot's parent
     * volume, stopping at the first volume whose type is in the list below. Example: clone C from
     * snapshot S of GI_RMAN volume G returns the source database whose id is G's parent id. A
     * missing volume or snapshot anywhere in the chain throws NotFoundException.
     */
    private SourceDatabase getSrcDatabaseForVolume(String volumeId) {
        logger.debug("getSrcDatabaseIdForVolume volumeId = ''{}''", volumeId);
        Volume volume = getVolume(volumeId);
        if (null == volume) {
            throw new NotFoundException(
                    MessageFormat.format("The volume with id ''{0}'' was not found", volumeId));
        }
        // walk up the snapshot chain until a golden image volume is reached
        while (!volume.getType().equals(VolumeType.GI_LIVE.name())
                && !volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
                && !volume.getType().equals(VolumeType.GI_RMAN.name())
                && !volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name())
                && !volume.getType().equals(VolumeType.DUPLICATE.name())
                && !volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())
                && !volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())
                && !volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())
                && !volume.getType().equals(SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name())
                && !volume.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())
                && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name()))
        {
            // Every volume whose type is not listed is expected to have a snapshot as its parent.
            Snapshot snapshot = getSnapshot(volume.getParentId());
            if (null == snapshot) {
                throw new NotFoundException(
                        MessageFormat.format("Can not find snapshot for volume with id ''{0}''", volume.getId()));
            }
            volume = getVolume(snapshot.getParentId());
            if (null == volume) {
                throw new NotFoundException(
                        MessageFormat.format("Can not find volume with id ''{0}''", snapshot.getParentId()));
            }
        }
        // The parent id of the volume that ends the chain is treated as a source database id, and
        // the result may be null if the DAO finds none.
        String srcDatabaseId = volume.getParentId();
        return daoAgentService.getSourceDatabase(srcDatabaseId);
    }

    /**
     * Used by the chain walk, where a null result is turned into NotFoundException by the caller.
     */
    private Volume getVolume(String id) {
        if (logger.isDebugEnabled()) { logger.debug("getVolume id = ''{}''", id); }
        if (logger.isTraceEnabled()) { logger.trace("get volume from db: id = ''{}''", id); }
        Volume volume = volumeDao.getVolume(id);
        if (logger.isTraceEnabled()) { logger.trace("got volume from db: {}", volume); }
        return volume;
    }

    /**
     * Used by the chain walk. A null result means the volume's parent is not a snapshot, and the
     * caller then throws.
     */
    private Snapshot getSnapshot(String id) {
        if (logger.isDebugEnabled()) { logger.debug("getSnapshot id = ''{}''", id); }
        if (logger.isTraceEnabled()) { logger.trace("get snapshot from db: id = ''{}''", id); }
        Snapshot snapshot = volumeDao.getSnapshot(id);
        if (logger.isTraceEnabled()) { logger.trace("got snapshot from db: {}", snapshot); }
        return snapshot;
    }
}
