/*
 * Wraps a list of source database ids in a JSON body with the single key srcDbIds.
 */
package com.valnetra.server.model.representation.request;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SrcDbIdListRequest {
    private List<String> srcDbIds;
}
