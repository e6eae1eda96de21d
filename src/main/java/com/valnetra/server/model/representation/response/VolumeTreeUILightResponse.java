/*
 * Light UI copy of a VolumeTree node. The constructor copies only id, name and type, and callers
 * fill children so that it matches the tree.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.VolumeTree;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A volume tree node with only its id, name and type. */
@Data
@NoArgsConstructor
public class VolumeTreeUILightResponse {
    private String id;
    private String name;
    private String type;
    /**
     * The initializer runs for both constructors, so children is non-null unless a setter replaces
     * it.
     */
    private List<VolumeTreeUILightResponse> children = new ArrayList<>();

    /** Children start empty. */
    public VolumeTreeUILightResponse(VolumeTree volumeTree) {
        this.id = volumeTree.getId();
        this.name = volumeTree.getName();
        this.type = volumeTree.getType();
    }
}
