/*
 * Bean Validation rejects a blank snapshotId or name, a name over 50 characters and a description
 * over 255 characters; dstPoolId is not constrained here.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A duplicate (deep copy) of a snapshot, optionally on another pool. */
@Data
@NoArgsConstructor
public class CreateDeepCopyRequest {
    @NotBlank(message = "Should not be empty.")
    private String snapshotId;
    /** Empty: the main pool. */
    private String dstPoolId;
    @NotBlank(message = "Should not be empty.")
    @Size(max = 50)
    private String name;
    @Size(max = 255)
    private String description;
    /**
     * Boxed, so a client can omit the value and leave it null, and no constraint applies to it.
     */
    private Integer snapshotInterval;
}
