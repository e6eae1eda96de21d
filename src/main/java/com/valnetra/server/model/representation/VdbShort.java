/*
 * Holds only a VDB's id and name, and it can be built through the Lombok builder or through either
 * constructor.
 */
package com.valnetra.server.model.representation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VdbShort {
    private String id;
    private String name;
}
