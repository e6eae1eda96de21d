/*
 * Pairs a JSON result with the thread that produces it, and JsonIgnore keeps the Thread out of
 * serialization, so clients see only the result.
 */
package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.AllArgsConstructor;
import lombok.Data;

/** The answer to a started background job and the thread running it. */
@Data
@AllArgsConstructor
public class AsyncInfo {
    private ObjectNode result;
    @JsonIgnore
    private Thread thread;
}
