package com.valnetra.server.services;

import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/** The storage pool: datasets, snapshots, NFS shares and iSCSI targets, and their cloud counterparts. */
@Singleton
public class PoolService {

    private static final String POOL = "storage pool: issue 5";
    private static final String CLOUD = "cloud storage pool: issue 9";

    @Inject
    public PoolService() {
    }

    /** The pool of a dataset path: the part before the first '/', e.g. "main_pool" for "main_pool/a@s". */
    public static String parsePoolName(String zfsPath) {
        int slash = zfsPath.indexOf('/');
        return slash < 0 ? zfsPath : zfsPath.substring(0, slash);
    }

    public URI getRegisterHost() {
        throw new UnsupportedOperationException("getRegisterHost, " + POOL);
    }

    public String createSnapshot(String volumeSourcePath, String snapshotId) {
        throw new UnsupportedOperationException("createSnapshot, " + POOL);
    }

    public String createSnapshotInCloud(String volumeId, String snapshotId) {
        throw new UnsupportedOperationException("createSnapshotInCloud, " + CLOUD);
    }

    public void deleteSnapshot(String snapshotPath, boolean forceDeleteUnknownDependentClones) {
        throw new UnsupportedOperationException("deleteSnapshot, " + POOL);
    }

    public void deleteSnapshotInCloud(String snapshotId) {
        throw new UnsupportedOperationException("deleteSnapshotInCloud, " + CLOUD);
    }

    public String getSnapshotSize(String snapshotPath, boolean humanReadable) {
        throw new UnsupportedOperationException("getSnapshotSize, " + POOL);
    }

    public void rollbackSnapshot(String snapshotPath) {
        throw new UnsupportedOperationException("rollbackSnapshot, " + POOL);
    }

    public String createGIVolume(String name, boolean encryption) {
        throw new UnsupportedOperationException("createGIVolume, " + POOL);
    }

    public String createGIVolumeFixedSize(String volumeId, int capacityGB, boolean encryption) {
        throw new UnsupportedOperationException("createGIVolumeFixedSize, " + POOL);
    }

    public void waitForVolume(String volumeId) {
        throw new UnsupportedOperationException("waitForVolume, " + POOL);
    }

    public String createClone(String volumeId, String snapshotPath) {
        throw new UnsupportedOperationException("createClone, " + POOL);
    }

    public String createVolumeFromSnapshotInCloud(String name, String snapshotPath) {
        throw new UnsupportedOperationException("createVolumeFromSnapshotInCloud, " + CLOUD);
    }

    public void addNewTagInVolume(String cloudVolumeId, VolumeType volumeType, String url) {
        throw new UnsupportedOperationException("addNewTagInVolume, " + CLOUD);
    }

    public String buildVolumePath(String uniqueId, boolean target) {
        throw new UnsupportedOperationException("buildVolumePath, " + POOL);
    }

    public void volumeRecordSize(String path, String recordSize) {
        throw new UnsupportedOperationException("volumeRecordSize, " + POOL);
    }

    public void deleteVolume(String sourcePath, boolean forceDeleteUnknownDependentClones) {
        throw new UnsupportedOperationException("deleteVolume, " + POOL);
    }

    public void deleteVolumeRecursivelyInCloud(String volumeId) {
        throw new UnsupportedOperationException("deleteVolumeRecursivelyInCloud, " + CLOUD);
    }

    public String getMainPoolName() {
        throw new UnsupportedOperationException("getMainPoolName, " + POOL);
    }

    public void shareVolume(String path, String volumeType, Set<String> hosts) {
        throw new UnsupportedOperationException("shareVolume, " + POOL);
    }

    public void unshareVolume(String path) {
        throw new UnsupportedOperationException("unshareVolume, " + POOL);
    }

    public void changeVolumeMode(String path) {
        throw new UnsupportedOperationException("changeVolumeMode, " + POOL);
    }

    /** Owner and group of the path. */
    public Pair<String, String> changeVolumeOwner(String path) {
        throw new UnsupportedOperationException("changeVolumeOwner, " + POOL);
    }

    public String generateIqnName(String volumeId) {
        throw new UnsupportedOperationException("generateIqnName, " + POOL);
    }

    public String generateIqnName(String volumeId, String poolName) {
        throw new UnsupportedOperationException("generateIqnName, " + POOL);
    }

    /** Target ids by IQN. */
    public Map<String, Integer> getIscsiTargets() {
        throw new UnsupportedOperationException("getIscsiTargets, " + POOL);
    }

    public void addIscsiTarget(int targetId, String iqn) {
        throw new UnsupportedOperationException("addIscsiTarget, " + POOL);
    }

    public void addMappedLUNToTarget(String targetId, String volumeId) {
        throw new UnsupportedOperationException("addMappedLUNToTarget, " + POOL);
    }

    public void addMappedLUNToTarget(String targetId, String volumeId, String poolName) {
        throw new UnsupportedOperationException("addMappedLUNToTarget, " + POOL);
    }

    public void addISCSIAuthentication(String user, String password, boolean incoming) {
        throw new UnsupportedOperationException("addISCSIAuthentication, " + POOL);
    }

    public void bindUserToAccessLUN(String targetId, String user, String password) {
        throw new UnsupportedOperationException("bindUserToAccessLUN, " + POOL);
    }

    public void persistIscsiConfiguration() {
        throw new UnsupportedOperationException("persistIscsiConfiguration, " + POOL);
    }

    /** The target id, or a value <= 0 when there is none. */
    public int getTIdByIqn(String iqn, boolean failIfAbsent) {
        throw new UnsupportedOperationException("getTIdByIqn, " + POOL);
    }

    public void deleteTargetIscsi(String targetId) {
        throw new UnsupportedOperationException("deleteTargetIscsi, " + POOL);
    }

    public String getZfsPoolIP(AgentType agentType, PoolType poolType) {
        throw new UnsupportedOperationException("getZfsPoolIP, " + POOL);
    }

    public List<Pool> getAllPools() {
        throw new UnsupportedOperationException("getAllPools, " + POOL);
    }

    public void checkCriticalUtilization(String poolName) {
        throw new UnsupportedOperationException("checkCriticalUtilization, " + POOL);
    }

    public AvailableSpaceResponse checkThatDbFitsAvailableSpace(VolumeDbSize volumeDbSize)
            throws IOException, InterruptedException {
        throw new UnsupportedOperationException("checkThatDbFitsAvailableSpace, " + POOL);
    }

    /** Returns the source path of the copy. */
    public String createDeepCopy(String volumeId, String originSnapshotPath, String targetPath, boolean encryption) {
        throw new UnsupportedOperationException("createDeepCopy, " + POOL);
    }

    public void loadSecurityEncryptedKey(String targetPath, String volumeId) {
        throw new UnsupportedOperationException("loadSecurityEncryptedKey, " + POOL);
    }

    public void forceDeleteDeepCopy(Volume volume) {
        throw new UnsupportedOperationException("forceDeleteDeepCopy, " + POOL);
    }

    public void createDeepCopyForceStop(String volumeId) {
        throw new UnsupportedOperationException("createDeepCopyForceStop, " + POOL);
    }
}
