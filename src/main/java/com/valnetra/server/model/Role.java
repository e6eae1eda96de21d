/*
 * A user role as the REST API shows it, with Swagger descriptions for each field. id, createdBy
 * and createdAt are marked read-only, so clients see them but do not set them.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Role {
    @ApiModelProperty(value = "Id of the role, generated during call POST: v1/roles", example = "00000022",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;
    @ApiModelProperty(value = "Role name", example = "developers")
    private String name;
    @ApiModelProperty(value = "Role description", example = "Developers of the billing team")
    private String description;
    @ApiModelProperty(value = "User who created the role", example = "admin", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String createdBy;
    /**
     * Jackson writes the timestamp in this pattern: milliseconds always have three digits, and Z
     * prints the numeric zone offset such as +0000.
     */
    @ApiModelProperty(value = "Creation timestamp, in format yyyy-MM-dd'T'HH:mm:ss.SSSZ", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Timestamp createdAt;
}
