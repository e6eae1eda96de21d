/*
 * Carries the credentials of a login call, and ToString.Exclude leaves the password out of the
 * generated toString, so logging the request through toString does not print it.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginRequest {
    @ApiModelProperty(value = "Username of a configured account", example = "admin", required = true)
    private String username;
    @ToString.Exclude
    @ApiModelProperty(value = "Password of the account", required = true)
    private String password;
}
