/*
 * Bean Validation rejects only a null interval or retentionInterval. If the client omits count or
 * retentionCount, those int fields default to 0, and cronExpression and startFromDate are not
 * checked here.
 */
package com.valnetra.server.model.representation.request;

import java.time.temporal.ChronoUnit;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Snapshot schedule: every count intervals from startFromDate ("yyyy-M-d HH:mm"), keeping retentionCount retentionIntervals. */
@Data
@NoArgsConstructor
public class RefreshSchedule {
    private String cronExpression;
    @NotNull(message = "Should not be empty.")
    private ChronoUnit interval;
    private int count;
    private String startFromDate;
    private int retentionCount;
    @NotNull(message = "Should not be empty.")
    private ChronoUnit retentionInterval;
}
