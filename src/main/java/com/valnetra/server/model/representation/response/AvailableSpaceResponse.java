/*
 * Holds both byte counts next to fits, which the caller sets, and the bean itself never compares
 * dbSize with availableSpace.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether a database of dbSize bytes fits the availableSpace bytes of the pool. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AvailableSpaceResponse {
    private boolean fits;
    private long dbSize;
    private long availableSpace;
}
