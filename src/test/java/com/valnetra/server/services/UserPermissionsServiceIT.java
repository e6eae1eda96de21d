/*
 * Builds three record chains once through VolumeDao before any test and creates one role as admin.
 * The tests then ask UserPermissionsService about admin and user. The service, both AuthInfo
 * values and the role id are static state shared by all tests. Tests may run in any order: the
 * share added in one test touches only the chain-2 records, and no other test asserts about those.
 */
package com.valnetra.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestApp;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.CreateRoleRequest;

import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The permission rules on records made for them: GI g1 (source sd1) -> snapshot s1 -> clone c1, granted to
 * the role of "user" with sd1; GI g2 (sd2) -> s2 -> c2, with s2 shared with that role later; g3 granted to none.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class UserPermissionsServiceIT {

    static final DropwizardAppExtension<ServerAppConfiguration> APP = TestApp.create();

    private static UserPermissionsService service;
    private static AuthInfo admin;
    private static AuthInfo user;
    private static String roleId;

    @BeforeAll
    static void records() throws Exception {
        service = TestApp.get(APP, UserPermissionsService.class);
        AuthenticationService auth = TestApp.get(APP, AuthenticationService.class);
        // Both accounts log in through the running app and the login result is turned into
        // AuthInfo. Admin passes every check, while user gains rights only through the role
        // created below.
        admin = auth.getAuthInfo(TestApp.login(APP, "admin", "admin"));
        user = auth.getAuthInfo(TestApp.login(APP, "user", "user"));
        VolumeDao volumes = TestApp.get(APP, VolumeDao.class);
        for (String n : List.of("1", "2", "3")) {
            // Each chain links by id: golden image gN has source sdN, snapshot sN points at gN,
            // and clone cN points at sN. The paths follow the pool/volume and pool/volume@snapshot
            // form.
            volumes.addVolume(new Volume("g" + n, "sd" + n, "GI_LIVE", "g" + n, null, null, "main_pool/g" + n, null, 1));
            volumes.addSnapshot(new Snapshot("s" + n, "g" + n, "s" + n, null, "main_pool/g" + n + "@s" + n));
            volumes.addVolume(new Volume("c" + n, "s" + n, "CLONE", "c" + n, null, null, "main_pool/c" + n, null, 1));
        }
        // The role lists member "user", source sd1 and volume g1. Only chain 1 is granted, which
        // leaves chains 2 and 3 as negative cases.
        roleId = service.createRole(new CreateRoleRequest(null, "team", null, List.of("user"), List.of("sd1"), List.of("g1")), admin).getId();
    }

    @Test
    void administratorPassesEveryCheck() {
        assertTrue(service.hasPermissionForVolume(admin, "g3"));
        assertTrue(service.hasPermissionForSnapshot(admin, "s3"));
        // sd3 is a source database id, not a snapshot, yet hasPermissionForSnapshot is asked about
        // it too; for admin it passes regardless.
        assertTrue(service.hasPermissionForSnapshot(admin, "sd3"));
    }

    @Test
    void roleGrantsSourceDatabaseVolumeAndWhatWasMadeFromIt() {
        assertTrue(service.hasPermissionForSnapshot(user, "sd1"));
        assertTrue(service.hasPermissionForVolume(user, "g1"));
        assertTrue(service.hasPermissionForSnapshot(user, "s1"));
        // c1 is never named in the role, yet it is allowed: rights flow down from sd1 and g1
        // through s1 to its clone.
        assertTrue(service.hasPermissionForVolume(user, "c1"));
        // Only volumes granted directly are listed, so clone c1 does not appear.
        assertEquals(List.of("g1"), service.getVolumes4User(user));
        assertEquals(List.of(roleId), service.getRolesBySrcDbId("sd1").stream().map(r -> r.getId()).toList());
        assertTrue(service.volumeIsGoldenImage("g1"));
        assertFalse(service.volumeIsGoldenImage("c1"));
    }

    @Test
    void nothingElseIsGranted() {
        assertFalse(service.hasPermissionForVolume(user, "g3"));
        assertFalse(service.hasPermissionForVolume(user, "c3"));
        assertFalse(service.hasPermissionForSnapshot(user, "s3"));
        assertFalse(service.hasPermissionForSnapshot(user, "sd3"));
        // An id that matches no record is denied rather than raising an error.
        assertFalse(service.hasPermissionForSnapshot(user, "unknown"));
    }

    @Test
    void sharedSnapshotGrantsItAndItsClonesOnly() {
        // The share is written straight through the DAO, outside the service, and grants s2 alone
        // to the existing role.
        TestApp.get(APP, UserPermissionsDao.class).addRoleSharesPermissions(
                RoleSharePermission.builder().roleId(roleId).snapshotId("s2").createdBy("admin").build());
        assertEquals(List.of("s2"), service.getShares4User(user));
        assertTrue(service.hasPermissionForSnapshot(user, "s2"));
        assertTrue(service.hasPermissionForVolume(user, "c2"));
        // Sharing flows downward only: the clone c2 is granted, but parent image g2 and its source
        // sd2 stay denied.
        assertFalse(service.hasPermissionForVolume(user, "g2"));
        assertFalse(service.hasPermissionForSnapshot(user, "sd2"));
        // Share lookups resolve the role name "team" from the stored roleId.
        assertEquals("team", service.getSharesBySnapshotId("s2").get(0).getRoleName());
    }
}
