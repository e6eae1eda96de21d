/*
 * The database engines a VDB or database home runs; DstDBHome.type holds one, and renaming a
 * constant breaks stored rows.
 */
package com.valnetra.server.enums;

/** Stored by name in dst_databases.type. */
public enum VdbType {
    ORACLE, MSSQL, POSTGRES, MYSQL
}
