/*
 * Uses its own ObjectMapper rather than ServerApp's, and malformed input throws
 * JsonProcessingException instead of being returned unchanged.
 */
package com.valnetra.server.dao.functions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * H2 function TOJSON: the JSON columns hold their document wrapped in a JSON string; this returns
 * the document's own JSON text (a value that is not a JSON string is returned as JSON text).
 */
public final class JsonTransformer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonTransformer() {
    }

    public static String toJsonNode(String value) throws JsonProcessingException {
        if (value == null) {
            return null;
        }
        JsonNode node = MAPPER.readTree(value);
        // E.g. the JSON string "{\"a\":1}" gives {"a":1}, while the object {"a": 1} is
        // re-serialised compactly as {"a":1}.
        return node.isTextual() ? node.asText() : node.toString();
    }
}
