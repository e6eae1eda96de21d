/*
 * A name and value pair, both text; Lombok supplies accessors and equality.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A stored setting. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Property {
    private String name;
    private String value;
}
