/*
 * Two constants, MASTER and MIRROR, with no behaviour.
 */
package com.valnetra.server.enums;

public enum MirroringRole {
    MASTER, MIRROR
}
