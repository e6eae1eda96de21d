/*
 * Carries who made a request. toBuilder lets callers copy it with one field changed, and the token
 * stays out of toString and therefore out of logs.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The signed-in user behind a token. userInfo is the caller's text for logs and events.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AuthInfo {
    private String userId;
    private String username;
    private boolean admin;
    @ToString.Exclude
    private String token;
    private String userInfo;
}
