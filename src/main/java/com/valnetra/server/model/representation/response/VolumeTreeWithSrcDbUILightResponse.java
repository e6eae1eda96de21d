/*
 * Groups light volume trees under one source database's id and name. Here children has no
 * initializer and stays null until it is set, unlike in the light node.
 */
package com.valnetra.server.model.representation.response;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A source database with its light volume trees. */
@Data
@NoArgsConstructor
public class VolumeTreeWithSrcDbUILightResponse {
    private String id;
    private String name;
    private List<VolumeTreeUILightResponse> children;
}
