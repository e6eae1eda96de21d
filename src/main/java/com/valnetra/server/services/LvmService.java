/*
 * Manages the tree of volumes and snapshots under source databases: it creates, deletes, shares,
 * rolls back and mirrors them, and builds the per-user trees and action lists the UI shows. The
 * asynchronous create and delete operations validate the input, names and per-user action keys on
 * the calling thread, take a LockManager lock on the affected resource, and then hand the slow
 * storage and agent work (PoolService, HttpUtilsService) to a new Thread. That worker writes
 * VolumeDao records and releases the lock, usually with a broadcast, and an uncaught-exception
 * handler on the worker releases it when the work fails. In cloud mode, or when asked to wait, the
 * caller joins the worker, so the returned ID is final. Two in-memory maps are shared between
 * calls: runningVolumes marks volumes that are being created under each parent, and
 * mirroredSnapshotLockKeys holds the DELETE locks on the latest mirrored snapshots.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.DatabaseType;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.SnapshotMirrorType;
import com.valnetra.server.enums.SourceDatabaseMirrorType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.exceptions.ObjectBusyException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AbstractPool;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.VolumeSanctions;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.ObjectHistory;
import com.valnetra.server.model.representation.ProcessInfoHolderDto;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.VdbShort;
import com.valnetra.server.model.representation.request.CreateDeepCopyRequest;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.model.representation.request.ShareSnapshotRequest;
import com.valnetra.server.model.representation.request.SrcDbIdListRequest;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.model.representation.response.AnalyzedSnapshotInfo;
import com.valnetra.server.model.representation.response.AvailVolumesUIResponse;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.valnetra.server.model.representation.response.ShareSnapshotResponse;
import com.valnetra.server.model.representation.response.SnapshotUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUILightResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeWithSrcDbUILightResponse;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import io.dropwizard.util.Sets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.validation.constraints.NotNull;
import javax.ws.rs.NotFoundException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * settingsService, eventService, mapper, the mode checks (isCloudMode, isMasterMode, isMirrorMode,
 * isMirroringEnabled), getPropertiesForAgent and checkMainFsxPoolIsDropped are not declared here,
 * so they are inherited from BaseService. Every collaborator is injected once through the
 * constructor and kept in a final field.
 */
public class LvmService extends BaseService {

  /**
   * Phase sent to the source or destination agent around a pool snapshot in createSnapshotAsync:
   * BEGIN before the snapshot and END after it.
   */
  public enum BackupPhase {
    BEGIN("begin"),
    END("end");

    String label;

    BackupPhase(String label) {
      this.label = label;
    }
  }

  /**
   * Stores the injected services and gives MaskingService a back-reference to this instance. It
   * then inspects the VDB records: when any exist it logs a warning, and when
   * configuration.stopVdbsOnRestart is set it deletes them all through volumeDao.deleteAllVdbs.
   * Because this runs in the constructor, the cleanup happens once per instance, before any other
   * method here can be called.
   */
  @Inject
  public LvmService(ServerAppConfiguration configuration, SettingsService settingsService,
      EventService eventService, DaoAgentService daoAgentService, VolumeDao volumeDao,
      UserPermissionsDao userPermissionsDao, BroadcastManager broadcastManager,
      LockManager lockManager, PoolService poolService, InfoService infoService,
      HttpUtilsService httpUtilsService, AdvancedParamsService advancedParamsService,
      UserPermissionsService userPermissionsService, AuthenticationService authenticationService,
      LvmPermissionHelper lvmPermissionHelper, MaskingService maskingService,
      DockerService dockerService, AwsFsxService awsFsxService, ZfsUtilsService zfsUtilsService,
      OpenZfsEncryptionService openZfsEncryptionService, MirroringService mirroringService) {
    super(configuration, settingsService, eventService);
    this.configuration = configuration;
    this.daoAgentService = daoAgentService;
    this.volumeDao = volumeDao;
    this.userPermissionsDao = userPermissionsDao;
    this.broadcastManager = broadcastManager;
    this.lockManager = lockManager;
    this.poolService = poolService;
    this.infoService = infoService;
    this.httpUtilsService = httpUtilsService;
    this.advancedParamsService = advancedParamsService;
    this.userPermissionsService = userPermissionsService;
    this.authenticationService = authenticationService;
    this.lvmPermissionHelper = lvmPermissionHelper;
    this.maskingService = maskingService;
    this.zfsUtilsService = zfsUtilsService;
    this.openZfsEncryptionService = openZfsEncryptionService;
    this.mirroringService = mirroringService;
    // The back-reference is set only when a MaskingService was injected. A null one is tolerated
    // here.
    if (this.maskingService != null) {
      this.maskingService.setLvmService(this);
    }
    this.dockerService = dockerService;
    this.awsFsxService = awsFsxService;
    logger.debug("{} created", getClass().getSimpleName());

    // Counts the VDB records present at construction. This code calls only volumeDao; no agent
    // request is made from here.
    int activeVdbNo = this.volumeDao.getAllVdbs().size();
    if (activeVdbNo > 0) {
      logger.warn("There are {} active VDBs!", activeVdbNo);
      if (configuration.stopVdbsOnRestart) {
        logger.info("Stop all active VDBs.");
        this.volumeDao.deleteAllVdbs();
      }
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(LvmService.class);
    /**
     * Formats DbScan file creation times in UTC for getAnalyzedSnapshots, which appends " (UTC)".
     * withZone is required because an Instant carries no zone from which to fill the date and time
     * fields of the pattern.
     */
    private static final DateTimeFormatter SNAPSHOT_FILE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneOffset.UTC);
    /**
     * Upper bound on the error text stored with db-size and DB-scan results. Longer text keeps
     * only its first 3000 characters.
     */
    private static final int ERROR_DESCRIPTION_MAX_LENGTH = 3000;
    /**
     * Cap on snapshot and volume descriptions. A 300-character description is stored as its first
     * 255 characters; shorter ones are kept as given.
     */
    private final int MAX_DESCRIPTION_LENGTH = 255;
    /**
     * Compared with the output of getVolumeTypeHumanReadable in createVolume. When the two are
     * equal, no creation event is written.
     */
    private static final String RMAN_VOLUME_TYPE = "RMAN GI";
    private final VolumeDao volumeDao;
    private final UserPermissionsDao userPermissionsDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final InfoService infoService;
    private final HttpUtilsService httpUtilsService;
    private final AdvancedParamsService advancedParamsService;
    private final UserPermissionsService userPermissionsService;
    private final AuthenticationService authenticationService;
    private final LvmPermissionHelper lvmPermissionHelper;
    private final MaskingService maskingService;
    private final DockerService dockerService;
    private final AwsFsxService awsFsxService;
    private final ServerAppConfiguration configuration;
    private final ZfsUtilsService zfsUtilsService;
    private final OpenZfsEncryptionService openZfsEncryptionService;
    private final MirroringService mirroringService;
    /**
     * Maps a parent ID to the name of the volume being created under it. An entry lives for the
     * run of a createVolume worker or a createMirrorVolume call. While it exists,
     * validateVolumeName rejects the same name and isGiCreating reports true. Because the map is
     * keyed by parent, a later creation under the same parent overwrites the name, and the first
     * finally block to run removes the key.
     */
    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();
    /**
     * Maps a snapshot ID to the key of the DELETE lock that createMirrorSnapshot holds on the
     * latest successfully mirrored snapshot of a volume. The map is held only in memory. When a
     * newer mirror snapshot arrives, the old key is removed and its lock released.
     */
    private final ConcurrentHashMap<String, String> mirroredSnapshotLockKeys = new ConcurrentHashMap<>();

  /**
   * Takes a snapshot with the volume-action check on and broadcasts shown. The returned AsyncInfo
   * carries the new snapshot_id and the worker thread.
   */
  public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken)
      throws AccServerException, ResourceLockException {
    return createSnapshot(snapshot, userAuthToken, true);
  }

  /**
   * Same as the two-argument form, except that the caller chooses whether
   * validateVolumeActionForUser runs. isSilentMode stays false.
   */
  public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken, boolean validateVolActions)
      throws AccServerException, ResourceLockException {
    return createSnapshotAsync(snapshot, userAuthToken, false, validateVolActions);
  }

  /**
   * Creates the storage snapshot of an existing parent volume and inserts its record, with no
   * locking or permission checks; callers hold any lock they need. The parent must exist, because
   * its path, ID and masked flag are read without a null check. Outside cloud mode the snapshot ID
   * must already be set, because it is passed to the pool together with the parent's source path.
   */
  public Snapshot createSnapshotSync(Snapshot snapshot) throws AccServerException {
    logger.debug("createSnapshotSync {}", snapshot);
    Volume parentVolume = getVolume(snapshot.getParentId());
    String snapshotPath = isCloudMode()
        ? poolService.createSnapshotInCloud(parentVolume.getId(), snapshot.getId())
        : poolService.createSnapshot(parentVolume.getSourcePath(), snapshot.getId());
    snapshot.setSourcePath(snapshotPath);
    snapshot.setMasked(parentVolume.isMasked());

    // The cloud pool returns a resource ARN. The record is then keyed by the ID taken from the
    // ARN's last segment instead of the generated ID.
    if (isCloudMode()) {
      snapshot.setId(getSnapshotIdFromResourceArn(snapshotPath));
    }

    addSnapshotRecordToDb(snapshot);
    return snapshot;
  }

  /**
   * Returns the text after the last '/', so "a/b/snap1" gives "snap1". With no '/' present,
   * lastIndexOf returns -1 and the whole string is returned.
   */
  private String getSnapshotIdFromResourceArn(String resourceArn) {
    return resourceArn.substring(resourceArn.lastIndexOf("/") + 1);
  }

  /**
   * Validates the request, locks the parent volume and starts a worker. The worker brackets the
   * pool snapshot with backup BEGIN/END commands, then records the DB timestamp, the scan result,
   * the size and the PITR data, releases the lock and triggers mirroring. The checks and the lock
   * happen on the calling thread, and anything thrown inside the try before the worker starts
   * passes through the outer catch, which releases a lock already taken. Outside cloud mode the
   * method returns as soon as the worker has started.
   */
  public AsyncInfo createSnapshotAsync(Snapshot snapshot, String userAuthToken,
      Boolean isSilentMode, boolean validateVolActions)
      throws AccServerException, ResourceLockException {
    logger.debug("createSnapshotAsync {}, isSilentMode = {}", snapshot, isSilentMode);

    // This call and the auth lookup run before the try, so their failures reach the caller without
    // the logging and unlock of the catch below. No lock exists yet at this point.
    checkMainFsxPoolIsDropped(awsFsxService);

    AuthInfo authInfo = authenticationService.getUserAuthInfo("Bearer " + userAuthToken);
    // Stays null until a key is generated. logErrorAndUnlock skips the unlock when the key is
    // null.
    String lockKey = null;
    Thread thread;
    // The worker's failure, which fails the call too where the worker is joined.
    AtomicReference<Exception> workerFailure = new AtomicReference<>();
    try {
      // The ID of a new snapshot is assigned further down, so a caller-supplied ID is rejected
      // with an IllegalArgumentException.
      if (!Utils.isEmpty(snapshot.getId())) {
        throw new IllegalArgumentException("ID should be empty for new entity creation");
      }

      // A name already used by another snapshot of the same parent is rejected before the parent
      // volume is even loaded.
      validateSnapshotName(snapshot.getParentId(), snapshot.getName());

      Volume parentVolume = getVolume(snapshot.getParentId());
      if (null == parentVolume) {
        throw new NotFoundException(MessageFormat
            .format("The parent volume for the snapshot with ID ''{0}'' was not found",
                snapshot.getParentId()));
      }
      // Snapshots of a DUPLICATE volume are refused here. createDeepCopy writes a Duplicate's
      // snapshot record directly instead.
      if (parentVolume.getType().equals(VolumeType.DUPLICATE.name())) {
        throw new AccServerException("Can not take a snapshot from Duplicate");
      }
      // A failed parent volume is allowed; only a warning is logged.
      if (parentVolume.isFailed()) {
        logger.warn("Creating snapshot, although previous start of VDB has failed. The snapshot may be not usable");
      }

      // These two backup types are guarded by the UPDATE_SRC_DB lock in the pre-check below,
      // instead of the TAKE_SNAPSHOT lock. When they have no snapshots yet, they always take the
      // ACTIVATE_LIVE_GI action path, whatever the snapshot's name.
      boolean isParentVolumeMsSqlGiNativeBackup =
          parentVolume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
              || parentVolume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name());

      // Built once, because it is thrown both from the pre-check and from a refused tryLock.
      ResourceLockException parentVolumeLockException = new ResourceLockException(
          MessageFormat.format(
              "Can not take Snapshot. The parent Volume ''{0}'' (id: {1}) is currently locked",
              parentVolume.getName(), parentVolume.getId()));

      // The set must be mutable, because DELETE is added to it once the masking checks pass.
      Set<LockActionEnum> parentVolumeLockActions = new HashSet<>();
      parentVolumeLockActions.add(LockActionEnum.TAKE_SNAPSHOT);
      LockObject parentVolumeLockObject = new LockObject(new InternalResource(parentVolume.getId()),
          null, parentVolumeLockActions);

      // For the MSSQL backup types, only an UPDATE_SRC_DB lock fails this pre-check. The
      // TAKE_SNAPSHOT tryLock further down still applies to them.
      if (isParentVolumeMsSqlGiNativeBackup) {
        Set<LockActionEnum> autoSyncLockActions = new HashSet<>();
        autoSyncLockActions.add(LockActionEnum.UPDATE_SRC_DB);
        LockObject autoSyncLockObject = new LockObject(
            new InternalResource(parentVolume.getId()), null, autoSyncLockActions);
        if (lockManager.isLocked(autoSyncLockObject)) {
          throw new ResourceLockException(
              "GI is locked by auto sync process, try to create a snapshot later");
        }
      } else if (lockManager.isLocked(parentVolumeLockObject)) {
        throw parentVolumeLockException;
      }

      VolumeActionEnum action = VolumeActionEnum.TAKE_SNAPSHOT;
      String message = "create Snapshot";
      // Chooses which action to check. ACTIVATE_LIVE_GI applies to the first snapshot of a GI_LIVE
      // volume whose name starts with "activating snapshot", and to the first snapshot of an MSSQL
      // backup volume; every other case checks TAKE_SNAPSHOT. For example, a GI_LIVE volume with
      // no snapshots and the name "activating snapshot x" checks ACTIVATE_LIVE_GI, while the same
      // name on a volume that already has a snapshot checks TAKE_SNAPSHOT.
      if ((parentVolume.getType().equals(VolumeType.GI_LIVE.name())
          || isParentVolumeMsSqlGiNativeBackup)
          && Utils.isEmpty(getSnapshots(parentVolume.getId()))
          && (snapshot.getName().startsWith("activating snapshot")
          || isParentVolumeMsSqlGiNativeBackup)) {
        action = VolumeActionEnum.ACTIVATE_LIVE_GI;
        message = "activate Live GI";
      }

      // A permission failure is held back and thrown only after the lock is taken. It then leaves
      // through the catch with a lock key set, and that lock is released there.
      AccServerException validateVolActionException = null;
      if (validateVolActions) {
        try {
          // Checks the action against the parent volume's action key for the token's user.
          validateVolumeActionForUser(snapshot.getParentId(), authInfo.getToken(), action, message);
        } catch (AccServerException ex) {
          validateVolActionException = ex;
        }
      }

      // A fresh key per call; the worker later releases the lock with this same key.
      lockKey = settingsService.getNewId();
      if (!lockManager.tryLock(lockKey, parentVolumeLockObject)) {
        throw parentVolumeLockException;
      }

      // The deferred permission failure is raised now that lockKey is set.
      if (Objects.nonNull(validateVolActionException)) {
        throw validateVolActionException;
      }

      // When the parent has a VDB, a masking run in its SCANNING or MASKING phase, or one that
      // ended in ERROR, blocks the snapshot. Other statuses and phases pass.
      Vdb vdb = getVolumeVdb(parentVolume.getId());

      if (Objects.nonNull(vdb)) {
        MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdb.getId());
        if (Objects.nonNull(maskingProcess)) {
          if (maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
            MaskingPhase maskingPhase = maskingProcess.getPhase();
            if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
              throw new AccServerException("The masking process is in progress");
            }
          } else if (maskingProcess.getStatus() == MaskingStatus.ERROR) {
            throw new AccServerException("The masking process finished with an error");
          }
        }
      }

      // DELETE is added to the lock actions only after all checks passed, on the same LockObject
      // that was given to tryLock.
      parentVolumeLockObject.getLockActions().add(LockActionEnum.DELETE);

      // The ID comes from settingsService only now, after validation. createSnapshotSync replaces
      // it in cloud mode.
      snapshot.setId(settingsService.getNewId());
      if (null == snapshot.getCreatedAt()) {
        snapshot.setCreatedAt(new Timestamp(System.currentTimeMillis()));
      }
      // Descriptions longer than MAX_DESCRIPTION_LENGTH are cut to that length. A null description
      // fails at this call, so callers must set one.
      if (snapshot.getDescription().length() > MAX_DESCRIPTION_LENGTH) {
        snapshot.setDescription(snapshot.getDescription().substring(0, MAX_DESCRIPTION_LENGTH));
      }
      // The masked flag is copied here; createSnapshotSync copies it again from a reloaded parent.
      snapshot.setMasked(parentVolume.isMasked());

      // Effectively final copy of lockKey for the worker and handler lambdas.
      String unlockKey = lockKey;
      thread = new Thread(() -> {
        try {
          // Whether a VDB is running decides both which agent receives the backup commands and
          // which top volume leads to the source database.
          boolean isVdbUp = null != vdb;
          // The source database is the parent of the top volume above the VDB's volume, or above
          // the parent volume when no VDB runs.
          SourceDatabase sourceDatabase = isVdbUp
              ? daoAgentService.getSourceDatabase(volumeDao.getTopVolume(vdb.getVolumeId()).getParentId())
              : daoAgentService.getSourceDatabase(volumeDao.getTopVolume(parentVolume.getId()).getParentId());

          // BEGIN goes to the destination agent when a VDB is up. Otherwise it goes to the GI
          // agent for GI_LIVE, RDS_MYSQL_GI and the MSSQL backup types, and other volume types get
          // no backup command. A GI-agent failure aborts the snapshot, while
          // sendBackupCommandToDstAgent only logs its errors.
          if (isVdbUp) {
            sendBackupCommandToDstAgent(vdb, sourceDatabase, BackupPhase.BEGIN);
          } else if (parentVolume.getType().equals(VolumeType.GI_LIVE.name())
              || parentVolume.getType().equals(VolumeType.RDS_MYSQL_GI.name())
              || isParentVolumeMsSqlGiNativeBackup) {
            sendBackupCommandToGiAgent(parentVolume.getId(), sourceDatabase, BackupPhase.BEGIN);
          }

          // getDbTimestamp falls back to the current time on any agent error, so this step does
          // not fail the snapshot.
          Timestamp timestamp = getDbTimestamp(vdb, parentVolume);
          snapshot.setCreatedAtDbTimestamp(timestamp);

          // When no VDB was found at the start, it is looked up again here, so a VDB started in
          // the meantime is used for the scan.
          Vdb effectiveVdb = vdb != null ? vdb : getVolumeVdb(parentVolume.getId());
          // Sets IN_PROGRESS on the snapshot object before createSnapshotSync inserts it, so
          // eligible snapshots are written with that status.
          markDbScanAsStarted(sourceDatabase, snapshot, parentVolume, effectiveVdb, authInfo);

          // END is sent whether or not the pool snapshot succeeds, so a failure does not leave the
          // database in backup mode.
          try {
            // Creates the pool snapshot and inserts the record, replacing the ID in cloud mode.
            createSnapshotSync(snapshot);
          } finally {
            if (isVdbUp) {
              sendBackupCommandToDstAgent(vdb, sourceDatabase, BackupPhase.END);
            } else if (parentVolume.getType().equals(VolumeType.GI_LIVE.name())
                || parentVolume.getType().equals(VolumeType.RDS_MYSQL_GI.name())
                || isParentVolumeMsSqlGiNativeBackup) {
              sendBackupCommandToGiAgent(parentVolume.getId(), sourceDatabase, BackupPhase.END);
            }
          }
          // Runs after END. It returns at once for snapshots that are not eligible for a DB scan,
          // and it records FAILED instead of throwing on agent or file errors.
          updateSnapshotWithDbMetadata(snapshot.getId(), snapshot.getName(), parentVolume,
              sourceDatabase, effectiveVdb, authInfo);

          // Updates the parent's updatedAt and refreshes its db size. AZURE_MSSQL_GI_BACKUP
          // parents skip the size request.
          parentVolume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
          updateVolumeRecordInDb(parentVolume);
          if (!parentVolume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
            updateVolumeWithDbSize(parentVolume.getParentId(), parentVolume.getId());
          }

          // The PITR init timestamp is refreshed for GI_RMAN, and for GI_RMAN_STANDBY outside
          // cloud mode.
          if (parentVolume.getType().equals(VolumeType.GI_RMAN.name()) || (
              parentVolume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) && !isCloudMode())) {
            updatePitrParametersIfNeed(parentVolume);
          }

          // License check and event broadcast for the user, done before the lock is released.
          eventService.checkLicenseAndBroadcastEvent(broadcastManager, authInfo);

          // Releases the parent lock and broadcasts REFRESH_TREE. Silent mode passes a null
          // message.
          lockManager.unLock(unlockKey, userAuthToken, BroadcastMessage.Topic.LVM,
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              BroadcastMessage.Status.COMPLETE,
              isSilentMode ? null : "Snapshot has been created.");

          // After the unlock, a GI volume whose source database has a mirror status starts a send.
          // While the status is AWAITING_MIRRORING the initial full send of the source database is
          // triggered; otherwise an incremental send of this volume is triggered.
          if (VolumeType.valueOf(parentVolume.getType()).isGiVolume() && sourceDatabase != null && sourceDatabase.getMirrorStatus() != null) {
            if (SourceDatabaseMirrorType.AWAITING_MIRRORING.name().equals(sourceDatabase.getMirrorStatus()))
              mirroringService.triggerInitialFullSend(sourceDatabase.getId());
            else
              mirroringService.triggerIncrementalSend(parentVolume.getId());
          }
        } catch (Exception e) {
          // Stored before the unlock, so a caller joining in cloud mode sees the failure.
          workerFailure.set(e);
          // Unlocks here with an INFO command. The rethrow below also reaches the
          // uncaught-exception handler, which logs again and unlocks with REFRESH_TREE and a
          // stack-trace message.
          logErrorAndUnlock(e, unlockKey, userAuthToken, Collections.singletonList(BroadcastMessage.Command.INFO), e.getMessage());
          throw new RuntimeException(e);
        }
      });

      thread.setUncaughtExceptionHandler(
          (th, ex) -> logErrorAndUnlock(ex, unlockKey, userAuthToken,
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              MessageFormat.format("Snapshot creation failed: {0}",
                  ExceptionUtils.getStackTrace(ex))));
      thread.start();
      // In cloud mode createSnapshotSync replaces the generated ID with the one parsed from the
      // ARN. Joining here makes the snapshot_id returned below that final ID, and a failure of the
      // worker fail the call. In other modes the ID from settingsService is returned while the
      // worker may still be running.
      if (isCloudMode()) {
        try {
          thread.join();
        } catch (InterruptedException e) {
          logger.error(e.getMessage());
          // Restore the interrupted status
          Thread.currentThread().interrupt();
          throw new AccServerException(e);
        }
      }
    } catch (Throwable e) {
      // Catches everything thrown inside the try: validation, locking, the masking checks and the
      // join. lockKey is null when the failure came before it was generated, and the original
      // throwable is rethrown.
      logErrorAndUnlock(e, lockKey, userAuthToken, Collections.singletonList(BroadcastMessage.Command.INFO),
          null);
      throw e;
    }
    // The worker is joined only in cloud mode, so only then is its stored failure reported to the
    // caller.
    if (isCloudMode() && null != workerFailure.get()) {
      throw new AccServerException(Utils.formatExceptionMessage(workerFailure.get()), workerFailure.get());
    }

    // Outside cloud mode, the thread in the returned AsyncInfo may still be running.
    return new AsyncInfo(mapper.createObjectNode().put("snapshot_id", snapshot.getId()), thread);
  }

  /**
   * On the mirror side, records a snapshot that arrived through mirroring. No pool call is made
   * here; only the record, the size, the mirror statuses and a DELETE lock are written. The newest
   * mirrored snapshot of a parent is marked LATEST_SUCCESSFUL_MIRRORED and locked, while the
   * previous holder is demoted to MIRRORED and unlocked. Returns the generated ID.
   */
  public String createMirrorSnapshot(Snapshot snapshot, long dbSize, String userAuthToken)
          throws AccServerException, ResourceLockException {
    // Refused outside mirror mode or without a mirror status. These checks, and the others before
    // the try, fail without the failure broadcast and event of the catch below.
    if (!isMirrorMode() || StringUtils.isBlank(snapshot.getMirrorStatus())) {
      throw new IllegalArgumentException(
              "Create Mirror Snapshot is allowed to use only at Mirror side and only for snapshots with non-empty mirrorStatus");
    }

    // Any ID already on the incoming snapshot is overwritten with a new one.
    snapshot.setId(settingsService.getNewId());

    validateSnapshotName(snapshot.getParentId(), snapshot.getName());

    // The parent must exist. A NotFoundException here leaves no record behind.
    Volume parentVolume = getVolume(snapshot.getParentId());
    if (null == parentVolume) {
      throw new NotFoundException(MessageFormat
              .format("The parent volume for the snapshot with ID ''{0}'' was not found",
                      snapshot.getParentId()));
    }

    if (null == snapshot.getCreatedAt()) {
      snapshot.setCreatedAt(new Timestamp(System.currentTimeMillis()));
    }

    if (snapshot.getDescription().length() > MAX_DESCRIPTION_LENGTH) {
      snapshot.setDescription(snapshot.getDescription().substring(0, MAX_DESCRIPTION_LENGTH));
    }

    snapshot.setMasked(parentVolume.isMasked());

    try {
      // No agent is asked for a DB timestamp on this side; the current time is used.
      snapshot.setCreatedAtDbTimestamp(new Timestamp(System.currentTimeMillis()));
      // The record is inserted first. If a later step fails, the record stays and the failure is
      // reported.
      addSnapshotRecordToDb(snapshot);

      parentVolume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
      updateVolumeRecordInDb(parentVolume);
      // A size of zero or less leaves the stored size as it was.
      if (dbSize > 0) {
        parentVolume.setDbSize(dbSize);
        volumeDao.updateVolumeWithDbSize(parentVolume.getId(), dbSize, "");
      }

      // Demotes every other sibling still marked LATEST_SUCCESSFUL_MIRRORED. With sibling A marked
      // latest and new snapshot B, A's lock is released if this instance holds its key, A becomes
      // MIRRORED, and B is marked latest below.
      List<Snapshot> siblings = volumeDao.getSnapshotsByParentId(snapshot.getParentId());
      for (Snapshot s : siblings) {
        if (!s.getId().equals(snapshot.getId()) && SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name().equals(s.getMirrorStatus())) {
          // remove returns null when this instance holds no key for the snapshot; in that case
          // only the status changes.
          String oldLockKey = mirroredSnapshotLockKeys.remove(s.getId());
          if (oldLockKey != null) {
            lockManager.unLock(oldLockKey);
            logger.debug("Unlocked previous LATEST_SUCCESSFUL_MIRRORED snapshot {} (key={})", s.getId(), oldLockKey);
          }
          volumeDao.updateSnapshotMirrorStatus(s.getId(), SnapshotMirrorType.MIRRORED.name());
        }
      }
      // Set after the insert, so the record first carries the incoming mirrorStatus and is then
      // switched to latest.
      volumeDao.updateSnapshotMirrorStatus(snapshot.getId(), SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name());

      // Anchor lock: DELETE on the new latest snapshot, with its key remembered so that the next
      // mirror snapshot can release it.
      String anchorLockKey = MirroringService.generateMirrorLockKey(snapshot);
      Set<LockActionEnum> lockActions = new HashSet<>();
      lockActions.add(LockActionEnum.DELETE);
      lockManager.lock(anchorLockKey,
              new LockObject(new InternalResource(snapshot.getId()), null, lockActions));
      mirroredSnapshotLockKeys.put(snapshot.getId(), anchorLockKey);
      logger.debug("Locked new LATEST_SUCCESSFUL_MIRRORED snapshot {} (key={})", snapshot.getId(), anchorLockKey);

      // The REFRESH_TREE broadcast to the caller's token is sent only after the anchor lock is in
      // place.
      broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken,
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              mapper.createObjectNode().put("message", "Mirror Snapshot has been created."),
              BroadcastMessage.Status.COMPLETE));
      eventService.createEvent(
              new Event(
                      MessageFormat.format("Mirror Snapshot ''{0}'' was successfully created", snapshot.getId()),
                      EventSeverity.INFO, "Mirroring Service", "Create Mirror Snapshot", snapshot.getId(),
                      BroadcastMessage.Status.COMPLETE.name(), "SYSTEM"));
    } catch(Exception ex) {
      // A failure broadcasts the stack trace on the LVM topic with COMPLETE status, writes an
      // ERROR event and rethrows wrapped in a RuntimeException. Records written before the failure
      // stay.
      broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken,
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              mapper.createObjectNode().put("message",
                      MessageFormat.format("Mirror Snapshot creation failed: {0}", ExceptionUtils.getStackTrace(ex))),
              BroadcastMessage.Status.COMPLETE));
      eventService.createEvent(
              new Event(MessageFormat.format("Mirror Snapshot creation failed: {0}", ex.getMessage()),
                      EventSeverity.ERROR, "Mirroring Service", "Create Mirror Snapshot", snapshot.getId(),
                      BroadcastMessage.Status.ERROR.name(), "SYSTEM"));
      throw new RuntimeException(ex);
    }

    return snapshot.getId();
  }

  /**
   * For snapshots eligible for a DB scan, sets IN_PROGRESS on the object only and broadcasts a
   * PENDING DB_SCAN_STATUS message with the snapshot ID. The caller must persist the snapshot
   * afterwards for the status to be stored, and authInfo must be non-null whenever the snapshot is
   * eligible.
   */
  public void markDbScanAsStarted(SourceDatabase sourceDatabase, Snapshot snapshot,
      Volume volume, Vdb vdb, AuthInfo authInfo) {
    if (isDbScanEligible(sourceDatabase, volume, vdb)) {
      snapshot.setDbScanStatus(DbScanResultType.IN_PROGRESS.name());
      broadcastManager.addMessage(
          new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS, authInfo.getToken(),
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              mapper.createObjectNode().put("snapshotId", snapshot.getId()),
              BroadcastMessage.Status.PENDING));
    }
  }

	/**
	 * Decides whether a snapshot gets a DB scan. The result is false when scanning is off for the
	 * volume (or for its source database, for GI volumes), false for a CLONE without a VDB, and
	 * false when the source type is PG_GI_LIVE or equals the PG_GI_NATIVE_BACKUP name. Without a
	 * VDB, it is false for GI_RMAN_STANDBY, AZURE_MSSQL_GI_BACKUP, GI_LIVE, MSSQL_GI_NATIVE_BACKUP
	 * and MSSQL_GI_LIVE sources and true for the rest; with a VDB it is true. For example, a CLONE
	 * running a VDB over a GI_RMAN source is eligible when scanning is enabled.
	 */
	private boolean isDbScanEligible(SourceDatabase sourceDatabase, Volume parentVolume, Vdb vdb) {
		if (!isDbScanEnabledOnEntity(parentVolume)) {
			return false;
		}
		// sourceDatabase must be non-null from here on, because its type is read.
		String type = sourceDatabase.getType();

		boolean hasVdb = vdb != null;
		// True unless the volume is a CLONE without a VDB.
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
	 * GI volumes take the flag from their source database, which is the volume's parent; other
	 * volumes carry their own flag. A GI volume therefore needs its source database record to
	 * exist.
	 */
	private boolean isDbScanEnabledOnEntity(Volume volume) {
		return VolumeType.valueOf(volume.getType()).isGiVolume()
				? daoAgentService.getSourceDatabase(volume.getParentId()).isDbScanEnabled()
				: volume.isDbScanEnabled();
	}


	/**
	 * Asks the source agent whether block change tracking is on. Only the GI_RMAN,
	 * GI_RMAN_STANDBY, GI_LIVE and RDS_ORA_GI_RMAN types are accepted; any other type throws
	 * before an agent is contacted.
	 */
	public boolean getBlockChangeTrackingEnabledStatus(SourceDatabase sourceDatabase) {
		if (!sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN.name()) && !sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN_STANDBY.name()) && !sourceDatabase.getType().equals(SourceDatabaseType.GI_LIVE.name()) && !sourceDatabase.getType().equals(SourceDatabaseType.RDS_ORA_GI_RMAN.name())) {
			throw new AccServerException("Invalid state exception. You can check Block Change Tracking only for Oracle DB.");
		}
		Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
		// Agent properties are loaded before a token is requested, as with the other agent calls
		// in this class.
		agent.setProperties(getPropertiesForAgent(agent.getClass()));
		String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
		// Returns the agent's answer for this source database.
		return httpUtilsService.sendBlockChangeTrackingStateRequestToAgent(agent, sourceDatabase, giAgentAuthToken);
	}

	/**
	 * Form of deleteSnapshotSync that does not force the removal of dependent clones.
	 */
	public ObjectNode deleteSnapshotSync(Snapshot snapshot, boolean isValidate, boolean isSilent) throws AccServerException {
		return deleteSnapshotSync(snapshot, isValidate, isSilent, false);
	}

	/**
	 * Deletes the storage snapshot and then its record. Validation runs only when asked. In silent
	 * mode any failure is swallowed, so the record stays if the pool call failed, and the same
	 * response is still returned. The message reports completion in cloud mode and "in progress"
	 * otherwise.
	 */
	public ObjectNode deleteSnapshotSync(Snapshot snapshot, boolean isValidate, boolean isSilent, boolean forceDeleteUnknownDependentClones) throws AccServerException {
		logger.debug("deleteSnapshotSync {}, isValidate = {}, forceDeleteUnknownDependentClones = {}", snapshot, isValidate, forceDeleteUnknownDependentClones);
		if (isValidate) {
			validateSnapshotForDeletion(snapshot.getId(), isSilent);
		}

		try {
			if (isCloudMode()) {
				poolService.deleteSnapshotInCloud(snapshot.getId());
			} else {
				// forceDeleteUnknownDependentClones reaches the pool only outside cloud mode.
				poolService.deleteSnapshot(snapshot.getSourcePath(), forceDeleteUnknownDependentClones);
			}
			// The record is removed after the storage deletion, so a failed pool call leaves the
			// record in place.
			deleteSnapshotRecordFromDb(snapshot.getId());
		} catch (Exception e) {
			if (!isSilent) {
				throw e;
			}
		}
		return mapper.createObjectNode().put("snapshot_id", snapshot.getId())
				.put("topic", BroadcastMessage.Topic.LVM.name())
				.put("message", isCloudMode() ? "Snapshot deletion has been completed" : "Snapshot deletion is in progress");
	}

	/**
	 * Asynchronous delete with permission checks and broadcasts unless silent, no masking check,
	 * and no forced removal of dependent clones.
	 */
	public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent) throws AccServerException, ResourceLockException {
		return deleteSnapshotAsync(snapshotId, userAuthToken, isSilent, false, false);
	}

	/**
	 * Same, with the masking check selectable by the caller.
	 */
	public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent, boolean checkMasking) throws AccServerException, ResourceLockException {
		return deleteSnapshotAsync(snapshotId, userAuthToken, isSilent, checkMasking, false);
	}

	/**
	 * Validates the snapshot and locks it against DELETE on the calling thread, then deletes it in
	 * a worker; the response returns before the storage deletion ends. Silent mode skips
	 * validation and permission checks, and the worker then releases the lock without a broadcast.
	 */
	public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent, boolean checkMasking, boolean forceDeleteUnknownDependentClones) throws AccServerException, ResourceLockException {
		logger.debug("deleteSnapshot snapshotId = ''{}''", snapshotId);
		Snapshot snapshot = volumeDao.getSnapshot(snapshotId);

		// Non-silent calls re-read the snapshot through validateSnapshotForDeletion. They then
		// require both hasPermissionForSnapshot and DELETE among the allowed actions, and run
		// validateSnapshotActionForUser as well.
		if (!isSilent) {
			AuthInfo authInfo = authenticationService.getUserAuthInfo("Bearer " + userAuthToken);
			snapshot = validateSnapshotForDeletion(snapshotId, isSilent);
			if (!userPermissionsService.hasPermissionForSnapshot(authInfo, snapshotId)
					|| !getActionsForSnapshot(snapshot, authInfo).contains(SnapshotActionEnum.DELETE)) {
				throw new AccServerException("You do not have permission to delete this snapshot");
			}
			validateSnapshotActionForUser(snapshot, authInfo, SnapshotActionEnum.DELETE, "delete snapshot");
		}

		// Here only an IN_PROGRESS run in its SCANNING or MASKING phase blocks the delete. Unlike
		// snapshot creation, a masking run that ended in ERROR does not.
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
			// Sets.of builds a fresh set holding only DELETE. When tryLock refuses, a
			// ResourceLockException names the snapshot.
			if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshotId), null, Sets.of(LockActionEnum.DELETE)))) {
				throw new ResourceLockException(MessageFormat.format("Can not delete Snapshot ''{0}'' (id: {1}). It is currently locked", snapshot.getName(), snapshot.getId()));
			}
			String unlockKey = lockKey;
			Snapshot finalSnapshot = snapshot;
			Thread thread = new Thread(() -> {
				try {
					// isValidate is false because validation already ran on the calling thread, or
					// was skipped in silent mode.
					deleteSnapshotSync(finalSnapshot, false, isSilent, forceDeleteUnknownDependentClones);
					if (isSilent) {
						// In silent mode, success is not broadcast either.
						lockManager.unLock(unlockKey);
					} else {
						lockManager.unLock(unlockKey, userAuthToken, BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE, "Snapshot has been deleted");
					}

					logger.info("Snapshot '{}' was successfully deleted.", finalSnapshot.getName());
				} catch (Exception e) {
					// Rethrown so that the uncaught-exception handler releases the lock and
					// broadcasts INFO and REFRESH_TREE with the stack trace.
					logger.error(ExceptionUtils.getStackTrace(e));
					throw new RuntimeException(e);
				}
			});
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

	/**
	 * Deletes several snapshots synchronously on the calling thread, one at a time, and returns
	 * counts instead of failing. Each ID is sorted into one of four groups: has child volumes, not
	 * found, DUPLICATE parent (counted as failed), or a candidate. Candidates are locked against
	 * DELETE, deleted non-silently and unlocked in finally. For IDs a (has a clone), b (missing),
	 * c (deletable) and d (locked), the result is 1 deleted, 2 not deleted for nested VDBs or
	 * absence, and 1 for other reasons.
	 */
	public ObjectNode bulkDeleteSnapshotSync(List<String> snapshotIds, AuthInfo authInfo) throws AccServerException {
		List<Snapshot> snapshotsForDeletion = new ArrayList<>();
		List<String> snapshotsDeletedSuccessfully = new ArrayList<>();
		List<String> snapshotsWithNestedVdbs = new ArrayList<>();
		List<String> snapshotsNotFound = new ArrayList<>();
		List<String> snapshotsFailedDeletion = new ArrayList<>();

		for (String snapshotId : snapshotIds) {
			// Child volumes are checked first, so a missing ID with no children lands in the
			// not-found group.
			List<Volume> volumes = getVolumes(snapshotId);

			if (!Utils.isEmpty(volumes)) {
				snapshotsWithNestedVdbs.add(snapshotId);

			} else {
				Snapshot snapshot = volumeDao.getSnapshot(snapshotId);

				if (snapshot != null) {
					// Snapshots under a DUPLICATE are not bulk-deleted; they count as failed.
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

		for (Snapshot snapshot : snapshotsForDeletion) {
			String lockKey = settingsService.getNewId();

			if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshot.getId()), null, Sets.of(LockActionEnum.DELETE)))) {
				snapshotsFailedDeletion.add(snapshot.getId());
				continue;
			}
			try {
				// Called with isValidate false, so validateSnapshotForDeletion does not run. The
				// nested-volume check was done while sorting, and this call holds the DELETE lock.
				deleteSnapshotSync(snapshot, false, false);
				snapshotsDeletedSuccessfully.add(snapshot.getId());
			} catch (Exception e) {
				snapshotsFailedDeletion.add(snapshot.getId());
			} finally {
				// The lock is released whether or not the deletion succeeded.
				lockManager.unLock(lockKey);
			}
		}

		// The event and the REFRESH_TREE broadcast are sent once for the whole batch, even when
		// nothing was deleted.
		String message = MessageFormat.format("Bulk Delete Snapshots completed!\nSnapshots deleted successfully: {0}\nSnapshots not deleted due to nested VDBs or absence: {1}\nSnapshots not deleted due to other reasons: {2}",
				snapshotsDeletedSuccessfully.size(), snapshotsWithNestedVdbs.size() + snapshotsNotFound.size(), snapshotsFailedDeletion.size());
		eventService.createEvent(new Event(message, EventSeverity.INFO, "LVM", "Bulk Delete Snapshots", "", BroadcastMessage.Status.COMPLETE, authInfo));
		broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode().put("message", "Bulk delete process has been finished."), BroadcastMessage.Status.COMPLETE));

		// The response keys are readable sentences that match the event text.
		return mapper.createObjectNode()
				.put("Snapshots deleted successfully", snapshotsDeletedSuccessfully.size())
				.put("Snapshots not deleted due to nested VDBs or absence", snapshotsWithNestedVdbs.size() + snapshotsNotFound.size())
				.put("Snapshots not deleted due to other reasons", snapshotsFailedDeletion.size());
	}

	/**
	 * Type of the snapshot's parent volume. Returns null when the parent ID is blank, the volume
	 * is missing or its type is blank.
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

	/**
	 * Snapshots of a volume in the order VolumeDao returns them. rollbackVolume and
	 * rollbackVolumeToSnapshot rely on that order to tell earlier snapshots from later ones.
	 */
	public List<Snapshot> getSnapshots(String parentId) {
		logger.debug("getSnapshots parentId = ''{}''", parentId);
		logger.trace("get snapshots from db: parentId = ''{}''", parentId);
		List<Snapshot> snapshots = volumeDao.getSnapshotsByParentId(parentId);
		logger.trace("got snapshots from db: {}", snapshots);
		return snapshots;
	}

	/**
	 * Same query with share information attached, used for the UI listing.
	 */
	public List<Snapshot> getSnapshotsByParentIdWithSharedInfo(String parentId) {
		logger.debug("getSnapshots parentId = ''{}''", parentId);
		logger.trace("get snapshots from db: parentId = ''{}''", parentId);
		List<Snapshot> snapshots = volumeDao.getSnapshotsByParentIdWithSharedInfo(parentId);
		logger.trace("got snapshots from db: {}", snapshots);
		return snapshots;
	}

	/**
	 * Asks the GI agent of the volume's source database for the volume's process status. The
	 * volume's parent ID is looked up directly as a source database ID, and NOT_FOUND is returned
	 * when either the volume or that source database is missing.
	 */
	public AgentProcessStatus getVolumeStatus(String volumeId, AuthInfo authInfo) {
		Volume volume = getVolume(volumeId);

		if (Objects.isNull(volume)) {
			return AgentProcessStatus.NOT_FOUND;
		}

		// For a volume whose parent is a snapshot, this lookup is made with the snapshot's ID.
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
	 * Lists the snapshots of a volume whose DB scan succeeded and whose JSON file exists under
	 * DbScan in the working directory, oldest createdAt first. The time shown is the file's
	 * creation time in UTC, not the snapshot's createdAt. When the DbScan directory is absent, the
	 * result is an empty list.
	 */
	public List<AnalyzedSnapshotInfo> getAnalyzedSnapshots(String parentId) throws IOException {
		logger.debug("getAnalyzedSnapshots");

		List<AnalyzedSnapshotInfo> result = new ArrayList<>();
		String rootDir = new File(".").getCanonicalPath();
		File dbScanDir = new File(rootDir, "DbScan");

		if (dbScanDir.exists() && dbScanDir.isDirectory()) {
			// A snapshot with SUCCESS status but no file is left out by the existence check below.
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
	 * Returns a volume's snapshots for the UI with their locked flags, limited to what the user
	 * may see. Admins and users with volume permission get all of them, as do users for whom
	 * volumeIsGoldenImage is true and the volume is in their list; anyone else gets only the
	 * snapshots shared with them. When that last filter leaves nothing, an AccServerException is
	 * thrown, even for a volume that has no snapshots at all.
	 */
	public List<SnapshotUIResponse> getSnapshotsForUI(String parentId, AuthInfo authInfo) {
		logger.debug("getSnapshotsForUI parentId = ''{}''", parentId);
		List<Snapshot> availableSnapshots = null;

		if (authInfo.isAdmin()) {
			availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
		} else if (userPermissionsService.hasPermissionForVolume(authInfo, parentId)) {
			availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
		} else {
			// Reached only when volume permission is missing.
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
		// Guards against a null list, so the stream below has a list to read.
		if (Objects.isNull(availableSnapshots)) {
			availableSnapshots = new ArrayList<>();
		}
		return availableSnapshots.stream()
				.map(SnapshotUIResponse::new)
				.peek(snapshotUIResponse -> snapshotUIResponse.setLocked(lockManager.isLockedInternalRes(snapshotUIResponse.getId())))
				.collect(Collectors.toList());
	}

	/**
	 * Builds the detail view of one snapshot: share details together with whether it already has
	 * child volumes, the allowed actions after mirroring adjustments, the lock state, the size
	 * text, and the child volumes other than DUPLICATEs. An unknown ID gives NotFoundException.
	 */
	public SnapshotUIResponse getSnapshotInfo(String snapshotId, AuthInfo authInfo) {
		Snapshot snapshot = volumeDao.getSnapshot(snapshotId);
		if (Objects.isNull(snapshot)) {
			throw new NotFoundException(MessageFormat.format("Snapshot with ID ''{0}'' was not found.", snapshotId));
		}
		SnapshotUIResponse snapshotUIResponse = new SnapshotUIResponse(snapshot);
		List<ShareDetails> shareDetails = userPermissionsService.getSharesBySnapshotId(snapshot.getId());
		if (ObjectUtils.isNotEmpty(shareDetails)) {
			snapshotUIResponse.setShareDetails(shareDetails, !Utils.isEmpty(getVolumes(snapshot.getId())));
		} else {
			snapshotUIResponse.setShared(false);
		}
		List<SnapshotActionEnum> actions = getSnapshotActions(snapshot, authInfo);
		// Needs the mutable copy returned by getSnapshotActions, because entries are added and
		// removed.
		modifySnapshotActionsForMirroring(snapshot, actions);
		snapshotUIResponse.setActions(actions);
		snapshotUIResponse.setLocked(lockManager.isLockedInternalRes(snapshot.getId()));
		snapshotUIResponse.setSizeStr(poolService.getSnapshotSize(snapshot.getSourcePath(), true));
		List<Volume> volumes = volumeDao.getVolumesByParentId(snapshot.getId());
		List<VdbShort> createdVdbs = new ArrayList<>();

		for (Volume vol : volumes) {
			if (!vol.getType().equals(VolumeType.DUPLICATE.name())) {
				createdVdbs.add(VdbShort.builder().id(vol.getId()).name(vol.getName()).build());
			}
		}
		snapshotUIResponse.setCreatedVdbs(createdVdbs);

		return snapshotUIResponse;
	}

	/**
	 * Adjusts snapshot actions for mirroring, in place. A blank mirror status changes nothing, and
	 * LATEST_SUCCESSFUL_MIRRORED drops DELETE and ROLLBACK. MIRRORING drops them too and, on the
	 * master side, inserts ABORT_MIRRORING before the last entry: [A, B, C] becomes [A, B,
	 * ABORT_MIRRORING, C], and an empty list becomes [ABORT_MIRRORING].
	 */
	private void modifySnapshotActionsForMirroring(Snapshot snapshot, List<SnapshotActionEnum> actions) {
		if (StringUtils.isBlank(snapshot.getMirrorStatus())) {
			return;
		}

		if (SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name().equals(snapshot.getMirrorStatus())) {
			actions.remove(SnapshotActionEnum.DELETE);
			actions.remove(SnapshotActionEnum.ROLLBACK);
		}

		if (SnapshotMirrorType.MIRRORING.name().equals(snapshot.getMirrorStatus())) {
			if (isMasterMode()) {
				int beforeLastElementPos = actions.isEmpty() ? 0 : actions.size() - 1;
				actions.add(beforeLastElementPos, SnapshotActionEnum.ABORT_MIRRORING);
			}

			actions.remove(SnapshotActionEnum.DELETE);
			actions.remove(SnapshotActionEnum.ROLLBACK);
		}
	}

	/**
	 * Starts from the actions for the user's snapshot key and removes those that the snapshot's
	 * state forbids. ROLLBACK is removed unless the parent is a CLONE or a GI_LIVE volume over a
	 * live source, and also when a newer sibling is locked or the parent is PG_GI_NATIVE_BACKUP.
	 * COMPARE_SNAPSHOTS is removed unless the scan succeeded, and DELETE while a scan runs.
	 * Working on a copy leaves the helper's list unchanged.
	 */
	private List<SnapshotActionEnum> getSnapshotActions(Snapshot snapshot, AuthInfo authInfo) {
		List<SnapshotActionEnum> resultActions = new ArrayList<>(getActionsForSnapshot(snapshot, authInfo));

		Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());

		// A GI_LIVE volume keeps ROLLBACK only when its source type is GI_LIVE, PG_GI_LIVE or
		// MSSQL_GI_LIVE. Every other volume type except CLONE loses it.
		if(parentVolume.getType().equals(VolumeType.GI_LIVE.name())) {
			String srcDatabaseId = getSrcDatabaseIdForVolume(parentVolume.getId());
			SourceDatabase srcDatabase =
					daoAgentService.getSourceDatabase(srcDatabaseId);
			// valueOf throws IllegalArgumentException for a stored type name that is not in
			// SourceDatabaseType.
			SourceDatabaseType srcDatabaseType = SourceDatabaseType.valueOf(srcDatabase.getType());
			if ( srcDatabaseType != SourceDatabaseType.GI_LIVE &&
					srcDatabaseType != SourceDatabaseType.PG_GI_LIVE &&
					srcDatabaseType != SourceDatabaseType.MSSQL_GI_LIVE) {
				resultActions.remove(SnapshotActionEnum.ROLLBACK);
			}
		}
		else if (!parentVolume.getType().equals(VolumeType.CLONE.name())) {
			resultActions.remove(SnapshotActionEnum.ROLLBACK);
		}

		/// disable ROLLBACK if a newer snapshot of the same parent is locked
		if (resultActions.contains(SnapshotActionEnum.ROLLBACK)) {
			// Example: for a CLONE with snapshots s1, s2 and s3, rollback to s1 is offered only
			// while neither s2 nor s3 is locked.
			List<Snapshot> newestSnapshots = volumeDao.getSnapshotsByParentIdAndAfterGivenTime(
					snapshot.getParentId(),
					snapshot.getId(),
					snapshot.getCreatedAt());
			if (ObjectUtils.isNotEmpty(newestSnapshots)) {
				for (Snapshot newSnap : newestSnapshots) {
					if (lockManager.isLockedInternalRes(newSnap.getId())) {
						resultActions.remove(SnapshotActionEnum.ROLLBACK);
						break;
					}
				}
			}
		}

		// Actions that depend on the DB scan status
		if (!DbScanResultType.SUCCESS.name().equals(snapshot.getDbScanStatus())) {
			resultActions.remove(SnapshotActionEnum.COMPARE_SNAPSHOTS);
		}

		if (DbScanResultType.IN_PROGRESS.name().equals(snapshot.getDbScanStatus())) {
			resultActions.remove(SnapshotActionEnum.DELETE);
		}

		if (parentVolume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
			resultActions.remove(SnapshotActionEnum.ROLLBACK);
		}

		return resultActions;
	}

	/**
	 * Maps a volume's state to one VolumeActionKey, which LvmPermissionHelper turns into the
	 * allowed actions. The state used is the volume type, the caller's admin flag, whether the
	 * volume is locked, whether it has snapshots, whether it runs a VDB and whether it failed.
	 * Admin keys start with ADM_ and the others with NA_. Types not listed fall to ADM_CLONE or
	 * NA_CLONE. The "VDB" case is reached for tree nodes that getVolumesTree relabeled as VDB.
	 */
	private VolumeActionKey getActionKeyByUserAndVolume(Volume volume, AuthInfo authInfo) {
		if (authInfo.isAdmin()) {

			switch (volume.getType()) {
				// For these GI types a lock on the volume selects a refresh key, and
				// AZURE_MSSQL_GI_BACKUP has its own keys. When the volume is unlocked, the key
				// depends on whether snapshots exist; for example, an unlocked GI_LIVE with no
				// snapshots gives ADM_GI_LIVE_NOT_ACTIVE.
				case "MSSQL_GI_NATIVE_BACKUP":
				case "GI_LIVE":
				case "RDS_MSSQL_GI_BACKUP":
				case "AZURE_MSSQL_GI_BACKUP": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						List<Snapshot> snapshots = getSnapshots(volume.getId());
						if (snapshots.isEmpty()) {
							//clone_disabled_for_active_gi_without_snapshots
							return volume.getType().equals("AZURE_MSSQL_GI_BACKUP") ?
							                       VolumeActionKey.ADM_GI_AZURE_NOT_ACTIVE : VolumeActionKey.ADM_GI_LIVE_NOT_ACTIVE;
						} else {
							//clone_enabled_for_active_gi_with_snapshots
							return volume.getType().equals("AZURE_MSSQL_GI_BACKUP") ?
							                       VolumeActionKey.ADM_GI_AZURE : VolumeActionKey.ADM_GI_LIVE_ACTIVE;
						}
					} else {
						//clone_disabled_for_inactive_gi
						return volume.getType().equals("AZURE_MSSQL_GI_BACKUP") ?
								       VolumeActionKey.AMD_GI_AZURE_REFRESH :
								       VolumeActionKey.ADM_GI_REFRESH_NO_FORCE_STOP;
					}
				}
				// Same lock-then-snapshots pattern for these types: locked gives ADM_GI_REFRESH,
				// no snapshots gives ADM_GI_NO_ROLLBACK, and otherwise ADM_GI.
				case "GI_RAC":
				case "GI_RMAN_STANDBY":
				case "GI_RMAN":
				case "RDS_ORA_GI_RMAN": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						List<Snapshot> snapshots = getSnapshots(volume.getId());
						if (snapshots.isEmpty()) {
							//clone_disabled_for_gi_without_snapshots
							return VolumeActionKey.ADM_GI_NO_ROLLBACK;
						} else {
							//clone_enabled_for_gi_with_snapshots
							return VolumeActionKey.ADM_GI;
						}
					} else {
						//clone_disabled_for_inactive_gi
						return VolumeActionKey.ADM_GI_REFRESH;
					}
				}
				// MYSQL_GI_XTRA_BACKUP and RDS_MYSQL_GI follow the same pattern with their own
				// keys.
				case "MYSQL_GI_XTRA_BACKUP":
				case "RDS_MYSQL_GI": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						List<Snapshot> snapshots = getSnapshots(volume.getId());
						if (snapshots.isEmpty()) {
							//clone_disabled_for_gi_without_snapshots
							return VolumeActionKey.ADM_GI_MYSQL_NO_ROLLBACK;
						} else {
							//clone_enabled_for_gi_with_snapshots
							return VolumeActionKey.ADM_GI_MYSQL;
						}
					} else {
						//clone_disabled_for_inactive_gi
						return VolumeActionKey.ADM_GI_MYSQL_REFRESH;
					}
				}
				// PG_GI_NATIVE_BACKUP follows the same pattern with its own keys.
				case "PG_GI_NATIVE_BACKUP": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						List<Snapshot> snapshots = getSnapshots(volume.getId());
						if (snapshots.isEmpty()) {
							//clone_disabled_for_gi_without_snapshots
							return VolumeActionKey.ADM_GI_POSTGRES_NO_ROLLBACK;
						} else {
							//clone_enabled_for_gi_with_snapshots
							return VolumeActionKey.ADM_GI_POSTGRES;
						}
					} else {
						//clone_disabled_for_inactive_gi
						return VolumeActionKey.ADM_GI_POSTGRES_REFRESH;
					}
				}
				// For an admin CLONE: with no VDB and not failed, the key depends on the lock and
				// then on snapshots. A failed clone, with or without a VDB, gets a zombie key
				// chosen by lock and then by snapshots. Otherwise the clone runs a VDB, and the
				// lock picks ADM_VDB_STOP over ADM_VDB.
				case "CLONE": {
					List<Snapshot> snapshots = getSnapshots(volume.getId());
					if (Objects.isNull(getVolumeVdb(volume.getId())) && !volume.isFailed()) {
						if (!lockManager.isLockedInternalRes(volume.getId())) {
							if (snapshots.isEmpty()) {
								//clone_disabled_for_first_clone_without_snapshots
								return VolumeActionKey.ADM_CLONE_NO_ROLLBACK;
							} else {
								//clone_enabled_for_first_clone
								return VolumeActionKey.ADM_CLONE;
							}
						} else {
							//clone_active_running
							return VolumeActionKey.ADM_CLONE_START;
						}
					} else if (volume.isFailed()) {
						if (lockManager.isLockedInternalRes(volume.getId())) {
							//clone_zombie_running
							return VolumeActionKey.ADM_CLONE_ZOMBIE_START;
						} else if (snapshots.isEmpty()) {
							//clone_zombie_not_running_without_snapshot
							return VolumeActionKey.ADM_CLONE_ZOMBIE_NO_ROLLBACK;
						} else {
							//clone_zombie_not_running
							return VolumeActionKey.ADM_CLONE_ZOMBIE;
						}
					} else {
						if (!lockManager.isLockedInternalRes(volume.getId())) {
							//vdb_not_running
							return VolumeActionKey.ADM_VDB;
						} else {
							//vdb_running
							return VolumeActionKey.ADM_VDB_STOP;
						}
					}
				}
				// A DUPLICATE's key depends only on whether it has snapshots. Having none yet
				// gives ADM_DUPLICATE_START, which replaceVolumeTreeItem shows as "Duplicate
				// Creation". The non-admin branch has no DUPLICATE case, so non-admins get
				// NA_CLONE.
				case "DUPLICATE": {
					List<Snapshot> snapshots = getSnapshots(volume.getId());
					if (!snapshots.isEmpty()) {
						return VolumeActionKey.ADM_DUPLICATE;
					} else {
						return VolumeActionKey.ADM_DUPLICATE_START;
					}
				}
				case "VDB": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						//vdb_not_running
						return VolumeActionKey.ADM_VDB;
					} else {
						//vdb_running
						return VolumeActionKey.ADM_VDB_STOP;
					}
				}
				default: {
					//parent_volume_action: not_active
					return VolumeActionKey.ADM_CLONE;
				}
			}
		} else {
			switch (volume.getType()) {
				// For non-admins, GI_LIVE and the MSSQL backup types ignore the lock and depend
				// only on whether snapshots exist.
				case "MSSQL_GI_NATIVE_BACKUP":
				case "GI_LIVE":
				case "RDS_MSSQL_GI_BACKUP": {
					List<Snapshot> giSnapshots = getSnapshots(volume.getId());
					if (!giSnapshots.isEmpty()) {
						//not_admin_gi_active
						return VolumeActionKey.NA_GI_LIVE_ACTIVE;
					}
					//not_admin_gi_inactive
					return VolumeActionKey.NA_GI_LIVE_NOT_ACTIVE;
				}
				// AZURE_MSSQL_GI_BACKUP checks the lock first, as on the admin side.
				case "AZURE_MSSQL_GI_BACKUP": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						List<Snapshot> snapshots = getSnapshots(volume.getId());
						return snapshots.isEmpty() ?
								       VolumeActionKey.NA_GI_AZURE_NOT_ACTIVE :
								       VolumeActionKey.NA_GI_AZURE_ACTIVE;
					} else {
						//clone_disabled_for_inactive_gi
						return VolumeActionKey.NA_GI_AZURE_REFRESH;
					}
				}
				// For non-admins these GI types depend only on the lock, not on snapshots.
				case "GI_RAC":
				case "GI_RMAN_STANDBY":
				case "GI_RMAN":
				case "RDS_ORA_GI_RMAN": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						return VolumeActionKey.NA_GI;
					} else {
						//clone_disabled_for_inactive_gi
						return VolumeActionKey.NA_GI_REFRESH;
					}
				}
				case "MYSQL_GI_XTRA_BACKUP":
				case "RDS_MYSQL_GI": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						return VolumeActionKey.NA_GI_MYSQL;
					} else {
						//clone_disabled_for_inactive_gi
						return VolumeActionKey.NA_GI_MYSQL_REFRESH;
					}
				}
				case "PG_GI_NATIVE_BACKUP": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						return VolumeActionKey.NA_GI_POSTGRES;
					} else {
						return VolumeActionKey.NA_GI_POSTGRES_REFRESH;
					}
				}
				// The non-admin CLONE check looks at the VDB first. With no VDB the key is
				// NA_CLONE or NA_CLONE_START even for a failed clone, whereas the admin branch
				// gives a failed clone a zombie key.
				case "CLONE": {
					if (Objects.isNull(getVolumeVdb(volume.getId()))) {
						if (!lockManager.isLockedInternalRes(volume.getId())) {
							//clone_enabled_for_first_clone
							return VolumeActionKey.NA_CLONE;
						} else {
							//clone_active_running
							return VolumeActionKey.NA_CLONE_START;
						}
					} else if (volume.isFailed()) {
						if (lockManager.isLockedInternalRes(volume.getId())) {
							//clone_zombie_running
							return VolumeActionKey.NA_CLONE_ZOMBIE_START;
						} else {
							//clone_zombie_not_running
							return VolumeActionKey.NA_CLONE_ZOMBIE;
						}
					} else {
						if (!lockManager.isLockedInternalRes(volume.getId())) {
							//vdb_not_running
							return VolumeActionKey.NA_VDB;
						} else {
							//vdb_running
							return VolumeActionKey.NA_VDB_STOP;
						}
					}
				}
				case "VDB": {
					if (!lockManager.isLockedInternalRes(volume.getId())) {
						//vdb_not_running
						return VolumeActionKey.NA_VDB;
					} else {
						//vdb_running
						return VolumeActionKey.NA_VDB_STOP;
					}
				}
				// not active
				default: {
					//parent_volume_action: not_active
					return VolumeActionKey.NA_CLONE;
				}

			}
		}

	}

	/**
	 * Computes the snapshot action key for the user from the parent volume type,
	 * the snapshot's shares and whether the parent volume is running as a VDB.
	 */
	private SnapshotActionKey getActionKeyByUserAndSnapshot(Snapshot snapshot, AuthInfo authInfo) {
		// isRunningVolume reflects a VDB record on the parent volume, not a lock.
		Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());
		final boolean isRunningVolume = Objects.nonNull(getVolumeVdb(parentVolume.getId()));
		if (authInfo.isAdmin()) {
			// For admins, the shares are all role shares on this snapshot.
			List<RoleSharePermission> shares4Snap =
					userPermissionsDao.getRoleSharePermissionsBySnapshot(snapshot.getId());

			// For GI_LIVE and the MSSQL backup types, only sharing matters; running state and
			// locks do not.
			if (parentVolume.getType().equals(VolumeType.GI_LIVE.name())
			|| parentVolume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
			|| parentVolume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())
			|| parentVolume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name()))
			{
				if (!Utils.isEmpty(shares4Snap)) {
					return SnapshotActionKey.ADM_GI_LIVE_SHARED;
				} else {
					return SnapshotActionKey.ADM_GI_LIVE;
				}
			} else {
				if (parentVolume.getType().equals(VolumeType.DUPLICATE.name())) {
					// A DUPLICATE with exactly one snapshot gets its own key. A count of 1 gives
					// ADM_DUPLICATE_SINGLE_SNAPSHOT, and 2 or more give ADM_DUPLICATE.
					if(volumeDao.getSnapshotsCountByParentId(snapshot.getParentId()) == 1) {
						return SnapshotActionKey.ADM_DUPLICATE_SINGLE_SNAPSHOT;
					}
					return SnapshotActionKey.ADM_DUPLICATE;
				} else {
					if (!Utils.isEmpty(shares4Snap)) {
						if(isRunningVolume) {
							return SnapshotActionKey.ADM_SHARED_START;
						}
						return SnapshotActionKey.ADM_SHARED;
					} else {
						boolean isVolumeFromDuplicate = false;
						// Starts from the snapshot that the parent volume was cloned from.
						Snapshot parentSnap = volumeDao.getSnapshot(parentVolume.getParentId());
						Volume ancestorVolume;
						// walk up the tree to see whether this volume originated from a duplicate
						while(Objects.nonNull(parentSnap)) {
							// The walk ends when a volume's parent ID does not resolve to a
							// snapshot, as at a top volume whose parent is a source database.
							ancestorVolume = volumeDao.getVolume(parentSnap.getParentId());
							if(ancestorVolume.getType().equals(VolumeType.DUPLICATE.name())) {
								isVolumeFromDuplicate = true;
								break;
							}
							parentSnap = volumeDao.getSnapshot(ancestorVolume.getParentId());
						}

						// Either a VDB or a lock on the parent volume selects the _START variant.
						if(!isRunningVolume && !lockManager.isLockedInternalRes(parentVolume.getId())) {
							return isVolumeFromDuplicate ?
									       SnapshotActionKey.ADM_VOLUME_FROM_DUPLICATE
									       : SnapshotActionKey.ADM_REGULAR;
						} else {
							return isVolumeFromDuplicate ?
									       SnapshotActionKey.ADM_VOLUME_FROM_DUPLICATE_START
									       : SnapshotActionKey.ADM_REGULAR_START;
						}

					}
				}
			}
		} else {

			// check whether the user owns a share of this snapshot

			RoleSharePermission ownersSharedSnapshot = userPermissionsDao
					.getRoleSharePermissionsBySnapshotAndOwner(snapshot.getId(), authInfo.getUsername());
			// An owner share is checked before a receiver share. A receiver gets no _START
			// variant.
			if (Objects.nonNull(ownersSharedSnapshot)) {
				if(isRunningVolume) {
					return SnapshotActionKey.NA_SHARED_OWNER_START;
				}
				return SnapshotActionKey.NA_SHARED_OWNER;
			}

			// check whether this snapshot is shared with the user

			List<String> receiversSharedSnapshots = userPermissionsDao
					.getSharesBySnapshotAndReceiver(snapshot.getId(), authInfo.getUserId());
			if(ObjectUtils.isNotEmpty(receiversSharedSnapshots)) {
				return SnapshotActionKey.NA_SHARED_RECEIVER;
			}

			// walk up the tree looking for a share owned by or given to the user
			Volume parentVolumeNA = parentVolume;
			// Each step checks owner shares and then receiver shares on an ancestor snapshot, then
			// moves to the snapshot above that ancestor's volume.
			Snapshot snapshotNA = volumeDao.getSnapshot(parentVolumeNA.getParentId());
			while (Objects.nonNull(parentVolumeNA) && Objects.nonNull(snapshotNA)) {
				RoleSharePermission parentSharedSnapshotOwner = userPermissionsDao
						.getRoleSharePermissionsBySnapshotAndOwner(snapshotNA.getId(), authInfo.getUsername());
				if(Objects.nonNull(parentSharedSnapshotOwner)) {
					if(isRunningVolume) {
						return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_OWNER_START;
					}
					return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_OWNER;
				}

				List<String> parentSharedSnapshotReceivers = userPermissionsDao
						.getSharesBySnapshotAndReceiver(snapshotNA.getId(), authInfo.getUserId());
				if(ObjectUtils.isNotEmpty(parentSharedSnapshotReceivers)) {
					if(isRunningVolume) {
						return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER_START;
					}
					return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER;
				}

				parentVolumeNA = volumeDao.getVolume(snapshotNA.getParentId());

				// When the ancestor volume is missing, the loop ends on its first condition and
				// snapshotNA is left unchanged.
				if(Objects.nonNull(parentVolumeNA)) {
					snapshotNA = volumeDao.getSnapshot(parentVolumeNA.getParentId());
				}
			}
			// No share was found anywhere up the chain, so the plain regular key is used, with
			// _START when a VDB runs.
			return isRunningVolume ?
					SnapshotActionKey.NA_REGULAR_START : SnapshotActionKey.NA_REGULAR;
		}
	}

	/**
	 * Package-private. Returns the allowed snapshot actions for the user's key, as
	 * LvmPermissionHelper gives them; getSnapshotActions copies the list before changing it.
	 */
	List<SnapshotActionEnum> getActionsForSnapshot(Snapshot snapshot, AuthInfo authInfo) {
		SnapshotActionKey snapshotActionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
		logger.debug("snapshotActionKey {}", snapshotActionKey);
		return lvmPermissionHelper.getSnapshotActionsByKey(snapshotActionKey);
	}

	/**
	 * Wraps the volume in a VolumeTree before computing the key, then returns
	 * LvmPermissionHelper's list for that key.
	 */
	List<VolumeActionEnum> getActionsForVolume(Volume volume, AuthInfo authInfo) {
		VolumeActionKey volumeActionKey = getActionKeyByUserAndVolume(
				new VolumeTree(volume), authInfo);
		return lvmPermissionHelper.getVolumeActions(volumeActionKey);
	}

	/**
	 * Shares a snapshot with a set of roles after checking the ID against the pattern for the
	 * current mode, the snapshot's existence, the snapshot permission, and that SHARE_SNAPSHOT is
	 * allowed for the user. Either every requested role resolves and one permission row per role
	 * is written with a common timestamp, or nothing is written and the unknown role IDs are
	 * reported.
	 */
	public ShareSnapshotResponse shareSnapshot(ShareSnapshotRequest request, AuthInfo authInfo) {
		logger.debug("shareSnapshot snapshotId = ''{}''", request.getId());

		// The expected ID pattern depends on the mode; a non-empty result means the given ID does
		// not match it.
		String patternForInvalidId = request.getPatternForInvalidId(isCloudMode());
		if (StringUtils.isNotEmpty(patternForInvalidId)) {
			throw new AccServerException(MessageFormat.format(
					"Snapshot id must correspond to the pattern ''{0}''", patternForInvalidId
			));
		}

		String snapshotId = request.getId();
		Snapshot snapshotForSharing = getSnapshot(snapshotId);
		if (Objects.isNull(snapshotForSharing)) {
			throw new NotFoundException(
					MessageFormat.format("Snapshot with ID ''{0}'' was not found.", snapshotId));
		}

		if (!userPermissionsService.hasPermissionForSnapshot(authInfo, snapshotId)) {
			throw new AccServerException("You do not have permission to share this Snapshot.");
		}
		List<SnapshotActionEnum> availActions = getActionsForSnapshot(snapshotForSharing, authInfo);

		if (!availActions.contains(SnapshotActionEnum.SHARE_SNAPSHOT)) {
			throw new AccServerException("The share is not available for this Snapshot.");
		}

		List<Role> roles = userPermissionsDao.getRoles(request.getRoles());
		// Compares counts to require that every requested ID resolved. For example, a request for
		// [r1, r2, r3] where only r1 and r3 are found fails with "Given role ids 'r2' are
		// invalid". When no roles come back at all, the request is rejected the same way.
		if (!ObjectUtils.isEmpty(roles) && request.getRoles().size() == roles.size()) {
			// One timestamp is shared by all the rows and the response.
			Timestamp now = new Timestamp(new Date().getTime());

			userPermissionsDao.addRoleSharesPermissions(
					roles
							.stream()
							.map(role -> RoleSharePermission.builder()
									.snapshotId(snapshotId)
									.roleId(role.getId())
									.createdBy(authInfo.getUsername())
									.createdAt(now)
									.build())
							.toArray(RoleSharePermission[]::new)
			);
			// REFRESH_TREE with an empty payload to the sharing user's token.
			BroadcastMessage refreshBroadcastMessage = new BroadcastMessage(
					BroadcastMessage.Topic.LVM,
					authInfo.getToken(),
					Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
					mapper.createObjectNode(),
					BroadcastMessage.Status.COMPLETE);
			broadcastManager.addMessage(refreshBroadcastMessage);
			return ShareSnapshotResponse.builder()
					.id(snapshotId)
					.roles(request.getRoles())
					.createdAt(now)
					.createdBy(authInfo.getUsername())
					.build();
		}

		StringJoiner invalidRoleIds = new StringJoiner(", ");

		request.getRoles()
				.stream()
				.filter(roleId -> roles.stream().noneMatch(role -> role.getId().equals(roleId)))
				.forEach(invalidRoleIds::add);

		throw new AccServerException(
				MessageFormat.format("Given role ids ''{0}'' are invalid", invalidRoleIds));
	}

	/**
	 * Removes every role share of the snapshot at once, after the permission and UNSHARE_SNAPSHOT
	 * checks. When there are no shares it throws NotFoundException instead of succeeding silently.
	 */
	public ObjectNode unshareSnapshot(String snapshotId, AuthInfo authInfo) {
		logger.debug("unshareSnapshot snapshotId = ''{}''", snapshotId);

		Snapshot snapshot = getSnapshot(snapshotId);
		if (Objects.isNull(snapshot)) {
			throw new NotFoundException(MessageFormat
					.format("Snapshot with ID ''{0}'' was not found", snapshotId));
		}
		if (!userPermissionsService.hasPermissionForSnapshot(authInfo, snapshot.getId())) {
			throw new AccServerException("You do not have permission to unshare the Snapshot");
		}

		validateSnapshotActionForUser(snapshot, authInfo, SnapshotActionEnum.UNSHARE_SNAPSHOT,
				"unshare snapshot");

		List<RoleSharePermission> roleSharePermissions = userPermissionsDao
				.getRoleSharePermissionsBySnapshot(snapshot.getId());
		if (ObjectUtils.isEmpty(roleSharePermissions)) {
			throw new NotFoundException(MessageFormat
					.format("Snapshot Shares with snapshot ID ''{0}'' was not found",
							snapshot.getId()));
		}
		userPermissionsDao.deleteRoleSharePermissionsBySnapshot(snapshot.getId());
		BroadcastMessage refreshBroadcastMessage = new BroadcastMessage(
				BroadcastMessage.Topic.LVM,
				authInfo.getToken(),
				Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
				mapper.createObjectNode(),
				BroadcastMessage.Status.COMPLETE);
		broadcastManager.addMessage(refreshBroadcastMessage);
		return mapper.createObjectNode()
				.put("snapshot_id", snapshot.getId())
				.put("snapshot_name", snapshot.getName())
				.put("message", "Snapshot has been unshared");
	}

    /* all volumes in a DB in a tree shape built from signed in user point of view */
    public List<VolumeTree> getVolumesTree(String sourceDatabaseId, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("getVolumesTree srcDbId = ''{}''", sourceDatabaseId);
        // Root volumes are those whose parent is the source database.
        List<Volume> volumes = getVolumes(sourceDatabaseId);
        // construct the root volumes, from which the snapshots are the branches
        List<VolumeTree> result = new ArrayList<>(volumes.size());
        // if no volumes, just return empty list
        if (Utils.isEmpty(volumes)) return result;

        // Admins see every root with its full subtree. A non-admin sees a root's subtree only when
        // that root is among their volumes; otherwise digIntoSnapshots searches below it and adds
        // each permitted descendant volume as a separate root of the result.
        boolean showAll = true;
        List<String> availVolumesIds = null;

        // for non admin users, we need to also get all their available resources
        if (!authInfo.isAdmin()) {
            showAll = false;
            // get all the available volumes for current user
            availVolumesIds = userPermissionsService.getVolumes4User(authInfo);
        }

        for (Volume volume : volumes) {
            // a volume that is not failed and has a VDB is shown as VDB
            if (!volume.isFailed() && Objects.nonNull(getVolumeVdb(volume.getId()))) {
                // setType changes the Volume object in memory; getActionKeyByUserAndVolume later
                // matches this "VDB" label.
                volume.setType(VolumeType.VDB.name());
            }
            // from a volume get all the snapshots
            List<Snapshot> snapshots = getSnapshots(volume.getId());
            // For a non-admin with no permitted volumes nothing is added, though the descent below
            // still visits every level.
            if (showAll || (!Utils.isEmpty(availVolumesIds) && availVolumesIds.contains(volume.getId()))) {
                // if current volume is available for current user then add all its snapshots
                VolumeTree volumeTree = new VolumeTree(volume);
                for (Snapshot snapshot : snapshots) {
                    digIntoSnapshots(snapshot, volumeTree, true, null, null);
                }
                // The root is added after its subtree has been filled.
                result.add(volumeTree);
            } else {
                // dig into each snapshot and check if its volume is available
                for (Snapshot snapshot : snapshots) {
                    digIntoSnapshots(snapshot, null, false, availVolumesIds, result);
                }
            }
        }
        // When mirroring is enabled, GI roots carry the source database's mirror status for the
        // UI; other roots are left unchanged.
        if (isMirroringEnabled()) {
            SourceDatabase srcDb = daoAgentService.getSourceDatabase(sourceDatabaseId);
            if (srcDb != null && StringUtil.isNotBlank(srcDb.getMirrorStatus())) {
                result.stream().filter(volumeTree -> VolumeType.valueOf(volumeTree.getType()).isGiVolume()).forEach(volumeTree -> {
                    volumeTree.setMirrorStatus(srcDb.getMirrorStatus());
                });
            }
        }
        return result;
    }

    public List<Volume> getSharedVolumesByUserId(String userId) {
        return volumeDao.getSharedVolumesByUserId(userId);
    }

    /**
     * True when any volume above this one, found by repeatedly following the parent snapshot and
     * then its volume, is in sharedIDs; the volume itself is not checked. For the chain A (GI) >
     * s1 > B > s2 > C with A and C shared, C has a shared ancestor and is not made a root.
     */
    private boolean isVolumeHasParentShare(Volume volume, List<String> sharedIDs) {
        boolean res = false;
        // look at parent snapshot
        Snapshot parentSnapshot = getSnapshot(volume.getParentId());
        while (null != parentSnapshot && !res) {
            // look at parent volume
            Volume parentVolume = getVolume(parentSnapshot.getParentId());
            if (sharedIDs.contains(parentVolume.getId())) {
                res = true;
            } else {
                // look into further snapshot
                parentSnapshot = getSnapshot(parentVolume.getParentId());
            }
        }
        return res;
    }

    /* all are shared volumes in a DB in a tree shape built from signed in user point of view */
    public List<VolumeTree> getSharedVolumesTree(String sourceDatabaseId, AuthInfo authInfo) {
        // Keeps only the shared volumes whose top volume belongs to this source database and makes
        // roots of those without a shared ancestor. Each root gets only its shared snapshots, with
        // everything below each shared snapshot included.
        if (logger.isDebugEnabled()) logger.debug("getSharedVolumesTree userId = ''{}''", authInfo.getUserId());
        // get all shared volumes for current user
        List<Volume> volumes = getSharedVolumesByUserId(authInfo.getUserId()).stream()
                .filter(v -> volumeDao.getTopVolume(v.getId()).getParentId().equals(sourceDatabaseId))
                .collect(Collectors.toList());
        // IDs of the user's shared volumes, used to tell roots apart from shared volumes nested
        // under another shared one.
        List<String> sharedIDs = volumes.stream().map(v -> v.getId()).collect(Collectors.toList());
        // construct the root volumes, from which the snapshots are the branches
        List<VolumeTree> result = new ArrayList<>(volumes.size());
        // if no volumes, just return empty list
        if (Utils.isEmpty(volumes)) return result;

        // for shared volumes we need to get the snapshot ids to parse them through
        // get current user roles
        List<String> userRoleIDs = userPermissionsDao.getUserRoles(authInfo.getUserId());
        // get all shared snapshots for above roles
        Set<String> sharedSnapIDs = new HashSet<>();
        // Snapshot IDs shared with any of the user's roles. The set removes repeats when several
        // roles share one snapshot.
        for (String roleID : userRoleIDs) {
            List<RoleSharePermission> snaps4role = userPermissionsDao.getRoleSharePermissions(roleID);
            for (RoleSharePermission snap4role : snaps4role) {
                sharedSnapIDs.add(snap4role.getSnapshotId());
            }
        }

        for (Volume volume : volumes) {
            // set volume as root node only if its parent is not shared
            if (!isVolumeHasParentShare(volume, sharedIDs)) {
                VolumeTree volumeTree = new VolumeTree(volume);
                // from a volume filter all the snapshots that are shared
                List<Snapshot> snapshots = getSnapshots(volume.getId()).stream()
                        .filter(s -> sharedSnapIDs.contains(s.getId()))
                        .collect(Collectors.toList());
                for (Snapshot snapshot : snapshots) {
                    // addAll is true, so digIntoSnapshots adds every volume below the snapshot to
                    // volumeTree and ignores the result list passed here.
                    digIntoSnapshots(snapshot, volumeTree, true, null, result);
                }
                result.add(volumeTree);
            }
        }
        return result;
    }

    /**
     * Recursively walks from a snapshot to its child volumes and on to their snapshots. With
     * addAll, each child volume becomes a child node of volumeTree, which must then be non-null,
     * and its whole subtree is added. Without addAll, a child found in availableVolumes becomes a
     * new root in trees with its whole subtree, and any other child is only descended through. For
     * GI > s1 > A > s2 > B with only B permitted, the result is root B, and A is not shown.
     */
    private void digIntoSnapshots(Snapshot snapshot, VolumeTree volumeTree, boolean addAll, List<String> availableVolumes, List<VolumeTree> trees) {
        if (logger.isDebugEnabled()) logger.debug("digIntoSnapshots {}, {}", snapshot, volumeTree);
        // from a snapshot get all the volumes
        List<Volume> volumes = getVolumes(snapshot.getId());
        for (Volume volume : volumes) {
            // a volume that is not failed and has a VDB is shown as VDB
            if (!volume.isFailed() && Objects.nonNull(getVolumeVdb(volume.getId()))) {
                volume.setType(VolumeType.VDB.name());
            }
            String snapshotParentId = volume.getId();
            // get all snapshots in current volume
            List<Snapshot> volumeSnapshots = getSnapshots(snapshotParentId);
            if (addAll) {
                // if we need to add all child volumes, thus all their snapshots

                VolumeTree childVolumeTree = new VolumeTree(volume);
                // The child node is attached before its snapshots are walked, so the tree is built
                // top-down.
                volumeTree.getChildren().add(childVolumeTree);
                for (Snapshot volumeSnapshot : volumeSnapshots) {
                    digIntoSnapshots(volumeSnapshot, childVolumeTree, true, null, null);
                }
            } else {
                if (null != availableVolumes && availableVolumes.contains(volume.getId())) {
                    // if current volume is available for current user then add all its snapshots
                    VolumeTree newVolumeTree = new VolumeTree(volume);
                    for (Snapshot volumeSnapshot : volumeSnapshots) {
                        digIntoSnapshots(volumeSnapshot, newVolumeTree, true, null, null);
                    }
                    // Permitted volumes found at any depth become separate roots, at the same
                    // level as the original roots.
                    trees.add(newVolumeTree);
                } else {
                    // dig into each snapshot and check if its volume is available
                    for (Snapshot volumeSnapshot : volumeSnapshots) {
                        digIntoSnapshots(volumeSnapshot, null, false, availableVolumes, trees);
                    }
                }
            }
        }
    }
    /**
     * Builds the tree response for one source database: the user's visible tree with per-node
     * actions and locks and, for non-admins, a separate list of shared volumes stripped of
     * actions. In cloud mode it also flags a dropped main pool.
     */
    public AvailVolumesUIResponse getVolumesTreeUI(String sourceDatabaseId, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("getVolumesTreeUI srcDbId = ''{}''", sourceDatabaseId);

        AvailVolumesUIResponse res = new AvailVolumesUIResponse();
        List<VolumeTreeUIResponse> availableVolumes = getVolumesTree(sourceDatabaseId, authInfo).stream()
                .map(vol -> replaceVolumeTreeItem(vol, authInfo))
                .collect(Collectors.toList());
        // Reorders only when the first root is a DUPLICATE or VDB. List.sort is stable and false
        // sorts before true, so the listed GI types move to the front in their existing order; for
        // example, [VDB, GI_RMAN, DUPLICATE] becomes [GI_RMAN, VDB, DUPLICATE]. Types not in the
        // list, such as the MSSQL backup types, keep their relative order behind them.
        if (!availableVolumes.isEmpty() && (availableVolumes.get(0).getType().equals(VolumeType.DUPLICATE.toString()) || availableVolumes.get(0).getType().equals("VDB"))) {
            // golden image volumes go first
            availableVolumes.sort(Comparator.comparing(volume -> !(volume.getType().equals(VolumeType.GI_RMAN_STANDBY.toString()) ||
                    volume.getType().equals(VolumeType.GI_RMAN.toString()) ||
                    volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.toString()) ||
                    volume.getType().equals(VolumeType.GI_LIVE.toString()) || volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.toString()) || volume.getType().equals(VolumeType.RDS_MYSQL_GI.toString()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.toString()))));
        }
        res.setVolumes(availableVolumes);
        if (!authInfo.isAdmin()) {
            // get all the shared volumes for that DB
            List<VolumeTreeUIResponse> sharedVolumes = getSharedVolumesTree(sourceDatabaseId, authInfo).stream()
                    .map(v -> replaceVolumeTreeItem(v, authInfo))
                    .collect(Collectors.toList());
            // if list is empty then there are no volumes
            if (!Utils.isEmpty(sharedVolumes)) {
                // remove all actions, since this user only sees what is shared with him
                for (VolumeTreeUIResponse vol : sharedVolumes)
                    vol.setActions(Collections.emptyList());
                res.setShared_volumes(sharedVolumes);
            }
        }
        // Cloud mode only: tells the UI that the main pool was dropped, as reported by
        // AwsFsxService.
        if (isCloudMode() && awsFsxService.getRootIdOfDroppedMainPool() != null) {
            res.setMainPoolDropped(true);
        }
        return res;
    }

    /**
     * Returns one entry per requested source database that resolves, each holding its light tree
     * without DUPLICATE roots; IDs that do not resolve produce no entry. The order follows the DAO
     * result.
     */
    public List<VolumeTreeWithSrcDbUILightResponse> getVolumesTreesUI4SrcDb(SrcDbIdListRequest srcDbs, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("getVolumesTreesUI");

        List<VolumeTreeWithSrcDbUILightResponse> result = new ArrayList<>();

        List<SourceDatabase> sdbList = daoAgentService.getSourceDatabasesByIds(srcDbs.getSrcDbIds());

        for (SourceDatabase srcDB : sdbList) {
            VolumeTreeWithSrcDbUILightResponse srcDBstruct = new VolumeTreeWithSrcDbUILightResponse();
            List<VolumeTreeUILightResponse> volumeTreeList = getVolumesTree(srcDB.getId(), authInfo)
                    .stream()
                    .filter(v -> !v.getType().equals(VolumeType.DUPLICATE.name()))
                    .map(this::replaceVolumeTreeUILightItem)
                    .collect(Collectors.toList());
            srcDBstruct.setId(srcDB.getId());
            srcDBstruct.setName(srcDB.getName());
            srcDBstruct.setChildren(volumeTreeList);

            result.add(srcDBstruct);
        }

        return result;
    }

    /**
     * Recursively converts a tree node to its UI form, children first, then computes the node's
     * action key, lock tooltip and actions. Each node costs several lookups: the lock, the key,
     * the walk up to the source database and the volume record.
     */
    private VolumeTreeUIResponse replaceVolumeTreeItem(VolumeTree volumeTree, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("replaceVolumeTreeItem (Id:{})", volumeTree.getId());
        VolumeTreeUIResponse volumeTreeResponse = new VolumeTreeUIResponse(volumeTree);
        volumeTreeResponse.setLocked(lockManager.isLockedInternalRes(volumeTree.getId()));
        if (!Utils.isEmpty(volumeTree.getChildren())) {
            List<VolumeTreeUIResponse> childItems = new ArrayList<>(volumeTree.getChildren().size());
            for (VolumeTree childItem : volumeTree.getChildren()) {
                childItems.add(replaceVolumeTreeItem(childItem, authInfo));
            }
            volumeTreeResponse.setChildren(childItems);
        }

        String tooltipReason = null;
        VolumeActionKey volumeActionKey = getActionKeyByUserAndVolume(volumeTree, authInfo);
        if (logger.isDebugEnabled()) logger.debug("volumeActionKey {}", volumeActionKey);

        // The tooltip text depends only on the key. For example, ADM_DUPLICATE_START, which is
        // chosen for a Duplicate with no snapshots, yields "Volume is locked due to Duplicate
        // Creation". Keys not listed give an empty tooltip.
        switch (volumeActionKey) {
            case ADM_GI_REFRESH:
            case NA_GI_REFRESH:
                tooltipReason = "RMAN Refresh";
                break;
            case ADM_CLONE_START:
            case NA_CLONE_START:
                tooltipReason = "VDB Start";
                break;
            case ADM_DUPLICATE_START:
                tooltipReason = "Duplicate Creation";
                break;
            case ADM_VDB_STOP:
            case NA_VDB_STOP:
                tooltipReason = "VDB Stop";
                break;
            case ADM_GI_MYSQL_REFRESH:
            case NA_GI_MYSQL_REFRESH:
                tooltipReason = "MySQL Refresh";
                break;
            default:
                break;
        }
        // Copied because the list is changed below.
        List<VolumeActionEnum> actions = new ArrayList<>(lvmPermissionHelper.getVolumeActions(volumeActionKey));
        final String srcDatabaseId = getSrcDatabaseIdForVolume(volumeTree.getId());
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
        if(Objects.nonNull(sourceDatabase)) {
            // For source types containing MSSQL, FORCE_STOP_VDB is removed, and REMOUNT is kept
            // only when the source has an IQN.
            if (sourceDatabase.getType().contains(DatabaseType.MSSQL.name())) {
                actions.removeIf(VolumeActionEnum.FORCE_STOP_VDB::equals);
                if (StringUtils.isBlank(sourceDatabase.getIqn())) {
                    actions.removeIf(VolumeActionEnum.REMOUNT::equals);
                }
            }
        }
        //if type not CLONE and not GILLIVE and the rollback exist at actions we remove the rollback from the action
        Volume volume = volumeDao.getVolume(volumeTree.getId());
        // The type tested here is that of the record returned by volumeDao.getVolume, not the tree
        // node's type.
        if(Objects.nonNull(sourceDatabase) && volume.getType().equals(VolumeType.GI_LIVE.name())){
            SourceDatabaseType srcDatabaseType = SourceDatabaseType.valueOf(sourceDatabase.getType());
            if(srcDatabaseType != SourceDatabaseType.GI_LIVE && srcDatabaseType != SourceDatabaseType.PG_GI_LIVE && srcDatabaseType != SourceDatabaseType.MSSQL_GI_LIVE){
                actions.removeIf(VolumeActionEnum.ROLLBACK::equals);
            }
        } else if(!volume.getType().equals(VolumeType.CLONE.name())) {
            actions.removeIf(VolumeActionEnum.ROLLBACK::equals);
        }
        modifyVolumeActionsForMirroring(volumeTree, sourceDatabase, actions);

        volumeTreeResponse.setActions(actions);
        volumeTreeResponse.setLockTooltip(null == tooltipReason ? "" : "Volume is locked due to " + tooltipReason);
        return volumeTreeResponse;
    }

    /**
     * Mirroring adjustments apply only to GI nodes of a source database that has a mirror status.
     * The master side inserts, before the last action, ABORT_MIRRORING while a mirroring operation
     * is active for the source database, and RESYNC_MIRRORING otherwise. The mirror side removes
     * TAKE_SNAPSHOT, ROLLBACK and REMOUNT.
     */
    private void modifyVolumeActionsForMirroring(VolumeTree volumeTree, SourceDatabase sourceDatabase, List<VolumeActionEnum> actions) {
        if (sourceDatabase == null || StringUtils.isBlank(sourceDatabase.getMirrorStatus())) {
            return;
        }
        if (!VolumeType.valueOf(volumeTree.getType()).isGiVolume()) {
            return;
        }
        if (isMasterMode() && StringUtil.isNotBlank(sourceDatabase.getMirrorStatus())) {
            if (mirroringService.isSrcDbOperationActive(sourceDatabase.getId())) {
                actions.add(actions.isEmpty() ? 0 : actions.size() - 1, VolumeActionEnum.ABORT_MIRRORING);
            } else {
                actions.add(actions.isEmpty() ? 0 : actions.size() - 1, VolumeActionEnum.RESYNC_MIRRORING);
            }
        }

        if (isMirrorMode() && StringUtil.isNotBlank(sourceDatabase.getMirrorStatus())) {
            actions.remove(VolumeActionEnum.TAKE_SNAPSHOT);
            actions.remove(VolumeActionEnum.ROLLBACK);
            actions.remove(VolumeActionEnum.REMOUNT);
        }
    }

    /**
     * Recursive copy of the tree into light response nodes, without actions, locks or tooltips.
     */
    private VolumeTreeUILightResponse replaceVolumeTreeUILightItem(VolumeTree volumeTree) {
        if (logger.isTraceEnabled()) logger.debug("replaceVolumeTreeUILightItem (Id:{})", volumeTree.getId());
        VolumeTreeUILightResponse res = new VolumeTreeUILightResponse(volumeTree);
        if (!Utils.isEmpty(volumeTree.getChildren())) {
            List<VolumeTreeUILightResponse> childItems = new ArrayList<>(volumeTree.getChildren().size());
            for (VolumeTree childItem : volumeTree.getChildren()) {
                childItems.add(replaceVolumeTreeUILightItem(childItem));
            }
            res.setChildren(childItems);
        }
        return res;
    }

    /**
     * Creates a volume with a random unique ID, without waiting, and with a completion broadcast.
     */
    public AsyncInfo createVolume(Volume toCreate, String userAuthToken,
                                  String userInfo) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, userAuthToken, userInfo, null);
    }

    /**
     * Resolves AuthInfo from the token, attaches userInfo, and uses mainPoolVdbCustomId as the
     * unique ID when it is non-empty.
     */
    public AsyncInfo createVolume(Volume toCreate, String userAuthToken,
                                  String userInfo,
                                  String mainPoolVdbCustomId) throws AccServerException, ResourceLockException {
        AuthInfo authInfo = authenticationService.getAuthInfo(userAuthToken);
        authInfo.setUserInfo(userInfo);
        return createVolume(toCreate, authInfo, getVolumeUniqueId(mainPoolVdbCustomId), false, true);
    }

    /**
     * Random unique ID, no waiting, completion broadcast.
     */
    public AsyncInfo createVolume(Volume toCreate, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, authInfo, getVolumeUniqueId(null), false, true);
    }

    /**
     * Random unique ID; the caller chooses whether to wait for the worker.
     */
    public AsyncInfo createVolume(Volume toCreate, AuthInfo authInfo, boolean awaitCompletion) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, authInfo, getVolumeUniqueId(null), awaitCompletion, true);
    }

    /**
     * Random unique ID; the caller chooses both waiting and the completion broadcast.
     */
    public AsyncInfo createVolume(Volume toCreate, AuthInfo authInfo, boolean awaitCompletion, boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, authInfo, getVolumeUniqueId(null), awaitCompletion, broadcastOnCompletion);
    }

    // uses the custom id when given, otherwise a random one
    private String getVolumeUniqueId(String customId) {
        // An empty string counts as absent. In createVolume the value only feeds the target path
        // built by buildVolumePath, never the volume ID.
        return StringUtils.isEmpty(customId) ? RandomStringUtils.randomAlphanumeric(8) : customId;
    }

    /**
     * Validates the request and locks the new volume ID against DELETE and TAKE_SNAPSHOT. It then
     * starts a worker that creates the storage for the volume type, registers the record, takes an
     * automatic first snapshot where that applies, releases the lock and writes an event. The
     * storage steps depend on the type: iSCSI or NFS live and MSSQL GI volumes, the other GI
     * volumes, or CLONE and DUPLICATE volumes cloned from a snapshot. The call waits for the
     * worker in cloud mode or when awaitCompletion is set.
     */
    public AsyncInfo createVolume(Volume volume, AuthInfo authInfo, String volumeUniqueId, boolean awaitCompletion, boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        logger.debug("createVolume {}", volume);
        final ProcessInfoHolderDto processInfoHolderDto = new ProcessInfoHolderDto();
        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);

        String lockKey = null;
        Thread thread;
        // The worker's failure, which fails the call too where the worker is joined in cloud mode.
        AtomicReference<Exception> workerFailure = new AtomicReference<>();
        try {
            if (!Utils.isEmpty(volume.getId())) {
                throw new IllegalArgumentException("ID should be empty for the new entity creation");
            }

            // CLONE and DUPLICATE need an existing parent snapshot; the worker checks this again
            // before cloning.
            if (volume.getType().equals(VolumeType.CLONE.name()) || volume.getType().equals(VolumeType.DUPLICATE.name())) {
                Snapshot parentSnapshot = getSnapshot(volume.getParentId());
                if (null == parentSnapshot) {
                    throw new NotFoundException(MessageFormat.format("The parent snapshot with ID ''{0}'' was not found", volume.getParentId()));
                }
            }

            validateVolumeName(volume);

            // For these four GI types, at most one non-DUPLICATE volume may sit directly under the
            // source database.
            if (volume.getType().equals(VolumeType.GI_LIVE.name()) || volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())) {
                List<Volume> volumes = getVolumes(volume.getParentId()).stream().filter(vol -> !vol.getType().equals(VolumeType.DUPLICATE.name())).collect(Collectors.toList());
                if (!volumes.isEmpty()) {
                    throw new AccServerException("Can not create GI-volume. The another GI-volume should be deleted before");
                }
            }

            // The check is made against the parent ID, which is a snapshot for clones and the
            // source database for GI volumes.
            if (!userPermissionsService.hasPermissionForSnapshot(authInfo, volume.getParentId())) {
                throw new AccServerException("You do not have permission to create Volume");
            }

            // The settingsService ID is used for the lock and the record. In cloud mode, the
            // branches for the non-live GI types and for clones replace it with the pool's volume
            // ID.
            volume.setId(settingsService.getNewId());
            Set<LockActionEnum> lockActions = new HashSet<LockActionEnum>();
            lockActions.add(LockActionEnum.DELETE);
            lockActions.add(LockActionEnum.TAKE_SNAPSHOT);
            LockObject lockObject = new LockObject(new InternalResource(volume.getId()), null, lockActions);
            // lockKey identifies the lock taken on the new volume
            lockKey = settingsService.getNewId();
            // lock the new volume against deletion and snapshotting while it is being created
            if (!lockManager.tryLock(lockKey, lockObject)) {
                throw new ResourceLockException(MessageFormat.format("Can not create volume. The snapshot ''{0}'' (id: {1}) is currently locked", volume.getName(), volume.getId()));
            }
            // One timestamp serves both createdAt and updatedAt when the caller set neither.
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (null == volume.getCreatedAt()) {
                volume.setCreatedAt(currentTimestamp);
            }
            if (null == volume.getUpdatedAt()) {
                volume.setUpdatedAt(currentTimestamp);
            }
            // Null descriptions are allowed here, unlike in snapshot creation.
            if (volume.getDescription() != null && volume.getDescription().length() > MAX_DESCRIPTION_LENGTH) {
                volume.setDescription(volume.getDescription().substring(0, MAX_DESCRIPTION_LENGTH));
            }

            String unlockKey = lockKey;
            thread = new Thread(() -> {
                // Registered at the start of the worker and removed in its finally, so
                // validateVolumeName and isGiCreating see the creation while the worker runs.
                runningVolumes.put(volume.getParentId(), volume.getName());
                try {
                    boolean needToPersistIscsiConfiguration = false;
                    List<SourceDatabase> sourceDatabasesByIds = daoAgentService.getSourceDatabasesByIds(Collections.singletonList(volume.getParentId()));
                    // For these four GI types, iSCSI storage gets a fixed-size volume exported as
                    // a LUN, and anything else gets an NFS-shared volume.
                    if (volume.getType().equals(VolumeType.GI_LIVE.name()) || volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name()) || volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name()) || volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
                        // Only the first source database returned for the parent ID is consulted.
                        if (!sourceDatabasesByIds.isEmpty() && !StringUtil.isEmpty(sourceDatabasesByIds.get(0).getStorageType()) && StorageTypeEnum.ISCSI.name().equals(sourceDatabasesByIds.get(0).getStorageType())) {
                            SourceDatabase sourceDatabase = sourceDatabasesByIds.get(0);
                            // The IQN is derived from the new volume ID and stored on both the
                            // source database and the volume.
                            sourceDatabase.setIqn(poolService.generateIqnName(volume.getId()));
                            // The target id is derived from the targets that already exist, so it
                            // is read just before the target is added, one worker at a time.
                            int tId;
                            synchronized (poolService) {
                                Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                                tId = getNextTId(iscsiTargets);
                                poolService.addIscsiTarget(tId, sourceDatabase.getIqn());
                            }
                            logger.info("Volume({}) created iSCSI target. tId: {}, iqn: {}", volume.getId(), tId, sourceDatabase.getIqn());
                            // Sized from the source database's capacity. waitForVolume runs before
                            // the LUN is mapped to the new target.
                            String srcPath = poolService.createGIVolumeFixedSize(volume.getId(), sourceDatabase.getCapacityGB(), sourceDatabase.isEncryptionEnabled());
                            poolService.waitForVolume(volume.getId());
                            // The target ID is passed as text.
                            poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId());
                            logger.info("Volume({}) added LUN to target", volume.getId());
                            // Storage authentication is added only when both the user and the
                            // password are non-blank; the password is masked in the log.
                            if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                                poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(), true);
                                logger.info("Volume({}) added iSCSI Authentication, user: {}, password: {}", volume.getId(), sourceDatabase.getStorageUser(), Utils.maskPassword(sourceDatabase.getStoragePassword()));
                                poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                                logger.info("Volume({}) bound user({}) to access LUN({})", volume.getId(), sourceDatabase.getStorageUser(), tId);
                            }
                            logger.info("Volume({}) persisted iSCSI configuration", volume.getId());

                            volume.setSourcePath(srcPath);
                            volume.setTargetPath(srcPath);
                            volume.setIqn(sourceDatabase.getIqn());
                            // The source database is saved with its new IQN. The iSCSI
                            // configuration is persisted later, after the volume record exists.
                            daoAgentService.updateSourceDatabase(sourceDatabase);
                            logger.info("SourceDatabase({}) updated in H2 database", sourceDatabase.getId());
                            // Marks that the iSCSI configuration must be persisted once the record
                            // is inserted.
                            needToPersistIscsiConfiguration = true;
                        } else {
                            // The encryption flag comes from the source database, or false when
                            // none was found.
                            String srcPath = poolService.createGIVolume(volume.getId(), !sourceDatabasesByIds.isEmpty() && sourceDatabasesByIds.get(0).isEncryptionEnabled());
                            logger.info("Volume({}) was created. srcPath: {}", volume.getId(), srcPath);
                            // MSSQL sources on NFS get a 128K record size.
                            if (!sourceDatabasesByIds.isEmpty() && sourceDatabasesByIds.get(0).getType().contains("MSSQL") && StorageTypeEnum.NFS.name().equals(sourceDatabasesByIds.get(0).getStorageType())) {
                                poolService.volumeRecordSize(srcPath, "128K");
                                logger.info("Volume({}) record size updated to {}", volume.getId(), "128K");
                            }
                            // The share is opened to the source host only; the mode is then set to
                            // 777 and the owner changed.
                            poolService.shareVolume(srcPath, volume.getType(), Sets.of(daoAgentService.getSourceHost(volume)));
                            logger.info("Volume({}) shared ZFS dataset ({}) over NFS for IP {}", volume.getId(), srcPath, daoAgentService.getSourceHost(volume));
                            poolService.changeVolumeMode(srcPath);
                            logger.info("Volume({}) changed the access permissions for {} to 777", volume.getId(), srcPath);

                            // The returned owner and group are used only for logging.
                            Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(srcPath);
                            logger.info("Volume({}) {} changed owner to {}:{}", volume.getId(), srcPath, ownerAndGroup.getKey(), ownerAndGroup.getValue());
                            volume.setSourcePath(srcPath);
                            volume.setTargetPath(srcPath);
                        }
                    } else {
                        // Remaining GI types. Outside cloud mode the pool picks a random path
                        // (null name). In cloud mode a random 8-character name is used and the
                        // call returns "path|id", which is split so the record takes the cloud
                        // volume ID; for example, "p|v" gives source path "p" and ID "v".
                        if (volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name()) || volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name()) || volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                            if (isCloudMode()) {
                                String volumeName = RandomStringUtils.randomAlphanumeric(8);
                                String[] sourcePathAndVolumeId = poolService.createGIVolume(volumeName, false).split("\\|");
                                logger.info("Volume({}) was created. srcPath: {}", sourcePathAndVolumeId[1], sourcePathAndVolumeId[0]);
                                // The cloud volume is tagged with VolumeType.GI_RMAN and the
                                // volume URL, for any of these types.
                                poolService.addNewTagInVolume(sourcePathAndVolumeId[1], VolumeType.GI_RMAN, getVolumeUrl(volume));
                                volume.setSourcePath(sourcePathAndVolumeId[0]);
                                volume.setId(sourcePathAndVolumeId[1]);
                                // The target path is built from volumeUniqueId, not from the
                                // volume ID.
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            } else {
                                String randomPath = poolService.createGIVolume(null, !sourceDatabasesByIds.isEmpty() && sourceDatabasesByIds.get(0).isEncryptionEnabled());
                                logger.info("Volume({}) was created. srcPath: {}", volume.getId(), randomPath);
                                // Only these three types are NFS-shared to the source host here;
                                // the log line below is written for every type in this branch.
                                if (volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name()) || volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                                    poolService.shareVolume(randomPath, volume.getType(), Sets.of(daoAgentService.getSourceHost(volume)));
                                }
                                logger.info("Volume({}) shared ZFS dataset ({}) over NFS for IP {}", volume.getId(), randomPath, daoAgentService.getSourceHost(volume));

                                Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(randomPath);
                                logger.info("Volume({}) {} changed owner to {}:{}", volume.getId(), randomPath, ownerAndGroup.getKey(), ownerAndGroup.getValue());
                                volume.setSourcePath(randomPath);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            }
                        } else if (volume.getType().equals(VolumeType.CLONE.name()) || volume.getType().equals(VolumeType.DUPLICATE.name())) {
                            Snapshot parentSnapshot = getSnapshot(volume.getParentId());
                            if (null == parentSnapshot) {
                                throw new NotFoundException(MessageFormat.format("The parent snapshot with ID ''{0}'' was not found", volume.getParentId()));
                            }
                            String snapshotPath = parentSnapshot.getSourcePath();
                            // The source database is found by walking up from the snapshot's
                            // volume.
                            String srcDatabaseId = getSrcDatabaseIdForVolume(parentSnapshot.getParentId());
                            SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
                            String srcPath = null;
                            if (isCloudMode()) {
                                String volumeName = RandomStringUtils.randomAlphanumeric(8);
                                String[] sourcePathAndVolumeId = poolService.createVolumeFromSnapshotInCloud(volumeName, snapshotPath).split("\\|");
                                logger.info("Volume({}) was created. srcPath: {}", sourcePathAndVolumeId[1], sourcePathAndVolumeId[0]);
                                poolService.addNewTagInVolume(sourcePathAndVolumeId[1], VolumeType.CLONE, getVolumeUrl(volume));
                                logger.info("Volume({}) added new tag in cloud volume", sourcePathAndVolumeId[1]);
                                volume.setSourcePath(sourcePathAndVolumeId[0]);
                                volume.setId(sourcePathAndVolumeId[1]);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            } else {
                                // Local clone from the parent snapshot path, named by the volume
                                // ID.
                                srcPath = poolService.createClone(volume.getId(), snapshotPath);
                                logger.info("Volume({}) was created. srcPath: {}", volume.getId(), srcPath);
                                if (sourceDatabase != null && sourceDatabase.getType().contains("MSSQL") && StorageTypeEnum.NFS.name().equals(sourceDatabase.getStorageType())) {
                                    poolService.volumeRecordSize(srcPath, "128K");
                                    logger.info("Volume({}) record size updated to {}", volume.getId(), "128K");
                                }
                                volume.setSourcePath(srcPath);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            }
                            // The LUN is mapped with the pool name parsed from the snapshot path,
                            // so the clone is found in the snapshot's pool.
                            if (null != sourceDatabase && null != sourceDatabase.getStorageType() && StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                                String iqn = poolService.generateIqnName(volume.getId());
                                logger.info("Volume({}) generated iqn: {}", volume.getId(), iqn);
                                int tId;
                                synchronized (poolService) {
                                    Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                                    tId = getNextTId(iscsiTargets);
                                    poolService.addIscsiTarget(tId, iqn);
                                }
                                logger.info("Volume({}) created iSCSI target. tId: {}, iqn: {}", volume.getId(), tId, iqn);
                                String poolName = PoolService.parsePoolName(snapshotPath);
                                poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId(), poolName);
                                logger.info("Volume({}) added LUN to target", volume.getId());
                                if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                                    poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(), true);
                                    logger.info("Volume({}) added iSCSI Authentication, user: {}, password: {}", volume.getId(), sourceDatabase.getStorageUser(), Utils.maskPassword(sourceDatabase.getStoragePassword()));
                                    poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                                    logger.info("Volume({}) bound user({}) to access LUN({})", volume.getId(), sourceDatabase.getStorageUser(), tId);
                                }
                                logger.info("Volume({}) persisted iSCSI configuration", volume.getId());
                                volume.setIqn(iqn);
                                needToPersistIscsiConfiguration = true;
                            } else if (!isCloudMode()) {
                                // Local NFS clones only have their owner changed here; this branch
                                // has no shareVolume call.
                                Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(srcPath);
                                logger.info("Volume({}) {} changed owner to {}:{}", volume.getId(), srcPath, ownerAndGroup.getKey(), ownerAndGroup.getValue());
                            }
                        }
                    }

                    // The record is inserted and REFRESH_TREE broadcast before any iSCSI
                    // configuration is persisted.
                    registerVolume(volume, authInfo.getToken());
                    logger.info("Volume({}) added to H2 database", volume.getId());
                    if (needToPersistIscsiConfiguration) {
                        // Persisted only when one of the iSCSI branches added a target.
                        poolService.persistIscsiConfiguration();
                    }

                    // Volume types outside this GI list, such as CLONE and DUPLICATE, get an
                    // automatic snapshot. RDS_ORA_GI_RMAN passes this test but is skipped just
                    // below.
                    if (!volume.getType().equals(VolumeType.GI_RMAN.name()) && !volume.getType().equals(VolumeType.GI_LIVE.name()) && !volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) && !volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name()) && !volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name()) && !volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name()) && !volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name()) && !volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        String newId = settingsService.getNewId();
                        // A new CLONE has no snapshots yet, so its snapshot is named "Initial raw
                        // snapshot". Other types get "Snapshot_" plus the new ID, for example
                        // "Snapshot_abc" for ID "abc".
                        String snapshotName = volume.getType().equals(VolumeType.CLONE.name()) && CollectionUtils.isEmpty(volumeDao.getSnapshotsByParentId(volume.getId())) ? "Initial raw snapshot" : "Snapshot_" + newId;
                        Snapshot snapshot = new Snapshot(newId, volume.getId(), snapshotName, null, null);
                        snapshot.setMasked(volume.isMasked());
                        try {
                            if (!volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())) {
                                snapshot = createSnapshotSync(snapshot);
                                logger.info("Snapshot({}) the first volume snapshot automatically added", snapshot.getId());
                            }
                        } catch (AccServerException e) {
                            // Only AccServerException is tolerated here: the volume stays created
                            // without a snapshot. Other exceptions fail the worker.
                            logger.warn("Can not create Snapshot automatically (volumeId = ''{}'')", volume.getId());
                            if (logger.isTraceEnabled()) {
                                logger.trace("Automatic Snapshot creation failed: {}", ExceptionUtils.getStackTrace(e));
                            }
                        }
                    }

                    String successMsg = (volumeTypeHumanReadable + " has been created");
                    // The suffix is added when the volume is to be started right after; the start
                    // itself is not done in this method.
                    if (volume.isStartImmediately()) {
                        successMsg += ". Continuing to start it up...";
                    }
                    // For these GI types, the success broadcast carries no message.
                    if (volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name()) || volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())
                            || volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        successMsg = null;
                    }
                    // Without broadcastOnCompletion the lock is released silently.
                    if (broadcastOnCompletion) {
                        lockManager.unLock(unlockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE, successMsg);
                    } else {
                        lockManager.unLock(unlockKey);
                    }
                    // No creation event is written for GI_LIVE volumes, or when the human-readable
                    // type equals RMAN_VOLUME_TYPE.
                    if (!RMAN_VOLUME_TYPE.equals(volumeTypeHumanReadable) && !StringUtils.equals(volume.getType(), VolumeType.GI_LIVE.name())) {
                        eventService.createEvent(new Event(getSuccessMessageIfVolumeCreated(volumeTypeHumanReadable, volume), EventSeverity.INFO, volumeTypeHumanReadable, "Create " + volumeTypeHumanReadable, volume.getName(), getStatusIfVolumeCreated(volume), authInfo), processInfoHolderDto.calculateElapsedTime());
                    }
                } catch (Exception e) {
                    // Stored first so that a joined caller in cloud mode can rethrow it. An ERROR
                    // event with the elapsed time follows, and the rethrow reaches the handler
                    // that releases the lock.
                    workerFailure.set(e);
                    eventService.createEvent(new Event(MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), e.getMessage()),
                            EventSeverity.ERROR,
                            volumeTypeHumanReadable,
                            "Create " + volumeTypeHumanReadable,
                            volume.getName(),
                            BroadcastMessage.Status.ERROR,
                            authInfo),
                            processInfoHolderDto.calculateElapsedTime()
                    );
                    throw new RuntimeException(e);
                } finally {
                    runningVolumes.remove(volume.getParentId());
                }
            });
            thread.setUncaughtExceptionHandler((th, ex) -> logErrorAndUnlock(ex, unlockKey, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), Utils.formatExceptionMessage(ex)));
            thread.start();
            // Cloud mode always waits. join does not rethrow a worker failure: the worker writes the
            // event and the handler releases the lock, and in cloud mode the call fails after this
            // block.
            if (isCloudMode() || awaitCompletion) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                    Thread.currentThread().interrupt();
                    throw new AccServerException(e);
                }
            }
        } catch (Throwable e) {
            // Catches failures on the calling thread, including an interrupted join. The lock is
            // released if it was taken, and an ERROR event is written.
            logErrorAndUnlock(e, lockKey, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), null);
            eventService.createEvent(new Event(MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), e.getMessage()),
                            EventSeverity.ERROR,
                            volumeTypeHumanReadable,
                            "Create " + volumeTypeHumanReadable,
                            volume.getName(),
                            BroadcastMessage.Status.ERROR,
                            authInfo),
                    processInfoHolderDto.calculateElapsedTime()
            );
            throw e;
        }
        if (isCloudMode() && null != workerFailure.get()) {
            throw new AccServerException(Utils.formatExceptionMessage(workerFailure.get()), workerFailure.get());
        }

        // In cloud mode the volume_id returned is the cloud ID that the worker set before the
        // join.
        String successMessage = isCloudMode() ?
                MessageFormat.format("{0} creation has been completed", volume.getType()) :
                MessageFormat.format("{0} creation is in progress", volume.getType());
        return new AsyncInfo(mapper.createObjectNode().put("volume_id", volume.getId())
                .put("topic", BroadcastMessage.Topic.LVM.name())
                .put("message", successMessage), thread);
    }

    /**
     * On the mirror side, registers a volume record for data that mirroring places at /<main
     * pool>/<id>. No storage is created, no lock is taken and no worker is started. The caller
     * supplies the ID, and CLONE and DUPLICATE are refused.
     */
    public String createMirrorVolume(Volume volume, AuthInfo authInfo, String volumeUniqueId) throws AccServerException, ResourceLockException {
        ProcessInfoHolderDto processInfoHolderDto = new ProcessInfoHolderDto();
        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);
        try {
            if (!isMirrorMode()) {
                throw new IllegalArgumentException("createMirrorVolume is allowed to use only at Mirror side");
            }

            if (volume.getType().equals(VolumeType.CLONE.name()) || volume.getType().equals(VolumeType.DUPLICATE.name())) {
                throw new IllegalArgumentException("createMirrorVolume is not allowed to use for CLONE or DUPLICATE");
            }

            validateVolumeName(volume);

            if (volume.getType().equals(VolumeType.GI_LIVE.name()) ||
                    volume.getType().equals(VolumeType.GI_RMAN.name()) ||
                    volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) ||
                    volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())) {
                List<Volume> volumes =
                        getVolumes(volume.getParentId())
                                .stream()
                                .filter(vol -> !vol.getType().equals(VolumeType.DUPLICATE.name()))
                                .collect(Collectors.toList());
                if (!volumes.isEmpty()) {
                    throw new AccServerException(
                            "Can not create GI-volume. The another GI-volume should be deleted before");
                }
            }

            if (!userPermissionsService.hasPermissionForSnapshot(authInfo, volume.getParentId()))
                throw new AccServerException("You do not have permission to create Volume");

            // The caller-chosen ID becomes both the record ID and the last path element.
            volume.setId(volumeUniqueId);
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (null == volume.getCreatedAt())
                volume.setCreatedAt(currentTimestamp);

            if (null == volume.getUpdatedAt())
                volume.setUpdatedAt(currentTimestamp);

            if (volume.getDescription() != null && volume.getDescription().length() > MAX_DESCRIPTION_LENGTH) {
                volume.setDescription(volume.getDescription().substring(0, MAX_DESCRIPTION_LENGTH));
            }

            runningVolumes.put(volume.getParentId(), volume.getName());

            try {
                // For example, main pool "tank" and ID "v1" give "/tank/v1" for both the source
                // and the target path.
                String srcPath = MessageFormat.format("/{0}/{1}", poolService.getMainPoolName(), volume.getId());
                volume.setSourcePath(srcPath);
                volume.setTargetPath(srcPath);

                registerVolume(volume, authInfo.getToken());

                broadcastManager.addMessage(
                        new BroadcastMessage(
                                BroadcastMessage.Topic.LVM,
                                authInfo.getToken(),
                                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                                mapper.createObjectNode().put("message", "Mirror " + volumeTypeHumanReadable + " has been created"),
                                BroadcastMessage.Status.COMPLETE));

            } catch (Exception exception) {
                // A failure here is wrapped and rethrown into the outer catch, which writes a
                // second ERROR event for the same failure.
                eventService.createEvent(new Event(
                                MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), exception.getMessage()),
                                EventSeverity.ERROR,
                                volumeTypeHumanReadable,
                                "Create " + volumeTypeHumanReadable,
                                volume.getName(),
                                BroadcastMessage.Status.ERROR,
                                authInfo),
                        processInfoHolderDto.calculateElapsedTime());
                throw new RuntimeException(exception);
            } finally {
                // Removed in finally, so isGiCreating is true only for the duration of this
                // synchronous call.
                runningVolumes.remove(volume.getParentId());
            }

        } catch (Throwable tr) {
            eventService.createEvent(new Event(
                            MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), tr.getMessage()),
                            EventSeverity.ERROR,
                            volumeTypeHumanReadable,
                            "Create " + volumeTypeHumanReadable,
                            volume.getName(),
                            BroadcastMessage.Status.ERROR,
                            authInfo),
                    processInfoHolderDto.calculateElapsedTime());
            throw tr;
        }
        return volume.getId();
    }

    /**
     * Asks the source agent for the database size, with no volume ID, and lets the pool judge
     * whether it fits. askDbSizeOnAgent does not throw; on failure it passes a sanction value in
     * the size slot.
     */
    public AvailableSpaceResponse checkThatDbFitsAvailableSpace(String sourceDatabaseId) throws IOException, InterruptedException {
        return poolService.checkThatDbFitsAvailableSpace(askDbSizeOnAgent(sourceDatabaseId, null));
    }

    /**
     * Link stored as a tag on cloud volumes. The GI volume is either the volume itself or the GI
     * above the parent snapshot's volume. The text is configuration.getUrl() + "snapshots/" +
     * source database ID + "/vdbs/", joined with no separator added.
     */
    private String getVolumeUrl(Volume volume) {
        Volume giVolume = VolumeType.valueOf(volume.getType()).isGiVolume() ? volume : getGiVolumeBy(volumeDao.getSnapshot(volume.getParentId()).getParentId());
        return configuration.getUrl() + "snapshots/" + giVolume.getParentId() + "/vdbs/";
    }

    public SourceDatabase getSourceDatabaseRecordById(String id) {
        if (logger.isTraceEnabled()) {
            logger.trace("get srcDatabase from db: id = ''{}''", id);
        }
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got srcDatabase from db: {}", sourceDatabase);
        }
        return sourceDatabase;
    }

    /**
     * Finds the Golden Image volume at the top of the hierarchy of the given volume or snapshot id,
     * following clones back to their original Golden Image. A Duplicate top volume is accepted as well.
     *
     * @param volumeId snapshotID is accepted
     * @return volume of a Golden Image type or a Duplicate; any failure is rethrown as AccServerException
     */
    public Volume getGiVolumeBy(String volumeId) {
        try {
            logger.debug("getGiVolumeBy snapshotId = {}", volumeId);
            // Resolves the volume at the top of the hierarchy of the given ID; a null result ends
            // in the wrapped error below.
            Volume volume = volumeDao.getTopVolume(volumeId);
            if (volume == null) {
                throw new NotFoundException("In the hierarchy there is no any top volume for such volumeId");
            }
            if (VolumeType.valueOf(volume.getType()).isGiVolume()) {
                logger.trace("retrieved giVolume {}", volume);
                return volume;
            } else if (volume.getType().equals(VolumeType.CLONE.name())) {
                // A CLONE at the top means the hierarchy continues through its parent snapshot, so
                // the search restarts from that snapshot's volume.
                logger.debug("found volume {} but it seems to be snapshot, try to find original GI", volume);
                Snapshot snapshot = volumeDao.getSnapshot(volume.getParentId());
                if (snapshot == null) {
                    throw new AccServerException(MessageFormat.format("Could not find snapshot by volumeId ''{0}''", volume.getParentId()));
                }
                return getGiVolumeBy(snapshot.getParentId());
            } else {
                // Otherwise a GI sibling under the same parent is preferred. A DUPLICATE top
                // volume is returned only when no GI sibling exists.
                Volume giCandidate = volumeDao.getVolumesByParentId(volume.getParentId()).stream()
                        .filter(v -> VolumeType.valueOf(v.getType()).isGiVolume())
                        .findAny()
                        .orElseGet(() -> volume.getType().equals(VolumeType.DUPLICATE.name()) ? volume : null);
                if (giCandidate == null) {
                    throw new AccServerException("Top volume is not GI nor Duplicate");
                }
                return giCandidate;
            }
        } catch (Exception e) {
            // Every failure, including NotFoundException, is logged and rethrown as an
            // AccServerException carrying only the message text.
            String msg = MessageFormat.format("Could not find GiVolume for volumeId ''{0}'' due to error: {1}", volumeId, ExceptionUtils.getMessage(e));
            logger.error(msg, e);
            throw new AccServerException(msg);
        }
    }

    /**
     * Maps each RAC instance name to the first destination home with that instance name. A name
     * with no matching home throws NoSuchElementException from get(), and a repeated name in the
     * input throws IllegalStateException from toMap.
     */
    protected Map<String, DstDBHome> mapDstOracleHomeByRacInstanceName(List<String> racInstances) {
        List<DstDBHome> allDstDBHomes = daoAgentService.getAllDstDbHomes();
        return racInstances.stream()
                .collect(Collectors.toMap(
                        racInstanceName -> racInstanceName,
                        racInstanceName -> allDstDBHomes.stream()
                                .filter(dstOracleHome -> Objects.equals(dstOracleHome.getRacInstanceName(), racInstanceName))
                                .findFirst()
                                .get()
                ));
    }

    protected DstDBHome getDstDbHomeById(String id) {
        logger.trace("get dstDatabase from db: id = ''{}''", id);
        DstDBHome dstDBHome = daoAgentService.getDstDbHome(id);
        logger.trace("got dstDatabase from db: {}", dstDBHome);
        return dstDBHome;
    }

    /**
     * GI volumes get a "creation process started" message, with RUNNING status from
     * getStatusIfVolumeCreated; other types get "successfully created" and COMPLETE.
     */
    private String getSuccessMessageIfVolumeCreated(String volumeTypeHumanReadable, Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume() ?
                MessageFormat.format("{0} {1}, creation process started", volumeTypeHumanReadable, volume.getName()) :
                MessageFormat.format("{0} {1} was successfully created", volumeTypeHumanReadable, volume.getName());
    }

    private BroadcastMessage.Status getStatusIfVolumeCreated(Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume() ? BroadcastMessage.Status.RUNNING : BroadcastMessage.Status.COMPLETE;
    }

    /**
     * Next free iSCSI target ID: one above the largest value in the map, or 1 for an empty map;
     * the keys are not used. Callers must hold the poolService monitor across reading the targets,
     * this call and addIscsiTarget. At Integer.MAX_VALUE, the increment wraps to a negative value.
     */
    private static int getNextTId(Map<String, Integer> iscsiTargets) {
        int tId = 0;
        if (!iscsiTargets.isEmpty()) {
            tId = iscsiTargets
                    .values()
                    .stream()
                    .max(Comparator.naturalOrder())
                    .orElseThrow(() -> new AccServerException("Failed to get iSCSI Targets"));
        }
        tId++;
        return tId;
    }

    /**
     * Builds a DUPLICATE volume from a deep-copy request. The snapshot must exist, the encryption
     * and DB-scan flags come from the GI above it, and the chosen pool (main_pool when none is
     * given) is checked for critical utilization before anything is created.
     */
    public Volume createDeepCopy(CreateDeepCopyRequest createDeepCopyRequest, AuthInfo authInfo) {
        Snapshot snapshot = volumeDao.getSnapshot(createDeepCopyRequest.getSnapshotId());
        if (snapshot == null) {
            throw new NotFoundException(MessageFormat.format("The Snapshot with ID {0} was not found", createDeepCopyRequest.getSnapshotId()));
        }
        // Stays empty when no destination pool is named.
        String dstPoolName = "";

        Volume giVolume = getGiVolumeBy(snapshot.getParentId());
        final boolean isEncryptionEnabled = giVolume.isEncryptionEnabled();
        // A destination pool ID that matches none of getAllPools fails with NotFoundException.
        if (!Utils.isEmpty(createDeepCopyRequest.getDstPoolId())) {
            Pool dstPool = poolService.getAllPools()
                    .stream()
                    .filter(p -> p.getId().equals(createDeepCopyRequest.getDstPoolId()))
                    .findFirst()
                    .orElse(null);
            if (null == dstPool) {
                String message = MessageFormat.format("Can not find the destination Pool with ID {0} for duplicate.", createDeepCopyRequest.getDstPoolId());
                throw new NotFoundException(message);
            }
            dstPoolName = dstPool.getName();

            poolService.checkCriticalUtilization(dstPoolName);
        } else {
            poolService.checkCriticalUtilization("main_pool");
        }

        // The parent is the snapshot ID here; createDeepCopy(Volume) later replaces it with the
        // source database ID.
        Volume volume = new Volume(
                null,
                createDeepCopyRequest.getSnapshotId(),
                VolumeType.DUPLICATE.name(),
                createDeepCopyRequest.getName(),
                createDeepCopyRequest.getDescription(),
                null,
                null,
                dstPoolName,
                createDeepCopyRequest.getSnapshotInterval());

        // The masked state follows the snapshot, while the encryption and scan flags follow the GI
        // volume.
        volume.setMasked(snapshot.isMasked());
        volume.setEncryptionEnabled(isEncryptionEnabled);
        volume.setDbScanEnabled(giVolume.isDbScanEnabled());

        return createDeepCopy(volume, authInfo);
    }

    /**
     * Creates a full copy of a snapshot as a DUPLICATE volume placed directly under the source
     * database. Two locks are taken on the calling thread: the origin snapshot against DELETE, and
     * the new volume against DELETE, TAKE_SNAPSHOT and START_VDB. A placeholder record is then
     * inserted. The worker copies the data, sets the paths, rewrites the record, adds one snapshot
     * record and releases both locks. The volume is returned before the copy completes.
     */
    public Volume createDeepCopy(Volume volume, AuthInfo authInfo) throws AccServerException {
        logger.debug("createDeepCopy {}", volume);

        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);
        // An empty target path requires a SECONDARY pool; when there is none, the failure is
        // recorded as an event before the exception.
        if (Utils.isEmpty(volume.getTargetPath())) {
            boolean isSecondaryPoolPresent = poolService.getAllPools()
                    .stream()
                    .map(AbstractPool::getType)
                    .anyMatch(PoolType.SECONDARY.name()::equals);

            if (!isSecondaryPoolPresent) {
                String message = "To enable this functionality a secondary storage pool for managing Duplicates should be configured. Ask your system admin to enable this functionality.";
                eventService.createEvent(new Event(
                                MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), message),
                                EventSeverity.ERROR,
                                "Golden Image",
                                MessageFormat.format("Create {0}", volumeTypeHumanReadable),
                                volume.getName(),
                                BroadcastMessage.Status.ERROR,
                                authInfo));
                throw new NotFoundException(message);
            }
        }

        // This permission check and the pool check above run before the try, so their failures
        // skip the unlock and event of its catch.
        validateSnapshotActionForUser(getSnapshot(volume.getParentId()), authInfo, SnapshotActionEnum.CREATE_DUPLICATE, "Create Deep Copy is not available.");

        String snapshotLockKey = null;
        String volumeLockKey = null;
        try {
            if (!Utils.isEmpty(volume.getId())) {
                throw new IllegalArgumentException("ID should be empty for the new entity creation");
            }
            volume.setId(settingsService.getNewId());
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (null == volume.getCreatedAt()) {
                volume.setCreatedAt(currentTimestamp);
            }
            if (null == volume.getUpdatedAt()) {
                volume.setUpdatedAt(currentTimestamp);
            }
            if (volume.getDescription() != null && volume.getDescription().length() > MAX_DESCRIPTION_LENGTH) {
                volume.setDescription(volume.getDescription().substring(0, MAX_DESCRIPTION_LENGTH));
            }

            Snapshot originSnapshot = getSnapshot(volume.getParentId());
            if (null == originSnapshot) {
                throw new NotFoundException(MessageFormat.format("The Snapshot with ID ''{0}'' was not found", volume.getParentId()));
            }

            String origSrcPath = originSnapshot.getSourcePath();
            // The duplicate's parent becomes the source database ID found by walking up from the
            // origin snapshot's volume, so the name check below runs among that source database's
            // volumes.
            volume.setParentId(getSrcDatabaseIdForVolume(originSnapshot.getParentId()));
            // The type is forced to DUPLICATE, whatever the caller passed.
            volume.setType(VolumeType.DUPLICATE.name());

            validateVolumeName(volume);

            Set<LockActionEnum> snapshotLockActions = new HashSet<>();

            snapshotLockActions.add(LockActionEnum.DELETE);

            snapshotLockKey = settingsService.getNewId();
            // snapshotLockKey locks the origin snapshot against DELETE for the whole copy, and its release
            // broadcasts a REFRESH_TREE to the user.
            lockManager.lock(
                    snapshotLockKey,
                    new LockObject(
                            new InternalResource(originSnapshot.getId()),
                            null,
                            snapshotLockActions),
                    authInfo.getToken(),
                    BroadcastMessage.Topic.LVM,
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    "Duplicate creation is in progress");

            Set<LockActionEnum> volumeLockActions = new HashSet<>();

            volumeLockActions.add(LockActionEnum.DELETE);
            volumeLockActions.add(LockActionEnum.TAKE_SNAPSHOT);
            volumeLockActions.add(LockActionEnum.START_VDB);

            volumeLockKey = settingsService.getNewId();
            // volumeLockKey locks the new volume against DELETE, TAKE_SNAPSHOT and START_VDB until it has
            // its final paths and snapshot.
            lockManager.lock(
                    volumeLockKey,
                    new LockObject(
                            new InternalResource(volume.getId()),
                            null,
                            volumeLockActions));

            // Placeholder record with the provisional paths, inserted before the copy starts. The
            // worker deletes and re-adds it once the real paths are known.
            addVolumeRecordToDb(volume);

            final String snapshotUnlockKey = snapshotLockKey;
            final String volumeUnlockKey = volumeLockKey;
            Thread t = new Thread(() -> {
                try {
                    boolean needToPersistIscsiConfiguration = false;
                    String srcPath = poolService.createDeepCopy(volume.getId(), origSrcPath, volume.getTargetPath(), volume.isEncryptionEnabled());

                    // Encrypted copies load their key on the target path after the copy.
                    if (volume.isEncryptionEnabled()) {
                        poolService.loadSecurityEncryptedKey(volume.getTargetPath(), volume.getId());
                    }

                    // The walk starts at the new volume, which is a DUPLICATE, so it stops at once
                    // and returns its parent, the source database ID.
                    String srcDatabaseId = getSrcDatabaseIdForVolume(volume.getId());
                    SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
                    // iSCSI sources get a target whose IQN is generated from the ID and the copy's
                    // pool. Otherwise the copy is NFS-shared and its owner changed.
                    if (null != sourceDatabase && null != sourceDatabase.getStorageType()
                            && StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                        String poolName = PoolService.parsePoolName(srcPath);
                        String iqn = poolService.generateIqnName(volume.getId(), poolName);
                        // The target id is one above the highest id in use, or 1 when there are
                        // none. For example, ids {3, 7} give 8. One worker at a time reads and adds.
                        int tId;
                        synchronized (poolService) {
                            Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                            tId = getNextTId(iscsiTargets);
                            poolService.addIscsiTarget(tId, iqn);
                        }
                        poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId(), poolName);

                        if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                            poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(), true);
                            poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                        }

                        volume.setIqn(iqn);
                        needToPersistIscsiConfiguration = true;
                    } else {
                        Vdb vdb;
                        if (volume.getType().equals(VolumeType.CLONE.name()) &&
                                (vdb = getVolumeVdb(volume.getId())) != null) {
                            poolService.shareVolume(srcPath, volume.getType(), Sets.of(daoAgentService.getTargetHost(vdb.getDstDbHomeId())));
                        } else {
                            poolService.shareVolume(srcPath, volume.getType(), Sets.of(daoAgentService.getSourceHost(volume)));
                        }

                        poolService.changeVolumeOwner(srcPath);
                    }

                    // The source and target paths both become the copy's path.
                    volume.setSourcePath(srcPath);
                    volume.setTargetPath(srcPath);

                    // Replaces the placeholder record by deleting it and inserting the final one.
                    deleteVolumeRecordFromDb(volume.getId());
                    addVolumeRecordToDb(volume);

                    if (needToPersistIscsiConfiguration) {
                        poolService.persistIscsiConfiguration();
                    }

                    // Snapshot path on the copy: the copy path without its first character, up to
                    // and including the last '/', then the volume ID, then the origin path from
                    // '@' on. For example, "/pool2/v9" with ID v9 and origin "main/v1@s1" gives
                    // "pool2/v9@s1". The origin path must contain '@', or substring(-1) throws.
                    String newSrcPath = srcPath.substring(1, srcPath.lastIndexOf("/") + 1) +
                            volume.getId() + origSrcPath.substring(origSrcPath.indexOf("@"));

                    // The copy's single snapshot reuses the origin's name and description under a
                    // new ID.
                    Snapshot snapshot = new Snapshot(settingsService.getNewId(), volume.getId(), originSnapshot.getName(), originSnapshot.getDescription(), newSrcPath);
                    snapshot.setMasked(volume.isMasked());

                    addSnapshotRecordToDb(snapshot);

                    // The volume lock is released first and silently; the release of the snapshot
                    // lock carries the success broadcast.
                    lockManager.unLock(volumeUnlockKey);
                    lockManager.unLock(snapshotUnlockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM,
                            Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                            BroadcastMessage.Status.COMPLETE,
                            "Duplicate has been created");

                    eventService.createEvent(new Event(
                            MessageFormat.format("Duplicate for {0} {1} was successfully created", volumeTypeHumanReadable, volume.getName()),
                            EventSeverity.INFO,
                            "Golden Image",
                            MessageFormat.format("Create Golden Image {0}", volumeTypeHumanReadable),
                            volume.getName(),
                            BroadcastMessage.Status.COMPLETE,
                            authInfo));
                } catch (Exception e) {
                    // The message is kept so that the handler can put it in the event.
                    throw new RuntimeException(e.getMessage(), e);
                }
            });

            // On failure: remove the copy from storage in the background (retrying with growing pauses),
            // drop the DB record, release the locks and report the error
            t.setUncaughtExceptionHandler(
                    (th, ex) -> {
                        logger.error(ExceptionUtils.getStackTrace(ex));

                        // Retry schedule: a pause before each attempt, 10 attempts per pause
                        // length, with pauses of 10 s, 100 s, 1000 s and 10000 s, then a stop with
                        // an error log, for at most 40 attempts. An error saying that the dataset
                        // does not exist counts as done.
                        Thread deleteThread = new Thread(() -> {
                            boolean isExist = true;
                            int attemptNo = 0;
                            long sleepMs = 10000;
                            while (isExist) {
                                try {
                                    Thread.sleep(sleepMs);
                                    attemptNo++;
                                    poolService.forceDeleteDeepCopy(volume);
                                    isExist = false;
                                } catch (AccServerException | InterruptedException e) {
                                    String message = e.getMessage();
                                    // A missing dataset means nothing is left to delete.
                                    if (message.contains("dataset does not exist")) {
                                        isExist = false;
                                    }

                                    if (attemptNo > 9) {
                                        attemptNo = 0;
                                        sleepMs *= 10;
                                        if (sleepMs > 10000000) {
                                            logger.error("Failed to delete Deep Copy in zfs after the creation fail. Message: {}", e.getMessage());
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                        deleteThread.start();

                        // The record and locks are dropped at once, without waiting for the
                        // background deletion.
                        deleteVolumeRecordFromDb(volume.getId());

                        // The release of the snapshot lock broadcasts INFO and REFRESH_TREE with
                        // ERROR status.
                        lockManager.unLock(volumeUnlockKey);
                        lockManager.unLock(snapshotUnlockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM,
                                Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_TREE),
                                BroadcastMessage.Status.ERROR,
                                "Duplicate creation failed");
                        // The worker passes on the message of its failure; a blank one is reported
                        // as "force stop".
                        String reason = StringUtils.isBlank(ex.getMessage()) ? "force stop" : ex.getMessage();
                        eventService.createEvent(new Event(
                                MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), reason),
                                EventSeverity.ERROR,
                                "Golden Image",
                                MessageFormat.format("Create Golden Image {0}", volumeTypeHumanReadable),
                                volume.getName(),
                                BroadcastMessage.Status.ERROR,
                                authInfo));
                    }
            );
            t.start();
        } catch (Exception e) {
            // volumeLockKey is set only once the second lock was taken. snapshotLockKey may still be null here if the
            // failure came before the first lock.
            if (null != volumeLockKey) {
                lockManager.unLock(volumeLockKey);
            }

            logErrorAndUnlock(e, snapshotLockKey, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.INFO), null);
            eventService.createEvent(
                    new Event(
                            MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), e.getMessage()),
                            EventSeverity.ERROR, "Golden Image",
                            MessageFormat.format("Create Golden Image {0}", volumeTypeHumanReadable),
                            volume.getName(),
                            BroadcastMessage.Status.ERROR,
                            authInfo));
            throw e;
        }

        return volume;
    }

    public void forceStopCreateDeepCopy(String volumeId, AuthInfo authInfo)
            throws ConflictException, AccServerException {
        forceStopCreateDeepCopy(volumeId, authInfo, true);
    }

    /**
     * A creation counts as in progress when the volume is DELETE-locked and has no VDB. In that
     * case, after the optional action check and the volume permission check, the pool is told to
     * stop the copy and an INFO broadcast on the DATABASE topic follows. Any other state gives
     * ConflictException.
     */
    public void forceStopCreateDeepCopy(String volumeId, AuthInfo authInfo,
                                        boolean validateVolActions) throws ConflictException, AccServerException {
        logger.debug("forceStopCreateDeepCopy {}, userId = ''{}''",  volumeId, authInfo.getUserId());
        try {

            if(Utils.isEmpty(volumeId)) {
                throw new IllegalArgumentException("ID should be defined");
            }

            // A one-element set holding DELETE.
            LockObject lockObject = new LockObject(new InternalResource(volumeId), null, Sets.of(LockActionEnum.DELETE));

            // A deep copy is being created while the volume is delete-locked and has no VDB yet
            if(lockManager.isLocked(lockObject) && null == getVolumeVdb(volumeId)) {
                if (validateVolActions) {
                    validateVolumeActionForUser(getVolume(volumeId), authInfo, VolumeActionEnum.FORCE_STOP_DUPLICATE_CREATION, "force stop duplicate creation");
                }

                if (!userPermissionsService.hasPermissionForVolume(authInfo, volumeId)) {
                    throw new AccServerException("You do not have permission to force stop create deep copy with the Volume");
                }
                poolService.createDeepCopyForceStop(volumeId);
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DATABASE, authInfo.getToken(),
                        Collections.singletonList(BroadcastMessage.Command.INFO), mapper.createObjectNode().put("message", "Duplicate creation has been force stopped"),
                        BroadcastMessage.Status.COMPLETE));
            }else {
                throw new ConflictException(MessageFormat.format("There is no active Dump creation process for Volume with ID ''{0}''", volumeId));
            }

        } catch (ConflictException | AccServerException e) {
            throw e;
        } catch(Exception e) {
            // Every exception other than ConflictException and AccServerException reaches the
            // caller wrapped in a RuntimeException, including the IllegalArgumentException for an
            // empty ID.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts the record and broadcasts REFRESH_TREE with an empty payload; returns the same
     * object.
     */
    private Volume registerVolume(Volume volume, String userAuthToken) {
        logger.debug("registerVolume: {}, userAuthToken = ''{}''", volume, userAuthToken);
        addVolumeRecordToDb(volume);
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken,
                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode(),
                BroadcastMessage.Status.COMPLETE));
        return volume;
    }

    public Volume updateVolume(UpdateVolumeRequest updateVolumeRequest, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        return updateVolume(updateVolumeRequest, authInfo, true);
    }

    /**
     * Updates the name and description of any volume and, for non-GI volumes, the snapshot
     * interval, schedule and DB-scan flag. A GI volume is held under an UPDATE_GI lock for the
     * write, released in finally. A non-GI volume whose VDB is being scanned or masked is refused.
     */
    public Volume updateVolume(UpdateVolumeRequest updateVolumeRequest, AuthInfo authInfo, boolean validateVolActions) throws AccServerException, ResourceLockException {
        logger.debug("updateVolume {}, userAuthToken = ''{}''", updateVolumeRequest, authInfo.getToken());
        ValidationUtils.validate(updateVolumeRequest);
        Volume volume = getVolume(updateVolumeRequest.getId());

        if(null == volume) {
            throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found", updateVolumeRequest.getId()));
        }

        final boolean isGiVolume = VolumeType.valueOf(volume.getType()).isGiVolume();

        if (validateVolActions) {
            validateVolumeActionForUser(volume, authInfo, VolumeActionEnum.EDIT, "update Volume");
        }

        if(!isGiVolume) {
            Vdb vdb = getVolumeVdb(volume.getId());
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

        // Taken before the try, so a refused lock does not reach the unlock in finally.
        String giUpdateLockKey = isGiVolume ? lockGiVolumeForUpdate(volume) : null;
        try {
            // The name is checked only when it changes, and on a copy, so the volume's own record
            // does not count as a clash. A clash throws before anything is set.
            if (!volume.getName().equals(updateVolumeRequest.getName())) {
                Volume tempVolume = new Volume(volume);
                tempVolume.setName(updateVolumeRequest.getName());
                validateVolumeName(tempVolume);
                volume.setName(updateVolumeRequest.getName());
            }

            volume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
            // The description is set from the request as given.
            volume.setDescription(updateVolumeRequest.getDescription());

            if (!isGiVolume) {
                volume.setSnapshotInterval(updateVolumeRequest.getSnapshotInterval());

                if (null != updateVolumeRequest.getSnapshotSchedule()) {
                    RefreshSchedule createSnapshotSchedule = updateVolumeRequest.getSnapshotSchedule();
                    // The schedule is stored as JSON. interval and retentionInterval must be
                    // non-null, because .name() is called on them.
                    ObjectNode createSnapshotData = mapper.createObjectNode()
                            .put("cronExpression", createSnapshotSchedule.getCronExpression())
                            .put("interval", createSnapshotSchedule.getInterval().name())
                            .put("count", createSnapshotSchedule.getCount())
                            .put("startFromDate", createSnapshotSchedule.getStartFromDate())
                            .put("retentionCount", createSnapshotSchedule.getRetentionCount())
                            .put("retentionInterval", createSnapshotSchedule.getRetentionInterval().name());
                    volume.setRefreshSchedule(createSnapshotData);
                }

                if(updateVolumeRequest.getDbScanEnabled() != null) {
                    volume.setDbScanEnabled(updateVolumeRequest.getDbScanEnabled());
                }
            }
            updateVolumeRecordInDb(volume);
        } finally {
            if (giUpdateLockKey != null) {
                lockManager.unLock(giUpdateLockKey);
            }
        }

        // Broadcast only after a successful write; failures propagate before it.
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(),
                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                mapper.createObjectNode().put("message", "Volume has been updated"), BroadcastMessage.Status.COMPLETE));

        return volume;
    }

    /**
     * Takes a fresh UPDATE_GI lock on the GI volume, or fails with ResourceLockException. The
     * caller releases the lock with the returned key.
     */
    private String lockGiVolumeForUpdate(Volume volume) throws ResourceLockException {
        String lockKey = settingsService.getNewId();
        Set<LockActionEnum> lockActions = new HashSet<>();
        lockActions.add(LockActionEnum.UPDATE_GI);
        LockObject lockObject = new LockObject(new InternalResource(volume.getId()), null, lockActions);
        if (!lockManager.tryLock(lockKey, lockObject)) {
            throw new ResourceLockException(MessageFormat.format("Can not update GI volume ''{0}'' (id: {1}) due to it's currently locked", volume.getName(), volume.getId()));
        }
        return lockKey;
    }

    /**
     * Asynchronous delete with action validation, a completion broadcast, and no forced removal of
     * dependent clones.
     */
    public void deleteVolume(String volumeId, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        deleteVolume(volumeId, authInfo, true, false);
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo, boolean validateVolActions) throws AccServerException, ResourceLockException {
        deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, true, false);
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo, boolean validateVolActions, boolean forceDeleteUnknownDependentClones) throws AccServerException, ResourceLockException {
        deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, true, forceDeleteUnknownDependentClones);
    }

    /**
     * Returns the worker so that callers can join it.
     */
    public Thread deleteVolumeInSeparateThread(String volumeId, AuthInfo authInfo, boolean validateVolActions, boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        return deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, broadcastOnCompletion, false);
    }

    /**
     * Checks the volume on the calling thread, locks it against DELETE and starts a worker. The
     * worker stops the database on the agent, removes the iSCSI target or NFS share, deletes the
     * storage with a busy retry, deletes the snapshots and records, and releases the lock. Returns
     * the started worker.
     */
    public Thread deleteVolumeInSeparateThread(String volumeId, AuthInfo authInfo, boolean validateVolActions, boolean broadcastOnCompletion, boolean forceDeleteUnknownDependentClones) throws AccServerException, ResourceLockException {
        logger.debug("deleteVolumeInSeparateThread volumeId = ''{}'', userAuthToken = ''{}''", volumeId, authInfo.getToken());

        String lockKey = null;
        Volume volumeToDelete = null;

        try {
            volumeToDelete = getVolume(volumeId);
            if (null == volumeToDelete) {
                throw new NotFoundException(MessageFormat.format("Volume with id {0} was not found", volumeId));
            }

            // Snapshots are read before locking and reused by the worker for deletion.
            List<Snapshot> snapshots = getSnapshots(volumeId);
            // No snapshot may have child volumes; a single clone under any snapshot blocks the
            // delete.
            boolean isSnapshotDeletingPossible = snapshots.stream().map(Snapshot::getId).map(this::getVolumes).allMatch(List::isEmpty);
            if (!isSnapshotDeletingPossible)
                throw new AccServerException(MessageFormat.format("The Volume ''{0}'' (id: {1}) has snapshots with another volumes", volumeToDelete.getName(), volumeId));

            Vdb vdb = getVolumeVdb(volumeId);
            // A VDB blocks the delete unless the volume is marked failed.
            if (Objects.nonNull(vdb) && !volumeToDelete.isFailed()) {
                throw new AccServerException(MessageFormat.format("Volume ''{0}'' (id: {1}) could not be deleted because it has active VDBs: ", volumeToDelete.getName(), volumeId));
            }
            if (!userPermissionsService.hasPermissionForVolume(authInfo, volumeId)) {
                throw new AccServerException("You do not have permission to delete Volume");
            }
            // The action check is skipped for a volume that is already locked; tryLock below
            // decides instead.
            if (validateVolActions && !lockManager.isLockedInternalRes(volumeToDelete.getId()))
                validateVolumeActionForUser(volumeToDelete, authInfo, VolumeActionEnum.DELETE, "delete volume");

            Set<LockActionEnum> lockActions = new HashSet<>();
            lockActions.add(LockActionEnum.DELETE);
            LockObject lockObject = new LockObject(new InternalResource(volumeId), null, lockActions);

            lockKey = settingsService.getNewId();
            if (!lockManager.tryLock(lockKey, lockObject, authInfo.getToken(), BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), null)) {
                throw new ResourceLockException(MessageFormat.format("The Volume ''{0}'' (id: {1}) is currently locked", volumeToDelete.getName(), volumeId));
            }
            // On the master side, a GI volume's mirroring send is aborted before the deletion
            // starts.
            if (isMasterMode() && VolumeType.valueOf(volumeToDelete.getType()).isGiVolume())
                mirroringService.triggerAbortSend(volumeId);

            String unlockKey = lockKey;
            // Effectively final copies for the worker and handler lambdas.
            Volume volumeToDeleteThreadCopy = volumeToDelete;

            Thread thread = new Thread(() -> {

                try {
                    SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volumeToDeleteThreadCopy.getParentId());
                    // The database is stopped only for non-DUPLICATE volumes whose parent is a
                    // source database without a mirror status; the lookup uses the volume's parent
                    // ID.
                    if (sourceDatabase != null && !volumeToDeleteThreadCopy.getType().equals(VolumeType.DUPLICATE.name()) && StringUtils.isBlank(sourceDatabase.getMirrorStatus())) {
                        Agent agent = sourceDatabase.getAgent();
                        agent.setProperties(getPropertiesForAgent(agent.getClass()));
                        String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                        // Source types without a case here fall through the switch, and no stop
                        // request is sent.
                        switch (SourceDatabaseType.valueOf(sourceDatabase.getType())) {
                            case MSSQL_GI_NATIVE_BACKUP:
                            case RDS_MSSQL_GI_BACKUP:
                            case AZURE_MSSQL_GI_BACKUP:
                                try {
                                    // The MSSQL stop uses the source database name when one is
                                    // set, and the SID otherwise. The request has needDrop set and
                                    // passes this volume's ID to clearBackupTablesForGi.
                                    String dbSid = StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid();
                                    MssqlStopDbRequest request = MssqlStopDbRequest.builder().databaseName(dbSid).instanceName(sourceDatabase.getInstanceName()).needDrop(true).clearBackupTablesForGi(volumeToDeleteThreadCopy.getId()).build();
                                    httpUtilsService.stopMsSqlDatabase(request, agent, agentAuthToken);
                                } catch (AccServerException e) {
                                    // Agent failures are rethrown and fail the whole delete before
                                    // storage is touched.
                                    logger.warn(e.getMessage());
                                    throw e;
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getStackTrace(e));
                                    throw new AccServerException(e.getMessage());
                                }
                                break;
                            case RDS_ORA_GI_RMAN:
                                try {
                                    // The main pool's IP on the source side is sent along with the
                                    // stop.
                                    String zfsIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);
                                    httpUtilsService.sendRdsOracleStopToGiAgent(agent, volumeToDeleteThreadCopy, sourceDatabase, agentAuthToken, zfsIp);
                                } catch (AccServerException e) {
                                    logger.warn(e.getMessage());
                                    throw e;
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getStackTrace(e));
                                    throw new AccServerException(e.getMessage());
                                }
                                break;
                            case MYSQL_GI_XTRA_BACKUP:
                            case RDS_MYSQL_GI:
                            case PG_GI_NATIVE_BACKUP:
                                try {
                                    String zfsIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);
                                    httpUtilsService.sendStopToGiAgent(agent, volumeToDeleteThreadCopy, sourceDatabase, agentAuthToken, zfsIp, false);
                                } catch (AccServerException e) {
                                    logger.warn(e.getMessage());
                                    throw e;
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getStackTrace(e));
                                    throw new AccServerException(e.getMessage());
                                }
                                break;
                        }
                    }

                    int tId;
                    // Volumes with an IQN lose their iSCSI target; outside cloud mode, the others
                    // lose their NFS share.
                    if (StringUtil.isNotBlank(volumeToDeleteThreadCopy.getIqn())) {

                        if (sourceDatabase != null && StringUtils.isNotBlank(sourceDatabase.getStorageType()) &&
                                StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                            // A DUPLICATE's target is found by its own IQN, and any other volume's
                            // by the source database's IQN. Only non-DUPLICATE volumes are
                            // unmounted on the GI agent first, and only when a target was found.
                            String volumeIqn = VolumeType.DUPLICATE.name().equals(volumeToDeleteThreadCopy.getType()) ?
                                    volumeToDeleteThreadCopy.getIqn() : sourceDatabase.getIqn();
                            tId = poolService.getTIdByIqn(volumeIqn, false);
                            if (tId > 0 && !VolumeType.DUPLICATE.name().equals(volumeToDeleteThreadCopy.getType())) {
                                String zfsIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);
                                Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
                                agent.setProperties(getPropertiesForAgent(agent.getClass()));
                                String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                                httpUtilsService.sendUnmountToGiAgent(agent, volumeToDeleteThreadCopy, sourceDatabase, giAgentAuthToken, zfsIp);
                            }
                        } else {
                            tId = poolService.getTIdByIqn(volumeToDeleteThreadCopy.getIqn(), false);
                        }
                        // A target ID of 0 or less means none was found, and nothing is removed.
                        if (tId > 0) {
                            poolService.deleteTargetIscsi(String.valueOf(tId));
                            // The iSCSI configuration is persisted right after the target is
                            // removed.
                            poolService.persistIscsiConfiguration();
                        }
                    } else if (!isCloudMode()) {
                        poolService.unshareVolume(volumeToDeleteThreadCopy.getSourcePath());
                    }
                    // Busy retry example: a dataset busy for 12 seconds is tried at about 0, 5, 10
                    // and 15 seconds and deleted on the fourth try. A dataset still busy after 180
                    // seconds fails the worker with the ObjectBusyException.
                    LocalDateTime volDeleteStartDate = LocalDateTime.now();
                    // retry while the dataset is busy, for up to 180 seconds
                    do {
                        try {
                            if (isCloudMode())
                                poolService.deleteVolumeRecursivelyInCloud(volumeId);
                            else
                                poolService.deleteVolume(volumeToDeleteThreadCopy.getSourcePath(), forceDeleteUnknownDependentClones);
                            break;
                        } catch (Exception ex) {
                            if (ex instanceof ObjectBusyException && volDeleteStartDate.plusSeconds(180).isAfter(LocalDateTime.now()))
                                Thread.sleep(5000);
                            else
                                throw ex;
                        }
                    } while (true);
                    // Outside cloud mode, each snapshot is deleted through deleteSnapshotSync
                    // after the volume storage. In cloud mode the recursive cloud deletion is the
                    // only storage call, and this loop does not run.
                    if (!isCloudMode())
                        for (Snapshot snapshot : snapshots) {
                            deleteSnapshotSync(snapshot, false, false);
                        }

                    if (Objects.nonNull(vdb)) {
                        volumeDao.deleteVdb(vdb.getId());
                    }

                    // Records are removed after the storage: the VDB, then the volume, then its
                    // log info.
                    deleteVolumeRecordFromDb(volumeId);

                    infoService.deleteObjectInfo(volumeId, InfoType.LOG_INFO);
                    String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volumeToDeleteThreadCopy);
                    // getVolumeTypeHumanReadable returns "VDB" for CLONE and for any type it does
                    // not list, so those volumes get their DB exporter removed.
                    if (volumeTypeHumanReadable.equals("VDB")) {
                        dockerService.deleteDbExporter(volumeId);
                    }
                    if (broadcastOnCompletion) {
                        lockManager.unLock(unlockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                                BroadcastMessage.Status.COMPLETE, volumeTypeHumanReadable + " has been deleted");
                    } else {
                        lockManager.unLock(unlockKey);
                    }

                    eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully removed",
                            volumeTypeHumanReadable, volumeToDeleteThreadCopy.getName()), EventSeverity.INFO, volumeTypeHumanReadable,
                            "Remove " + volumeTypeHumanReadable, volumeToDeleteThreadCopy.getName(), BroadcastMessage.Status.COMPLETE, authInfo));

                    //update History for volume deletion
                    updateCreateVolumeHistoryOnRemoval(volumeToDeleteThreadCopy, volumeTypeHumanReadable);

                    logger.info("{} '{}' was successfully deleted.", volumeTypeHumanReadable, volumeToDeleteThreadCopy.getName());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            // The message choice relies on the worker wrapping each failure in a RuntimeException,
            // so getCause is the original exception.
            thread.setUncaughtExceptionHandler((th, ex) -> {
                String exceptionMessage;
                // Snapshot errors that begin with "The Snapshot " are shown as they are. A
                // "dataset is busy" message not caused by ObjectBusyException gets the advice to
                // restart the NFS service, and anything else gets a generic text.
                if (ex.getCause() instanceof AccServerException && StringUtils.startsWith(ex.getCause().getMessage(), "The Snapshot ")) {
                    exceptionMessage = ex.getCause().getMessage();
                } else if (ex.getMessage().contains("dataset is busy") && !(ex.getCause() instanceof ObjectBusyException)) {
                    exceptionMessage = MessageFormat.format("The snapshot of ''{0}'' (ID: {1}) is currently locked. Use the System screen > Maintenance to restart the NFS service and then retry the operation.", volumeToDeleteThreadCopy.getName(), volumeToDeleteThreadCopy.getId());
                } else {
                    exceptionMessage = "Volume deletion has been failed";
                }
                logErrorAndUnlock(ex, unlockKey, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), exceptionMessage);

                String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volumeToDeleteThreadCopy);

                eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} {1} due to {2}",
                        volumeTypeHumanReadable, volumeToDeleteThreadCopy.getName(), ex.getMessage()), EventSeverity.ERROR,
                        volumeTypeHumanReadable, "Remove " + volumeTypeHumanReadable, volumeToDeleteThreadCopy.getName(), BroadcastMessage.Status.ERROR, authInfo));

                // Busy failures also refresh the pool tree with the busy message.
                if (ex.getCause() instanceof ObjectBusyException) {
                    broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.POOL, authInfo.getToken(),
                            Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                            mapper.createObjectNode().put("message", ex.getCause().getMessage()), BroadcastMessage.Status.ERROR));
                }
            });
            thread.start();
            return thread;

        } catch (Throwable e) {
            // lockKey is null for failures that happened before it was generated. The event names
            // the volume by ID when the volume was not found.
            logErrorAndUnlock(e, lockKey, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), null);

            String volumeTypeHumanReadable = volumeToDelete != null ? getVolumeTypeHumanReadable(volumeToDelete) : "Volume";
            String name = volumeToDelete != null ? volumeToDelete.getName() : "Volume ID " + volumeId;

            eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} {1} due to {2}",
                    volumeTypeHumanReadable, name, e.getMessage()), EventSeverity.ERROR, volumeTypeHumanReadable,
                    "Remove " + volumeTypeHumanReadable, name, BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    /**
     * Closes the open CREATE history entry of a removed volume by setting its end time to now, but
     * only for volumes labelled VDB and GI volumes. Other volumes, and volumes with no open entry,
     * are left alone.
     */
    private void updateCreateVolumeHistoryOnRemoval(Volume volume, String volumeTypeHumanReadable) {
        logger.debug("updateCreateVolumeHistoryOnRemoval volumeId = ''{}'', volumeTypeHumanReadable = ''{}''",
                volume.getId(), volumeTypeHumanReadable);
        if (!volumeTypeHumanReadable.equals("VDB") && !VolumeType.valueOf(volume.getType()).isGiVolume()) {
            logger.debug("Volume nor is VDB or GI, hence nothing to update in history");
        } else {
            ObjectHistory lastUncompletedObjectHistory = eventService.findLastUncompletedObjectHistoryBy(volume.getId(),
                    ObjectHistory.OperationType.CREATE.name());
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (lastUncompletedObjectHistory != null) {
                lastUncompletedObjectHistory.setEndTime(currentTimestamp);
                eventService.updateObjectHistory(lastUncompletedObjectHistory);
            }
        }
    }

    /**
     * A null total from the DAO is reported as 0.
     */
    public long getTotalGiVolumesSize() {
        Long totalSize = volumeDao.getTotalGiDbSizes();
        return totalSize == null ? 0 : totalSize;
    }

    /**
     * Clears the volume's notification message. Failures, including an unknown ID, are logged,
     * recorded as an ERROR event and rethrown.
     */
    public void removeVolumeNotification(String volumeId, AuthInfo authInfo) throws AccServerException {
        if (logger.isDebugEnabled())
            logger.debug("deleteVolume volumeId = ''{}'', userAuthToken = ''{}''", volumeId, authInfo.getToken());
        Volume volumeToUpdate = null;

        try {
            volumeToUpdate = getVolume(volumeId);
            if (null == volumeToUpdate) {
                throw new NotFoundException(MessageFormat.format("Volume with id {0} was not found", volumeId));
            }
            volumeToUpdate.setNotificationMsg(null);
            volumeDao.updateVolumeNotification(volumeToUpdate);
        } catch (Throwable e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            String volumeTypeHumanReadable = volumeToUpdate != null ? getVolumeTypeHumanReadable(volumeToUpdate) : "Volume";
            String name = volumeToUpdate != null ? volumeToUpdate.getName() : "Volume ID " + volumeId;

            eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} {1} notification due to {2}",
                    volumeTypeHumanReadable, name, e.getMessage()), EventSeverity.ERROR, volumeTypeHumanReadable,
                    "Remove notification for " + volumeTypeHumanReadable, name, BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    /**
     * Rolls back to the first snapshot in the order getSnapshots returns, with action validation
     * on. An empty list fails before any other check.
     */
    public void rollbackVolume(String volumeId, AuthInfo authInfo) throws AccServerException {
        logger.debug("rollbackVolume volumeId = ''{}'', userAuthToken = ''{}''", volumeId, authInfo.getToken());
        List<Snapshot> snapshots = getSnapshots(volumeId);
        if (Utils.isEmpty(snapshots)) {
            throw new AccServerException(MessageFormat.format("Selected Volume (id: {0}) does not have snapshots", volumeId));
        }
        rollbackVolumeToSnapshot(volumeId, snapshots.get(0).getId(), authInfo.getToken(), " to the first snapshot");
    }

    public void rollbackVolumeToSnapshot(String volumeId, String snapshotId, String userAuthToken, String messageSuffix) throws AccServerException {
        rollbackVolumeToSnapshot(volumeId, snapshotId, userAuthToken, messageSuffix, true);
    }

    /**
     * Restores a volume to one of its snapshots and deletes the records of the snapshots listed
     * after it. It refuses the MSSQL backup, PG native and DUPLICATE types, a volume running a
     * VDB, a snapshot that does not belong to the volume, later snapshots with child volumes, and
     * a masking run that is active or ended in error. In test mode, storage and agents are left
     * alone and only the records change.
     */
    public void rollbackVolumeToSnapshot(String volumeId, String snapshotId, String userAuthToken, String messageSuffix, boolean validateVolActions) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("rollbackVolumeToSnapshot volumeId = ''{}'', snapshotId = ''{}''", volumeId, snapshotId);
        }

        Volume volume = getVolume(volumeId);
        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("Volume with id: {0} was not found", volumeId));
        }

        // The type refusals come before the permission check.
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
            // AuthInfo is resolved only when validation runs.
            AuthInfo authInfo = authenticationService.getAuthInfo(userAuthToken);
            validateVolumeActionForUser(volume, authInfo, VolumeActionEnum.ROLLBACK, "rollback to snapshot");
        }

        // A failed volume with a VDB record may still be rolled back.
        if (!volume.isFailed() && Objects.nonNull(getVolumeVdb(volumeId))) {
            throw new AccServerException(MessageFormat.format("Can not rollback the volume ''{0}'' (id: {1}) because it currently started as VDB", volume.getName(), volumeId));
        }

        List<Snapshot> snapshots = getSnapshots(volumeId);
        if (Utils.isEmpty(snapshots)) {
            throw new AccServerException(MessageFormat.format("Volume ''{0}'' (id: {1}) does not have snapshots", volume.getName(), volumeId));
        }

        boolean isHasSnapshot = false;
        for (Snapshot snapshot : snapshots) {
            if (snapshot.getId().equals(snapshotId)) {
                isHasSnapshot = true;
                break;
            }
        }

        if (!isHasSnapshot) {
            throw new NotFoundException(MessageFormat.format("Volume ''{0}'' (id: {1}) does not have the snapshot with id: ''{2}''", volume.getName(), volumeId, snapshotId));
        }

        //get snapshots that going to be deleted
        List<Snapshot> snapshotsAfterSelected = new ArrayList<>(snapshots.size());
        // Everything after the selected snapshot, in list order, counts as later. For [s1, s2,
        // s3], choosing s2 removes s3, and choosing s3 removes nothing.
        boolean isAfter = false;
        for (Snapshot snapshot : snapshots) {
            if (isAfter) {
                snapshotsAfterSelected.add(snapshot);
            }

            if (snapshot.getId().equals(snapshotId)) {
                isAfter = true;
            }
        }

        //Check that's possible to delete this snapshots
        //If there are some nested clones in the snapshots we can not delete it
        for (Snapshot snapshot : snapshotsAfterSelected) {
            List<Volume> nestedClones = getVolumes(snapshot.getId());
            if (!nestedClones.isEmpty()) {
                throw new AccServerException(MessageFormat.format("Can not rollback the volume ''{0}'' (id: {1}) because it has nested volumes.", volume.getName(), volumeId));
            }
        }

        //Check that masking process is in progress for this volume
        Vdb vdb = getVolumeVdb(volume.getId());
        // Same masking rule as snapshot creation: an active SCANNING or MASKING phase, or an ERROR
        // result, blocks the rollback.
        if (Objects.nonNull(vdb)) {
            MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdb.getId());
            if (Objects.nonNull(maskingProcess)) {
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

        // testMode skips every storage and agent step below.
        if (!configuration.testMode) {

            // If volume was Live GI, need to stop live database before rollback
            if (volume.getType().equals(VolumeType.GI_LIVE.name())) {

                // The stop runs before the try, so a failed stop aborts the rollback with nothing
                // restarted.
                stopLiveGiDatabaseBeforeRollback(volume);
            }

            try {
                poolService.rollbackSnapshot(snapshotToRollback.getSourcePath());

                // Share the volume again only for non-iSCSI, non-cloud setups
                if (StringUtils.isBlank(volume.getIqn()) && !isCloudMode()) {
                    if (vdb != null) {
                        // A volume with a VDB is shared to the VDB's target host, and otherwise to
                        // the source host; the mode and owner are then set again.
                        poolService.shareVolume(volume.getSourcePath(), volume.getType(),
                                Sets.of(daoAgentService.getTargetHost(vdb.getDstDbHomeId())));
                    } else {
                        poolService.shareVolume(volume.getSourcePath(), volume.getType(),
                                Sets.of(daoAgentService.getSourceHost(volume)));
                    }
                    poolService.changeVolumeMode(volume.getSourcePath());
                    poolService.changeVolumeOwner(volume.getSourcePath());
                }
            } finally {
                // If volume was Live GI, need to start live database after rollback
                if (volume.getType().equals(VolumeType.GI_LIVE.name())) {

                    // Because this is in finally, the live database is started even when the
                    // rollback or the reshare failed. startLiveGiDatabaseAfterRollback only logs
                    // its own errors.
                    startLiveGiDatabaseAfterRollback(volume);
                }
            }
        }
        // The volume takes the masked flag of the snapshot it now matches.
        volume.setMasked(snapshotToRollback.isMasked());
        volumeDao.updateVolume(volume);
        // Only the records of the later snapshots are deleted here.
        snapshotsAfterSelected.stream().filter(snapshot -> !snapshot.getId().equals(snapshotId)).forEach(snapshot -> this.deleteSnapshotRecordFromDb(snapshot.getId()));
        // messageSuffix is appended to "Volume has been recovered"; rollbackVolume, for example,
        // passes " to the first snapshot".
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                mapper.createObjectNode().put("message", "Volume has been recovered" + messageSuffix), BroadcastMessage.Status.COMPLETE));
    }

    /**
     * Walks up from a volume to its parent snapshot and that snapshot's volume until it reaches
     * one of the listed GI types or DUPLICATE, then returns that volume's parent, the source
     * database ID. For CLONE c2 under snapshot s2 of CLONE c1, under snapshot s1 of GI_RMAN g, the
     * result is g's parent. A missing volume or snapshot on the way gives NotFoundException.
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
     * Logs the stack trace and, when a lock key is given, releases that lock with ERROR status,
     * the given commands and the message.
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
        // Returns the DAO's list of volumes unchanged.
        List<Volume> allVolumes = volumeDao.getAllVolumes();
        if (logger.isTraceEnabled()) {
            logger.trace("got all volumes from db: {}", allVolumes);
        }

        return allVolumes;
    }

    /**
     * Direct children of a parent, which may be a source database or a snapshot.
     */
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
     * Returns the first child of the source database whose type contains "GI_" or "_GI", such as
     * GI_LIVE or RDS_MYSQL_GI; CLONE and DUPLICATE do not match. Returns null when none does.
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

    /**
     * Null when the volume runs no VDB; many checks in this class treat non-null as "running".
     */
    public Vdb getVolumeVdb(String volumeId) {
        logger.debug("getVolumeVdb");

        logger.trace("get vdb from db: volumeId = ''{}''", volumeId);
        Vdb vdb = volumeDao.getVolumeVdb(volumeId);
        logger.trace("got vdb from db: {}", vdb);
        return vdb;
    }

    /**
     * Lists a volume's advanced parameters. Every template name for the VDB type is included with
     * an empty default, except filesystemio_options, which defaults to SETALL in any letter case.
     * Stored values are then laid over them, and stored parameters without a template are added as
     * they are. The map is built by Collectors.toMap, so no order is promised, and a repeated
     * template name would make toMap throw IllegalStateException.
     */
    public List<VolumeAdvancedParameter> getAdvancedParameters(String volumeId, VdbType vdbType) {
        logger.debug("getAdvancedParameters volumeId = ''{}''", volumeId);

        // Build entries for all predefined parameters
        // and merge the volume's stored parameters over them
        List<String> allAdvancedParamTemplates = advancedParamsService.getAllAdvancedParamTemplates(vdbType);
        List<VolumeAdvancedParameter> params = advancedParamsService.getVolumeAdvancedParameters(volumeId);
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
     * Asks an agent for the database's current time. With a VDB, the request goes to the
     * destination agent with the home's data plus the VDB's port and SID; otherwise it goes to the
     * source agent with the source database's data. A CLONE with no VDB gets the local time
     * without a request, and any failure also falls back to the local time.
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
                objectNode.put("dbPort", vdb.getDbPort());
                objectNode.put("dbSid", vdb.getDbSid());
            } else {
                if (VolumeType.CLONE.name().equals(parentVolume.getType())) {
                    return new Timestamp(System.currentTimeMillis());
                }

                SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(parentVolume.getParentId());
                agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
                objectNode = mapper.valueToTree(sourceDatabase);
            }

            agent.setProperties(getPropertiesForAgent(agent.getClass()));
            String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
            dbTimestamp = httpUtilsService.sendDBTimestampRequestToAgent(agent, objectNode, agentAuthToken);
        } catch (Exception e) {
            logger.error("Unexpected error during DB timestamp retrieving for {}: {}", parentVolume.getId(), parentVolume.getName());
            dbTimestamp = new Timestamp(System.currentTimeMillis());
        }
        return dbTimestamp;
    }

    /**
     * Asks the agent for the size and stores it with an error description cut to
     * ERROR_DESCRIPTION_MAX_LENGTH. A failed DAO update is logged and not thrown.
     */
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
            if (errorDescription != null && errorDescription.length() > ERROR_DESCRIPTION_MAX_LENGTH) {
                errorDescription = volumeDbSize.getErrorDescription().substring(0, ERROR_DESCRIPTION_MAX_LENGTH);
            }
            volumeDao.updateVolumeWithDbSize(volumeId, volumeDbSize.getDbSize(), errorDescription);
            if (logger.isTraceEnabled()) {
                logger.trace("Volume has been updated");
            }
        } catch (Exception e) {
            logger.error("Volume ''{}'' update with db size has been failed due to error", volumeId, e);
        }
    }

    /**
     * Runs the DB scan of a snapshot when it is eligible: fetches metadata from an agent, writes
     * it to DbScan/<snapshotId>.json, and records SUCCESS or FAILED through the DAO. Errors are
     * reported as an ERROR event and a FAIL broadcast instead of being thrown, with the error text
     * cut to ERROR_DESCRIPTION_MAX_LENGTH.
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
        // Event component label: "VDB" when a VDB was queried, "TDE" otherwise.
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
                // Rethrown so that the outer catch records FAILED; a write failure is therefore
                // logged twice.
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
            // A null message stays null, and a 3500-character message keeps its first 3000
            // characters.
            dbScanErrorDescription = errorMessage == null || errorMessage.length() <= ERROR_DESCRIPTION_MAX_LENGTH ? errorMessage : errorMessage.substring(0, ERROR_DESCRIPTION_MAX_LENGTH);
        }

        // Written for eligible snapshots whether or not the scan worked.
        volumeDao.updateSnapshotWithDbScanResults(snapshotId, resultType.name(), dbScanErrorDescription);
    }

    /**
     * Reads the JSON written by writeDbDefinitionsToFile from DbScan under the working directory.
     * A missing file gives FileNotFoundException with the absolute path.
     */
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

    /**
     * Writes to DbScan/<snapshotId>.json under the working directory, creating the directory
     * first. mapper.writeValue replaces an existing file.
     */
    private void writeDbDefinitionsToFile(List<DbDefinition> dbDefinitions, String snapshotId) throws IOException {
        // Directory path to store serialized JSON files
        String rootDir = new File(".").getCanonicalPath();
        Path outputPath = Paths.get(rootDir, "DbScan", snapshotId + ".json");

        File outputFile = outputPath.toFile();

        File parentDir = outputFile.getParentFile();
        if (!parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (!created) {
                throw new IOException("Failed to create directory: " + parentDir.getAbsolutePath());
            }
        }

        mapper.writeValue(outputFile, dbDefinitions);
    }

	/**
	 * Stores the PITR init timestamp of the parent's source database, read from
	 * "<archiveSource>/pitr_arch/pitr_init.timestamp". This happens only when the file exists and
	 * holds text in the "yyyy-MM-dd HH:mm:ss XXX" form, which ends with an offset such as +02:00.
	 * Missing parameters or a missing file change nothing, and errors are logged.
	 */
	private void updatePitrParametersIfNeed(Volume parentVolume) {
		String sourceDatabaseId = parentVolume.getParentId();
		SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
		if (null == sourceDatabase || null == sourceDatabase.getOraclePitrParameters()) {
			return;
		}
		// The archive source is joined with plain string concatenation.
		Path pitrInitTimestampPath = Paths.get(sourceDatabase.getOraclePitrParameters().getArchiveSource() +
				"/pitr_arch" +
				"/pitr_init.timestamp");
		if (Files.exists(pitrInitTimestampPath)) {
			try {
				String pitrInitTimestampContent = FileUtils.readFileToString(pitrInitTimestampPath.toFile(), StandardCharsets.UTF_8);
				if (StringUtil.isNotBlank(pitrInitTimestampContent)) {
					DateTimeFormatter giPitrInitTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX");
					// The parse only validates the format; the trimmed text is what gets stored.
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

	/**
	 * Inserts a snapshot record; no storage is touched.
	 */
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
	
	/**
	 * Rejects a name that getSnapshotByParentIdAndName finds on another snapshot of the same
	 * parent.
	 */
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
	
	/**
	 * Rejects a name that clashes under the same parent, either with an existing volume record or
	 * with a volume being created there (runningVolumes). For a CLONE it also checks the children
	 * of every snapshot of the same source volume, so clones of one volume need distinct names
	 * across its snapshots: with clone "x" under s1, a new "x" under s2 is refused.
	 */
	private void validateVolumeName(Volume volumeToCheck) throws AccServerException {
		logger.debug("validateVolumeName parentId = ''{}'', snapshotName = ''{}''", volumeToCheck.getParentId(), 
				volumeToCheck.getName());
		Volume volume = getVolumeByParentIdAndName(volumeToCheck.getParentId(), volumeToCheck.getName());
		boolean volumeWithSameNameCurrentlyRunning = volumeToCheck.getName().equals(runningVolumes.get(volumeToCheck.getParentId()));
		Volume parentVolume = getVolume(volumeToCheck.getParentId());
		// Quoted parent name for the message. It is empty when the parent ID is not a volume, as
		// for a clone whose parent is a snapshot.
		String parentName = null == parentVolume ? "" : "'" + parentVolume.getName() +  "'";
		// The message names the existing record's type, or "Clone" when only the in-progress entry
		// matched.
		if (null != volume || volumeWithSameNameCurrentlyRunning) {
			AccServerException e = new AccServerException(MessageFormat.format
					("{2} with the same name ''{0}'' already exists for this parent {1}",
							volumeToCheck.getName(), parentName, null == volume ? "Clone" : volume.getType()));
			logger.warn(e.getMessage());
			throw e;
		}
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
	
	/**
	 * Returns the snapshot when it exists and holds no DELETE lock and, outside silent mode, has
	 * no child volumes. A snapshot whose parent is a DUPLICATE that has snapshots is refused.
	 */
	private Snapshot validateSnapshotForDeletion(String snapshotId, boolean isSilent) throws AccServerException {
		logger.debug("validateSnapshotForDeletion snapshotId = ''{}''", snapshotId);
		Snapshot snapshotToDelete = getSnapshot(snapshotId);
		if (null == snapshotToDelete) {
			throw new NotFoundException(
					MessageFormat.format("Snapshot with ID ''{0}'' was not found", snapshotId));
		}
		Set<LockActionEnum> lockActions = new HashSet<>();
		lockActions.add(LockActionEnum.DELETE);
		if (lockManager.isLocked(new LockObject(new InternalResource(snapshotToDelete.getId()), null, lockActions))) {
			throw new AccServerException(MessageFormat.format("The Snapshot ''{0}'' (id: {1}) is currently locked",
					snapshotToDelete.getName(), snapshotToDelete.getId()));
		}
		Volume volume = getVolume(snapshotToDelete.getParentId());
		if(volume.getType().equals(VolumeType.DUPLICATE.name()) && !Utils.isEmpty(getSnapshots(volume.getId()))){
			throw new AccServerException("Can not delete duplicate\u2019s snapshot.");
		}
		if (!isSilent) {
			List<Volume> volumes = getVolumes(snapshotToDelete.getId());
			if (!Utils.isEmpty(volumes)) {
				throw new AccServerException(MessageFormat.format("Snapshot ''{0}'' (id:{1}) could not be deleted because it has nested volumes", 
						snapshotToDelete.getName(), snapshotToDelete.getId()));
			}
		}
		return snapshotToDelete;
	}

	/**
	 * Delegates the NFS server reset to ZfsUtilsService and records a SYSTEM event. Failures
	 * propagate, and then no event is written.
	 */
	public void resetNfsServer() throws IOException, InterruptedException {
		zfsUtilsService.resetNfsServer();
		eventService.createEvent(new Event("reset Nfs server has been executed", EventSeverity.INFO, ComponentType.SERVICE,
				EventAction.SYNCHRONIZATION, "---", "---", EventAction.SYNCHRONIZATION.name(), "SYSTEM"));
	}

	/**
	 * Stops the Live GI database before rollback.
	 * 
	 * @param volume The Live GI volume being rolled back
	 * @throws AccServerException if the database cannot be stopped
	 */
	private void stopLiveGiDatabaseBeforeRollback(Volume volume) throws AccServerException {
		logger.info("stopLiveGiDatabaseBeforeRollback for Live GI volume: {}", volume.getId());

		// A missing source database fails the stop, unlike the start after rollback, which only
		// logs.
		SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volume.getParentId());
		if (sourceDatabase == null) {
			throw new AccServerException(
					MessageFormat.format("Cannot stop Live GI database: source database not found for volume {0}",
							volume.getId()));
		}

		Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
		agent.setProperties(getPropertiesForAgent(agent.getClass()));
		String authToken = httpUtilsService.getAuthTokenForAgent(agent);

		SourceDatabaseType dbType = SourceDatabaseType.valueOf(sourceDatabase.getType());

		try {
			// Only the live source types are stopped; any other type is a logged no-op. Failures,
			// agent errors included, are wrapped into one AccServerException naming the SID.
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
			// A missing source database is only logged, so the rollback still completes.
			if (sourceDatabase == null) {
				logger.error("Cannot start Live GI database after rollback: source database not found for volume {}",
						volume.getId());
				return;
			}

			Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
			agent.setProperties(getPropertiesForAgent(agent.getClass()));
			String authToken = httpUtilsService.getAuthTokenForAgent(agent);

			SourceDatabaseType dbType = SourceDatabaseType.valueOf(sourceDatabase.getType());

			// Counterpart of the stop switch: the same three types are started, and others are
			// left alone.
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
	 * Resolves the source agent, loads its properties, fetches a token and sends the phase.
	 * Exceptions propagate, so inside createSnapshotAsync a failed BEGIN aborts the snapshot.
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
	 * Does not throw for exceptions. A missing source database or agent, or any other exception,
	 * yields a result carrying ALLOWED and a message, except DbSizeThrirdPartyLibException, which
	 * yields FORBIDDEN. On success the agent's answer fills the slot that otherwise carries the
	 * sanction value.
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
	 * Requests schema metadata from the VDB's destination agent when a VDB is given, and from the
	 * source agent otherwise. A missing agent raises AccServerException, and every failure is
	 * logged with the home ID or source database ID and rethrown.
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
	 * Best effort: a missing destination home returns silently, and any error is only logged, so
	 * snapshot creation goes on.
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
	 * Human-readable label used in messages and events. "VDB" is the fallback, so CLONE and any
	 * type not matched here, GI_RAC included, are called "VDB". For example, GI_RMAN_STANDBY gives
	 * "Golden Image" and DUPLICATE gives "Duplicate".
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

	private void validateSnapshotActionForUser(Snapshot snapshot, AuthInfo authInfo, SnapshotActionEnum snapshotAction, String message) {
		SnapshotActionKey actionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
		List<SnapshotActionEnum> snapshotActions = lvmPermissionHelper.getSnapshotActionsByKey(actionKey);
		if (!snapshotActions.contains(snapshotAction)) {
			throw new AccServerException("You don't have permission for " + message);
		}
	}

	private void validateVolumeActionForUser(Volume volume, AuthInfo authInfo, VolumeActionEnum volumeAction, String message) {
		VolumeActionKey actionKey = getActionKeyByUserAndVolume(volume, authInfo);
		List<VolumeActionEnum> volumeActions = lvmPermissionHelper.getVolumeActions(actionKey);
		if (!volumeActions.contains(volumeAction)) {
			throw new AccServerException("You don't have permission for " + message);
		}
	}

	public void validateVolumeActionForUser(String volumeId, String authToken, VolumeActionEnum volumeAction, String message) {
		validateVolumeActionForUser(getVolume(volumeId), authenticationService.getAuthInfo(authToken), volumeAction, message);
	}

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
		return getVolumes(srcDatabaseId).stream()
				.anyMatch(v->VolumeType.valueOf(v.getType()).isGiVolume());
	}

	public boolean isGiCreating(String srcDatabaseId){
		return runningVolumes.containsKey(srcDatabaseId);
	}

}
