package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.DatabaseType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.request.SrcDbIdListRequest;
import com.valnetra.server.model.representation.response.AvailVolumesUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUILightResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeWithSrcDbUILightResponse;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final UserPermissionsDao userPermissionsDao;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final UserPermissionsService userPermissionsService;
    private final AuthenticationService authenticationService;
    private final LvmPermissionHelper lvmPermissionHelper;
    private final AwsFsxService awsFsxService;
    private final MirroringService mirroringService;

    
    /* all volumes in a DB in a tree shape built from signed in user point of view */
    public List<VolumeTree> getVolumesTree(String sourceDatabaseId, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("getVolumesTree srcDbId = ''{}''", sourceDatabaseId);
        List<Volume> volumes = getVolumes(sourceDatabaseId);
        // construct the root volumes, from which the snapshots are the branches
        List<VolumeTree> result = new ArrayList<>(volumes.size());
        // if no volumes, just return empty list
        if (Utils.isEmpty(volumes)) return result;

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
                volume.setType(VolumeType.VDB.name());
            }
            // from a volume get all the snapshots
            List<Snapshot> snapshots = getSnapshots(volume.getId());
            // availVolumesIds is null for admins, but showAll already short-circuits that case.
            // For other users an empty list hides every root volume.
            if (showAll || (!Utils.isEmpty(availVolumesIds) && availVolumesIds.contains(volume.getId()))) {
                // if current volume is available for current user then add all its snapshots
                VolumeTree volumeTree = new VolumeTree(volume);
                for (Snapshot snapshot : snapshots) {
                    digIntoSnapshots(snapshot, volumeTree, true, null, null);
                }
                result.add(volumeTree);
            } else {
                // dig into each snapshot and check if its volume is available
                for (Snapshot snapshot : snapshots) {
                    // The volume itself is hidden, but any available descendant volume is added to
                    // result as its own root.
                    digIntoSnapshots(snapshot, null, false, availVolumesIds, result);
                }
            }
        }
        if (isMirroringEnabled()) {
            SourceDatabase srcDb = daoAgentService.getSourceDatabase(sourceDatabaseId);
            if (srcDb != null && StringUtil.isNotBlank(srcDb.getMirrorStatus())) {
                // The mirror status is copied to golden image roots only, and child trees are left
                // unchanged. valueOf throws for a type not in VolumeType.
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
     * Climbs the ancestry by alternating parent snapshot and parent volume, and stops at the first
     * ancestor volume found in sharedIDs. It returns false when a snapshot lookup yields null
     * before that happens.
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
        if (logger.isDebugEnabled()) logger.debug("getSharedVolumesTree userId = ''{}''", authInfo.getUserId());
        // get all shared volumes for current user
        List<Volume> volumes = getSharedVolumesByUserId(authInfo.getUserId()).stream()
                .filter(v -> volumeDao.getTopVolume(v.getId()).getParentId().equals(sourceDatabaseId))
                .collect(Collectors.toList());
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
        // Collects the snapshot ids shared with any of the user's roles; the set merges duplicates
        // across roles.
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
                    // addAll is true here, so result is not modified by the call. Every child
                    // volume under a shared snapshot is added whether or not it is shared itself.
                    digIntoSnapshots(snapshot, volumeTree, true, null, result);
                }
                result.add(volumeTree);
            }
        }
        return result;
    }

    /**
     * Walks down from a snapshot to its child volumes and their snapshots. With addAll true, every
     * child is added under volumeTree, which must be non-null, and trees is never touched. With
     * addAll false, volumeTree is ignored and trees must be non-null. Each volume listed in
     * availableVolumes becomes a new root in trees, along with its whole subtree, while unlisted
     * volumes are skipped and their descendants are searched. A null availableVolumes means no
     * volume is available.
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

                VolumeTree _volumeTree = new VolumeTree(volume);
                volumeTree.getChildren().add(_volumeTree);
                for (Snapshot volumeSnapshot : volumeSnapshots) {
                    digIntoSnapshots(volumeSnapshot, _volumeTree, true, null, null);
                }
            } else {
                if (null != availableVolumes && availableVolumes.contains(volume.getId())) {
                    // if current volume is available for current user then add all its snapshots
                    VolumeTree newVolumeTree = new VolumeTree(volume);
                    for (Snapshot volumeSnapshot : volumeSnapshots) {
                        digIntoSnapshots(volumeSnapshot, newVolumeTree, true, null, null);
                    }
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
    public AvailVolumesUIResponse getVolumesTreeUI(String sourceDatabaseId, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("getVolumesTreeUI srcDbId = ''{}''", sourceDatabaseId);

        AvailVolumesUIResponse res = new AvailVolumesUIResponse();
        List<VolumeTreeUIResponse> availableVolumes = getVolumesTree(sourceDatabaseId, authInfo).stream()
                .map(vol -> replaceVolumeTreeItem(vol, authInfo))
                .collect(Collectors.toList());
        // The reordering only happens when the first root is a DUPLICATE or VDB volume. The key is
        // false for golden image types and false sorts before true, so those types move to the
        // front. List.sort is stable, so the order within each group is kept.
        if (!availableVolumes.isEmpty() && (availableVolumes.get(0).getType().equals(VolumeType.DUPLICATE.toString()) || availableVolumes.get(0).getType().equals("VDB"))) {
            // golden image volumes go first
            availableVolumes.sort(Comparator.comparing(volume -> !(volume.getType().equals(VolumeType.GI_RMAN_STANDBY.toString()) ||
                    volume.getType().equals(VolumeType.GI_RMAN.toString()) ||
                    volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.toString()) ||
                    volume.getType().equals(VolumeType.GI_LIVE.toString()) || volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.toString()) || volume.getType().equals(VolumeType.RDS_MYSQL_GI.toString()) || volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.toString()))));
        }
        res.setVolumes(availableVolumes);
        // Admins already see every volume, so shared trees are built only for other users. Shared
        // volumes carry no actions.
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
        // Tells the UI that the main pool was dropped; this is only checked in cloud mode.
        if (isCloudMode() && awsFsxService.getRootIdOfDroppedMainPool() != null) {
            res.setMainPoolDropped(true);
        }
        return res;
    }

    public List<VolumeTreeWithSrcDbUILightResponse> getVolumesTreesUI4SrcDb(SrcDbIdListRequest srcDbs, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("getVolumesTreesUI");

        List<VolumeTreeWithSrcDbUILightResponse> result = new ArrayList<>();

        List<SourceDatabase> sdbList = daoAgentService.getSourceDatabasesByIds(srcDbs.getSrcDbIds());

        for (SourceDatabase srcDB : sdbList) {
            VolumeTreeWithSrcDbUILightResponse srcDBstruct = new VolumeTreeWithSrcDbUILightResponse();
            List<VolumeTreeUILightResponse> volumeTreeList = getVolumesTree(srcDB.getId(), authInfo)
                    .stream()
                    .filter(v -> v.getType().equals(VolumeType.DUPLICATE.name()) ? false : true)
                    .map(this::replaceVolumeTreeUILightItem)
                    .collect(Collectors.toList());
            srcDBstruct.setId(srcDB.getId());
            srcDBstruct.setName(srcDB.getName());
            srcDBstruct.setChildren(volumeTreeList);

            result.add(srcDBstruct);
        }

        return result;
    }

    private VolumeTreeUIResponse replaceVolumeTreeItem(VolumeTree volumeTree, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) logger.debug("replaceVolumeTreeItem (Id:{})", volumeTree.getId());
        VolumeTreeUIResponse volumeTreeResponse = new VolumeTreeUIResponse(volumeTree);
        // The lock state is read for every node, children included.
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

        // Keys not listed leave tooltipReason null, which becomes an empty tooltip.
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
        // Copied so that the removals and insertions below do not alter the list returned by the
        // helper.
        List<VolumeActionEnum> actions = new ArrayList<>(lvmPermissionHelper.getVolumeActions(volumeActionKey));
        // This lookup may return null, and every rule below that uses the source database checks
        // for that.
        final String srcDatabaseId = getSrcDatabaseIdForVolume(volumeTree.getId());
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
        if(Objects.nonNull(sourceDatabase)) {
            // This is a substring match, so any source type whose name contains MSSQL is affected.
            if (sourceDatabase.getType().contains(DatabaseType.MSSQL.name())) {
                actions.removeIf(VolumeActionEnum.FORCE_STOP_VDB::equals);
                if (StringUtils.isBlank(sourceDatabase.getIqn())) {
                    actions.removeIf(VolumeActionEnum.REMOUNT::equals);
                }
            }
        }
        //if type not CLONE and not GILLIVE and the rollback exist at actions we remove the rollback from the action
        Volume volume = volumeDao.getVolume(volumeTree.getId());
        // ROLLBACK stays only on CLONE volumes, and on GI_LIVE volumes whose source database is of
        // a live type. A GI_LIVE volume with no source database falls into the else branch and
        // loses it. SourceDatabaseType.valueOf throws if the stored type is not a constant of that
        // enum.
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

    private void modifyVolumeActionsForMirroring(VolumeTree volumeTree, SourceDatabase sourceDatabase, List<VolumeActionEnum> actions) {
        if (sourceDatabase == null || StringUtils.isBlank(sourceDatabase.getMirrorStatus())) {
            return;
        }
        // Mirroring actions apply only to golden image volumes. valueOf throws if the tree type is
        // not a VolumeType constant.
        if (!VolumeType.valueOf(volumeTree.getType()).isGiVolume()) {
            return;
        }
        if (isMasterMode() && StringUtil.isNotBlank(sourceDatabase.getMirrorStatus())) {
            if (mirroringService.isSrcDbOperationActive(sourceDatabase.getId())) {
                // Inserts the mirroring action just before the last action rather than appending
                // it, so the last action keeps its place at the end. For example, [A, B, C]
                // becomes [A, B, ABORT_MIRRORING, C]; an empty list gets it at index 0.
                actions.add(actions.isEmpty() ? 0 : actions.size() - 1, VolumeActionEnum.ABORT_MIRRORING);
            } else {
                actions.add(actions.isEmpty() ? 0 : actions.size() - 1, VolumeActionEnum.RESYNC_MIRRORING);
            }
        }

        // List.remove(Object) drops only the first occurrence of each action.
        if (isMirrorMode() && StringUtil.isNotBlank(sourceDatabase.getMirrorStatus())) {
            actions.remove(VolumeActionEnum.TAKE_SNAPSHOT);
            actions.remove(VolumeActionEnum.ROLLBACK);
            actions.remove(VolumeActionEnum.REMOUNT);
        }
    }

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

    public AsyncInfo createVolume(Volume toCreate, String userAuthToken,
                                  String userInfo) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, userAuthToken, userInfo, null);
    }

    public AsyncInfo createVolume(Volume toCreate, String userAuthToken,
                                  String userInfo,
                                  String mainPoolVdbCustomId) throws AccServerException, ResourceLockException {
        AuthInfo authInfo = authenticationService.getAuthInfo(userAuthToken);
        // The caller-supplied userInfo overrides whatever the token lookup put into authInfo.
        authInfo.setUserInfo(userInfo);
        return createVolume(toCreate, authInfo, getVolumeUniqueId(mainPoolVdbCustomId), false, true);
    }

    public AsyncInfo createVolume(Volume toCreate, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, authInfo, getVolumeUniqueId(null), false, true);
    }

    public AsyncInfo createVolume(Volume toCreate, AuthInfo authInfo, boolean awaitCompletion) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, authInfo, getVolumeUniqueId(null), awaitCompletion, true);
    }

    public AsyncInfo createVolume(Volume toCreate, AuthInfo authInfo, boolean awaitCompletion, boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        return createVolume(toCreate, authInfo, getVolumeUniqueId(null), awaitCompletion, broadcastOnCompletion);
    }

    // uses the custom id when given, otherwise a random one
    private String getVolumeUniqueId(String customId) {
        // A null or empty custom id gives a random 8-character alphanumeric id. No uniqueness
        // check is made here.
        return StringUtils.isEmpty(customId) ? RandomStringUtils.randomAlphanumeric(8) : customId;
    }
}
