package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AbstractPool;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.ProcessInfoHolderDto;
import com.valnetra.server.model.representation.request.CreateDeepCopyRequest;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.valnetra.server.utils.Utils;

import io.dropwizard.util.Sets;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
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

    private final UserPermissionsService userPermissionsService;
    private final ServerAppConfiguration configuration;

    /**
     * Maps parent id to the volume name while a mirror volume is being created. It is concurrent
     * because requests on different threads share it.
     */
    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();

    public String createMirrorVolume(Volume volume, AuthInfo authInfo, String volumeUniqueId) throws AccServerException, ResourceLockException {
        ProcessInfoHolderDto processInfoHolderDto = new ProcessInfoHolderDto();
        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);
        try {
            if (!isMirrorMode()) {
                throw new IllegalArgumentException("createMirrorVolume is allowed to use only at Mirror side");
            }

            if (volume.getType().equals(VolumeType.CLONE.name()) || volume.getType().equals(VolumeType.DUPLICATE.name())) {
                throw new IllegalArgumentException("createMirrorVolume is allowed to use for CLONE or DUPLICATE");
            }

            validateVolumeName(volume);

            // Golden Image types allow only one non-DUPLICATE volume per parent.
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
                            MessageFormat.format(
                                    "Can not create GI-volume. The another GI-volume should be deleted before", new Object[0]));
                }
            }

            // The permission check comes after the name and GI checks, so those errors can surface
            // before a permission error.
            if (!userPermissionsService.hasPermissionForSnapshot(authInfo, volume.getParentId()))
                throw new AccServerException(MessageFormat.format("You do not have permission to create Volume", new Object[0]));

            volume.setId(volumeUniqueId);
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (null == volume.getCreatedAt())
                volume.setCreatedAt(currentTimestamp);

            if (null == volume.getUpdatedAt())
                volume.setUpdatedAt(currentTimestamp);

            // Descriptions are cut to their first 255 characters.
            if (volume.getDescription() != null && volume.getDescription().length() > 255) {
                volume.setDescription(volume.getDescription().substring(0, 255));
            }

            // There is one entry per parent id; a later create for the same parent overwrites it.
            // The finally block removes the entry whatever the outcome.
            runningVolumes.put(volume.getParentId(), volume.getName());

            try {
                // The path is "/<main pool>/<volume id>" and serves as both source and target
                // path.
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

    public AvailableSpaceResponse checkThatDbFitsAvailableSpace(String sourceDatabaseId) throws IOException, InterruptedException {
        return poolService.checkThatDbFitsAvailableSpace(askDbSizeOnAgent(sourceDatabaseId, null));
    }

    private String getVolumeUrl(Volume volume) {
        // For a non-GI volume the parent is a snapshot, and the GI is looked up from that
        // snapshot's parent.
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
            Volume volume = volumeDao.getTopVolume(volumeId);
            if (volume == null) {
                throw new NotFoundException("In the hierarchy there is no any top volume for such volumeId");
            }
            // A Golden Image top volume is returned directly. A CLONE is followed through its
            // parent snapshot, recursing until a GI or another top type is reached.
            if (VolumeType.valueOf(volume.getType()).isGiVolume()) {
                logger.trace("retrieved giVolume {}", volume);
                return volume;
            } else if (volume.getType().equals(VolumeType.CLONE.name())) {
                logger.debug("found volume {} but it seems to be snapshot, try to find original GI", volume);
                Snapshot snapshot = volumeDao.getSnapshot(volume.getParentId());
                if (snapshot == null) {
                    throw new AccServerException(MessageFormat.format("Could not find snapshot by volumeId ''{0}''", volume.getParentId()));
                }
                return getGiVolumeBy(snapshot.getParentId());
            } else {
                // A GI volume under the same parent wins over the top volume itself. A DUPLICATE
                // top is accepted only when no such GI exists.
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
            String msg = MessageFormat.format("Could not find GiVolume for volumeId ''{0}'' due to error: {1}", volumeId, ExceptionUtils.getMessage(e));
            logger.error(msg, e);
            throw new AccServerException(msg);
        }
    }

    protected Map<String, DstDBHome> mapDstOracleHomeByRacInstanceName(List<String> racInstances) {
        List<DstDBHome> allDstDBHomes = daoAgentService.getAllDstDbHomes();
        // Every RAC instance must match a DB home, or get() throws NoSuchElementException.
        // Repeated instance names make toMap throw IllegalStateException.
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
     * Both this and getStatusIfVolumeCreated key on isGiVolume. GI volumes report a started,
     * RUNNING state, and the other types report COMPLETE.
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
     * Takes the maximum over the map values, not the keys, so gaps left by removed targets are
     * never reused.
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

    public Volume createDeepCopy(CreateDeepCopyRequest createDeepCopyRequest, AuthInfo authInfo) {
        Snapshot snapshot = volumeDao.getSnapshot(createDeepCopyRequest.getSnapshotId());
        if (snapshot == null) {
            throw new NotFoundException(MessageFormat.format("The Snapshot with ID {0} was not found", createDeepCopyRequest.getSnapshotId()));
        }
        String dstPoolName = "";

        Volume giVolume = getGiVolumeBy(snapshot.getParentId());
        final boolean isEncyptionEnabled = giVolume.isEncryptionEnabled();
        // An empty destination pool id keeps dstPoolName empty and checks utilization of
        // "main_pool" instead.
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

        // Masking is taken from the snapshot, while encryption and DB scan follow the Golden Image
        // volume at the top of the hierarchy.
        volume.setMasked(snapshot.isMasked());
        volume.setEncryptionEnabled(isEncyptionEnabled);
        volume.setDbScanEnabled(giVolume.isDbScanEnabled());

        return createDeepCopy(volume, authInfo);
    }

    public Volume createDeepCopy(Volume volume, AuthInfo authInfo) throws AccServerException {
        logger.debug("createDeepCopy {}", volume);

        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);
        // With no target path given, a pool of type SECONDARY must exist. Otherwise an error event
        // is logged and NotFoundException is thrown before any lock is taken.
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

        validateSnapshotActionForUser(getSnapshot(volume.getParentId()), authInfo, SnapshotActionEnum.CREATE_DUPLICATE, "Create Deep Copy is not available.");

        String key1 = null;
        String key2 = null;
        try {
            // The caller must leave the id empty; a fresh id is assigned below.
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
            if (volume.getDescription() != null && volume.getDescription().length() > 255) {
                volume.setDescription(volume.getDescription().substring(0, 255));
            }

            Snapshot originSnapshot = getSnapshot(volume.getParentId());
            if (null == originSnapshot) {
                throw new NotFoundException(MessageFormat.format("The Snapshot with ID ''{0}'' was not found", volume.getParentId()));
            }

            String origSrcPath = originSnapshot.getSourcePath();
            // From here the parent id is no longer the snapshot id but the id returned by
            // getSrcDatabaseIdForVolume for the snapshot's parent. The type is forced to DUPLICATE
            // whatever was passed.
            volume.setParentId(getSrcDatabaseIdForVolume(originSnapshot.getParentId()));
            volume.setType(VolumeType.DUPLICATE.name());

            validateVolumeName(volume);

            Set<LockActionEnum> lockActions1 = new HashSet<>();

            lockActions1.add(LockActionEnum.DELETE);

            key1 = settingsService.getNewId();
            // Key1 locks the origin snapshot against DELETE for the whole copy, and its release
            // broadcasts a REFRESH_TREE to the user.
            lockManager.lock(
                    key1,
                    new LockObject(
                            new InternalResource(originSnapshot.getId()),
                            null,
                            lockActions1),
                    authInfo.getToken(),
                    BroadcastMessage.Topic.LVM,
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    "Duplicate creation is in progress");

            Set<LockActionEnum> lockActions2 = new HashSet<>();

            lockActions2.add(LockActionEnum.DELETE);
            lockActions2.add(LockActionEnum.TAKE_SNAPSHOT);
            lockActions2.add(LockActionEnum.START_VDB);

            key2 = settingsService.getNewId();
            // Key2 locks the new volume against DELETE, TAKE_SNAPSHOT and START_VDB until it has
            // its final paths and snapshot.
            lockManager.lock(
                    key2,
                    new LockObject(
                            new InternalResource(volume.getId()),
                            null,
                            lockActions2));

            // The record is stored before the copy starts, so the new volume exists, already
            // locked, while the worker runs. The worker rewrites the record later.
            addVolumeRecordToDb(volume);

            final String unlockKey1 = key1;
            final String unlockKey2 = key2;
            // Storage work runs asynchronously and the method returns before it ends. From here
            // on, failures go to the uncaught-exception handler instead of the catch below, and
            // the handler also owns releasing both locks.
            Thread t = new Thread(() -> {
                try {
                    boolean needToPersistIscsiConfiguration = false;
                    String srcPath = poolService.createDeepCopy(volume.getId(), origSrcPath, volume.getTargetPath(), volume.isEncryptionEnabled());

                    if (volume.isEncryptionEnabled()) {
                        poolService.loadSecurityEncryptedKey(volume.getTargetPath(), volume.getId());
                    }

                    String srcDatabaseId = getSrcDatabaseIdForVolume(volume.getId());
                    SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
                    // Only ISCSI source databases get an iSCSI target and a LUN. Every other
                    // storage type, or a missing source database, falls back to sharing the path
                    // with a host.
                    if (null != sourceDatabase && null != sourceDatabase.getStorageType()
                            && StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                        String poolName = PoolService.parsePoolName(srcPath);
                        String iqn = poolService.generateIqnName(volume.getId(), poolName);
                        Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                        // The target id is one above the highest id in use, or 1 when there are
                        // none. For example, ids {3, 7} give 8.
                        int tId = getNextTId(iscsiTargets);
                        poolService.addIscsiTarget(tId, iqn);
                        poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId(), poolName);

                        // Authentication is added only when both user and password are non-blank.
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

                        // Runs only on the share branch; iSCSI volumes keep their owner.
                        poolService.changeVolumeOwner(srcPath);
                    }

                    volume.setSourcePath(srcPath);
                    volume.setTargetPath(srcPath);

                    // The record is replaced rather than updated, so it carries the final paths
                    // and the iqn.
                    deleteVolumeRecordFromDb(volume.getId());
                    addVolumeRecordToDb(volume);

                    // The iSCSI configuration is persisted only after the target and LUN were
                    // added and the DB record was rewritten.
                    if (needToPersistIscsiConfiguration) {
                        poolService.persistIscsiConfiguration();
                    }

                    // Builds the new snapshot path. It takes srcPath without its leading slash up
                    // to and including the last '/', then the volume id, then origSrcPath from '@'
                    // on. For example "/pool2/abc", id "abc" and "/main/xyz@s1" give
                    // "pool2/abc@s1". origSrcPath must contain '@', or substring throws and the
                    // failure handler runs.
                    String newSrcPath = srcPath.substring(1, srcPath.lastIndexOf("/") + 1) +
                            volume.getId() + origSrcPath.substring(origSrcPath.indexOf("@"));

                    Snapshot snapshot = new Snapshot(settingsService.getNewId(), volume.getId(), originSnapshot.getName(), originSnapshot.getDescription(), newSrcPath);
                    snapshot.setMasked(volume.isMasked());

                    addSnapshotRecordToDb(snapshot);

                    // The volume lock is released first, then the snapshot lock with the
                    // completion broadcast.
                    lockManager.unLock(unlockKey2);
                    lockManager.unLock(unlockKey1, authInfo.getToken(), BroadcastMessage.Topic.LVM,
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
                    throw new RuntimeException();
                }
            });

            // On failure: remove the copy from storage in the background (retrying with growing pauses),
            // drop the DB record, release the locks and report the error
            t.setUncaughtExceptionHandler(
                    (th, ex) -> {
                        logger.error(ExceptionUtils.getStackTrace(ex));

                        // Deletion from storage runs on its own thread, so the DB record is
                        // dropped and the locks are released right away instead of after the
                        // retries.
                        Thread deleteThread = new Thread(() -> {
                            boolean isExist = true;
                            int attemptNo = 0;
                            long sleepMs = 10000;
                            // Retry schedule: each round makes ten attempts, then the pause grows
                            // tenfold. That gives 10 s, 100 s, 1000 s and 10000 s rounds, up to 40
                            // attempts over about 111100 s (roughly 31 hours), before the loop
                            // gives up and logs.
                            while (isExist) {
                                try {
                                    Thread.sleep(sleepMs);
                                    attemptNo++;
                                    poolService.forceDeleteDeepCopy(volume);
                                    isExist = false;
                                } catch (AccServerException | InterruptedException e) {
                                    String message = e.getMessage();
                                    // A missing dataset counts as already deleted, so this error
                                    // also ends the retries.
                                    if (message.contains("dataset does not exist")) {
                                        isExist = false;
                                    }

                                    // The pause only grows after the tenth counted attempt in a
                                    // round. The loop stops once sleepMs would exceed 10000000 ms,
                                    // so the 10000 s round is the last one.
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

                        deleteVolumeRecordFromDb(volume.getId());

                        lockManager.unLock(unlockKey2);
                        lockManager.unLock(unlockKey1, authInfo.getToken(), BroadcastMessage.Topic.LVM,
                                Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_TREE),
                                BroadcastMessage.Status.ERROR,
                                MessageFormat.format("Duplicate creation failed", new Object[0]));
                        // A blank exception message, such as the one from the RuntimeException
                        // thrown in the worker, is reported as "force stop".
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
            // Key2 is set only once the second lock was taken. Key1 may still be null here if the
            // failure came before the first lock.
            if (null != key2) {
                lockManager.unLock(key2);
            }

            logErrorAndUnlock(e, key1, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.INFO), null);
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

}
