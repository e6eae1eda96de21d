/*
 * Built with the builder for an agent call naming the instance and database. needDrop defaults to
 * false, so only a stop is requested unless it is set.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Sent to an agent to stop (and with needDrop, drop) an MS SQL database. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MssqlStopDbRequest {
    private String instanceName;
    private String databaseName;
    private boolean needDrop;
    /** Id of the GI volume whose backup tables are cleared, or null. */
    private String clearBackupTablesForGi;
}
