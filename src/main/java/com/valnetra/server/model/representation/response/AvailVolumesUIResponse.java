/*
 * The field name shared_volumes keeps its underscore, so Lombok generates getShared_volumes and
 * setShared_volumes, and Jackson uses shared_volumes as the JSON key.
 */
package com.valnetra.server.model.representation.response;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The volume trees of a source database a user sees, and those shared with the user. */
@Data
@NoArgsConstructor
public class AvailVolumesUIResponse {
    private List<VolumeTreeUIResponse> volumes;
    private List<VolumeTreeUIResponse> shared_volumes;
    private boolean mainPoolDropped;
}
