/*
 * Per InfoDao, EXTRA_INFO records go to object_info and LOG_INFO records to object_log.
 */
package com.valnetra.server.enums;

public enum InfoType {
    EXTRA_INFO, LOG_INFO
}
