/*
 * Wraps a Volume as a tree node that can hold child nodes of the same type plus a mirror status
 * string. The copying constructor turns a plain Volume into a node, and children are then added to
 * its list to build a hierarchy.
 */
package com.valnetra.server.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * With callSuper = false, the generated equals and hashCode compare only children and
 * mirrorStatus. Two nodes copied from different volumes are therefore equal when both have the
 * same status and no children.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public class VolumeTree extends Volume{

    /**
     * Starts as an empty mutable list in the no-args and copying constructors. The all-args
     * constructor stores whatever list it is given, including null.
     */
    private List<VolumeTree> children = new ArrayList<>();

    /**
     * The copying constructor does not set this, so it stays null until it is assigned.
     */
    private String mirrorStatus;

    /**
     * Copies the Volume fields one by one, so a field added to Volume is not carried over unless a
     * line is added here.
     */
    public VolumeTree(Volume volume) {
        this.setId(volume.getId());
        this.setParentId(volume.getParentId());
        this.setType(volume.getType());
        this.setName(volume.getName());
        this.setDescription(volume.getDescription());
        this.setCreatedAt(volume.getCreatedAt());
        this.setUpdatedAt(volume.getUpdatedAt());
        this.setSourcePath(volume.getSourcePath());
        this.setTargetPath(volume.getTargetPath());
        this.setSnapshotInterval(volume.getSnapshotInterval());
        // The schedule is deep-copied, so editing this node's schedule leaves the source volume's
        // schedule unchanged. A null schedule stays null.
        this.setRefreshSchedule(null == volume.getRefreshSchedule() ? null : volume.getRefreshSchedule().deepCopy());
        this.setFailed(volume.isFailed());

        this.setLastDbSid(volume.getLastDbSid());
        this.setLastInstanceName(volume.getLastInstanceName());
        this.setLastDbHome(volume.getLastDbHome());
        this.setLastDbPort(volume.getLastDbPort());
        this.setNotificationMsg(volume.getNotificationMsg());

        this.setMasked(volume.isMasked());
        this.setDbSize(volume.getDbSize());
        this.setDbSizeErrorDescription(volume.getDbSizeErrorDescription());

        this.setEncryptionEnabled(volume.isEncryptionEnabled());
        this.setDbScanEnabled(volume.isDbScanEnabled());
    }
}
