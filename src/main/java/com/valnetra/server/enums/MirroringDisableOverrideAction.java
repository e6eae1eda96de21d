/*
 * Two alternative constants; nothing in this enum chooses between them.
 */
package com.valnetra.server.enums;

public enum MirroringDisableOverrideAction {
    DELETE_MIRRORED, KEEP_MIRRORED
}
