/*
 * Four status constants without behaviour; name() gives their exact text.
 */
package com.valnetra.server.enums;

public enum AgentProcessStatus {
    RUNNING, COMPLETED, FAILED, NOT_FOUND
}
