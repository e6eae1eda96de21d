/*
 * Keeps an object's sections as a Jackson ArrayNode, so their shape is not checked here; id
 * identifies the row and objectId the volume or VDB.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.databind.node.ArrayNode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Info or log sections kept for a volume or VDB. data[0] is a list of
 * {caption, data: [{label, value}]} sections.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectInfo {
    private String id;
    private String objectId;
    private ArrayNode data;
}
