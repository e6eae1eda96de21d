/*
 * Returns the result of a share call: the snapshot id, role ids, sharer and time. It is built
 * through the Lombok builder, and Jackson writes createdAt in the millisecond pattern that
 * ShareDetails uses.
 */
package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShareSnapshotResponse {
    private String id;
    private List<String> roles;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Timestamp createdAt;
    private String createdBy;
}
