package com.valnetra.server.services;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.util.Sets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import javax.ws.rs.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final PoolService poolService;
    private final UserPermissionsService userPermissionsService;
    private final MaskingService maskingService;

    public void forceStopCreateDeepCopy(String volumeId, AuthInfo authInfo,
                                        boolean validateVolActions) throws ConflictException, AccServerException {
        logger.debug("forceStopCreateDeepCopy {}, userId = ''{}''",  volumeId, authInfo.getUserId());
        try {

            if(Utils.isEmpty(volumeId)) {
                throw new IllegalArgumentException("ID should be defined");
            }

            // Only a DELETE lock on the volume combined with the absence of a VDB counts as a
            // running deep-copy creation. Anything else ends in ConflictException.
            LockObject lockObject = new LockObject(new InternalResource(volumeId), null, Sets.of(LockActionEnum.DELETE));

            // A deep copy is being created while the volume is delete-locked and has no VDB yet
            if(lockManager.isLocked(lockObject) && null == getVolumeVdb(volumeId)) {
                // Passing false skips only the per-action check; the volume permission check below
                // still runs.
                if (validateVolActions) {
                    validateVolumeActionForUser(getVolume(volumeId), authInfo, VolumeActionEnum.FORCE_STOP_DUPLICATE_CREATION, "force stop duplicate creation");
                }

                if (!userPermissionsService.hasPermissionForVolume(authInfo, volumeId)) {
                    throw new AccServerException(MessageFormat.format("You do not have permission to force stop create deep copy with the Volume", new Object[0]));
                }
                poolService.createDeepCopyForceStop(volumeId);
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DATABASE, authInfo.getToken(),
                        Collections.singletonList(BroadcastMessage.Command.INFO), mapper.createObjectNode().put("message", "Duplicate creation has been force stopped"),
                        BroadcastMessage.Status.COMPLETE));
            }else {
                throw new ConflictException(MessageFormat.format("There is no active Dump creation process for Volume with ID ''{0}''", volumeId));
            }

        } catch (ConflictException e) {
            throw e;
        } catch(Exception e) {
            // Every exception other than ConflictException reaches the caller wrapped in a
            // RuntimeException, including the permission AccServerException and the
            // IllegalArgumentException for an empty ID.
            throw new RuntimeException(e);
        }
    }

    private Volume registerVolume(Volume volume, String userAuthToken) {
        logger.debug("registerVolume: {}, userAuthToken = ''{}''", volume, userAuthToken);
        // The record is stored before the tree refresh is broadcast, so clients reload a tree that
        // already contains it.
        addVolumeRecordToDb(volume);
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken,
                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode(),
                BroadcastMessage.Status.COMPLETE));
        return volume;
    }

    public Volume updateVolume(UpdateVolumeRequest updateVolumeRequest, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        // Volume action validation is on by default.
        return updateVolume(updateVolumeRequest, authInfo, true);
    }

    public Volume updateVolume(UpdateVolumeRequest updateVolumeRequest, AuthInfo authInfo, boolean validateVolActions) throws AccServerException, ResourceLockException {
        logger.debug("updateVolume {}, userAuthToken = ''{}''", updateVolumeRequest, authInfo.getToken());
        ValidationUtils.validate(updateVolumeRequest);
        Volume volume = getVolume(updateVolumeRequest.getId());

        if(null == volume) {
            throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found", updateVolumeRequest.getId()));
        }

        // GI volumes skip the masking check and keep their snapshot settings. Only their name and
        // description change, and only under an UPDATE_GI lock. valueOf throws
        // IllegalArgumentException for a type name that is not a VolumeType constant.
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
                    // Only the scanning and masking phases of a running masking process block the
                    // update. Other phases and non-running processes let it proceed.
                    if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
                        throw new AccServerException("The masking process is in progress");
                    }
                }
            }
        }

        String giUpdateLockKey = isGiVolume ? lockGiVolumeForUpdate(volume) : null;
        try {
            if (!volume.getName().equals(updateVolumeRequest.getName())) {
                // The new name is validated on a copy, so a rejected name leaves the loaded volume
                // unchanged.
                Volume tempVolume = new Volume(volume);
                tempVolume.setName(updateVolumeRequest.getName());
                validateVolumeName(tempVolume);
                volume.setName(updateVolumeRequest.getName());
            }

            volume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
            volume.setDescription(updateVolumeRequest.getDescription());

            if (!isGiVolume) {
                // The interval is always overwritten, so a null in the request clears it. A null
                // schedule or a null scan flag keeps the stored value instead.
                volume.setSnapshotInterval(updateVolumeRequest.getSnapshotInterval());

                if (null != updateVolumeRequest.getSnapshotSchedule()) {
                    RefreshSchedule createSnapshotSchedule = updateVolumeRequest.getSnapshotSchedule();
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

        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(),
                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                mapper.createObjectNode().put("message", "Volume has been updated"), BroadcastMessage.Status.COMPLETE));

        return volume;
    }

    private String lockGiVolumeForUpdate(Volume volume) throws ResourceLockException {
        // Each call locks under a freshly generated key, which the caller must later pass to
        // unLock. If the lock cannot be taken, the call fails at once with ResourceLockException.
        String lockKey = settingsService.getNewId();
        Set<LockActionEnum> lockActions = new HashSet<>();
        lockActions.add(LockActionEnum.UPDATE_GI);
        LockObject lockObject = new LockObject(new InternalResource(volume.getId()), null, lockActions);
        if (!lockManager.tryLock(lockKey, lockObject)) {
            throw new ResourceLockException(MessageFormat.format("Can not update GI volume ''{0}'' (id: {1}) due to it's currently locked", volume.getName(), volume.getId()));
        }
        return lockKey;
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        // Validates volume actions and does not force-delete unknown dependent clones.
        deleteVolume(volumeId, authInfo, true, false);
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo, boolean validateVolActions) throws AccServerException, ResourceLockException {
        // Broadcasts on completion and does not force-delete unknown dependent clones.
        deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, true, false);
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo, boolean validateVolActions, boolean forceDeleteUnknownDependentClones) throws AccServerException, ResourceLockException {
        deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, true, forceDeleteUnknownDependentClones);
    }

    public Thread deleteVolumeInSeparateThread(String volumeId, AuthInfo authInfo, boolean validateVolActions, boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        // Returns the thread that performs the delete, with forced deletion of unknown dependent
        // clones turned off.
        return deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, broadcastOnCompletion, false);
    }

}
