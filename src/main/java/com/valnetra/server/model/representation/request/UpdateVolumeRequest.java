/*
 * Bean Validation requires a non-blank id and name, limits name to 50 and description to 255
 * characters, and uses Valid to check inside snapshotSchedule, so a schedule without an interval
 * fails.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/** New name, description and, for non-GI volumes, snapshot settings of a volume. */
@Data
@NoArgsConstructor
public class UpdateVolumeRequest {
    @NotBlank(message = "Should not be empty.")
    private String id;
    @NotBlank(message = "Should not be empty.")
    @Size(max = 50)
    private String name;
    @Size(max = 255)
    private String description;
    private Integer snapshotInterval;
    @Valid
    private RefreshSchedule snapshotSchedule;
    /**
     * Boxed, so an omitted value stays null and can be told apart from an explicit false.
     */
    private Boolean dbScanEnabled;
}
