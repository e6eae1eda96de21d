package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotMirrorType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.VdbShort;
import com.valnetra.server.model.representation.response.AnalyzedSnapshotInfo;
import com.valnetra.server.model.representation.response.SnapshotUIResponse;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.util.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {
	private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

	/**
	 * Formatting an Instant needs a zone, so UTC is fixed here. This matches the " (UTC)" suffix
	 * added to the text.
	 */
	private static final DateTimeFormatter SNAPSHOT_FILE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	private final VolumeDao volumeDao;
	private final BroadcastManager broadcastManager;
	private final LockManager lockManager;
	private final DaoAgentService daoAgentService;
	private final PoolService poolService;
	private final HttpUtilsService httpUtilsService;
	private final UserPermissionsService userPermissionsService;
	private final AuthenticationService authenticationService;
	private final MaskingService maskingService;

	/**
	 * Eligibility requires scanning enabled on the volume or its source database. A CLONE parent
	 * also needs a VDB, PG GI types are always excluded, and without a VDB the listed GI and MSSQL
	 * types are excluded.
	 */
	private boolean isDbScanEligible(SourceDatabase sourceDatabase, Volume parentVolume, Vdb vdb) {
		if (!isDbScanEnabledOnEntity(parentVolume)) {
			return false;
		}
		String type = sourceDatabase.getType();

		boolean hasVdb = vdb != null;
		boolean cloneRestriction = !VolumeType.CLONE.name().equals(parentVolume.getType()) || hasVdb;
		if (!cloneRestriction) {
			return false;
		}

		if (SourceDatabaseType.PG_GI_LIVE.name().equals(type) || VolumeType.PG_GI_NATIVE_BACKUP.name().equals(type)) {
			return false;
		} else if (!hasVdb) {
			return !SourceDatabaseType.GI_RMAN_STANDBY.name().equals(type) && !SourceDatabaseType.AZURE_MSSQL_GI_BACKUP.name().equals(type) && !SourceDatabaseType.GI_LIVE.name().equals(type)
					&& !SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP.name().equals(type) && !SourceDatabaseType.MSSQL_GI_LIVE.name().equals(type);
		}

		return true;
	}

	/**
	 * For GI volumes the flag comes from the source database found by the volume's parent id;
	 * other volumes use their own flag. valueOf throws IllegalArgumentException for a type that is
	 * not a VolumeType constant.
	 */
	private boolean isDbScanEnabledOnEntity(Volume volume) {
		return VolumeType.valueOf(volume.getType()).isGiVolume()
				? daoAgentService.getSourceDatabase(volume.getParentId()).isDbScanEnabled()
				: volume.isDbScanEnabled();
	}


	public boolean getBlockChangeTrackingEnabledStatus(SourceDatabase sourceDatabase) {
		// Only the Oracle RMAN, standby, live and RDS RMAN types are accepted; any other type
		// throws.
		if (!sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN.name()) && !sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN_STANDBY.name()) && !sourceDatabase.getType().equals(SourceDatabaseType.GI_LIVE.name()) && !sourceDatabase.getType().equals(SourceDatabaseType.RDS_ORA_GI_RMAN.name())) {
			throw new AccServerException("Invalid state exception. You can check Block Change Tracking only for Oracle DB.");
		}
		Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
		// Agent properties are set before the token request, which uses this agent object.
		agent.setProperties(getPropertiesForAgent(agent.getClass()));
		String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
		return httpUtilsService.sendBlockChangeTrackingStateRequestToAgent(agent, sourceDatabase, giAgentAuthToken);
	}

	public ObjectNode deleteSnapshotSync(Snapshot snapshot, boolean isValidate, boolean isSilent) throws AccServerException {
		return deleteSnapshotSync(snapshot, isValidate, isSilent, false);
	}

	public ObjectNode deleteSnapshotSync(Snapshot snapshot, boolean isValidate, boolean isSilent, boolean forceDeleteUnknownDependentClones) throws AccServerException {
		logger.debug("deleteSnapshotSync {}, isValidate = {}, forceDeleteUnknownDependentClones = {}", snapshot, isValidate, forceDeleteUnknownDependentClones);
		if (isValidate) {
			validateSnapshotForDeletion(snapshot.getId(), isSilent);
		}

		try {
			if (isCloudMode()) {
				poolService.deleteSnapshotInCloud(snapshot.getId());
			} else {
				poolService.deleteSnapshot(snapshot.getSourcePath(), forceDeleteUnknownDependentClones);
			}
			// The record is removed only after the pool deletion returns without throwing, so a
			// failed pool call leaves the snapshot listed.
			deleteSnapshotRecordFromDb(snapshot.getId());
		} catch (Exception e) {
			if (!isSilent) {
				throw e;
			}
		}
		// Cloud deletion finishes synchronously, so the message says "completed". Otherwise the
		// pool call only starts the deletion, so it says "in progress".
		return mapper.createObjectNode().put("snapshot_id", snapshot.getId())
				.put("topic", BroadcastMessage.Topic.LVM.name())
				.put("message", isCloudMode() ? "Snapshot deletion has been completed" : "Snapshot deletion is in progress");
	}

	public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent) throws AccServerException, ResourceLockException {
		return deleteSnapshotAsync(snapshotId, userAuthToken, isSilent, false, false);
	}

	public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent, boolean checkMasking) throws AccServerException, ResourceLockException {
		return deleteSnapshotAsync(snapshotId, userAuthToken, isSilent, checkMasking, false);
	}

	public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent, boolean checkMasking, boolean forceDeleteUnknownDependentClones) throws AccServerException, ResourceLockException {
		logger.debug("deleteSnapshot snapshotId = ''{}''", snapshotId);
		Snapshot snapshot = volumeDao.getSnapshot(snapshotId);

		if (!isSilent) {
			// The token is passed without its scheme, so the "Bearer " prefix is added back before
			// resolving the user.
			AuthInfo authInfo = authenticationService.getUserAuthInfo("Bearer " + userAuthToken);
			// When not silent, the snapshot is replaced by the one returned from validation. In
			// silent mode the plain DAO lookup above is used.
			snapshot = validateSnapshotForDeletion(snapshotId, isSilent);
			if (!userPermissionsService.hasPermissionForSnapshot(authInfo, snapshotId)
					|| !getActionsForSnapshot(snapshot, authInfo).contains(SnapshotActionEnum.DELETE)) {
				throw new AccServerException("You do not have permission to delete this snapshot");
			}
			validateSnapshotActionForUser(snapshot, authInfo, SnapshotActionEnum.DELETE, "delete snapshot");
		}

		// Deletion is refused only while masking is IN_PROGRESS and in the SCANNING or MASKING
		// phase. Other phases and statuses do not block it.
		if (checkMasking) {
			Volume parentVolume = getVolume(snapshot.getParentId());
			Vdb vdb = getVolumeVdb(parentVolume.getId());

			if (Objects.nonNull(vdb)) {
				MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdb.getId());

				if (Objects.nonNull(maskingProcess) && maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
					MaskingPhase maskingPhase = maskingProcess.getPhase();
					if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
						throw new AccServerException("The masking process is in progress");
					}
				}
			}
		}

		String lockKey = null;
		try {
			lockKey = settingsService.getNewId();
			if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshotId), null, Sets.of(LockActionEnum.DELETE)))) {
				throw new ResourceLockException(MessageFormat.format("Can not delete Snapshot ''{0}'' (id: {1}). It is currently locked", snapshot.getName(), snapshot.getId()));
			}
			// These effectively final copies let the lambda capture the values, since lockKey and
			// snapshot are reassigned above.
			String unlockKey = lockKey;
			Snapshot finalSnapshot = snapshot;
			Thread thread = new Thread(() -> {
				try {
					deleteSnapshotSync(finalSnapshot, false, isSilent, forceDeleteUnknownDependentClones);
					if (isSilent) {
						lockManager.unLock(unlockKey);
					} else {
						lockManager.unLock(unlockKey, userAuthToken, BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE, "Snapshot has been deleted");
					}

					logger.info("Snapshot '{}' was successfully deleted.", finalSnapshot.getName());
				} catch (Exception e) {
					logger.error(ExceptionUtils.getStackTrace(e));
					throw new RuntimeException(e);
				}
			});
			// The worker's catch rethrows as a RuntimeException so every failure reaches this
			// handler, which logs it, releases the lock and broadcasts INFO and REFRESH_TREE.
			// Without the handler, a failed deletion would leave the snapshot locked.
			thread.setUncaughtExceptionHandler((th, ex) -> logErrorAndUnlock(ex, unlockKey, userAuthToken,
					Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_TREE),
					MessageFormat.format("Snapshot deletion failed: {0}", ExceptionUtils.getStackTrace(ex))));
			thread.start();
		} catch (Throwable e) {
			logErrorAndUnlock(e, lockKey, userAuthToken, Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_TREE), null);
			throw e;
		}
		return mapper.createObjectNode().put("snapshot_id", snapshotId)
				.put("topic", BroadcastMessage.Topic.LVM.name())
				.put("message", "Snapshot deletion is in progress");
	}

	public ObjectNode bulkDeleteSnapshotSync(List<String> snapshotIds, AuthInfo authInfo) throws AccServerException {
		List<Snapshot> snapshotsForDeletion = new ArrayList<>();
		List<String> snapshotsDeletedSuccessfully = new ArrayList<>();
		List<String> snapshotsWithNestedVdbs = new ArrayList<>();
		List<String> snapshotsNotFound = new ArrayList<>();
		List<String> snapshotsFailedDeletion = new ArrayList<>();

		// Child volumes are checked before the snapshot lookup. An id that still has volumes
		// counts as nested even if the snapshot row is missing.
		for (String snapshotId : snapshotIds) {
			List<Volume> volumes = getVolumes(snapshotId);

			if (!Utils.isEmpty(volumes)) {
				snapshotsWithNestedVdbs.add(snapshotId);

			} else {
				Snapshot snapshot = volumeDao.getSnapshot(snapshotId);

				if (snapshot != null) {
					// Snapshots whose parent volume is a DUPLICATE are never deleted here and
					// count as failed.
					if (VolumeType.DUPLICATE.name().equals(getParentTypeForSnapshot(snapshot))) {
						snapshotsFailedDeletion.add(snapshotId);
					} else {
						snapshotsForDeletion.add(snapshot);
					}

				} else {
					snapshotsNotFound.add(snapshotId);
				}
			}
		}

		// Each snapshot is locked on its own. A lock that cannot be taken counts as a failure, and
		// the lock is always released in finally.
		for (Snapshot snapshot : snapshotsForDeletion) {
			String lockKey = settingsService.getNewId();

			if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshot.getId()), null, Sets.of(LockActionEnum.DELETE)))) {
				snapshotsFailedDeletion.add(snapshot.getId());
				continue;
			}
			try {
				// Called non-silent so exceptions surface and are counted as failures. Validation
				// is skipped because the checks above already ran.
				deleteSnapshotSync(snapshot, false, false);
				snapshotsDeletedSuccessfully.add(snapshot.getId());
			} catch (Exception e) {
				snapshotsFailedDeletion.add(snapshot.getId());
			} finally {
				lockManager.unLock(lockKey);
			}
		}

		// Nested and not-found ids are reported as one number. For example, 5 ids with 2 deleted,
		// 1 nested, 1 missing and 1 failed report 2, 2 and 1.
		String message = MessageFormat.format("Bulk Delete Snapshots completed!\nSnapshots deleted successfully: {0}\nSnapshots not deleted due to nested VDBs or absence: {1}\nSnapshots not deleted due to other reasons: {2}",
				snapshotsDeletedSuccessfully.size(), snapshotsWithNestedVdbs.size() + snapshotsNotFound.size(), snapshotsFailedDeletion.size());
		eventService.createEvent(new Event(message, EventSeverity.INFO, "LVM", "Bulk Delete Snapshots", "", BroadcastMessage.Status.COMPLETE, authInfo));
		broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode().put("message", "Bulk delete process has been finished."), BroadcastMessage.Status.COMPLETE));

		return mapper.createObjectNode()
				.put("Snapshots deleted successfully", snapshotsDeletedSuccessfully.size())
				.put("Snapshots not deleted due to nested VDBs or absence", snapshotsWithNestedVdbs.size() + snapshotsNotFound.size())
				.put("Snapshots not deleted due to other reasons", snapshotsFailedDeletion.size());
	}

	/**
	 * Returns null when the parent id is blank, the parent volume is missing, or its type is
	 * blank.
	 */
	private String getParentTypeForSnapshot(Snapshot snapshot) {
		if (StringUtil.isNotBlank(snapshot.getParentId())) {
			Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());
			if (parentVolume != null && StringUtil.isNotBlank(parentVolume.getType())) {
				return parentVolume.getType();
			}
		}
		return null;
	}

	public List<Snapshot> getSnapshots(String parentId) {
		logger.debug("getSnapshots parentId = ''{}''", parentId);
		logger.trace("get snapshots from db: parentId = ''{}''", parentId);
		List<Snapshot> snapshots = volumeDao.getSnapshotsByParentId(parentId);
		logger.trace("got snapshots from db: {}", snapshots);
		return snapshots;
	}

	public List<Snapshot> getSnapshotsByParentIdWithSharedInfo(String parentId) {
		logger.debug("getSnapshots parentId = ''{}''", parentId);
		logger.trace("get snapshots from db: parentId = ''{}''", parentId);
		List<Snapshot> snapshots = volumeDao.getSnapshotsByParentIdWithSharedInfo(parentId);
		logger.trace("got snapshots from db: {}", snapshots);
		return snapshots;
	}

	/**
	 * NOT_FOUND is returned locally when the volume or its source database is missing. Otherwise
	 * the GI agent is queried.
	 */
	public AgentProcessStatus getVolumeStatus(String volumeId, AuthInfo authInfo) {
		Volume volume = getVolume(volumeId);

		if (Objects.isNull(volume)) {
			return AgentProcessStatus.NOT_FOUND;
		}

		SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volume.getParentId());

		if (Objects.isNull(sourceDatabase)) {
			return AgentProcessStatus.NOT_FOUND;
		}

		Agent giAgent = sourceDatabase.getAgent();
		giAgent.setProperties(getPropertiesForAgent(giAgent.getClass()));
		String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(giAgent);

		return httpUtilsService.requestGiAgentStatus(giAgent, giAgentAuthToken, volume).getStatus();
	}

	/**
	 * Only snapshots with a SUCCESS scan status and an existing DbScan/<id>.json file under the
	 * working directory are listed, oldest first. A missing DbScan directory yields an empty list.
	 */
	public List<AnalyzedSnapshotInfo> getAnalyzedSnapshots(String parentId) throws IOException {
		logger.debug("getAnalyzedSnapshots");

		List<AnalyzedSnapshotInfo> result = new ArrayList<>();
		String rootDir = new File(".").getCanonicalPath();
		File dbScanDir = new File(rootDir, "DbScan");

		if (dbScanDir.exists() && dbScanDir.isDirectory()) {
			List<Pair<String, String>> snapshotIdAndName = volumeDao.getSnapshotsByParentId(parentId).stream()
					.filter(s -> DbScanResultType.SUCCESS.name().equals(s.getDbScanStatus()))
					.sorted(Comparator.comparing(Snapshot::getCreatedAt))
					.map(s -> Pair.of(s.getId(), s.getName()))
					.collect(Collectors.toList());

			for (Pair<String, String> snapshotInfo : snapshotIdAndName) {
				String fileName = snapshotInfo.getKey() + ".json";
				Path filePath = dbScanDir.toPath().resolve(fileName);

				if (Files.exists(filePath)) {
					BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
					// The time shown is the result file's creation time, not the snapshot's.
					String whenCreated = SNAPSHOT_FILE_FORMATTER.format(attrs.creationTime().toInstant()) + " (UTC)";
					result.add(new AnalyzedSnapshotInfo(snapshotInfo.getKey(), snapshotInfo.getValue(), whenCreated));
				}
			}
		} else {
			logger.debug("No any analyzed snapshot found");
		}
		return result;
	}

	/**
	 * Access is tried in order: admin, volume permission, permitted golden image, then shares
	 * only. If none of these yields a snapshot, the method throws.
	 */
	public List<SnapshotUIResponse> getSnapshotsForUI(String parentId, AuthInfo authInfo) {
		logger.debug("getSnapshotsForUI parentId = ''{}''", parentId);
		List<Snapshot> availableSnapshots = null;

		if (authInfo.isAdmin()) {
			availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
		} else if (userPermissionsService.hasPermissionForVolume(authInfo, parentId)) {
			availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
		} else {
			if (userPermissionsService.volumeIsGoldenImage(parentId)) {
				List<String> permittedVolumes = userPermissionsService.getVolumes4User(authInfo);
				if (permittedVolumes.contains(parentId)) {
					availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
				}
			}
			if (Objects.isNull(availableSnapshots)) {
				List<String> sharedSnapIDs = userPermissionsService.getShares4User(authInfo);
				availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId).stream().filter(s -> sharedSnapIDs.contains(s.getId())).collect(Collectors.toList());
				if (ObjectUtils.isEmpty(availableSnapshots)) {
					throw new AccServerException("You do not have permission to get Volume's snapshots");
				}
			}
		}
		// An empty list keeps the stream below from failing on null.
		if (Objects.isNull(availableSnapshots)) {
			availableSnapshots = new ArrayList<>();
		}
		return availableSnapshots.stream()
				.map(SnapshotUIResponse::new)
				.peek(snapshotUIResponse -> snapshotUIResponse.setLocked(lockManager.isLockedInternalRes(snapshotUIResponse.getId())))
				.collect(Collectors.toList());
	}

	public SnapshotUIResponse getSnapshotInfo(String snapshotId, AuthInfo authInfo) {
		Snapshot snapshot = volumeDao.getSnapshot(snapshotId);
		if (Objects.isNull(snapshot)) {
			throw new NotFoundException(MessageFormat.format("Snapshot with ID ''{0}'' was not found.", snapshotId));
		}
		SnapshotUIResponse snapshotUIResponse = new SnapshotUIResponse(snapshot);
		List<ShareDetails> shareDetails = userPermissionsService.getSharesBySnapshotId(snapshot.getId());
		if (ObjectUtils.isNotEmpty(shareDetails)) {
			// The flag is true when the snapshot already has child volumes.
			snapshotUIResponse.setShareDetails(shareDetails, !Utils.isEmpty(getVolumes(snapshot.getId())));
		} else {
			snapshotUIResponse.setShared(false);
		}
		List<SnapshotActionEnum> actions = getSnapshotActions(snapshot, authInfo);
		// Mirroring rules run last so they can strip actions granted by permissions.
		modifySnapshotActionsForMirroring(snapshot, actions);
		snapshotUIResponse.setActions(actions);
		snapshotUIResponse.setLocked(lockManager.isLockedInternalRes(snapshot.getId()));
		snapshotUIResponse.setSizeStr(poolService.getSnapshotSize(snapshot.getSourcePath(), true));
		List<Volume> volumes = volumeDao.getVolumesByParentId(snapshot.getId());
		List<VdbShort> createdVdbs = new ArrayList<>();

		for (Volume vol : volumes) {
			// Duplicates are not reported as created VDBs.
			if (!vol.getType().equals(VolumeType.DUPLICATE.name())) {
				createdVdbs.add(VdbShort.builder().id(vol.getId()).name(vol.getName()).build());
			}
		}
		snapshotUIResponse.setCreatedVdbs(createdVdbs);

		return snapshotUIResponse;
	}

	private void modifySnapshotActionsForMirroring(Snapshot snapshot, List<SnapshotActionEnum> actions) {
		if (StringUtils.isBlank(snapshot.getMirrorStatus())) {
			return;
		}

		// A snapshot that is the latest successful mirror loses DELETE and ROLLBACK.
		if (SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name().equals(snapshot.getMirrorStatus())) {
			actions.remove(SnapshotActionEnum.DELETE);
			actions.remove(SnapshotActionEnum.ROLLBACK);
		}

		if (SnapshotMirrorType.MIRRORING.name().equals(snapshot.getMirrorStatus())) {
			if (isMasterMode()) {
				// ABORT_MIRRORING goes just before the last action. For example, [A, B, C] becomes
				// [A, B, ABORT_MIRRORING, C]; an empty list gets it at index 0. The list must be
				// mutable.
				int beforeLastElementPos = actions.isEmpty() ? 0 : actions.size() - 1;
				actions.add(beforeLastElementPos, SnapshotActionEnum.ABORT_MIRRORING);
			}

			actions.remove(SnapshotActionEnum.DELETE);
			actions.remove(SnapshotActionEnum.ROLLBACK);
		}
	}
}
