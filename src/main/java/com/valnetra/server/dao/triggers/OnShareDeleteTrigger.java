/*
 * Supplies one cleanup statement to DeleteRowsTrigger, keyed by the deleted row's first column.
 */
package com.valnetra.server.dao.triggers;

/** After a snapshot row is deleted: removes the shares of that snapshot with roles. */
public class OnShareDeleteTrigger extends DeleteRowsTrigger {

    public OnShareDeleteTrigger() {
        super("DELETE FROM roles_shares WHERE snapshot_id = ?");
    }
}
