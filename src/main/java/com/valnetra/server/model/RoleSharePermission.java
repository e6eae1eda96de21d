/*
 * Holds one role and snapshot pair per share, with a Lombok builder and equality over all four
 * fields.
 */
package com.valnetra.server.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A snapshot shared with a role (a ROLES_SHARES row); createdBy is the username of the owner.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RoleSharePermission {
    private String roleId;
    private String snapshotId;
    private String createdBy;
    private Timestamp createdAt;
}
