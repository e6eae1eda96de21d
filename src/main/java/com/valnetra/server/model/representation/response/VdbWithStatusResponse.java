/*
 * A flat Lombok bean that pairs a VDB's own id with its volume's id, name, description, creation
 * time, destination settings and VdbStatus. It has only a no-argument constructor, so callers fill
 * it through setters.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.VdbStatus;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A CLONE, DUPLICATE or VDB volume with the state of its VDB. */
@Data
@NoArgsConstructor
public class VdbWithStatusResponse {
    private String id;
    private String volumeId;
    private String name;
    private String description;
    private Timestamp createdAt;
    private String dstDbHomeId;
    private String dbSid;
    private int dbPort;
    private String dstPathSuffix;
    private VdbStatus status;
}
