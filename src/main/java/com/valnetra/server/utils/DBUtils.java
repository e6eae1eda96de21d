/*
 * Static JDBC helper that checks a result set's metadata for a column label.
 */
package com.valnetra.server.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public final class DBUtils {

    private DBUtils() {
    }

    /** True when the result set has a column with this label (case ignored). */
    public static boolean hasColumn(ResultSet rs, String label) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        // JDBC column indexes are 1-based, so the loop runs 1..count; an empty column list returns
        // false.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (label.equalsIgnoreCase(meta.getColumnLabel(i))) {
                return true;
            }
        }
        return false;
    }
}
