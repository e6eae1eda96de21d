package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.representation.request.ShareSnapshotRequest;
import com.valnetra.server.model.representation.response.ShareSnapshotResponse;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

	private final static Logger logger = LoggerFactory.getLogger(LvmService.class);

	private final VolumeDao volumeDao;

	private final UserPermissionsDao userPermissionsDao;

	private final BroadcastManager broadcastManager;

	private final LockManager lockManager;

	private final DaoAgentService daoAgentService;

	private final UserPermissionsService userPermissionsService;

	private final LvmPermissionHelper lvmPermissionHelper;

	/**
	 * Starts from the actions granted by the user's snapshot key and only removes from them. The
	 * checks below can turn off ROLLBACK, COMPARE_SNAPSHOTS or DELETE, but never add an action.
	 */
	private List<SnapshotActionEnum> getSnapshotActions(Snapshot snapshot, AuthInfo authInfo) {
		// This is a copy, so the remove calls below act on it and not on the list the permission
		// helper returned.
		List<SnapshotActionEnum> resultActions = new ArrayList<>(getActionsForSnapshot(snapshot, authInfo));

		Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());

		if(parentVolume.getType().equals(VolumeType.GI_LIVE.name())) {
			String srcDatabaseId = getSrcDatabaseIdForVolume(parentVolume.getId());
			SourceDatabase srcDatabase =
					daoAgentService.getSourceDatabase(srcDatabaseId);
			// valueOf throws if the stored source database type is not a SourceDatabaseType
			// constant name.
			SourceDatabaseType srcDatabaseType = SourceDatabaseType.valueOf(srcDatabase.getType());
			// Under a GI_LIVE parent, ROLLBACK survives only for the three live source types.
			// Under any parent other than CLONE it is removed outright.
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
			// ROLLBACK is dropped when any later snapshot of the same parent is locked. The loop
			// stops at the first locked one.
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
	 * Maps volume type, lock state, snapshot count and VDB presence to a key, separately for
	 * admins and other users. A locked volume is treated as running. Types not listed fall to
	 * ADM_CLONE or NA_CLONE.
	 */
	private VolumeActionKey getActionKeyByUserAndVolume(Volume volume, AuthInfo authInfo) {
		if (authInfo.isAdmin()) {

			switch (volume.getType()) {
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
				case "CLONE": {
					List<Snapshot> snapshots = getSnapshots(volume.getId());
					// For admins, "no VDB and not failed" is tested first. A failed clone
					// therefore gets a zombie key whether or not it has a VDB. A VDB key is
					// returned only for a non-failed clone that has one.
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
				// Duplicates ignore the lock state. Only whether any snapshot exists matters.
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
				case "MSSQL_GI_NATIVE_BACKUP":
				case "GI_LIVE":
				// Non-admins get the live GI keys from the snapshot count alone, with no lock
				// check. The Azure type is handled separately below because it does check the
				// lock.
				case "RDS_MSSQL_GI_BACKUP": {
					List<Snapshot> giSnapshots = getSnapshots(volume.getId());
					if (!giSnapshots.isEmpty()) {
						//not_admin_gi_active
						return VolumeActionKey.NA_GI_LIVE_ACTIVE;
					}
					//not_admin_gi_inactive
					return VolumeActionKey.NA_GI_LIVE_NOT_ACTIVE;
				}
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
				case "CLONE": {
					// Unlike the admin branch, failure is not tested first here. A failed clone
					// with no VDB gets NA_CLONE, and zombie keys apply only when a VDB exists.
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
		// The parent counts as running when it has a VDB. The admin regular branch also treats a
		// locked parent as running.
		Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());
		final boolean isRunningVolume = Objects.nonNull(getVolumeVdb(parentVolume.getId()));
		if (authInfo.isAdmin()) {
			List<RoleSharePermission> shares4Snap =
					userPermissionsDao.getRoleSharePermissionsBySnapshot(snapshot.getId());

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
					// A duplicate holding exactly one snapshot gets its own key. Any other count,
					// including zero, gets ADM_DUPLICATE.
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
						// Volumes and snapshots alternate up the tree: a volume's parent id names
						// a snapshot, and a snapshot's parent id names a volume. The walk ends
						// when a volume's parent id resolves to no snapshot. Each snapshot's
						// parent volume must exist, or getType fails.
						Snapshot parentSnap = volumeDao.getSnapshot(parentVolume.getParentId());
						Volume tmpVolume;
						// walk up the tree to see whether this volume originated from a duplicate
						while(Objects.nonNull(parentSnap)) {
							tmpVolume = volumeDao.getVolume(parentSnap.getParentId());
							if(tmpVolume.getType().equals(VolumeType.DUPLICATE.name())) {
								isVolumeFromDuplicate = true;
								break;
							}
							parentSnap = volumeDao.getSnapshot(tmpVolume.getParentId());
						}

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
			if (Objects.nonNull(ownersSharedSnapshot)) {
				if(isRunningVolume) {
					return SnapshotActionKey.NA_SHARED_OWNER_START;
				}
				return SnapshotActionKey.NA_SHARED_OWNER;
			}

			// check whether this snapshot is shared with the user

			List<String> receiversSharedSnapshots = userPermissionsDao
					.getSharesBySnapshotAndReceiver(snapshot.getId(), authInfo.getUserId());
			// A direct receiver gets the same key whether or not the volume is running.
			if(ObjectUtils.isNotEmpty(receiversSharedSnapshots)) {
				return SnapshotActionKey.NA_SHARED_RECEIVER;
			}

			// walk up the tree looking for a share owned by or given to the user
			Volume parentVolumeNA = parentVolume;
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

				// When the volume lookup returns null, snapshotNA keeps its old value. The loop
				// still ends through the parentVolumeNA check.
				if(Objects.nonNull(parentVolumeNA)) {
					snapshotNA = volumeDao.getSnapshot(parentVolumeNA.getParentId());
				}
			}
			return isRunningVolume ?
					SnapshotActionKey.NA_REGULAR_START : SnapshotActionKey.NA_REGULAR;
		}
	}

	List<SnapshotActionEnum> getActionsForSnapshot(Snapshot snapshot, AuthInfo authInfo) {
		SnapshotActionKey snapshotActionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
		logger.debug("snapshotActionKey {}", snapshotActionKey);
		return lvmPermissionHelper.getSnapshotActionsByKey(snapshotActionKey);
	}

	List<VolumeActionEnum> getActionsForVolume(Volume volume, AuthInfo authInfo) {
		VolumeActionKey volumeActionKey = getActionKeyByUserAndVolume(
				new VolumeTree(volume), authInfo);
		return lvmPermissionHelper.getVolumeActions(volumeActionKey);
	}

	public ShareSnapshotResponse shareSnapshot(ShareSnapshotRequest request, AuthInfo authInfo) {
		logger.debug("shareSnapshot snapshotId = ''{}''", request.getId());

		// Checks run in this order: id pattern, existence (404), snapshot permission,
		// SHARE_SNAPSHOT availability, and role resolution. Nothing is written until all of them
		// pass.
		String patternForInvalidId = request.getPatternForInvalidId(isCloudMode());
		if (StringUtils.isNotEmpty(patternForInvalidId)) {
			// Doubled quotes produce one literal quote in MessageFormat. A single quote would stop
			// {0} from being substituted.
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
		// Every requested role id must resolve; otherwise nothing is stored. Only the counts are
		// compared, so a request that repeats a valid id fails whenever the lookup returns each
		// role once. In that case the message below lists no ids. An empty lookup result also ends
		// in the error.
		if (!ObjectUtils.isEmpty(roles) && request.getRoles().size() == roles.size()) {
			// One timestamp is shared by every stored share row and by the response.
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
			// Sent only after the shares are stored, so clients that refresh the LVM tree see the
			// new state.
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

		// Collects the requested ids that match no returned role, joined as "a, b".
		StringJoiner invalidRoleIds = new StringJoiner(", ");

		request.getRoles()
				.stream()
				.filter(roleId -> roles.stream().noneMatch(role -> role.getId().equals(roleId)))
				.forEach(invalidRoleIds::add);

		throw new AccServerException(
				MessageFormat.format("Given role ids ''{0}'' are invalid", invalidRoleIds));
	}

	/**
	 * Removes every role share of the snapshot in one call, not per role. Fails with 404 when the
	 * snapshot has no shares, so a repeated unshare is an error rather than a no-op.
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

		// Checked after the generic snapshot permission, so the user also needs UNSHARE_SNAPSHOT
		// among the actions of their snapshot key.
		validateSnapshotActionForUser(snapshot, authInfo, SnapshotActionEnum.UNSHARE_SNAPSHOT,
				"unshare snapshot");

		List<RoleSharePermission> roleSharePermissions = userPermissionsDao
				.getRoleSharePermissionsBySnapshot(snapshot.getId());
		if (ObjectUtils.isEmpty(roleSharePermissions)) {
			throw new NotFoundException(MessageFormat
					.format("Snapshot Shares with snapshot ID ''{0}'' was not found",
							snapshot.getId()));
		}
		// Deletion happens before the broadcast, so clients refresh against the state without
		// shares.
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

}
