/*
 * Stamps the wall clock once at construction, so an instance made at 1000 ms and asked at 1500 ms
 * reports 500.
 */
package com.valnetra.server.model.representation;

import lombok.Getter;

/** Remembers when a process started. */
@Getter
public class ProcessInfoHolderDto {
    private final long startTime = System.currentTimeMillis();

    /** Milliseconds since construction. */
    public long calculateElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
