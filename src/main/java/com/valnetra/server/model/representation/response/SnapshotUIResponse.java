/*
 * Extends Snapshot with UI-only state: a lock flag, the share list, allowed actions, a size string
 * and the VDBs made from the snapshot. callSuper makes equals, hashCode and toString include the
 * inherited Snapshot fields.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.VdbShort;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** A snapshot for the UI, with lock state, shares, actions, size and the VDBs made from it. */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class SnapshotUIResponse extends Snapshot {
    private boolean locked;
    private List<ShareDetails> shareDetails;
    private boolean hasChildVolumes;
    private List<SnapshotActionEnum> actions;
    private String sizeStr;
    private List<VdbShort> createdVdbs;

    /**
     * Passes five fields to the Snapshot constructor and copies seven more through setters. Any
     * Snapshot field in neither group keeps its default, so a new Snapshot field must be copied
     * here before the UI can see it.
     */
    public SnapshotUIResponse(Snapshot snapshot) {
        super(snapshot.getId(), snapshot.getParentId(), snapshot.getName(), snapshot.getDescription(),
                snapshot.getSourcePath());
        setCreatedAt(snapshot.getCreatedAt());
        setCreatedAtDbTimestamp(snapshot.getCreatedAtDbTimestamp());
        setMasked(snapshot.isMasked());
        setShared(snapshot.isShared());
        setDbScanStatus(snapshot.getDbScanStatus());
        setDbScanErrorDescription(snapshot.getDbScanErrorDescription());
        setMirrorStatus(snapshot.getMirrorStatus());
    }

    /** Marks the snapshot shared with these roles; hasChildVolumes tells whether volumes were made from it. */
    public void setShareDetails(List<ShareDetails> shareDetails, boolean hasChildVolumes) {
        this.shareDetails = shareDetails;
        this.hasChildVolumes = hasChildVolumes;
        // Always sets shared to true, even for an empty or null list, and overwrites the shared
        // value the constructor copied.
        setShared(true);
    }
}
