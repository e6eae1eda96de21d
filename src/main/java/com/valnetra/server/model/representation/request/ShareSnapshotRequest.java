/*
 * A request body that names a snapshot and the role ids to share it with. Bean Validation requires
 * a non-empty roles list, while the id is checked by a call to getPatternForInvalidId.
 */
package com.valnetra.server.model.representation.request;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Shares the snapshot id with the roles. */
@Data
@NoArgsConstructor
public class ShareSnapshotRequest {
    private static final String ID_PATTERN = "^\\d{1,8}$";
    private static final String CLOUD_ID_PATTERN = "^fsvolsnap-[0-9a-f]{17,}$";

    private String id;
    @NotEmpty(message = "Should not be empty.")
    private List<String> roles;

    /** The pattern a snapshot id must match in this mode, or "" when the id matches it. */
    public String getPatternForInvalidId(boolean cloudMode) {
        String pattern = cloudMode ? CLOUD_ID_PATTERN : ID_PATTERN;
        // A null id fails the match and returns the pattern. Outside cloud mode, "00000042" (eight
        // digits) matches and yields "", while a nine-digit id returns the digit pattern.
        return id != null && id.matches(pattern) ? "" : pattern;
    }
}
