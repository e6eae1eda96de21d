/*
 * The concrete pool type; equals and toString include the inherited id, name and type fields.
 */
package com.valnetra.server.model;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Pool extends AbstractPool {
    public Pool(String id, String name, String type) {
        super(id, name, type);
    }
}
