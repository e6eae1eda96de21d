/*
 * A flat Lombok bean whose all-argument constructor takes id, name, description, giName and
 * giAccess in that order, so positional callers must keep that order.
 */
package com.valnetra.server.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A source database granted to a role, with its golden image and whether the role may use that image. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SourceDetails4Role {
    private String id;
    private String name;
    private String description;
    private String giName;
    private boolean giAccess;
}
