/*
 * Wraps only an id; LockManager compares locks by this id, not by object identity.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A resource of this server (volume, snapshot) that a lock covers, by id. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InternalResource {
    private String id;
}
