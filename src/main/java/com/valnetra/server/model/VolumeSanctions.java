/*
 * Maps each sanction to the negative number stored in db_size in place of a size, and getValue
 * returns that number for comparisons.
 */
package com.valnetra.server.model;

/** db_size values that are not sizes: ALLOWED is unmeasured (-1), FORBIDDEN marks a GI as forbidden (-2). */
public enum VolumeSanctions {
    ALLOWED(-1), FORBIDDEN(-2);

    private final long value;

    VolumeSanctions(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
