/*
 * Holds one pool dataset row as a mutable Lombok bean, with generated getters, setters, equals,
 * hashCode and toString over every field. Three constructors build it: a basic one, a wider one
 * that chains to it and adds the last-database, size and scan fields, and a copy constructor that
 * chains to the wider one and then sets the rest. Fields that a constructor does not take keep
 * their initializers, so dbSize and both activation times start at -1 and the booleans at false.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dataset on the pool: a golden image (parentId = source database id) or a volume made from a
 * snapshot (parentId = snapshot id). The refresh schedule is kept in the snapshot_schedule column.
 */
@Data
@NoArgsConstructor
public class Volume {
    private String id;
    private String parentId;
    private String type;
    private String name;
    private String description;
    private Timestamp createdAt;
    private Timestamp updatedAt;
    private String sourcePath;
    private String targetPath;
    private Integer snapshotInterval;
    /**
     * Null when no schedule is set, and the copy constructor keeps that null instead of copying
     * it.
     */
    private ObjectNode refreshSchedule;
    private boolean failed;
    private String lastDbSid;
    private String lastInstanceName;
    private String lastDbHome;
    private int lastDbPort;
    private String notificationMsg;
    private String iqn;
    private boolean masked;
    private boolean encryptionEnabled;
    /** -1 while unmeasured, -2 when measuring is forbidden. */
    private long dbSize = -1;
    private String dbSizeErrorDescription;
    private boolean dbScanEnabled;
    /**
     * Both activation times start at -1, and neither field-taking constructor accepts them, so
     * only setters and the copy constructor change them.
     */
    private long startActivationTime = -1;
    private long endActivationTime = -1;
    /** Not stored: start the new volume right after it is created. */
    private boolean startImmediately;

    /**
     * Leaves createdAt, refreshSchedule, the last-database fields and all flags at their defaults,
     * so dbSize stays at -1 unless a setter changes it.
     */
    public Volume(String id, String parentId, String type, String name, String description, Timestamp updatedAt,
                  String sourcePath, String targetPath, Integer snapshotInterval) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.updatedAt = updatedAt;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.snapshotInterval = snapshotInterval;
    }

    /**
     * dbSize is stored as given, so callers must pass a byte count or a VolumeSanctions value;
     * createdAt and the activation times are not taken here.
     */
    public Volume(String id, String parentId, String type, String name, String description, Timestamp updatedAt,
                  String sourcePath, String targetPath, Integer snapshotInterval, String lastDbSid,
                  String lastInstanceName, String lastDbHome, int lastDbPort, String notificationMsg, String iqn,
                  boolean encryptionEnabled, long dbSize, String dbSizeErrorDescription, boolean dbScanEnabled) {
        this(id, parentId, type, name, description, updatedAt, sourcePath, targetPath, snapshotInterval);
        this.lastDbSid = lastDbSid;
        this.lastInstanceName = lastInstanceName;
        this.lastDbHome = lastDbHome;
        this.lastDbPort = lastDbPort;
        this.notificationMsg = notificationMsg;
        this.iqn = iqn;
        this.encryptionEnabled = encryptionEnabled;
        this.dbSize = dbSize;
        this.dbSizeErrorDescription = dbSizeErrorDescription;
        this.dbScanEnabled = dbScanEnabled;
    }

    /** Copies every field; the refresh schedule is deep-copied. */
    public Volume(Volume v) {
        // The chained constructor sets nineteen fields, and the lines below set every field it
        // does not take; a new field must be added to one of these two places or copies lose it.
        this(v.id, v.parentId, v.type, v.name, v.description, v.updatedAt, v.sourcePath, v.targetPath,
                v.snapshotInterval, v.lastDbSid, v.lastInstanceName, v.lastDbHome, v.lastDbPort, v.notificationMsg,
                v.iqn, v.encryptionEnabled, v.dbSize, v.dbSizeErrorDescription, v.dbScanEnabled);
        // Only references are assigned, so the copy shares the same createdAt and updatedAt
        // Timestamp objects with the source.
        this.createdAt = v.createdAt;
        this.refreshSchedule = v.refreshSchedule == null ? null : v.refreshSchedule.deepCopy();
        this.failed = v.failed;
        this.masked = v.masked;
        this.startActivationTime = v.startActivationTime;
        this.endActivationTime = v.endActivationTime;
        this.startImmediately = v.startImmediately;
    }
}
