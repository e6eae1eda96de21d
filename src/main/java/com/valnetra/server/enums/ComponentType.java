/*
 * Holds the single constant SERVICE and no behaviour.
 */
package com.valnetra.server.enums;

public enum ComponentType {
    SERVICE
}
