package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.ProcessInfoHolderDto;
import com.valnetra.server.utils.Utils;

import io.dropwizard.util.Sets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates volumes of every VolumeType. Input checks and the lock are done on the caller's thread,
 * and the storage work runs on a separate worker thread that this service starts.
 */
public class LvmService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);
    private final VolumeDao volumeDao;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final UserPermissionsService userPermissionsService;
    /**
     * Maps a parent id to the name of the volume being created from it. An entry exists only while
     * that worker thread runs, and the finally block removes it whether creation succeeds or
     * fails.
     */
    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();

    /**
     * Validates the request, locks the new volume, then starts the worker thread. The call waits
     * for that thread only in cloud mode or when awaitCompletion is true. The lock is released by
     * the worker on success, by the thread's uncaught-exception handler on a worker failure, and
     * by the outer catch on a failure before or while waiting.
     */
    public AsyncInfo createVolume(Volume volume, AuthInfo authInfo, String volumeUniqueId, boolean awaitCompletion, boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        logger.debug("createVolume {}", volume);
        final ProcessInfoHolderDto processInfoHolderDto = new ProcessInfoHolderDto();
        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);

        // Stays null until an id is generated for the lock, so an early failure passes a null key
        // to logErrorAndUnlock.
        String lockKey = null;
        Thread thread;
        try {
            // The id is assigned below from settingsService, so a caller-supplied id is rejected
            // rather than overwritten.
            if (!Utils.isEmpty(volume.getId())) {
                throw new IllegalArgumentException("ID should be empty for the new entity creation");
            }

            // The parent snapshot is checked here so a missing parent fails before any thread
            // starts. The worker checks it again before cloning.
            if (volume.getType().equals(VolumeType.CLONE.name()) || volume.getType().equals(VolumeType.DUPLICATE.name())) {
                Snapshot parentSnapshot = getSnapshot(volume.getParentId());
                if (null == parentSnapshot) {
                    throw new NotFoundException(MessageFormat.format("The parent snapshot with ID ''{0}'' was not found", volume.getParentId()));
                }
            }

            validateVolumeName(volume);

            // For these GI types a parent may hold only one volume that is not a DUPLICATE.
            // DUPLICATE volumes are ignored by this check.
            if (volume.getType().equals(VolumeType.GI_LIVE.name()) || volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())) {
                List<Volume> volumes = getVolumes(volume.getParentId()).stream().filter(vol -> !vol.getType().equals(VolumeType.DUPLICATE.name())).collect(Collectors.toList());
                if (!volumes.isEmpty()) {
                    throw new AccServerException(MessageFormat.format("Can not create GI-volume. The another GI-volume should be deleted before", new Object[0]));
                }
            }

            // Permission is checked against the parent id, not against the new volume.
            if (!userPermissionsService.hasPermissionForSnapshot(authInfo, volume.getParentId())) {
                throw new AccServerException(MessageFormat.format("You do not have permission to create Volume", new Object[0]));
            }

            // The id must be set before the lock object is built, because the lock is taken on
            // this id.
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
            // Caller-supplied timestamps are kept. Missing ones both get the same current time.
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (null == volume.getCreatedAt()) {
                volume.setCreatedAt(currentTimestamp);
            }
            if (null == volume.getUpdatedAt()) {
                volume.setUpdatedAt(currentTimestamp);
            }
            // Keeps only the first 255 characters, so a 300-character description loses its last
            // 45.
            if (volume.getDescription() != null && volume.getDescription().length() > 255) {
                volume.setDescription(volume.getDescription().substring(0, 255));
            }

            // An effectively final copy of lockKey, because the lambda and the exception handler
            // cannot capture a reassigned local.
            String unlockKey = lockKey;
            thread = new Thread(() -> {
                runningVolumes.put(volume.getParentId(), volume.getName());
                try {
                    boolean needToPersistIscsiConfiguration = false;
                    List<SourceDatabase> sourceDatabasesByIds = daoAgentService.getSourceDatabasesByIds(Collections.singletonList(volume.getParentId()));
                    if (volume.getType().equals(VolumeType.GI_LIVE.name()) || volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name()) || volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name()) || volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
                        // Only the first source database returned is used. iSCSI is chosen only
                        // when its storage type is ISCSI, and every other case falls through to
                        // the NFS branch.
                        if (!sourceDatabasesByIds.isEmpty() && !StringUtil.isEmpty(sourceDatabasesByIds.get(0).getStorageType()) && StorageTypeEnum.ISCSI.name().equals(sourceDatabasesByIds.get(0).getStorageType())) {
                            SourceDatabase sourceDatabase = sourceDatabasesByIds.get(0);
                            sourceDatabase.setIqn(poolService.generateIqnName(volume.getId()));
                            Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                            // The target id is derived from the targets that already exist, so it
                            // is read just before the target is added.
                            int tId = getNextTId(iscsiTargets);
                            poolService.addIscsiTarget(tId, sourceDatabase.getIqn());
                            logger.info("Volume({}) created iSCSI target. tId: {}, iqn: {}", new Object[]{volume.getId(), tId, sourceDatabase.getIqn()});
                            // Order matters: target first, then the fixed-size volume, then
                            // waitForVolume, and only then the LUN mapping. The mapping refers to
                            // a volume that must already exist.
                            String srcPath = poolService.createGIVolumeFixedSize(volume.getId(), sourceDatabase.getCapacityGB(), sourceDatabase.isEncryptionEnabled());
                            poolService.waitForVolume(volume.getId());
                            poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId());
                            logger.info("Volume({}) added LUN to target", volume.getId());
                            // Authentication is added only when both user and password are
                            // non-blank. Otherwise the LUN is left without a bound user.
                            if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                                poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(), true);
                                logger.info("Volume({}) added iSCSI Authentication, user: {}, password: {}", new Object[]{volume.getId(), sourceDatabase.getStorageUser(), Utils.maskPassword(sourceDatabase.getStoragePassword())});
                                poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                                logger.info("Volume({}) bound user({}) to access LUN({})", new Object[]{volume.getId(), sourceDatabase.getStorageUser(), tId});
                            }
                            logger.info("Volume({}) persisted iSCSI configuration", volume.getId());

                            volume.setSourcePath(srcPath);
                            volume.setTargetPath(srcPath);
                            volume.setIqn(sourceDatabase.getIqn());
                            // The generated IQN is stored on the source database as well as on the
                            // volume.
                            daoAgentService.updateSourceDatabase(sourceDatabase);
                            logger.info("SourceDatabase({}) updated in H2 database", sourceDatabase.getId());
                            // The iSCSI configuration is persisted only after the volume has been
                            // registered.
                            needToPersistIscsiConfiguration = true;
                        } else {
                            // Encryption follows the first source database. It is false when no
                            // source database is found.
                            String srcPath = poolService.createGIVolume(volume.getId(), !sourceDatabasesByIds.isEmpty() && sourceDatabasesByIds.get(0).isEncryptionEnabled());
                            logger.info("Volume({}) was created. srcPath: {}", volume.getId(), srcPath);
                            // MSSQL on NFS gets a 128K record size. This applies to both GI and
                            // clone volumes.
                            if (!sourceDatabasesByIds.isEmpty() && sourceDatabasesByIds.get(0).getType().contains("MSSQL") && sourceDatabasesByIds.get(0).getStorageType().equals(StorageTypeEnum.NFS.name())) {
                                poolService.volumeRecordSize(srcPath, "128K");
                                logger.info("Volume({}) record size updated to {}", volume.getId(), "128K");
                            }
                            // The NFS share is limited to the source host.
                            poolService.shareVolume(srcPath, volume.getType(), Sets.of(new String[]{daoAgentService.getSourceHost(volume)}));
                            logger.info("Volume({}) shared ZFS dataset ({}) over NFS for IP {}", new Object[]{volume.getId(), srcPath, daoAgentService.getSourceHost(volume)});
                            poolService.changeVolumeMode(srcPath);
                            logger.info("Volume({}) changed the access permissions for {} to 777", volume.getId(), srcPath);

                            Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(srcPath);
                            logger.info("Volume({}) {} changed owner to {}:{}", new Object[]{volume.getId(), srcPath, ownerAndGroup.getKey(), ownerAndGroup.getValue()});
                            volume.setSourcePath(srcPath);
                            volume.setTargetPath(srcPath);
                        }
                    } else {
                        if (volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name()) || volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name()) || volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                            // In cloud mode the pool returns "sourcePath|volumeId". For example,
                            // "a|b" gives source path "a" and id "b".
                            if (isCloudMode()) {
                                String volumeName = RandomStringUtils.randomAlphanumeric(8);
                                String[] sourcePathAndVolumeId = poolService.createGIVolume(volumeName, false).split("\\|");
                                logger.info("Volume({}) was created. srcPath: {}", sourcePathAndVolumeId[1], sourcePathAndVolumeId[0]);
                                poolService.addNewTagInVolume(sourcePathAndVolumeId[1], VolumeType.GI_RMAN, getVolumeUrl(volume));
                                volume.setSourcePath(sourcePathAndVolumeId[0]);
                                // This replaces the id generated earlier. The lock stays held
                                // under unlockKey, so unlocking is not affected.
                                volume.setId(sourcePathAndVolumeId[1]);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            } else {
                                // A null name is passed here, and the returned path becomes the
                                // source path.
                                String randomPath = poolService.createGIVolume(null, !sourceDatabasesByIds.isEmpty() && sourceDatabasesByIds.get(0).isEncryptionEnabled());
                                logger.info("Volume({}) was created. srcPath: {}", volume.getId(), randomPath);
                                // Only these three types are shared over NFS in this branch.
                                if (volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name()) || volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                                    poolService.shareVolume(randomPath, volume.getType(), Sets.of(new String[]{daoAgentService.getSourceHost(volume)}));
                                }
                                logger.info("Volume({}) shared ZFS dataset ({}) over NFS for IP {}", new Object[]{volume.getId(), randomPath, daoAgentService.getSourceHost(volume)});

                                Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(randomPath);
                                logger.info("Volume({}) {} changed owner to {}:{}", new Object[]{volume.getId(), randomPath, ownerAndGroup.getKey(), ownerAndGroup.getValue()});
                                volume.setSourcePath(randomPath);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            }
                        } else if (volume.getType().equals(VolumeType.CLONE.name()) || volume.getType().equals(VolumeType.DUPLICATE.name())) {
                            Snapshot parentSnapshot = getSnapshot(volume.getParentId());
                            if (null == parentSnapshot) {
                                throw new NotFoundException(MessageFormat.format("The parent snapshot with ID ''{0}'' was not found", volume.getParentId()));
                            }
                            String snapshotPath = parentSnapshot.getSourcePath();
                            // The source database is found through the snapshot's own parent, not
                            // through the volume's parent id.
                            String srcDatabaseId = getSrcDatabaseIdForVolume(parentSnapshot.getParentId());
                            SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
                            // Stays null in cloud mode. The owner change below runs only outside
                            // cloud mode.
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
                                srcPath = poolService.createClone(volume.getId(), snapshotPath);
                                logger.info("Volume({}) was created. srcPath: {}", volume.getId(), srcPath);
                                if (sourceDatabase != null && sourceDatabase.getType().contains("MSSQL") && sourceDatabase.getStorageType().equals(StorageTypeEnum.NFS.name())) {
                                    poolService.volumeRecordSize(srcPath, "128K");
                                    logger.info("Volume({}) record size updated to {}", volume.getId(), "128K");
                                }
                                volume.setSourcePath(srcPath);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            }
                            // The clone gets its own IQN and target. The LUN is mapped in the pool
                            // parsed from the snapshot path.
                            if (null != sourceDatabase && null != sourceDatabase.getStorageType() && StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                                String iqn = poolService.generateIqnName(volume.getId());
                                logger.info("Volume({}) generated iqn: {}", volume.getId(), iqn);
                                Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                                int tId = getNextTId(iscsiTargets);
                                poolService.addIscsiTarget(tId, iqn);
                                logger.info("Volume({}) created iSCSI target. tId: {}, iqn: {}", new Object[]{volume.getId(), tId, iqn});
                                String poolName = PoolService.parsePoolName(snapshotPath);
                                poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId(), poolName);
                                logger.info("Volume({}) added LUN to target", volume.getId());
                                if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                                    poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(), true);
                                    logger.info("Volume({}) added iSCSI Authentication, user: {}, password: {}", new Object[]{volume.getId(), sourceDatabase.getStorageUser(), Utils.maskPassword(sourceDatabase.getStoragePassword())});
                                    poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                                    logger.info("Volume({}) bound user({}) to access LUN({})", new Object[]{volume.getId(), sourceDatabase.getStorageUser(), tId});
                                }
                                logger.info("Volume({}) persisted iSCSI configuration", volume.getId());
                                volume.setIqn(iqn);
                                needToPersistIscsiConfiguration = true;
                            } else if (!isCloudMode()) {
                                Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(srcPath);
                                logger.info("Volume({}) {} changed owner to {}:{}", new Object[]{volume.getId(), srcPath, ownerAndGroup.getKey(), ownerAndGroup.getValue()});
                            }
                        }
                    }

                    // Registration comes after all storage steps, so a failure above leaves no
                    // database record.
                    registerVolume(volume, authInfo.getToken());
                    logger.info("Volume({}) added to H2 database", volume.getId());
                    if (needToPersistIscsiConfiguration) {
                        poolService.persistIscsiConfiguration();
                    }

                    // An automatic first snapshot is taken only for types outside this GI list.
                    // RDS_ORA_GI_RMAN passes this check but is skipped just below.
                    if (!volume.getType().equals(VolumeType.GI_RMAN.name()) && !volume.getType().equals(VolumeType.GI_LIVE.name()) && !volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) && !volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name()) && !volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name()) && !volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name()) && !volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name()) && !volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        String newId = settingsService.getNewId();
                        // "Initial raw snapshot" is used only for a CLONE that has no snapshots
                        // yet. Every other case gets "Snapshot_" plus the new id.
                        String snapshotName = volume.getType().equals(VolumeType.CLONE.name()) && CollectionUtils.isEmpty(volumeDao.getSnapshotsByParentId(volume.getId())) ? "Initial raw snapshot" : "Snapshot_" + newId;
                        Snapshot snapshot = new Snapshot(newId, volume.getId(), snapshotName, null, null);
                        snapshot.setMasked(volume.isMasked());
                        // Only AccServerException is caught. A failed automatic snapshot is
                        // logged, and the volume still counts as created.
                        try {
                            if (!volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())) {
                                snapshot = createSnapshotSync(snapshot);
                                logger.info("Snapshot({}) the first volume snapshot automatically added", snapshot.getId());
                            }
                        } catch (AccServerException e) {
                            logger.warn("Can not create Snapshot automatically (volumeId = ''{}'')", volume.getId());
                            if (logger.isTraceEnabled()) {
                                logger.trace("Automatic Snapshot creation failed: {}", ExceptionUtils.getStackTrace(e));
                            }
                        }
                    }

                    String successMsg = (volumeTypeHumanReadable + " has been created");
                    if (volume.isStartImmediately()) {
                        successMsg += ". Continuing to start it up...";
                    }
                    // These GI types broadcast no success message.
                    if (volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name()) || volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())
                            || volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        successMsg = null;
                    }
                    // The lock is released before the success event is written.
                    if (broadcastOnCompletion) {
                        lockManager.unLock(unlockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE, successMsg);
                    } else {
                        lockManager.unLock(unlockKey);
                    }
                    // No success event is written for "RMAN GI" or GI_LIVE.
                    if (!"RMAN GI".equals(volumeTypeHumanReadable) && !StringUtils.equals(volume.getType(), VolumeType.GI_LIVE.name())) {
                        eventService.createEvent(new Event(getSuccessMessageIfVolumeCreated(volumeTypeHumanReadable, volume), EventSeverity.INFO, volumeTypeHumanReadable, "Create " + volumeTypeHumanReadable, volume.getName(), getStatusIfVolumeCreated(volume), authInfo), processInfoHolderDto.calculateElapsedTime());
                    }
                } catch (Exception e) {
                    eventService.createEvent(new Event(MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), e.getMessage()),
                            EventSeverity.ERROR,
                            volumeTypeHumanReadable,
                            "Create " + volumeTypeHumanReadable,
                            volume.getName(),
                            BroadcastMessage.Status.ERROR,
                            authInfo),
                            processInfoHolderDto.calculateElapsedTime()
                    );
                    // Rethrowing lets the uncaught-exception handler release the lock. The error
                    // event has already been written here.
                    throw new RuntimeException(e);
                } finally {
                    runningVolumes.remove(volume.getParentId());
                }
            });
            // Releases the lock for any exception that leaves the worker and broadcasts
            // REFRESH_TREE with the formatted message.
            thread.setUncaughtExceptionHandler((th, ex) -> logErrorAndUnlock(ex, unlockKey, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), Utils.formatExceptionMessage(ex)));
            thread.start();
            // Cloud mode always waits. join does not rethrow a worker failure, which is reported
            // only through the event and the handler.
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

        // The wording matches the wait above: "completed" only in cloud mode, where the thread has
        // been joined.
        String successMessage = isCloudMode() ?
                MessageFormat.format("{0} creation has been completed", volume.getType()) :
                MessageFormat.format("{0} creation is in progress", volume.getType());
        // In cloud mode volume_id is the id returned by the pool. Otherwise it is the id assigned
        // at the start.
        return new AsyncInfo(mapper.createObjectNode().put("volume_id", volume.getId())
                .put("topic", BroadcastMessage.Topic.LVM.name())
                .put("message", successMessage), thread);
    }

}
