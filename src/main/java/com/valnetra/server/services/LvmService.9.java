package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.util.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for volumes and their snapshots: rollback, lookups by parent, advanced parameters, DB
 * size and DB scan metadata stored as JSON files on the server.
 */
public class LvmService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);
    private final VolumeDao volumeDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final HttpUtilsService httpUtilsService;
    private final AdvancedParamsService advancedParamsService;
    private final AuthenticationService authenticationService;
    private final MaskingService maskingService;
    private final ServerAppConfiguration configuration;

    /**
     * Rolls a volume back to one of its snapshots and deletes the records of every snapshot listed
     * after it. messageSuffix is appended to the broadcast text. The user permission check runs
     * only when validateVolActions is true.
     */
    public void rollbackVolumeToSnapshot(String volumeId, String snapshotId, String userAuthToken, String messageSuffix, boolean validateVolActions) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("rollbackVolumeToSnapshot volumeId = ''{}'', snapshotId = ''{}''", volumeId, snapshotId);
        }

        Volume volume = getVolume(volumeId);
        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("Volume with id: {0} was not found", volumeId));
        }

        // Types are compared as raw strings. Any type not listed here may be rolled back.
        switch (volume.getType()) {
            //Live GI volume can not do rollback
            case "MSSQL_GI_NATIVE_BACKUP":
            case "RDS_MSSQL_GI_BACKUP":
                throw new AccServerException("Rollback is forbidden for Live GI");
            case "PG_GI_NATIVE_BACKUP":
                throw new AccServerException("Rollback is forbidden for Postgres Native Backup GI");
            case "DUPLICATE":
                throw new AccServerException("Can not do rollback for the Duplicate");
            default:
                //Nothing to do
                break;
        }

        if (validateVolActions) {
            AuthInfo authInfo = authenticationService.getAuthInfo(userAuthToken);
            validateVolumeActionForUser(volume, authInfo, VolumeActionEnum.ROLLBACK, "rollback to snapshot");
        }

        // A volume with a VDB attached is blocked unless it is marked failed. So further down, vdb
        // is non-null only for failed volumes.
        if (!volume.isFailed() && Objects.nonNull(getVolumeVdb(volumeId))) {
            throw new AccServerException(MessageFormat.format("Can not rollback the volume ''{0}'' (id: {1}) because it currently started as VDB", volume.getName(), volumeId));
        }

        List<Snapshot> snapshots = getSnapshots(volumeId);
        if (Utils.isEmpty(snapshots)) {
            throw new AccServerException(MessageFormat.format("Volume ''{0}'' (id: {1}) does not have snapshots", volume.getName(), volumeId));
        }

        boolean isHasSnapshot = false;
        for (Snapshot tmp_snapshot : snapshots) {
            if (tmp_snapshot.getId().equals(snapshotId)) {
                isHasSnapshot = true;
                break;
            }
        }

        if (!isHasSnapshot) {
            throw new NotFoundException(MessageFormat.format("Volume ''{0}'' (id: {1}) does not have the snapshot with id: ''{2}''", volume.getName(), volumeId, snapshotId));
        }

        //get snapshots that going to be deleted
        List<Snapshot> snapshotsAfterSelected = new ArrayList<>(snapshots.size());
        // The flag is set after the add check, so the selected snapshot is never collected. Only
        // snapshots that come after it in the getSnapshots order are. If the selected one is last,
        // the list stays empty.
        boolean isAfter = false;
        for (Snapshot tmp_snapshot : snapshots) {
            if (isAfter) {
                snapshotsAfterSelected.add(tmp_snapshot);
            }

            if (tmp_snapshot.getId().equals(snapshotId)) {
                isAfter = true;
            }
        }

        //Check that's possible to delete this snapshots
        //If there are some nested clones in the snapshots we can not delete it
        for (Snapshot tmp_snapshot : snapshotsAfterSelected) {
            // A clone taken from any later snapshot blocks the whole rollback. This check runs
            // before anything is stopped or changed in the pool.
            List<Volume> nestedClones = getVolumes(tmp_snapshot.getId());
            if (!nestedClones.isEmpty()) {
                throw new AccServerException(MessageFormat.format("Can not rollback the volume ''{0}'' (id: {1}) because it has nested volumes.", volume.getName(), volumeId));
            }
        }

        //Check that masking process is in progress for this volume
        Vdb vdb = getVolumeVdb(volume.getId());
        if (Objects.nonNull(vdb)) {
            MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdb.getId());
            if (Objects.nonNull(maskingProcess)) {
                // While IN_PROGRESS, only the SCANNING and MASKING phases block. An ERROR status
                // blocks in every phase. Other statuses let the rollback proceed.
                if (maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
                    MaskingPhase maskingPhase = maskingProcess.getPhase();
                    if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
                        //masking in progress -- can't perform rollback
                        throw new AccServerException("The masking process is in progress");
                    }
                } else if (maskingProcess.getStatus() == MaskingStatus.ERROR) {
                    throw new AccServerException("The masking process finished with an error");
                }
            }
        }

        Snapshot snapshotToRollback = getSnapshot(snapshotId);

        // In test mode no pool or Live GI operation runs, but the volume flag and the snapshot
        // records below are still updated.
        if (!configuration.testMode) {

            // If volume was Live GI, need to stop live database before rollback
            if (volume.getType().equals(VolumeType.GI_LIVE.name())) {

                // The stop runs outside the try. If it throws, the rollback and the restart in
                // finally are both skipped.
                stopLiveGiDatabaseBeforeRollback(volume);
            }

            try {
                poolService.rollbackSnapshot(snapshotToRollback.getSourcePath());

                // Share the volume again only for non-iSCSI, non-cloud setups
                if (StringUtils.isBlank(volume.getIqn()) && !isCloudMode()) {
                    // The volume is re-shared to the VDB target host when a VDB is attached, which
                    // here means a failed volume. Otherwise it goes to the source host.
                    if (vdb != null) {
                        poolService.shareVolume(volume.getSourcePath(), volume.getType(),
                                Sets.of(daoAgentService.getTargetHost(vdb.getDstDbHomeId())));
                    } else {
                        poolService.shareVolume(volume.getSourcePath(), volume.getType(),
                                Sets.of(daoAgentService.getSourceHost(volume)));
                    }
                    // Mode and owner are reset after sharing, in this order, and only on the
                    // non-iSCSI, non-cloud path.
                    poolService.changeVolumeMode(volume.getSourcePath());
                    poolService.changeVolumeOwner(volume.getSourcePath());
                }
            } finally {
                // If volume was Live GI, need to start live database after rollback
                if (volume.getType().equals(VolumeType.GI_LIVE.name())) {

                    // The restart runs even when the pool rollback or re-share throws, so the live
                    // database is not left stopped.
                    startLiveGiDatabaseAfterRollback(volume);
                }
            }
        }
        // The masked flag is copied from the snapshot the volume now matches.
        volume.setMasked(snapshotToRollback.isMasked());
        volumeDao.updateVolume(volume);
        // Records are deleted only after the pool rollback returned normally. If it threw, the
        // exception skips this and every later snapshot record is kept.
        snapshotsAfterSelected.stream().filter(snapshot -> !snapshot.getId().equals(snapshotId)).forEach(snapshot -> this.deleteSnapshotRecordFromDb(snapshot.getId()));
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                mapper.createObjectNode().put("message", "Volume has been recovered" + messageSuffix), BroadcastMessage.Status.COMPLETE));
    }

    /**
     * Walks up from the volume, through its parent snapshot, to that snapshot's parent volume,
     * until it reaches a GI-like type. The GI volume's parentId is the source database id.
     * Example: clone C has parentId S, snapshot S has parentId G, G is GI_RMAN, and G.parentId is
     * returned.
     */
    public String getSrcDatabaseIdForVolume(String volumeId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getSrcDatabaseIdForVolume volumeId = ''{}''", volumeId);
        }

        Volume volume = getVolume(volumeId);
        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("The volume with id ''{0}'' was not found", volumeId));
        }

        while (!volume.getType().equals(VolumeType.GI_LIVE.name())
                && !volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
                && !volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())
                && !volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())
                && !volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())
                && !volume.getType().equals(VolumeType.GI_RMAN.name())
                && !volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name())
                && !volume.getType().equals(VolumeType.DUPLICATE.name())
                && !volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())
                && !volume.getType().equals(VolumeType.RDS_MYSQL_GI.name())
                && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {

            // Any broken link in the chain ends with NotFoundException instead of a null result.
            Snapshot snapshot = getSnapshot(volume.getParentId());
            if (null == snapshot) {
                throw new NotFoundException(MessageFormat.format("Can not find snapshot for volume with id ''{0}''", volume.getId()));
            }

            volume = getVolume(snapshot.getParentId());
            if (null == volume) {
                throw new NotFoundException(MessageFormat.format("Can not find volume with id ''{0}''", snapshot.getParentId()));
            }
        }

        String srcDatabaseId = volume.getParentId();
        return srcDatabaseId;
    }


    /**
     * With a null lockKey the error is only logged and no unlock or error broadcast is sent.
     */
    private void logErrorAndUnlock(Throwable e, String lockKey, String userAuthToken, List<BroadcastMessage.Command> commands, String message) {
        logger.error(ExceptionUtils.getStackTrace(e));
        if (null != lockKey) {
            lockManager.unLock(lockKey, userAuthToken, BroadcastMessage.Topic.LVM,
                    commands, BroadcastMessage.Status.ERROR, message);
        }
    }

    //region DB access
    public List<Volume> getAllVolumes() {
        if (logger.isDebugEnabled()) {
            logger.debug("getAllVolumes");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get all volumes from db");
        }
        List<Volume> allVolumes = volumeDao.getAllVolumes();
        if (logger.isTraceEnabled()) {
            logger.trace("got all volumes from db: {}", allVolumes);
        }

        return allVolumes;
    }

    public List<Volume> getVolumes(String parentId) {
        logger.debug("getVolumes parentId = ''{}''", parentId);

        logger.trace("get volumes from db: parentId = ''{}''", parentId);
        List<Volume> volumes = volumeDao.getVolumesByParentId(parentId);
        logger.trace("got volumes from db{}", volumes);
        return volumes;
    }

    public Volume getVolume(String id) {
        logger.debug("getVolume id = ''{}''", id);

        logger.trace("get volume from db: id = ''{}''", id);
        Volume volume = volumeDao.getVolume(id);
        logger.trace("got volume from db: {}", volume);
        return volume;
    }

    public Volume getVolumeByParentIdAndName(String parentId, String name) {
        logger.debug("getVolumeByParentIdAndName parentId = ''{}'', name = ''{}''", parentId, name);

        logger.trace("get volume from db: parentId = ''{}'', name = ''{}''", parentId, name);
        Volume result = volumeDao.getVolumeByParentIdAndName(parentId, name);
        logger.trace("got volume from db: {}", result);

        return result;
    }

    /**
     * GI detection is a substring match on the type, so "GI_LIVE" and "RDS_MSSQL_GI_BACKUP" both
     * qualify. When several volumes match, the first one in DAO order wins. The result is null
     * when none match.
     */
    public Volume getGIBySrcDbId(String srcDbId) {
        Volume giVolume = null;
        if (logger.isDebugEnabled()) {
            logger.debug("get GI by srcDbId srcId = ''{}''", srcDbId);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get GI by srcDbId srcId = ''{}''", srcDbId);
        }
        List<Volume> volumes = volumeDao.getVolumesByParentId(srcDbId);
        giVolume = volumes.stream()
                .filter(vol -> (vol.getType().contains("GI_")
                        ||vol.getType().contains("_GI")))
                .findFirst()
                .orElse(null);

        if (logger.isTraceEnabled()) {
            logger.trace("got the GI volume from db: {}", giVolume);
        }
        return giVolume;
    }

    public Snapshot getSnapshot(String id) {
        logger.debug("getSnapshot id = ''{}''", id);

        logger.trace("get snapshot from db: id = ''{}''", id);
        Snapshot snapshot = volumeDao.getSnapshot(id);
        logger.trace("got snapshot from db: {}", snapshot);
        return snapshot;
    }

    public Vdb getVolumeVdb(String volumeId) {
        logger.debug("getVolumeVdb");

        logger.trace("get vdb from db: volumeId = ''{}''", volumeId);
        Vdb vdb = volumeDao.getVolumeVdb(volumeId);
        logger.trace("got vdb from db: {}", vdb);
        return vdb;
    }

    /**
     * Starts with one entry per template, holding its default value. Stored values then overwrite
     * the matching entries. Stored parameters with no template are added as they are. The result
     * order comes from the map, not from the templates.
     */
    public List<VolumeAdvancedParameter> getAdvancedParameters(String volumeId, VdbType vdbType) {
        logger.debug("getAdvancedParameters volumeId = ''{}''", volumeId);

        // Build entries for all predefined parameters
        // and merge the volume's stored parameters over them
        List<String> allAdvancedParamTemplates = advancedParamsService.getAllAdvancedParamTemplates(vdbType);
        List<VolumeAdvancedParameter> params = advancedParamsService.getVolumeAdvancedParameters(volumeId);
        // Collectors.toMap throws IllegalStateException if two templates share a name.
        Map<String, VolumeAdvancedParameter> resultMap = allAdvancedParamTemplates.stream()
                .map(parameterName -> buildVolumeAdvancedParameter(volumeId, parameterName))
                .collect(Collectors.toMap(VolumeAdvancedParameter::getName, Function.identity()));

        for (VolumeAdvancedParameter param : params) {
            VolumeAdvancedParameter existingParam = resultMap.get(param.getName());
            if (existingParam != null) {
                existingParam.setValue(param.getValue());
            } else {
                resultMap.put(param.getName(), param);
            }
        }

        return new ArrayList<>(resultMap.values());
    }

    private VolumeAdvancedParameter buildVolumeAdvancedParameter(String volumeId, String parameterName) {
        // filesystemio_options, matched ignoring case, defaults to SETALL. Every other template
        // defaults to an empty string.
        return new VolumeAdvancedParameter(volumeId, parameterName, "filesystemio_options".equalsIgnoreCase(parameterName) ?
               "SETALL" : "");
    }

    private void addVolumeRecordToDb(Volume volume) {
        logger.trace("save volume to db: {}", volume);
        volumeDao.addVolume(volume);
        logger.trace("volume added to db");
    }

    private void updateVolumeRecordInDb(Volume volume) {
        logger.trace("update volume in db: {}", volume);
        volumeDao.updateVolume(volume);
        logger.trace("volume updated in db");
    }

    /**
     * Asks the agent for the database time. The agent is the target one when a VDB exists,
     * otherwise the source one. Any failure falls back to the server's current time rather than
     * throwing.
     */
    private Timestamp getDbTimestamp(Vdb vdb, Volume parentVolume) {
        Timestamp dbTimestamp;
        try {
            Agent agent;
            ObjectNode objectNode;
            if (vdb != null) {
                DstDBHome dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());
                agent = daoAgentService.getTargetAgent(dstDBHome.getDstAgentId());
                objectNode = mapper.valueToTree(dstDBHome);
                // The VDB's port and SID are added to the serialized home so the agent queries the
                // VDB itself.
                objectNode.put("dbPort", vdb.getDbPort());
                objectNode.put("dbSid", vdb.getDbSid());
            } else {
                // A CLONE parent with no VDB has no source database to ask, so the server time is
                // used without an agent call.
                if (VolumeType.CLONE.name().equals(parentVolume.getType())) {
                    return new Timestamp(System.currentTimeMillis());
                }

                SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(parentVolume.getParentId());
                agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
                objectNode = mapper.valueToTree(sourceDatabase);
            }

            // Properties are set before the token request so the token is obtained with this
            // agent's configuration.
            agent.setProperties(getPropertiesForAgent(agent.getClass()));
            String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
            dbTimestamp = httpUtilsService.sendDBTimestampRequestToAgent(agent, objectNode, agentAuthToken);
        } catch (Exception e) {
            logger.error("Unexpected error during DB timestamp retrieving for {}: {}", parentVolume.getId(), parentVolume.getName());
            dbTimestamp = new Timestamp(System.currentTimeMillis());
        }
        return dbTimestamp;
    }

    private void updateVolumeWithDbSize(String sourceDatabaseId, String volumeId) {
        if (logger.isDebugEnabled()) {
            logger.debug("updateVolumeWithDbSize sourceDatabaseId = ''{}'' and volumeId = ''{}''", sourceDatabaseId, volumeId);
        }
        VolumeDbSize volumeDbSize = askDbSizeOnAgent(sourceDatabaseId, volumeId);
        if (logger.isDebugEnabled()) {
            logger.debug("Current db size for volume {} is {} and error description is {}",
                    volumeId, volumeDbSize.getDbSize(), volumeDbSize.getErrorDescription());
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Update Volume ''{}'' in DB with size ''{}''", volumeId, volumeDbSize.getDbSize());
        }
        try {
            String errorDescription = volumeDbSize.getErrorDescription();
            // The error text is cut to its first 3000 characters before storage. A null
            // description is stored as null.
            if (errorDescription != null && errorDescription.length() > 3000) {
                errorDescription = volumeDbSize.getErrorDescription().substring(0, 3000);
            }
            volumeDao.updateVolumeWithDbSize(volumeId, volumeDbSize.getDbSize(), errorDescription);
            if (logger.isTraceEnabled()) {
                logger.trace("Volume has been updated");
            }
        } catch (Exception e) {
            // A failed update is only logged. The caller is not told.
            logger.error("Volume ''{}'' update with db size has been failed due to error", volumeId, e);
        }
    }

    /**
     * Runs a DB metadata scan for a snapshot when the inputs are eligible. The file, event and
     * broadcast are written, and the scan result is always recorded on the snapshot. Scan errors
     * are never propagated.
     */
    public void updateSnapshotWithDbMetadata(String snapshotId, String snapshotName,
            Volume parentVolume, SourceDatabase sourceDatabase, Vdb vdb, AuthInfo authInfo) {
        if (!isDbScanEligible(sourceDatabase, parentVolume, vdb)) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("updateSnapshotWithDbMetadata snapshotId = ''{}'' and sourceDatabaseId = ''{}'' and volumeId = ''{}''",
                    snapshotId, sourceDatabase.getId(), parentVolume.getId());
        }

        DbScanResultType resultType = DbScanResultType.SUCCESS;
        String dbScanErrorDescription = null;
        // With a VDB the event is labelled VDB, otherwise TDE.
        String component = vdb != null ? "VDB" : "TDE";
        try {
            List<DbDefinition> metadata = askDbMetadataOnAgent(sourceDatabase, vdb);
            if (logger.isDebugEnabled()) {
                logger.debug("Successfully obtained db metadata = {} for snapshot id = {} and snapshot name = {} ", metadata, snapshotId, snapshotName);
            }
            try {
                //persist the metadata on disk
                writeDbDefinitionsToFile(metadata, snapshotId);
                if (logger.isDebugEnabled()) {
                    logger.debug("Successfully serialized db metadata on disk for snapshot id = {} and snapshot name = {} ", snapshotId, snapshotName);
                }
                eventService.createEvent(new Event(MessageFormat.format("Snapshot {0} has been successfully analysed", snapshotName),
                        EventSeverity.INFO, component, "Snapshot analysis", component, BroadcastMessage.Status.COMPLETE, authInfo));
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS, authInfo.getToken(),
                        Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                        mapper.createObjectNode().put("snapshotId", snapshotId), BroadcastMessage.Status.COMPLETE));
            } catch (Exception e) {
                logger.error("Could not serialize db metadata on disk for snapshot id = {} and snapshot name = {} due to error", snapshotId, snapshotName, e);
                // The rethrow hands the failure to the outer catch, which records FAILED. A
                // failure in the success event or broadcast also lands there, even though the file
                // was already written.
                throw e;
            }
        } catch (Exception e) {
            logger.error("Error happened due to retrieving database metadata and serializing on disc due to exception", e);
            eventService.createEvent(new Event(MessageFormat.format("Failed to analyse snapshot {0}", snapshotName),
                    EventSeverity.ERROR, component, "Snapshot analysis", component, BroadcastMessage.Status.ERROR, authInfo));

            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    mapper.createObjectNode().put("snapshotId", snapshotId), BroadcastMessage.Status.FAIL));
            resultType = DbScanResultType.FAILED;
            String errorMessage = e.getMessage();
            // Same 3000 character limit as the DB size error. A null message stays null.
            dbScanErrorDescription = errorMessage == null || errorMessage.length() <= 3000 ? errorMessage : errorMessage.substring(0, 3000);
        }

        // Reached on both success and failure, so the snapshot always gets a scan result once it
        // has passed the eligibility check.
        volumeDao.updateSnapshotWithDbScanResults(snapshotId, resultType.name(), dbScanErrorDescription);
    }

    public List<DbDefinition> readDbDefinitionsFromFile(String snapshotId) throws IOException {
        // Directory path to store serialized JSON files
        String rootDir = new File(".").getCanonicalPath();
        Path outputPath = Paths.get(rootDir, "DbScan", snapshotId + ".json");

        File outputFile = outputPath.toFile();
        if (!outputFile.exists()) {
            throw new FileNotFoundException("Snapshot file not found: " + outputFile.getAbsolutePath());
        }

        return mapper.readValue(outputFile, new TypeReference<List<DbDefinition>>() {});
    }

    private void writeDbDefinitionsToFile(List<DbDefinition> dbDefinitions, String snapshotId) throws IOException {
        // Directory path to store serialized JSON files
        String rootDir = new File(".").getCanonicalPath();
        Path outputPath = Paths.get(rootDir, "DbScan", snapshotId + ".json");

        File outputFile = outputPath.toFile();

        File parentDir = outputFile.getParentFile();
        // Missing parent directories are created. If creation fails, the method stops before any
        // write.
        if (!parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (!created) {
                throw new IOException("Failed to create directory: " + parentDir.getAbsolutePath());
            }
        }

        // An existing file for the same snapshot id is overwritten.
        mapper.writeValue(outputFile, dbDefinitions);
    }
}
