/*
 * The two kinds of storage pool; AbstractPool.type holds one of these names.
 */
package com.valnetra.server.enums;

public enum PoolType {
    MAIN, SECONDARY
}
