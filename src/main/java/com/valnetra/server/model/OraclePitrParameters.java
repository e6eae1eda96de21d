/*
 * retentionDays is boxed, so an unset value stays null rather than becoming zero.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Point-in-time recovery settings of an Oracle RMAN source. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OraclePitrParameters {
    private String archiveSource;
    private Integer retentionDays;
    private String initTimestamp;
}
