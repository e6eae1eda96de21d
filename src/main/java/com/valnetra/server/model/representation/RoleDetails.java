/*
 * Extends Role with the usernames, source database ids and volume ids linked to the role, and
 * callSuper makes equals, hashCode and toString include Role's fields as well.
 */
package com.valnetra.server.model.representation;

import com.valnetra.server.model.Role;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A role with its users and what it grants.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class RoleDetails extends Role {
    @ApiModelProperty(value = "Usernames of the role's users", example = "[\"alice\"]")
    private List<String> users;
    @ApiModelProperty(value = "IDs of the source databases the role grants", example = "[\"00000012\"]")
    private List<String> srcDbIds;
    @ApiModelProperty(value = "IDs of the volumes the role grants", example = "[\"00000017\"]")
    private List<String> volumeIds;

    /**
     * Copies the five base fields of role through its getters and stores the three lists as
     * passed, with no copy, so later changes to those lists show through this object.
     */
    public RoleDetails(Role role, List<String> users, List<String> srcDbIds, List<String> volumeIds) {
        super(role.getId(), role.getName(), role.getDescription(), role.getCreatedBy(), role.getCreatedAt());
        this.users = users;
        this.srcDbIds = srcDbIds;
        this.volumeIds = volumeIds;
    }
}
