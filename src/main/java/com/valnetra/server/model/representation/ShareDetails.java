/*
 * Names one role by id and name, with who shared the snapshot and when. Jackson writes createdAt
 * as a formatted string with milliseconds and zone offset, not as an epoch number.
 */
package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One role a snapshot is shared with, and who shared it when.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShareDetails {
    private String roleId;
    private String roleName;
    private String createdBy;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Timestamp createdAt;
}
