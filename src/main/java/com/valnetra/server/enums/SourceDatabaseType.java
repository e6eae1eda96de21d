/*
 * The kinds of source database. SourceDatabase.type holds one of these names, so renaming a
 * constant no longer matches rows already stored.
 */
package com.valnetra.server.enums;

/** Stored by name in src_databases.type. */
public enum SourceDatabaseType {
    GI_LIVE, GI_RMAN, GI_RMAN_STANDBY, RDS_ORA_GI_RMAN,
    MSSQL_GI_LIVE, MSSQL_GI_NATIVE_BACKUP, RDS_MSSQL_GI_BACKUP, AZURE_MSSQL_GI_BACKUP,
    MYSQL_GI_XTRA_BACKUP, RDS_MYSQL_GI,
    PG_GI_LIVE, PG_GI_NATIVE_BACKUP
}
