/*
 * Bean Validation requires a non-blank id and name, limits name to 50 and description to 255
 * characters, and puts no constraint on the three lists, so null and empty lists both pass. The
 * all-argument constructor takes id, name, description, users, srcDbIds and volumeIds in that
 * order.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replaces the role's name, description, users and grants; a missing list clears them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateRoleRequest {
    @NotBlank(message = "Should not be empty.")
    @ApiModelProperty(value = "ID of the role to update", example = "00000022", required = true)
    private String id;
    @NotBlank(message = "Should not be empty.")
    @Size(max = 50)
    @ApiModelProperty(value = "Role name, unique", example = "developers", required = true)
    private String name;
    @Size(max = 255)
    @ApiModelProperty(value = "Role description", example = "Developers of the billing team")
    private String description;
    @ApiModelProperty(value = "Usernames of the role's users", example = "[\"alice\"]")
    private List<String> users;
    @ApiModelProperty(value = "IDs of the source databases the role grants", example = "[\"00000012\"]")
    private List<String> srcDbIds;
    @ApiModelProperty(value = "IDs of the volumes the role grants", example = "[\"00000017\"]")
    private List<String> volumeIds;
}
