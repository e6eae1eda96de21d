/*
 * Three constants without behaviour; ordinals follow declaration order.
 */
package com.valnetra.server.enums;

public enum MaskingStatus {
    IN_PROGRESS, COMPLETED, ERROR
}
