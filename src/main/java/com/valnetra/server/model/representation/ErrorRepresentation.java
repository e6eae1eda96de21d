/*
 * Pairs an HTTP status code with a message, and AgentsResource sends one for every 400, 404 and
 * 409 reply.
 */
package com.valnetra.server.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The JSON body of an error response. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorRepresentation {
    private int code;
    private String message;
}
