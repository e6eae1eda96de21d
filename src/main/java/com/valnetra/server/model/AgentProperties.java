/*
 * The username and password the server uses on an agent. The password is left out of toString, and
 * Agent hides the whole object from JSON.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Connection settings applied to an agent before it is called: the account the server signs in to it with. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentProperties {
    private String username;
    @ToString.Exclude
    private String password;
}
