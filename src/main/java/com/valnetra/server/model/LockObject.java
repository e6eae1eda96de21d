/*
 * Lombok generates equals and toString. LockManager.isLocked compares internalResource ids and
 * checks lockActions for any overlap.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.LockActionEnum;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a lock holds: the resource and the actions it blocks. lockActions is kept as given, so a
 * caller may add to the set of a held lock.
 */
@Data
@AllArgsConstructor
public class LockObject {
    private InternalResource internalResource;
    /** Id of a resource outside this server; every caller passes null. */
    private String externalResource;
    /**
     * A null set would make the disjoint check in LockManager throw; an empty set blocks nothing.
     */
    private Set<LockActionEnum> lockActions;
}
