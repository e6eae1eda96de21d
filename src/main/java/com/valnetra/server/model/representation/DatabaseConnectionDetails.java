/*
 * Chain accessors make every setter return this, so details can be filled in one chained
 * expression, and ToString.Exclude keeps the password out of the generated toString and any log
 * line built from it.
 */
package com.valnetra.server.model.representation;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/** How to connect to the database behind a golden image. */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DatabaseConnectionDetails {
    private String agentsName;
    private String host;
    private int port;
    private String service;
    private String username;
    @ToString.Exclude
    private String password;
    private String osUser;
}
