/*
 * fire ignores its rows and runs no SQL, so a home deletion changes no other table.
 */
package com.valnetra.server.dao.triggers;

import java.sql.Connection;

import org.h2.api.Trigger;

/**
 * After a target database home row is deleted. No role table points at a home, and the VDB rows
 * (vdbs.dst_ora_home_id) describe VDBs that still exist on the agent, so nothing is removed.
 */
public class OnDstDbDeleteTrigger implements Trigger {

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
    }
}
