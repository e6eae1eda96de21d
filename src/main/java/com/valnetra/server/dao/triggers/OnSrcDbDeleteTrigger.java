/*
 * Gives DeleteRowsTrigger one statement, keyed by the deleted row's first column.
 */
package com.valnetra.server.dao.triggers;

/** After a source database row is deleted: removes its role grants. */
public class OnSrcDbDeleteTrigger extends DeleteRowsTrigger {

    public OnSrcDbDeleteTrigger() {
        super("DELETE FROM roles_srcdbs WHERE src_db_id = ?");
    }
}
