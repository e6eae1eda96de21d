/*
 * Passes two statements to DeleteRowsTrigger; roles_volumes is cleared before advanced_params,
 * both keyed by the row's first column.
 */
package com.valnetra.server.dao.triggers;

/** After a volume row is deleted: removes its role grants and its advanced parameters. */
public class OnVolumeDeleteTrigger extends DeleteRowsTrigger {

    public OnVolumeDeleteTrigger() {
        super("DELETE FROM roles_volumes WHERE volume_id = ?", "DELETE FROM advanced_params WHERE volume_id = ?");
    }
}
