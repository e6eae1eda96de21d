/*
 * Subclasses pass only DELETE statements with one placeholder; fire runs them in array order on
 * the connection H2 hands in, preparing and closing each statement per row.
 */
package com.valnetra.server.dao.triggers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

/** A row trigger that runs each of its statements with the deleted row's id (first column) as parameter. */
abstract class DeleteRowsTrigger implements Trigger {

    private final String[] deletes;

    DeleteRowsTrigger(String... deletes) {
        this.deletes = deletes;
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        for (String sql : deletes) {
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                // Only the old row is read, which fits delete events, where newRow is absent.
                statement.setObject(1, oldRow[0]);
                statement.executeUpdate();
            }
        }
    }
}
