/*
 * A volume snapshot with its database-scan and mirroring status kept as text.
 */
package com.valnetra.server.model;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A snapshot of a volume (parentId = volume id). */
@Data
@NoArgsConstructor
public class Snapshot {
    private String id;
    private String parentId;
    private String name;
    private String description;
    private String sourcePath;
    private Timestamp createdAt;
    private boolean masked;
    private Timestamp createdAtDbTimestamp;
    private String dbScanStatus;
    private String dbScanErrorDescription;
    private String mirrorStatus;
    /** True when at least one role shares the snapshot; only set by the shared-info query. */
    private boolean shared;

    /**
     * Omits the timestamps, scan and mirror fields, which stay null until set; masked and shared
     * start false.
     */
    public Snapshot(String id, String parentId, String name, String description, String sourcePath) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.description = description;
        this.sourcePath = sourcePath;
    }
}
