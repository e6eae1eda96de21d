/*
 * Lombok-generated data holder grouping pool, volume, snapshot and tdeId identifiers with a
 * database size that starts at -1.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MirrorParameters {
    private String poolName;
    private String tdeId;
    private String volumeId;
    private String snapshotId;
    private long dbSize = -1;
}
