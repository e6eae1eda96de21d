/*
 * Five constants without behaviour; ordinals follow declaration order, DELETE first.
 */
package com.valnetra.server.enums;

public enum LockActionEnum {
    DELETE, START_VDB, TAKE_SNAPSHOT, UPDATE_GI, UPDATE_SRC_DB
}
