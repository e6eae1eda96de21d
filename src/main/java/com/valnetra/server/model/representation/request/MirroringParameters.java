/*
 * Groups a mirroring flag, a role and the mirror server settings. The flag defaults to false and
 * the other two fields to null.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.MirroringRole;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class MirroringParameters {

    private boolean mirroringEnabled;
    private MirroringRole mirroringRole;
    private MirrorServerSettings mirrorServerSettings;
}
