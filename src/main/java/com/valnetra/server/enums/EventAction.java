/*
 * One constant only; valueOf rejects any other name.
 */
package com.valnetra.server.enums;

public enum EventAction {
    SYNCHRONIZATION
}
