package com.valnetra.server.services;

import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ObjectBusyException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.ObjectHistory;
import com.valnetra.server.utils.Utils;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final InfoService infoService;
    private final HttpUtilsService httpUtilsService;
    private final UserPermissionsService userPermissionsService;
    private final DockerService dockerService;
    private final MirroringService mirroringService;

    /**
     * Checks, the permission test and lock acquisition run on the caller's thread and throw to the
     * caller. Storage and database cleanup run on the returned thread, whose failures go only to
     * its uncaught-exception handler. The caller can join the returned thread to wait for
     * completion.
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

            List<Snapshot> snapshots = getSnapshots(volumeId);
            // Deletion is refused if any volume is based on one of this volume's snapshots. A
            // volume with no snapshots passes, since allMatch on an empty stream is true.
            boolean isSnapshotDeletingPossible = snapshots.stream().map(Snapshot::getId).map(this::getVolumes).allMatch(List::isEmpty);
            if (!isSnapshotDeletingPossible)
                throw new AccServerException(MessageFormat.format("The Volume ''{0}'' (id: {1}) has snapshots with another volumes", volumeToDelete.getName(), volumeId));

            Vdb vdb = getVolumeVdb(volumeId);
            // An attached VDB blocks deletion unless the volume is marked failed. In that case the
            // VDB record is removed later along with the volume.
            if (Objects.nonNull(vdb) && !volumeToDelete.isFailed()) {
                throw new AccServerException(MessageFormat.format("Volume ''{0}'' (id: {1}) could not be deleted because it has active VDBs: ", volumeToDelete.getName(), volumeId));
            }
            if (!userPermissionsService.hasPermissionForVolume(authInfo, volumeId)) {
                throw new AccServerException("You do not have permission to delete Volume");
            }
            // Per-user action validation is skipped while the volume is already held under an
            // internal lock.
            if (validateVolActions && !lockManager.isLockedInternalRes(volumeToDelete.getId()))
                validateVolumeActionForUser(volumeToDelete, authInfo, VolumeActionEnum.DELETE, "delete volume");

            Set<LockActionEnum> lockActions = new HashSet<>();
            lockActions.add(LockActionEnum.DELETE);
            LockObject lockObject = new LockObject(new InternalResource(volumeId), null, lockActions);

            lockKey = settingsService.getNewId();
            // The DELETE lock is taken before the thread starts, so a second delete of the same
            // volume is rejected here. It is released by the thread on success, or by one of the
            // failure handlers.
            if (!lockManager.tryLock(lockKey, lockObject, authInfo.getToken(), BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), null)) {
                throw new ResourceLockException(MessageFormat.format("The Volume ''{0}'' (id: {1}) is currently locked", volumeToDelete.getName(), volumeId));
            }
            // For GI volumes in master mode, any outgoing mirroring transfer is aborted before the
            // volume is removed.
            if (isMasterMode() && VolumeType.valueOf(volumeToDelete.getType()).isGiVolume())
                mirroringService.triggerAbortSend(volumeId);

            // Effectively final copies for the lambda and handler; lockKey and volumeToDelete are
            // reassigned above.
            String unlockKey = lockKey;
            Volume volumeToDeleteThreadCopy = volumeToDelete;

            Thread thread = new Thread(() -> {

                try {
                    SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volumeToDeleteThreadCopy.getParentId());
                    // The source agent is told to stop only for non-DUPLICATE volumes whose source
                    // database has no mirror status. Other source database types fall through the
                    // switch with no agent call. An unknown type name makes valueOf throw.
                    if (sourceDatabase != null && !volumeToDeleteThreadCopy.getType().equals(VolumeType.DUPLICATE.name()) && StringUtils.isBlank(sourceDatabase.getMirrorStatus())) {
                        Agent agent = sourceDatabase.getAgent();
                        agent.setProperties(getPropertiesForAgent(agent.getClass()));
                        String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                        switch (SourceDatabaseType.valueOf(sourceDatabase.getType())) {
                            case MSSQL_GI_NATIVE_BACKUP:
                            case RDS_MSSQL_GI_BACKUP:
                            case AZURE_MSSQL_GI_BACKUP:
                                try {
                                    // The source database name is used when set, otherwise the
                                    // SID.
                                    String dbSid = StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid();
                                    MssqlStopDbRequest request = MssqlStopDbRequest.builder().databaseName(dbSid).instanceName(sourceDatabase.getInstanceName()).needDrop(true).clearBackupTablesForGi(volumeToDeleteThreadCopy.getId()).build();
                                    httpUtilsService.stopMsSqlDatabase(request, agent, agentAuthToken);
                                } catch (AccServerException e) {
                                    logger.warn(e.getMessage());
                                    throw e;
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getStackTrace(e));
                                    throw new AccServerException(e.getMessage());
                                }
                                break;
                            case RDS_ORA_GI_RMAN:
                                try {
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
                    if (StringUtil.isNotBlank(volumeToDeleteThreadCopy.getIqn())) {

                        if (sourceDatabase != null && StringUtils.isNotBlank(sourceDatabase.getStorageType()) &&
                                StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                            // A DUPLICATE volume has its own iSCSI target; any other volume uses
                            // the source database's IQN.
                            String volumeIqn = VolumeType.DUPLICATE.name().equals(volumeToDeleteThreadCopy.getType()) ?
                                    volumeToDeleteThreadCopy.getIqn() : sourceDatabase.getIqn();
                            tId = poolService.getTIdByIqn(volumeIqn, false);
                            // tId > 0 means a target exists. Only non-duplicate volumes are
                            // unmounted on the GI agent before the target is removed.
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
                        if (tId > 0) {
                            poolService.deleteTargetIscsi(String.valueOf(tId));
                            // The target removal is persisted so that it is not restored from the
                            // saved iSCSI configuration.
                            poolService.persistIscsiConfiguration();
                        }
                    } else if (!isCloudMode()) {
                        poolService.unshareVolume(volumeToDeleteThreadCopy.getSourcePath());
                    }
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
                    // Snapshots are deleted only after the volume dataset is gone. In cloud mode
                    // the loop is skipped and only the recursive cloud delete above runs.
                    if (!isCloudMode())
                        for (Snapshot snapshot : snapshots) {
                            deleteSnapshotSync(snapshot, false, false);
                        }

                    if (Objects.nonNull(vdb)) {
                        volumeDao.deleteVdb(vdb.getId());
                    }

                    // Database records are removed only after storage deletion succeeded. A
                    // storage failure leaves the volume record in place.
                    deleteVolumeRecordFromDb(volumeId);

                    infoService.deleteObjectInfo(volumeId, InfoType.LOG_INFO);
                    String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volumeToDeleteThreadCopy);
                    if (volumeTypeHumanReadable.equals("VDB")) {
                        dockerService.deleteDbExporter(volumeId);
                    }
                    // The lock is released before the success event and history update. A failure
                    // in those later steps still reaches the uncaught-exception handler.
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
                    // Wrapped so the lambda can throw checked exceptions. The handler therefore
                    // finds the original exception in getCause().
                    throw new RuntimeException(e);
                }
            });

            thread.setUncaughtExceptionHandler((th, ex) -> {
                String exceptionMessage;
                // Messages starting with "The Snapshot " from deleteSnapshotSync are shown to the
                // user unchanged.
                if (ex.getCause() instanceof AccServerException && ex.getCause().getMessage().startsWith("The Snapshot ")) {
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

                // A busy dataset also refreshes the pool tree with the underlying message.
                if (ex.getCause() instanceof ObjectBusyException) {
                    broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.POOL, authInfo.getToken(),
                            Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                            mapper.createObjectNode().put("message", ex.getCause().getMessage()), BroadcastMessage.Status.ERROR));
                }
            });
            thread.start();
            return thread;

        } catch (Throwable e) {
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
     * Only VDB and GI volumes have CREATE history. Their last uncompleted CREATE entry is closed
     * with the current time; if none exists, nothing changes. An unknown type name makes valueOf
     * throw.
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
     * The DAO may return null; this is reported as 0.
     */
    public long getTotalGiVolumesSize() {
        Long totalSize = volumeDao.getTotalGiDbSizes();
        return totalSize == null ? 0 : totalSize;
    }

    /**
     * Clears the volume's notification message. Any failure, including a missing volume, is logged
     * and recorded as an error event, then rethrown.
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
     * Rolls back to the element at index 0 of getSnapshots. A null or empty snapshot list is
     * rejected before any rollback.
     */
    public void rollbackVolume(String volumeId, AuthInfo authInfo) throws AccServerException {
        logger.debug("rollbackVolume volumeId = ''{}'', userAuthToken = ''{}''", volumeId, authInfo.getToken());
        List<Snapshot> snapshots = getSnapshots(volumeId);
        if (Utils.isEmpty(snapshots)) {
            throw new AccServerException(MessageFormat.format("Selected Volume (id: {0}) does not have snapshots", volumeId));
        }
        rollbackVolumeToSnapshot(volumeId, snapshots.get(0).getId(), authInfo.getToken(), " to the first snapshot");
    }

    /**
     * Delegates to the five-argument overload, always passing true as the last argument.
     */
    public void rollbackVolumeToSnapshot(String volumeId, String snapshotId, String userAuthToken, String messageSuffix) throws AccServerException {
        rollbackVolumeToSnapshot(volumeId, snapshotId, userAuthToken, messageSuffix, true);
    }

}
