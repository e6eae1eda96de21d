package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.VolumeSanctions;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;
import javax.ws.rs.NotFoundException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {
	
	private static final Logger logger = LoggerFactory.getLogger(LvmService.class);
	
	private final VolumeDao volumeDao;
	private final LockManager lockManager;
	private final DaoAgentService daoAgentService;
	private final HttpUtilsService httpUtilsService;
	private final UserPermissionsService userPermissionsService;
	private final AuthenticationService authenticationService;
	private final LvmPermissionHelper lvmPermissionHelper;
	private final ZfsUtilsService zfsUtilsService;

    /**
     * Maps a parent id to the name of a volume that is still being created and so has no database
     * record yet. validateVolumeName reads it to catch name clashes, and isGiCreating uses it to
     * tell whether a GI is in progress for a source database. Each parent holds only one name at a
     * time.
     */
    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();
	
	private void updatePitrParametersIfNeed(Volume parentVolume) {
		String sourceDatabaseId = parentVolume.getParentId();
		SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
		// Nothing is updated unless the source database exists and has Oracle PITR parameters.
		if (null == sourceDatabase || null == sourceDatabase.getOraclePitrParameters()) {
			return;
		}
		Path pitrInitTimestampPath = Paths.get(sourceDatabase.getOraclePitrParameters().getArchiveSource() +
				"/pitr_arch" +
				"/pitr_init.timestamp");
		if (Files.exists(pitrInitTimestampPath)) {
			try {
				String pitrInitTimestampContent = FileUtils.readFileToString(pitrInitTimestampPath.toFile(), StandardCharsets.UTF_8);
				if (StringUtil.isNotBlank(pitrInitTimestampContent)) {
					DateTimeFormatter giPitrInitTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX");
					// The parse only checks that the text matches the pattern, for example
					// "yyyy-MM-dd HH:mm:ss +02:00", and its result is discarded. A mismatch
					// throws, the catch below handles it, and the stored init timestamp stays
					// unchanged.
					ZonedDateTime.parse(pitrInitTimestampContent.trim(), giPitrInitTimestampFormatter);
					sourceDatabase.getOraclePitrParameters().setInitTimestamp(pitrInitTimestampContent.trim());
					daoAgentService.updateSourceDatabase(sourceDatabase);
					logger.info("Oracle Point In Time Recovery for sourceDatabaseId={} created, initialize date {}", sourceDatabaseId, pitrInitTimestampContent);
				}
			} catch (Exception e) {
				logger.error("Error during update Oracle PITR for sourceDatabaseId {}, message: {}", sourceDatabaseId, e.getMessage());
			}
		}
	}

	private void deleteVolumeRecordFromDb(String id) {
		if (logger.isTraceEnabled()) {
			logger.trace("remove volume from db: id = ''{}''", id);
		}
		volumeDao.deleteVolume(id);
		if (logger.isTraceEnabled()) {
			logger.trace("volume removed from db");
		}		
	}

	public void addSnapshotRecordToDb(Snapshot snapshot) {
		logger.trace("save snapshot to db: {}", snapshot);
		volumeDao.addSnapshot(snapshot);
		logger.trace("snapshot saved to db");
	}

	private void deleteSnapshotRecordFromDb(String id) {
		logger.trace("remove snapshot from db: id = ''{}''", id);
		volumeDao.deleteSnapshot(id);
		logger.trace("snapshot removed from db");
	}
	
	private void validateSnapshotName(String parentId, String snapshotName) throws AccServerException {
		logger.debug("validateSnapshotName parentId = ''{}'', snapshotName = ''{}''", parentId, snapshotName);
		logger.trace("get snapshot from db: parentId = ''{}'', name = ''{}''", parentId, snapshotName);
		Snapshot snapshot = volumeDao.getSnapshotByParentIdAndName(parentId, snapshotName);
		logger.trace("got snapshot from db: {}", snapshot);		
		if (null != snapshot) {
			AccServerException e = new AccServerException(MessageFormat.format
					("Snapshot with the same name ''{0}'' already exists for this volume",
							snapshotName));
			logger.warn(e.getMessage());
			throw e;
		}
	}
	
	private void validateVolumeName(Volume volumeToCheck) throws AccServerException {
		logger.debug("validateVolumeName parentId = ''{}'', snapshotName = ''{}''", volumeToCheck.getParentId(), 
				volumeToCheck.getName());
		Volume volume = getVolumeByParentIdAndName(volumeToCheck.getParentId(), volumeToCheck.getName());
		// A volume that is still being created is not yet in the database, so the stored-name
		// lookup alone would let two concurrent creations under one parent take the same name.
		boolean volumeWithSameNameCurrentlyRunning = volumeToCheck.getName().equals(runningVolumes.get(volumeToCheck.getParentId()));
		Volume parentVolume = getVolume(volumeToCheck.getParentId());
		// When the parent is not a volume, for example a snapshot, the name part of the message is
		// left empty.
		String parentName = null == parentVolume ? "" : "'" + parentVolume.getName() +  "'";
		if (null != volume || volumeWithSameNameCurrentlyRunning) {
			AccServerException e = new AccServerException(MessageFormat.format
					("{2} with the same name ''{0}'' already exists for this parent {1}",
							volumeToCheck.getName(), parentName, null == volume ? "Clone" : volume.getType()));
			logger.warn(e.getMessage());
			throw e;
		}
		// Clone names must also be unique across every snapshot of the same parent volume, not
		// only under the snapshot being cloned. If the snapshot cannot be found, this wider check
		// is skipped.
		if (volumeToCheck.getType().equals(VolumeType.CLONE.name())) {
			String snapshotId = volumeToCheck.getParentId();
			Snapshot snap = getSnapshot(snapshotId) ;
			if(null== snap) return;
			List<Snapshot> snapshots = getSnapshots(snap.getParentId());
			for (Snapshot snapshot : snapshots) {
				Volume vol = getVolumeByParentIdAndName(snapshot.getId(), volumeToCheck.getName());
				if (null != vol) {
					AccServerException e = new AccServerException(MessageFormat.format
							("Clone with the same name ''{0}'' already exists at Snapshot ''{1}''",
									volumeToCheck.getName(), snapshot.getName()));
					logger.warn(e.getMessage());
					throw e;
				}
			}
		}
	}
	
	private Snapshot validateSnapshotForDeletion(String snapshotId, boolean isSilent) throws AccServerException {
		logger.debug("validateSnapshotForDeletion snapshotId = ''{}''", snapshotId);
		Snapshot snapshotToDelete = getSnapshot(snapshotId);
		if (null == snapshotToDelete) {
			// This throws the JAX-RS NotFoundException rather than AccServerException, so callers
			// see a not-found error.
			throw new NotFoundException(
					MessageFormat.format("Snapshot with ID ''{0}'' was not found", snapshotId));
		}
		Set<LockActionEnum> lockActions = new HashSet<>();
		lockActions.add(LockActionEnum.DELETE);
		// Only a lock that covers the DELETE action blocks the deletion here.
		if (lockManager.isLocked(new LockObject(new InternalResource(snapshotToDelete.getId()), null, lockActions))) {
			throw new AccServerException(MessageFormat.format("The Snapshot ''{0}'' (id: {1}) is currently locked",
					snapshotToDelete.getName(), snapshotToDelete.getId()));
		}
		Volume volume = getVolume(snapshotToDelete.getParentId());
		// A snapshot whose parent volume is a DUPLICATE is refused while that volume lists any
		// snapshot.
		if(volume.getType().equals(VolumeType.DUPLICATE.name()) && !Utils.isEmpty(getSnapshots(volume.getId()))){
			throw new AccServerException("Can not delete duplicate\u2019s snapshot.");
		}
		// In silent mode the nested-volume check is skipped, so a snapshot that still has volumes
		// under it is returned for deletion.
		if (!isSilent) {
			List<Volume> volumes = getVolumes(snapshotToDelete.getId());
			if (!Utils.isEmpty(volumes)) {
				throw new AccServerException(MessageFormat.format("Snapshot ''{0}'' (id:{1}) could not be deleted because it has nested volumes", 
						snapshotToDelete.getName(), snapshotToDelete.getId()));
			}
		}
		return snapshotToDelete;
	}

	public void resetNfsServer() throws IOException, InterruptedException {
		zfsUtilsService.resetNfsServer();
		eventService.createEvent(new Event("reset Nfs server has been executed", EventSeverity.INFO, ComponentType.SERVICE,
				EventAction.SYNCHRONIZATION, "---", "---", EventAction.SYNCHRONIZATION.name(), "SYSTEM"));
	}

	/**
	 * The label holds the lower-case form of each phase.
	 */
	public enum BackupPhase {
		BEGIN("begin"), END("end");

		String label;

		BackupPhase(String label) {
			this.label = label;
		}
	}

	/**
	 * Stops the Live GI database before rollback.
	 * 
	 * @param volume The Live GI volume being rolled back
	 * @throws AccServerException if the database cannot be stopped
	 */
	private void stopLiveGiDatabaseBeforeRollback(Volume volume) throws AccServerException {
		logger.info("stopLiveGiDatabaseBeforeRollback for Live GI volume: {}", volume.getId());

		SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volume.getParentId());
		if (sourceDatabase == null) {
			throw new AccServerException(
					MessageFormat.format("Cannot stop Live GI database: source database not found for volume {0}",
							volume.getId()));
		}

		Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
		agent.setProperties(getPropertiesForAgent(agent.getClass()));
		String authToken = httpUtilsService.getAuthTokenForAgent(agent);

		// valueOf runs outside the try below. An unknown type string therefore escapes as
		// IllegalArgumentException and is not wrapped in AccServerException.
		SourceDatabaseType dbType = SourceDatabaseType.valueOf(sourceDatabase.getType());

		try {
			switch (dbType) {
				case GI_LIVE:
					logger.info("Shutting down Oracle Live GI '{}' before rollback", sourceDatabase.getDbSid());
					httpUtilsService.shutdownOracleLiveGi(agent, sourceDatabase, authToken);
					break;
				case PG_GI_LIVE:
					logger.info("Stopping PostgreSQL Live GI '{}' before rollback", sourceDatabase.getDbSid());
					httpUtilsService.stopPostgresLiveGi(agent, sourceDatabase, authToken);
					break;
				case MSSQL_GI_LIVE:
					logger.info("Taking MSSQL Live GI '{}' offline before rollback", sourceDatabase.getDbSid());
					httpUtilsService.stopMsSqlDatabase(
							new MssqlStopDbRequest(sourceDatabase.getInstanceName(), sourceDatabase.getDbSid(),
									false, null),
							agent, authToken);
					break;
				default:
					logger.debug("No pre-rollback stop needed for database type: {}", dbType);
					break;
			}
		} catch (Exception e) {
			throw new AccServerException(
					MessageFormat.format("Failed to stop Live GI database ''{0}'' before rollback: {1}",
							sourceDatabase.getDbSid(), e.getMessage()),
					e);
		}
	}

	/**
	 * Starts the Live GI database after a rollback operation.
	 * 
	 * @param volume The Live GI volume that was rolled back
	 */
	private void startLiveGiDatabaseAfterRollback(Volume volume) {
		logger.info("startLiveGiDatabaseAfterRollback for Live GI volume: {}", volume.getId());

		try {
			SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volume.getParentId());
			if (sourceDatabase == null) {
				logger.error("Cannot start Live GI database after rollback: source database not found for volume {}",
						volume.getId());
				return;
			}

			Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
			agent.setProperties(getPropertiesForAgent(agent.getClass()));
			String authToken = httpUtilsService.getAuthTokenForAgent(agent);

			SourceDatabaseType dbType = SourceDatabaseType.valueOf(sourceDatabase.getType());

			switch (dbType) {
				case GI_LIVE:
					logger.info("Starting up Oracle Live GI '{}' after rollback", sourceDatabase.getDbSid());
					httpUtilsService.startupOracleLiveGi(agent, sourceDatabase, authToken);
					break;
				case PG_GI_LIVE:
					logger.info("Starting PostgreSQL Live GI '{}' after rollback", sourceDatabase.getDbSid());
					httpUtilsService.startPostgresLiveGi(agent, sourceDatabase, authToken);
					break;
				case MSSQL_GI_LIVE:
					logger.info("Bringing MSSQL Live GI '{}' online after rollback", sourceDatabase.getDbSid());
					httpUtilsService.startMsSqlLiveGiDatabase(sourceDatabase.getDbSid(),
							sourceDatabase.getInstanceName(), agent, authToken);
					break;
				default:
					logger.debug("No post-rollback start needed for database type: {}", dbType);
					break;
			}
		} catch (Exception e) {
			logger.error("Failed to start Live GI database after rollback for volume {}: {}", volume.getId(),
					e.getMessage(), e);
			// Errors are only logged, not rethrown
		}
	}

	/**
	 * Agent properties are loaded before the auth token is requested, as in the other agent calls
	 * here.
	 */
	protected void sendBackupCommandToGiAgent(String volumeId, SourceDatabase sourceDatabase, LvmService.BackupPhase phase) throws Exception {
		logger.debug("sendBackupCommandToGiAgent sourceDatabaseId = ''{}'', {}", sourceDatabase.getId(),  phase);
		logger.trace("got srcDatabase from db: {}", sourceDatabase);
		logger.trace("get srcAgent from db: id = ''{}''", sourceDatabase.getAgentId());
		Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
		logger.trace("got srcAgent from db: {}", agent);
		agent.setProperties(getPropertiesForAgent(agent.getClass()));
		String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
		httpUtilsService.sendBackupCommandToGiAgent(volumeId, agent, sourceDatabase, giAgentAuthToken, phase);
	}

	/**
	 * On a lookup or agent failure this returns ALLOWED with the error text instead of throwing.
	 * Only DbSizeThrirdPartyLibException produces FORBIDDEN.
	 */
	private VolumeDbSize askDbSizeOnAgent(String sourceDatabaseId, String volumeId) {
		try {
			logger.debug("askDbSizeOnAgent volumeId = ''{}''", volumeId);
			logger.trace("get srcDatabase from db: id = ''{}''", sourceDatabaseId);
			SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
			logger.trace("got srcDatabase from db: {}", sourceDatabase);
			if (sourceDatabase == null) {
				return VolumeDbSize.of(volumeId,
						VolumeSanctions.ALLOWED.getValue(),
						"Internal error: could not retrieve Source Database from DB");
			}
			Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
			logger.trace("got srcAgent from db: {}", agent);
			if (agent == null) {
				return VolumeDbSize.of(volumeId,
						VolumeSanctions.ALLOWED.getValue(),
						"Internal error: could not retrieve Agent from DB");
			}
			agent.setProperties(getPropertiesForAgent(agent.getClass()));
			String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
			return VolumeDbSize.of(volumeId,
					httpUtilsService.sendDbSizeRequestToAgent(agent, sourceDatabase, giAgentAuthToken),
					null);
		} catch (DbSizeThrirdPartyLibException e){
			logger.error("Could not define db size for volume {} due to error", volumeId, e);
			return VolumeDbSize.of(volumeId,
					VolumeSanctions.FORBIDDEN.getValue(), e.getMessage());
		} catch (Exception e) {
			logger.error("Could not define db size for volume {} due to error", volumeId, e);
			return VolumeDbSize.of(volumeId,
					VolumeSanctions.ALLOWED.getValue(), e.getMessage());
		}
	}

	/**
	 * With a VDB the request goes to the target agent of its destination DB home. Without one it
	 * goes to the source database's agent.
	 */
	private List<DbDefinition> askDbMetadataOnAgent(@NotNull SourceDatabase sourceDatabase,
														Vdb vdb) throws DbSizeThrirdPartyLibException {
		DstDBHome dstDBHome = null;
		try {
			logger.debug("askDbMetadataOnAgent");
			String agentId;
			Agent agent;
			if (vdb != null) {
				dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());
				agentId = dstDBHome.getDstAgentId();
				agent = daoAgentService.getTargetAgent(agentId);
			} else {
				agentId = sourceDatabase.getAgentId();
				agent = daoAgentService.getSourceAgent(agentId);
			}
			logger.trace("got agent from db: {}", agent);
			if (agent == null) {
				throw new AccServerException(MessageFormat.format(
						"Could not retrieve Agent from DB by its id {0}", agentId));
			}
			agent.setProperties(getPropertiesForAgent(agent.getClass()));
			String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);

			return httpUtilsService.sendDbMetadataRequestToAgentAndGetResults(agent, agentAuthToken, sourceDatabase,
					dstDBHome, vdb);
		} catch (Exception e) {
			if (dstDBHome != null) {
				logger.error("Could not receive db metadata on agent for DstDBHome Id {} due to error", dstDBHome.getId(), e);
			} else {
				logger.error("Could not receive db metadata on agent for sourceDatabase Id {} due to error", sourceDatabase.getId(), e);
			}
			throw e;
		}
	}

	/**
	 * This is best effort. A missing destination DB home returns silently, and any other error is
	 * only logged, so the caller's backup phase continues.
	 */
	private void sendBackupCommandToDstAgent(Vdb vdb, SourceDatabase sourceDatabase, BackupPhase phase) {
		logger.debug("sendBackupCommandToDstAgent {}, {}", vdb,  phase);
		try{
			logger.trace("get dstDatabase from db: id = ''{}''", vdb.getDstDbHomeId());
			DstDBHome dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());
			logger.trace("got dstDatabase from db: {}", dstDBHome);
			if (null == dstDBHome) {
				return;
			}
			logger.trace("get dstAgent from db: id = ''{}''", dstDBHome.getDstAgentId());
			Agent dstAgent = daoAgentService.getTargetAgent(dstDBHome.getDstAgentId());
			logger.trace("got dstAgent from db: {}", dstAgent);
			dstAgent.setProperties(getPropertiesForAgent(dstAgent.getClass()));
			String dstAgentAuthToken = httpUtilsService.getAuthTokenForAgent(dstAgent);
			httpUtilsService.sendBackupCommandToDstAgent(dstAgent, vdb, sourceDatabase, dstDBHome, dstAgentAuthToken, null,
					null, dstDBHome.getType(), phase);
		} catch (Exception e){
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Any type not listed below, including null-free unknown names, is labelled "VDB".
	 */
	public String getVolumeTypeHumanReadable(Volume volume) {
		String volumeType = "VDB";
		if (volume.getType().equals(VolumeType.DUPLICATE.name())) {
			volumeType = "Duplicate";
		} else if (volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())) {
			volumeType = "Golden Image (Native SQL Server Backup)";
		} else if(volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())){
			volumeType = "Golden Image (AWS MSSQL RDS)";
		} else if(volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())){
			volumeType = "Golden Image (Azure MSSQL)";
		} else if (volume.getType().equals(VolumeType.GI_LIVE.name()) ||
				volume.getType().equals(VolumeType.GI_RMAN.name()) ||
				volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) ||
				volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())) {
			volumeType = "Golden Image";
		} else if(volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())) {
			volumeType = "Golden Image (Mysql XTRA Backup)";
		} else if(volume.getType().equals(VolumeType.RDS_MYSQL_GI.name())) {
			volumeType = "Golden Image (AWS RDS/Aurora MySQL)";
		} else if (volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
			volumeType = "Golden Image (PostgreSQL Native Backup)";
		}
		return volumeType;
	}

	/**
	 * The allowed actions come from a key derived from the user and the snapshot. An action
	 * missing from that list throws AccServerException with the given message appended.
	 */
	private void validateSnapshotActionForUser(Snapshot snapshot, AuthInfo authInfo, SnapshotActionEnum snapshotAction, String message) {
		SnapshotActionKey actionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
		List<SnapshotActionEnum> snapshotActions = lvmPermissionHelper.getSnapshotActionsByKey(actionKey);
		if (!snapshotActions.contains(snapshotAction)) {
			throw new AccServerException("You don't have permission for " + message);
		}
	}

	/**
	 * This is the same rule as for snapshots: the action must appear in the list for the
	 * user/volume key.
	 */
	private void validateVolumeActionForUser(Volume volume, AuthInfo authInfo, VolumeActionEnum volumeAction, String message) {
		VolumeActionKey actionKey = getActionKeyByUserAndVolume(volume, authInfo);
		List<VolumeActionEnum> volumeActions = lvmPermissionHelper.getVolumeActions(actionKey);
		if (!volumeActions.contains(volumeAction)) {
			throw new AccServerException("You don't have permission for " + message);
		}
	}

	/**
	 * The token is resolved to AuthInfo here, and the volume is loaded by id before the check.
	 */
	public void validateVolumeActionForUser(String volumeId, String authToken, VolumeActionEnum volumeAction, String message) {
		validateVolumeActionForUser(getVolume(volumeId), authenticationService.getAuthInfo(authToken), volumeAction, message);
	}

	/**
	 * Roles come from the source database of the snapshot's parent volume. A missing snapshot or
	 * an empty source id gives NotFoundException.
	 */
	public List<Role> getRoles4Share(String snapshotId, AuthInfo authInfo) {
		if (logger.isDebugEnabled()) {
			logger.debug("getRoles4Share");
		}
		Snapshot snapshot = getSnapshot(snapshotId);
		if (null == snapshot) {
			throw new NotFoundException("Can't find Snapshot with ID:" + snapshotId);
		}
		String srcDbId = getSrcDatabaseIdForVolume(snapshot.getParentId());

		if (Utils.isEmpty(srcDbId)) {
			throw new NotFoundException("Can't find SourceDB");
		}

		return userPermissionsService.getRolesBySrcDbId(srcDbId);
	}
	public boolean isGiCreatedFor(String srcDatabaseId){
		// VolumeType.valueOf throws if any stored volume under the source database has an
		// unrecognised type string.
		return getVolumes(srcDatabaseId).stream()
				.anyMatch(v->VolumeType.valueOf(v.getType()).isGiVolume());
	}

	public boolean isGiCreating(String srcDatabaseId){
		// This is true only while runningVolumes holds an entry keyed by this source database id.
		return runningVolumes.containsKey(srcDatabaseId);
	}

}
