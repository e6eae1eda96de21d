/*
 * Records one operation on an object id, with its start and end Timestamps. The nested
 * OperationType enum lists only CREATE, while operationType itself is a free String.
 */
package com.valnetra.server.model.representation;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One operation on an object (volume, VDB) from start to end; endTime is null while it runs. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectHistory {
    private String id;
    private String objectId;
    private String operationType;
    private Timestamp startTime;
    private Timestamp endTime;

    public enum OperationType {
        CREATE
    }
}
