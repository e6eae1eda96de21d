/*
 * A Lombok bean made through the static factory of(volumeId, dbSize, errorDescription), which
 * takes its arguments in declared field order.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Database size of a volume in bytes, or a VolumeSanctions value, with the error text if any. */
@Data
@AllArgsConstructor(staticName = "of")
public class VolumeDbSize {
    private String volumeId;
    private long dbSize;
    private String errorDescription;
}
