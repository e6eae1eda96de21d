package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.SnapshotMirrorType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import com.google.inject.Inject;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

  public enum BackupPhase {
    BEGIN("begin"),
    END("end");

    String label;

    BackupPhase(String label) {
      this.label = label;
    }
  }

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
    // Gives MaskingService a back-reference to this service; skipped when no masking service is
    // injected.
    if (this.maskingService != null) {
      this.maskingService.setLvmService(this);
    }
    this.dockerService = dockerService;
    this.awsFsxService = awsFsxService;
    logger.debug("{} created", getClass().getSimpleName());

    // Counted at construction, so active VDBs found at startup are logged and, when
    // stopVdbsOnRestart is set, all VDB records are deleted.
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
    private static final DateTimeFormatter SNAPSHOT_FILE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneOffset.UTC);
    private static final int ERROR_DESCRIPTIOON_MAX_LENGTH = 3000;
    private final int MAX_DESCRIPTION_LENGTH = 255;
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
    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();
    /**
     * Snapshot ID mapped to the DELETE lock key held for the latest mirrored snapshot of its
     * parent.
     */
    private final ConcurrentHashMap<String, String> mirroredSnapshotLockKeys = new ConcurrentHashMap<>();

  public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken)
      throws AccServerException, ResourceLockException {
    return createSnapshot(snapshot, userAuthToken, true);
  }

  public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken, boolean validateVolActions)
      throws AccServerException, ResourceLockException {
    return createSnapshotAsync(snapshot, userAuthToken, false, validateVolActions);
  }

  /**
   * Takes no lock of its own. createSnapshotAsync calls it from the worker thread while the parent
   * volume lock is held.
   */
  public Snapshot createSnapshotSync(Snapshot snapshot) throws AccServerException {
    logger.debug("createSnapshotSync {}", snapshot);
    Volume parentVolume = getVolume(snapshot.getParentId());
    String snapshotPath = isCloudMode()
        ? poolService.createSnapshotInCloud(parentVolume.getId(), snapshot.getId())
        : poolService.createSnapshot(parentVolume.getSourcePath(), snapshot.getId());
    snapshot.setSourcePath(snapshotPath);
    snapshot.setMasked(parentVolume.isMasked());

    if (isCloudMode()) {
      snapshot.setId(getSnapshotIdFromResourceArn(snapshotPath));
    }

    addSnapshotRecordToDb(snapshot);
    return snapshot;
  }

  /**
   * Takes the text after the last '/', e.g. "a/b/snap-1" gives "snap-1". With no '/', lastIndexOf
   * returns -1, so the whole string is returned.
   */
  private String getSnapshotIdFromResourceArn(String resourceArn) {
    return resourceArn.substring(resourceArn.lastIndexOf("/") + 1);
  }

  public AsyncInfo createSnapshotAsync(Snapshot snapshot, String userAuthToken,
      Boolean isSilentMode, boolean validateVolActions)
      throws AccServerException, ResourceLockException {
    logger.debug("createSnapshotAsync {}, isSilentMode = {}", snapshot, isSilentMode);

    checkMainFsxPoolIsDropped(awsFsxService);

    // userAuthToken is the raw token; the Bearer prefix is added here.
    AuthInfo authInfo = authenticationService.getUserAuthInfo("Bearer " + userAuthToken);
    String lockKey = null;
    Thread thread;
    try {
      // New snapshots must arrive without an ID; one is assigned after the checks and the lock.
      if (!Utils.isEmpty(snapshot.getId())) {
        throw new IllegalArgumentException("ID should be empty for new entity creation");
      }

      validateSnapshotName(snapshot.getParentId(), snapshot.getName());

      Volume parentVolume = getVolume(snapshot.getParentId());
      if (null == parentVolume) {
        throw new NotFoundException(MessageFormat
            .format("The parent volume for the snapshot with ID ''{0}'' was not found",
                snapshot.getId()));
      }
      // Duplicates can never be snapshotted.
      if (parentVolume.getType().equals(VolumeType.DUPLICATE.name())) {
        throw new AccServerException("Can not take a snapshot from Duplicate");
      }
      if (parentVolume.isFailed()) {
        logger.warn("Creating snapshot, although previous start of VDB has failed. The snapshot may be not usable");
      }

      boolean isParentVolumeMsSqlGiNativeBackup =
          parentVolume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
              || parentVolume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name());

      // Built once and thrown both by the early isLocked check and by a failed tryLock.
      ResourceLockException parentVolumeLockException = new ResourceLockException(
          MessageFormat.format(
              "Can not take Snapshot. The parent Volume ''{0}'' (id: {1}) is currently locked",
              parentVolume.getName(), parentVolume.getId()));

      Set<LockActionEnum> parentVolumeLockActions = new HashSet<>();
      parentVolumeLockActions.add(LockActionEnum.TAKE_SNAPSHOT);
      LockObject parentVolumelockObject = new LockObject(new InternalResource(parentVolume.getId()),
          null, parentVolumeLockActions);

      // MSSQL native-backup GIs skip the early TAKE_SNAPSHOT check and refuse only while an
      // UPDATE_SRC_DB lock is held. The tryLock further down still applies to them.
      if (isParentVolumeMsSqlGiNativeBackup) {
        Set<LockActionEnum> autoSyncLockActions = new HashSet<>();
        autoSyncLockActions.add(LockActionEnum.UPDATE_SRC_DB);
        LockObject autoSyncLockObject = new LockObject(
            new InternalResource(parentVolume.getId()), null, autoSyncLockActions);
        if (lockManager.isLocked(autoSyncLockObject)) {
          throw new ResourceLockException(
              "GI is locked by auto sync process, try to create a snapshot later");
        }
      } else if (lockManager.isLocked(parentVolumelockObject)) {
        throw parentVolumeLockException;
      }

      VolumeActionEnum action = VolumeActionEnum.TAKE_SNAPSHOT;
      String message = "create Snapshot";
      // A first snapshot on a live or MSSQL native-backup GI counts as activation. MSSQL
      // native-backup GIs qualify whatever the name is; live GIs qualify only if the name starts
      // with "activating snapshot".
      if ((parentVolume.getType().equals(VolumeType.GI_LIVE.name())
          || isParentVolumeMsSqlGiNativeBackup)
          && Utils.isEmpty(getSnapshots(parentVolume.getId()))
          && (snapshot.getName().startsWith("activating snapshot")
          || isParentVolumeMsSqlGiNativeBackup)) {
        action = VolumeActionEnum.ACTIVATE_LIVE_GI;
        message = "activate Live GI";
      }

      AccServerException validateVolActionException = null;
      if (validateVolActions) {
        try {
          validateVolumeActionForUser(snapshot.getParentId(), authInfo.getToken(), action, message);
        } catch (AccServerException ex) {
          validateVolActionException = ex;
        }
      }

      // The lock is taken before a failed permission check is rethrown, so a locked volume reports
      // the lock error even to a user who also lacks permission. Any failure from here on reaches
      // the outer catch with lockKey set, which releases the lock.
      lockKey = settingsService.getNewId();
      if (!lockManager.tryLock(lockKey, parentVolumelockObject)) {
        throw parentVolumeLockException;
      }

      if (Objects.nonNull(validateVolActionException)) {
        throw validateVolActionException;
      }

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

      // tryLock above checked only TAKE_SNAPSHOT. DELETE is added to the same set only after the
      // lock is held.
      parentVolumelockObject.getLockActions().add(LockActionEnum.DELETE);

      snapshot.setId(settingsService.getNewId());
      if (null == snapshot.getCreatedAt()) {
        snapshot.setCreatedAt(new Timestamp(System.currentTimeMillis()));
      }
      // Keeps at most 255 characters. A 300-character description loses its last 45.
      if (snapshot.getDescription().length() > MAX_DESCRIPTION_LENGTH) {
        snapshot.setDescription(snapshot.getDescription().substring(0, MAX_DESCRIPTION_LENGTH));
      }
      snapshot.setMasked(parentVolume.isMasked());

      // Effectively final copy of lockKey for the lambdas, since lockKey itself is reassigned.
      String unlockKey = lockKey;
      thread = new Thread(() -> {
        try {
          boolean isVdbUp = null != vdb;
          SourceDatabase sourceDatabase = isVdbUp
              ? daoAgentService.getSourceDatabase(volumeDao.getTopVolume(vdb.getVolumeId()).getParentId())
              : daoAgentService.getSourceDatabase(volumeDao.getTopVolume(parentVolume.getId()).getParentId());

          // BEGIN is sent before the snapshot and END after it, so the database is in backup mode
          // while the pool snapshot is taken. A running VDB takes precedence over the GI agent.
          if (isVdbUp) {
            sendBackupCommandToDstAgent(vdb, sourceDatabase, BackupPhase.BEGIN);
          } else if (parentVolume.getType().equals(VolumeType.GI_LIVE.name())
              || parentVolume.getType().equals(VolumeType.RDS_MYSQL_GI.name())
              || isParentVolumeMsSqlGiNativeBackup) {
            sendBackupCommandToGiAgent(parentVolume.getId(), sourceDatabase, BackupPhase.BEGIN);
          }

          Timestamp timestamp = getDbTimestamp(vdb, parentVolume);
          snapshot.setCreatedAtDbTimestamp(timestamp);

          // When no VDB existed at the start, it is looked up again for the scan and the metadata
          // update.
          Vdb effectiveVdb = vdb != null ? vdb : getVolumeVdb(parentVolume.getId());
          // Runs before createSnapshotSync, so any IN_PROGRESS status is already on the snapshot
          // object when its record is added.
          markDbScanAsStarted(sourceDatabase, snapshot, parentVolume, effectiveVdb, authInfo);

          createSnapshotSync(snapshot);
          if (isVdbUp) {
            sendBackupCommandToDstAgent(vdb, sourceDatabase, BackupPhase.END);
          } else if (parentVolume.getType().equals(VolumeType.GI_LIVE.name())
              || parentVolume.getType().equals(VolumeType.RDS_MYSQL_GI.name())
              || isParentVolumeMsSqlGiNativeBackup) {
            sendBackupCommandToGiAgent(parentVolume.getId(), sourceDatabase, BackupPhase.END);
          }
          updateSnapshotWithDbMetadata(snapshot.getId(), snapshot.getName(), parentVolume,
              sourceDatabase, effectiveVdb, authInfo);

          parentVolume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
          updateVolumeRecordInDb(parentVolume);
          // Azure MSSQL GI backups skip the DB size update.
          if (!parentVolume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
            updateVolumeWithDbSize(parentVolume.getParentId(), parentVolume.getId());
          }

          // PITR parameters are refreshed for RMAN GIs, and for RMAN standby GIs only outside
          // cloud mode.
          if (parentVolume.getType().equals(VolumeType.GI_RMAN.name()) || (
              parentVolume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) && !isCloudMode())) {
            updatePitrParametersIfNeed(parentVolume);
          }

          eventService.checkLicenseAndBroadcastEvent(broadcastManager, authInfo);

          lockManager.unLock(unlockKey, userAuthToken, BroadcastMessage.Topic.LVM,
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              BroadcastMessage.Status.COMPLETE,
              isSilentMode ? null : "Snapshot has been created.");

          // Runs after the unlock, and only for GI volumes whose source database has a mirror
          // status.
          if (VolumeType.valueOf(parentVolume.getType()).isGiVolume() && sourceDatabase != null && sourceDatabase.getMirrorStatus() != null) {
            mirroringService.triggerIncrementalSend(parentVolume.getId());
          }
        } catch (Exception e) {
          // The rethrow below reaches the uncaught handler set after this block. A failure in the
          // worker therefore calls logErrorAndUnlock twice: once here with INFO and the bare
          // message, and once there with REFRESH_TREE and the stack trace.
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
      // ARN. Joining here makes the snapshot_id returned below that final ID. In other modes the
      // ID from settingsService is returned while the worker may still be running.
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
      logErrorAndUnlock(e, lockKey, userAuthToken, Collections.singletonList(BroadcastMessage.Command.INFO),
          null);
      throw e;
    }

    return new AsyncInfo(mapper.createObjectNode().put("snapshot_id", snapshot.getId()), thread);
  }

  public String createMirrorSnapshot(Snapshot snapshot, long dbSize, String userAuthToken)
          throws AccServerException, ResourceLockException {
    if (!isMirrorMode() || StringUtils.isBlank(snapshot.getMirrorStatus())) {
      throw new IllegalArgumentException(
              "Create Mirror Snapshot is allowed to use only at Mirror side and only for snapshots with non-empty mirrorStatus");
    }

    // Any incoming ID is overwritten, unlike createSnapshotAsync, which rejects a non-empty ID.
    snapshot.setId(settingsService.getNewId());

    validateSnapshotName(snapshot.getParentId(), snapshot.getName());

    Volume parentVolume = getVolume(snapshot.getParentId());
    if (null == parentVolume) {
      throw new NotFoundException(MessageFormat
              .format("The parent volume for the snapshot with ID ''{0}'' was not found",
                      snapshot.getId()));
    }

    if (null == snapshot.getCreatedAt()) {
      snapshot.setCreatedAt(new Timestamp(System.currentTimeMillis()));
    }

    if (snapshot.getDescription().length() > MAX_DESCRIPTION_LENGTH) {
      snapshot.setDescription(snapshot.getDescription().substring(0, MAX_DESCRIPTION_LENGTH));
    }

    snapshot.setMasked(parentVolume.isMasked());

    try {
      snapshot.setCreatedAtDbTimestamp(new Timestamp(System.currentTimeMillis()));
      addSnapshotRecordToDb(snapshot);

      parentVolume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
      updateVolumeRecordInDb(parentVolume);
      // A size of zero or less leaves the stored DB size unchanged.
      if (dbSize > 0) {
        parentVolume.setDbSize(dbSize);
        volumeDao.updateVolumeWithDbSize(parentVolume.getId(), dbSize, "");
      }

      // Demotes every other snapshot of this parent marked LATEST_SUCCESSFUL_MIRRORED to MIRRORED
      // and releases its DELETE lock. After this loop the new snapshot is the only one under the
      // parent carrying that status and lock.
      List<Snapshot> siblings = volumeDao.getSnapshotsByParentId(snapshot.getParentId());
      for (Snapshot s : siblings) {
        if (!s.getId().equals(snapshot.getId()) && SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name().equals(s.getMirrorStatus())) {
          String oldLockKey = mirroredSnapshotLockKeys.remove(s.getId());
          if (oldLockKey != null) {
            lockManager.unLock(oldLockKey);
            logger.debug("Unlocked previous LATEST_SUCCESSFUL_MIRRORED snapshot {} (key={})", s.getId(), oldLockKey);
          }
          volumeDao.updateSnapshotMirrorStatus(s.getId(), SnapshotMirrorType.MIRRORED.name());
        }
      }
      volumeDao.updateSnapshotMirrorStatus(snapshot.getId(), SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name());

      // The newest mirrored snapshot is locked against DELETE. Its key is kept only in memory in
      // mirroredSnapshotLockKeys, so a later call can release it.
      String anchorLockKey = MirroringService.generateMirrorLockKey(snapshot);
      Set<LockActionEnum> lockActions = new HashSet<>();
      lockActions.add(LockActionEnum.DELETE);
      lockManager.lock(anchorLockKey,
              new LockObject(new InternalResource(snapshot.getId()), null, lockActions));
      mirroredSnapshotLockKeys.put(snapshot.getId(), anchorLockKey);
      logger.debug("Locked new LATEST_SUCCESSFUL_MIRRORED snapshot {} (key={})", snapshot.getId(), anchorLockKey);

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
      broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken,
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              mapper.createObjectNode().put("message",
                      MessageFormat.format("Mirror Snapshot creation failed: {0}", ExceptionUtils.getStackTrace(ex))),
              BroadcastMessage.Status.COMPLETE));
      eventService.createEvent(
              new Event(MessageFormat.format("Mirror Snapshot creation failed: {0}", ex.getMessage()),
                      EventSeverity.ERROR, "Mirroring Service", "Create Mirror Snapshot", snapshot.getId(),
                      BroadcastMessage.Status.ERROR.name(), "SYSTEM"));
      // The record and status updates made before the failure are not rolled back here.
      throw new RuntimeException(ex);
    }

    return snapshot.getId();
  }

  public void markDbScanAsStarted(SourceDatabase sourceDatabase, Snapshot snapshot,
      Volume volume, Vdb vdb, AuthInfo authInfo) {
    // Only the in-memory snapshot is changed here; the broadcast carries the snapshot ID as it
    // stands at this moment.
    if (isDbScanEligible(sourceDatabase, volume, vdb)) {
      snapshot.setDbScanStatus(DbScanResultType.IN_PROGRESS.name());
      broadcastManager.addMessage(
          new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS, authInfo.getToken(),
              Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
              mapper.createObjectNode().put("snapshotId", snapshot.getId()),
              BroadcastMessage.Status.PENDING));
    }
  }

}
