/*
 * A Jdbi SQL-object DAO for users, roles and the link tables that give a role its users, source
 * databases, volumes and snapshot shares. Most methods are single statements. saveRole combines
 * the role record and its links in one transaction, and the SqlBatch methods insert one link row
 * per list element. Id lists go into IN clauses through @BindList, whose empty handling renders an
 * empty list as IN (null), which matches no row.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.Role;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.representation.ShareDetails;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;

/**
 * Users, roles and what the roles grant: the tables USERS, ROLES and ROLES_USERS/_SRCDBS/_VOLUMES/_SHARES
 * (created by H2_UPGRADE/1.0/1.sql).
 */
public interface UserPermissionsDao {

    /**
     * Ends with a space so a WHERE or ORDER BY clause can be appended directly; the bean mapper
     * matches created_by and created_at to the Role properties createdBy and createdAt.
     */
    String SELECT_FROM_ROLES = "SELECT id, name, description, created_by, created_at FROM roles ";
    /**
     * Same pattern for roles_shares, mapped to RoleSharePermission beans.
     */
    String SELECT_FROM_ROLES_SHARES = "SELECT role_id, snapshot_id, created_by, created_at FROM roles_shares ";

    ///////////////////////////
    // Users
    ///////////////////////////

    @SqlQuery("SELECT id FROM users WHERE username = :username")
    String getUserId(@Bind("username") String username);

    /**
     * The id is supplied by the caller.
     */
    @SqlUpdate("INSERT INTO users (id, username, is_admin) VALUES (:id, :username, :admin)")
    int addUser(@Bind("id") String id, @Bind("username") String username, @Bind("admin") boolean admin);

    /**
     * Matches by username; returns 0 when the user is unknown.
     */
    @SqlUpdate("UPDATE users SET is_admin = :admin WHERE username = :username")
    int updateUser(@Bind("username") String username, @Bind("admin") boolean admin);

    /**
     * The count yields false, not an empty result, when the username is unknown or not an admin.
     */
    @SqlQuery("SELECT COUNT(*) > 0 FROM users WHERE username = :username AND is_admin")
    boolean isAdmin(@Bind("username") String username);

    /** Unknown usernames are left out. */
    @SqlQuery("SELECT id FROM users WHERE username IN (<usernames>)")
    List<String> getUserIds(@BindList(value = "usernames", onEmpty = BindList.EmptyHandling.NULL_STRING) List<String> usernames);

    /** Role ids of the user. */
    @SqlQuery("SELECT role_id FROM roles_users WHERE user_id = :userId")
    List<String> getUserRoles(@Bind("userId") String userId);

    ///////////////////////////
    // Roles
    ///////////////////////////

    @SqlQuery(SELECT_FROM_ROLES + "WHERE id = :id")
    @RegisterBeanMapper(Role.class)
    Role getRole(@Bind("id") String id);

    /**
     * Null when no role has the name.
     */
    @SqlQuery(SELECT_FROM_ROLES + "WHERE name = :name")
    @RegisterBeanMapper(Role.class)
    Role getRoleByName(@Bind("name") String name);

    /**
     * Sorted by name for listing.
     */
    @SqlQuery(SELECT_FROM_ROLES + "ORDER BY name")
    @RegisterBeanMapper(Role.class)
    List<Role> getAllRoles();

    /** Unknown ids are left out; null or empty gives an empty list. */
    @SqlQuery(SELECT_FROM_ROLES + "WHERE id IN (<roleIds>)")
    @RegisterBeanMapper(Role.class)
    List<Role> getRoles(@BindList(value = "roleIds", onEmpty = BindList.EmptyHandling.NULL_STRING) List<String> roleIds);

    /**
     * Roles that grant the source database, sorted by name.
     */
    @SqlQuery(SELECT_FROM_ROLES + "WHERE id IN (SELECT role_id FROM roles_srcdbs WHERE src_db_id = :srcDbId) ORDER BY name")
    @RegisterBeanMapper(Role.class)
    List<Role> getRolesBySrcDbId(@Bind("srcDbId") String srcDbId);

    /**
     * created_at is not in the column list, so its value is left to the table.
     */
    @SqlUpdate("INSERT INTO roles (id, name, description, created_by) VALUES (:id, :name, :description, :createdBy)")
    int insertRole(@BindBean Role role);

    /**
     * Changes only name and description; created_by and created_at keep their first values.
     */
    @SqlUpdate("UPDATE roles SET name = :name, description = :description WHERE id = :id")
    int updateRoleRecord(@BindBean Role role);

    /**
     * Removes only the roles row; this statement leaves the link tables as they are.
     */
    @SqlUpdate("DELETE FROM roles WHERE id = :id")
    int deleteRole(@Bind("id") String id);

    /** Usernames of the role's users. */
    @SqlQuery("SELECT users.username FROM users INNER JOIN roles_users ON roles_users.user_id = users.id WHERE roles_users.role_id = :roleId ORDER BY users.username")
    List<String> getRoleUsers(@Bind("roleId") String roleId);

    @SqlQuery("SELECT src_db_id FROM roles_srcdbs WHERE role_id = :roleId")
    List<String> getRoleSrcDbIds(@Bind("roleId") String roleId);

    @SqlQuery("SELECT volume_id FROM roles_volumes WHERE role_id = :roleId")
    List<String> getRoleVolumeIds(@Bind("roleId") String roleId);

    /**
     * One insert per id in userIds, each paired with the same roleId; the two batches below follow
     * the same pattern.
     */
    @SqlBatch("INSERT INTO roles_users (role_id, user_id) VALUES (:roleId, :id)")
    void addRoleUsers(@Bind("roleId") String roleId, @Bind("id") List<String> userIds);

    @SqlBatch("INSERT INTO roles_srcdbs (role_id, src_db_id) VALUES (:roleId, :id)")
    void addRoleSrcDbs(@Bind("roleId") String roleId, @Bind("id") List<String> srcDbIds);

    @SqlBatch("INSERT INTO roles_volumes (role_id, volume_id) VALUES (:roleId, :id)")
    void addRoleVolumes(@Bind("roleId") String roleId, @Bind("id") List<String> volumeIds);

    /**
     * Each of these deletes clears one link table for the role; saveRole runs them before
     * inserting the new links.
     */
    @SqlUpdate("DELETE FROM roles_users WHERE role_id = :roleId")
    int deleteRoleUsers(@Bind("roleId") String roleId);

    @SqlUpdate("DELETE FROM roles_srcdbs WHERE role_id = :roleId")
    int deleteRoleSrcDbs(@Bind("roleId") String roleId);

    @SqlUpdate("DELETE FROM roles_volumes WHERE role_id = :roleId")
    int deleteRoleVolumes(@Bind("roleId") String roleId);

    /** Stores the role (new, or only its name and description when it exists) and replaces its users and grants. */
    @Transaction
    default void saveRole(Role role, boolean isNew, List<String> userIds, List<String> srcDbIds, List<String> volumeIds) {
        // A new role is inserted. An existing role has its record updated and all three link sets
        // cleared, so the lists passed in become the complete new sets, e.g. userIds [u1] replaces
        // a former [u1, u2].
        if (isNew) {
            insertRole(role);
        } else {
            updateRoleRecord(role);
            deleteRoleUsers(role.getId());
            deleteRoleSrcDbs(role.getId());
            deleteRoleVolumes(role.getId());
        }
        // These inserts share the transaction, so a failure in any of them also rolls back the
        // role record and the deletes above.
        addRoleUsers(role.getId(), userIds);
        addRoleSrcDbs(role.getId(), srcDbIds);
        addRoleVolumes(role.getId(), volumeIds);
    }

    ///////////////////////////
    // Shares
    ///////////////////////////

    @SqlQuery(SELECT_FROM_ROLES_SHARES + "WHERE role_id = :roleId")
    @RegisterBeanMapper(RoleSharePermission.class)
    List<RoleSharePermission> getRoleSharePermissions(@Bind("roleId") String roleId);

    /**
     * Every role the snapshot is shared with.
     */
    @SqlQuery(SELECT_FROM_ROLES_SHARES + "WHERE snapshot_id = :snapshotId")
    @RegisterBeanMapper(RoleSharePermission.class)
    List<RoleSharePermission> getRoleSharePermissionsBySnapshot(@Bind("snapshotId") String snapshotId);

    /** A share of the snapshot made by the user, or null. */
    @SqlQuery(SELECT_FROM_ROLES_SHARES + "WHERE snapshot_id = :snapshotId AND created_by = :username LIMIT 1")
    @RegisterBeanMapper(RoleSharePermission.class)
    RoleSharePermission getRoleSharePermissionsBySnapshotAndOwner(@Bind("snapshotId") String snapshotId, @Bind("username") String username);

    /** Ids of the user's roles the snapshot is shared with. */
    @SqlQuery("SELECT roles_shares.role_id FROM roles_shares INNER JOIN roles_users ON roles_users.role_id = roles_shares.role_id " +
            "WHERE roles_shares.snapshot_id = :snapshotId AND roles_users.user_id = :userId")
    List<String> getSharesBySnapshotAndReceiver(@Bind("snapshotId") String snapshotId, @Bind("userId") String userId);

    /**
     * roles.name is aliased role_name for the ShareDetails bean mapper; rows are sorted by role
     * name.
     */
    @SqlQuery("SELECT roles_shares.role_id, roles.name role_name, roles_shares.created_by, roles_shares.created_at FROM roles_shares " +
            "INNER JOIN roles ON roles.id = roles_shares.role_id WHERE roles_shares.snapshot_id = :snapshotId ORDER BY roles.name")
    @RegisterBeanMapper(ShareDetails.class)
    List<ShareDetails> getSharesBySnapshotId(@Bind("snapshotId") String snapshotId);

    /**
     * One insert per permission bean, with created_at taken from the bean rather than left to the
     * table.
     */
    @SqlBatch("INSERT INTO roles_shares (role_id, snapshot_id, created_by, created_at) VALUES (:roleId, :snapshotId, :createdBy, :createdAt)")
    void addRoleSharesPermissions(@BindBean RoleSharePermission... permissions);

    /**
     * Removes all shares of the snapshot, whoever created them.
     */
    @SqlUpdate("DELETE FROM roles_shares WHERE snapshot_id = :snapshotId")
    int deleteRoleSharePermissionsBySnapshot(@Bind("snapshotId") String snapshotId);
}
