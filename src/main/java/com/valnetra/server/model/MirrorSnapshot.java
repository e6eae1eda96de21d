/*
 * Snapshot subtype that adds a database size in bytes. Equality and hash code compare only dbSize,
 * because callSuper is false and the inherited Snapshot fields are ignored.
 */
package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
public class MirrorSnapshot extends Snapshot {
    /**
     * Starts at -1 and keeps that value until a size is assigned through the setter or the
     * all-args constructor.
     */
    @ApiModelProperty(
            value = "Size of the database in bytes",
            example = "10737418240")
    private long dbSize = -1;
}
