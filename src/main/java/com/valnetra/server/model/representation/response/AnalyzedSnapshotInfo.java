/*
 * Holds a snapshot's id and name, with its creation time as a preformatted String instead of a
 * Timestamp.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A snapshot with a stored DB scan result. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalyzedSnapshotInfo {
    private String id;
    private String name;
    private String whenCreated;
}
