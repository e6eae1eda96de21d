/*
 * Carries the schema, name, type and definition text of one scanned object, and the all-argument
 * constructor takes them in that order.
 */
package com.valnetra.server.model.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One database object found by a snapshot analysis (DB scan), as the agent reports it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DbDefinition {
    private String schemaName;
    private String objectName;
    private String objectType;
    private String definition;
}
