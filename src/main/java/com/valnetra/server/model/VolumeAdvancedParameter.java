/*
 * Holds a volumeId, name and value as a Lombok bean with no-argument and all-argument
 * constructors.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A named setting of a volume, e.g. local_listener = host:port. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VolumeAdvancedParameter {
    private String volumeId;
    private String name;
    private String value;
}
