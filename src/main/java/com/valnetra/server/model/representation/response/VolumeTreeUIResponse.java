/*
 * UI copy of a VolumeTree node built on Volume. callSuper makes equals, hashCode and toString
 * include every Volume field, and children make up the nested tree.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeTree;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** A volume tree node for the UI, with its lock state and the actions the user may take. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class VolumeTreeUIResponse extends Volume {
    private List<VolumeTreeUIResponse> children = new ArrayList<>();
    private String mirrorStatus;
    private boolean locked;
    private String lockTooltip;
    private List<VolumeActionEnum> actions;

    /** Children start empty. */
    public VolumeTreeUIResponse(VolumeTree volumeTree) {
        // Calls Volume's copy constructor with the node, so every Volume field is copied and the
        // refresh schedule is deep-copied; only mirrorStatus is read from VolumeTree itself.
        super(volumeTree);
        this.mirrorStatus = volumeTree.getMirrorStatus();
    }
}
