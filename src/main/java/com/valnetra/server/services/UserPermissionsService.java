/*
 * Manages roles and answers the access checks. Role writes need an administrator, a free name and
 * known usernames, then saveRole stores the role together with its users and grants in one call;
 * reads go straight to the dao. An access check lets an administrator through, else walks the
 * lineage in isGranted, from a volume to the snapshot it was cloned from and that snapshot's
 * volume, comparing each step with the volumes the user's roles grant and the snapshots shared
 * with them.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.RoleDetails;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.request.CreateRoleRequest;
import com.valnetra.server.model.representation.request.UpdateRoleRequest;
import com.valnetra.server.utils.Utils;
import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Roles and the permission rules: an administrator passes every check; another user reaches the source
 * databases and volumes a role of theirs grants, the snapshots shared with such a role, and what was made
 * from those.
 */
public class UserPermissionsService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(UserPermissionsService.class);

    private final UserPermissionsDao userPermissionsDao;
    private final VolumeDao volumeDao;

    @Inject
    public UserPermissionsService(ServerAppConfiguration configuration,
                                  SettingsService settingsService,
                                  EventService eventService,
                                  UserPermissionsDao userPermissionsDao,
                                  VolumeDao volumeDao) {
        super(configuration, settingsService, eventService);
        this.userPermissionsDao = userPermissionsDao;
        this.volumeDao = volumeDao;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    public Role createRole(CreateRoleRequest request, AuthInfo authInfo) throws ConflictException {
        // Admin rights come from authInfo here, while updateRole reads them from the dao by
        // username.
        checkAdmin(authInfo.isAdmin(), authInfo.getUsername());
        if (!Utils.isEmpty(request.getId())) {
            // The id is assigned here from settingsService.getNewId, so a caller-supplied one is
            // refused.
            throw new IllegalArgumentException("ID parameter should be null for a new Role");
        }
        // A null role id means any existing role with this name conflicts.
        checkNameIsFree(request.getName(), null);
        Role role = new Role(settingsService.getNewId(), request.getName(), request.getDescription(), authInfo.getUsername(), null);
        // true here and false in updateRole are what tell saveRole a new role from an existing
        // one.
        userPermissionsDao.saveRole(role, true, getUserIds(request.getUsers()),
                ListUtils.emptyIfNull(request.getSrcDbIds()), ListUtils.emptyIfNull(request.getVolumeIds()));
        // Re-read so the result shows what was stored.
        return userPermissionsDao.getRole(role.getId());
    }

    public List<Role> getAllRoles() {
        return userPermissionsDao.getAllRoles();
    }

    public RoleDetails getRoleDetails(String roleId) {
        return new RoleDetails(getRole(roleId), userPermissionsDao.getRoleUsers(roleId),
                userPermissionsDao.getRoleSrcDbIds(roleId), userPermissionsDao.getRoleVolumeIds(roleId));
    }

    /** Replaces name, description, users and grants of the role. */
    public void updateRole(UpdateRoleRequest request, String username) throws ConflictException {
        checkAdmin(userPermissionsDao.isAdmin(username), username);
        Role role = getRole(request.getId());
        // The role's own id is excluded, so keeping the current name passes.
        checkNameIsFree(request.getName(), role.getId());
        role.setName(request.getName());
        role.setDescription(request.getDescription());
        userPermissionsDao.saveRole(role, false, getUserIds(request.getUsers()),
                ListUtils.emptyIfNull(request.getSrcDbIds()), ListUtils.emptyIfNull(request.getVolumeIds()));
    }

    /** Only a role without users, grants and shares may go. */
    public void deleteRole(String roleId, AuthInfo authInfo) {
        checkAdmin(authInfo.isAdmin(), authInfo.getUsername());
        RoleDetails role = getRoleDetails(roleId);
        // Shares are checked apart because RoleDetails does not carry them.
        if (!role.getUsers().isEmpty() || !role.getSrcDbIds().isEmpty() || !role.getVolumeIds().isEmpty()
                || !userPermissionsDao.getRoleSharePermissions(roleId).isEmpty()) {
            throw new AccServerException(MessageFormat.format("Role ''{0}'' still has users or permissions and can not be deleted", role.getName()));
        }
        userPermissionsDao.deleteRole(roleId);
    }

    public boolean hasPermissionForVolume(AuthInfo authInfo, String volumeId) {
        return authInfo.isAdmin() || isGranted(authInfo, volumeId, null);
    }

    /** The id is a snapshot id, or the id of a source database (the parent of a golden image). */
    public boolean hasPermissionForSnapshot(AuthInfo authInfo, String id) {
        // The id is first matched as a source database id of one of the user's roles; only then is
        // it looked up as a snapshot.
        if (authInfo.isAdmin() || userPermissionsDao.getUserRoles(authInfo.getUserId()).stream()
                .anyMatch(roleId -> userPermissionsDao.getRoleSrcDbIds(roleId).contains(id))) {
            return true;
        }
        Snapshot snapshot = volumeDao.getSnapshot(id);
        // An unknown snapshot id is denied; a known one is checked from its parent volume with
        // itself as the first share to match.
        return Objects.nonNull(snapshot) && isGranted(authInfo, snapshot.getParentId(), snapshot.getId());
    }

    public boolean volumeIsGoldenImage(String volumeId) {
        Volume volume = volumeDao.getVolume(volumeId);
        // valueOf throws IllegalArgumentException for a type string that is not a VolumeType name.
        return Objects.nonNull(volume) && VolumeType.valueOf(volume.getType()).isGiVolume();
    }

    /** Ids of the volumes the user's roles grant. */
    public List<String> getVolumes4User(AuthInfo authInfo) {
        return volumeDao.getVolumesByUserId(authInfo.getUserId()).stream().map(Volume::getId).collect(Collectors.toList());
    }

    /** Ids of the snapshots shared with the user's roles. */
    public List<String> getShares4User(AuthInfo authInfo) {
        return userPermissionsDao.getUserRoles(authInfo.getUserId()).stream()
                .flatMap(roleId -> userPermissionsDao.getRoleSharePermissions(roleId).stream())
                .map(RoleSharePermission::getSnapshotId).distinct().collect(Collectors.toList());
    }

    public List<ShareDetails> getSharesBySnapshotId(String snapshotId) {
        return userPermissionsDao.getSharesBySnapshotId(snapshotId);
    }

    public List<Role> getRolesBySrcDbId(String srcDbId) {
        return userPermissionsDao.getRolesBySrcDbId(srcDbId);
    }

    /**
     * Walks from the volume (and the snapshot taken of it, if any) up through parent snapshots and volumes:
     * granted when one of those volumes is granted or one of those snapshots is shared with the user.
     */
    private boolean isGranted(AuthInfo authInfo, String volumeId, String snapshotId) {
        // Both lists are loaded once per check; each round then costs one or two dao lookups.
        List<String> volumes = getVolumes4User(authInfo);
        List<String> shares = getShares4User(authInfo);
        while (true) {
            // Example: v3 was cloned from snapshot s2 of v1, and only v1 is granted; v3 misses,
            // v3's parent s2 is found, the next round checks s2 and v1 and succeeds.
            if (volumes.contains(volumeId) || shares.contains(snapshotId)) {
                return true;
            }
            Volume volume = volumeDao.getVolume(volumeId);
            // The walk ends when the volume is unknown or its parent id names no snapshot.
            Snapshot parent = Objects.isNull(volume) ? null : volumeDao.getSnapshot(volume.getParentId());
            if (Objects.isNull(parent)) {
                return false;
            }
            snapshotId = parent.getId();
            volumeId = parent.getParentId();
        }
    }

    private Role getRole(String roleId) {
        Role role = userPermissionsDao.getRole(roleId);
        if (Objects.isNull(role)) {
            throw new NotFoundException(MessageFormat.format("Role with ID ''{0}'' was not found", roleId));
        }
        return role;
    }

    private void checkAdmin(boolean admin, String username) {
        if (!admin) {
            throw new AccServerException(MessageFormat.format("The user ''{0}'' haven`t permissions to manage roles", username));
        }
    }

    private void checkNameIsFree(String name, String roleId) throws ConflictException {
        Role other = userPermissionsDao.getRoleByName(name);
        // A role found under the name whose id is the one being updated is the same role, not a
        // conflict.
        if (Objects.nonNull(other) && !other.getId().equals(roleId)) {
            throw new ConflictException(MessageFormat.format("Role with name ''{0}'' already exists", name));
        }
    }

    /** Resolves usernames to USERS ids; an unknown username is refused. */
    private List<String> getUserIds(List<String> usernames) {
        // Duplicates are removed first so the count comparison holds; a null list means no users.
        List<String> distinct = ListUtils.emptyIfNull(usernames).stream().distinct().collect(Collectors.toList());
        List<String> ids = userPermissionsDao.getUserIds(distinct);
        // Fewer ids than names means at least one username is unknown.
        if (ids.size() != distinct.size()) {
            throw new IllegalArgumentException(MessageFormat.format("Unknown users in {0}", distinct));
        }
        return ids;
    }
}
