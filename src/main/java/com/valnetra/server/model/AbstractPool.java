/*
 * The fields shared by every pool, with Lombok accessors; Pool extends it with a matching
 * three-argument constructor.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A storage pool; type is a PoolType name. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractPool {
    private String id;
    private String name;
    private String type;
}
