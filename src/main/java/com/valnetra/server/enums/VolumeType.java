/*
 * The kinds of volume, stored by name; isGiVolume separates golden-image types from CLONE,
 * DUPLICATE and VDB.
 */
package com.valnetra.server.enums;

/** Stored by name in volumes.type. */
public enum VolumeType {
    GI_LIVE, GI_RAC, GI_RMAN, GI_RMAN_STANDBY, RDS_ORA_GI_RMAN,
    MSSQL_GI_NATIVE_BACKUP, RDS_MSSQL_GI_BACKUP, AZURE_MSSQL_GI_BACKUP,
    MYSQL_GI_XTRA_BACKUP, RDS_MYSQL_GI, PG_GI_NATIVE_BACKUP,
    CLONE, DUPLICATE, VDB;

    /** Golden-image volumes are the ones whose type names contain "GI"; CLONE, DUPLICATE and VDB are not. */
    public boolean isGiVolume() {
        // This is a substring test, so any constant added later whose name contains "GI" also
        // counts; for example MSSQL_GI_NATIVE_BACKUP yields true and CLONE yields false.
        return name().contains("GI");
    }
}
