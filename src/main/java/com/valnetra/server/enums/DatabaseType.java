/*
 * One constant only; valueOf accepts no other database type name.
 */
package com.valnetra.server.enums;

public enum DatabaseType {
    MSSQL
}
