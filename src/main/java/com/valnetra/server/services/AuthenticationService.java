/*
 * Turns configured username and password pairs into bearer tokens, and tokens back into AuthInfo
 * for the resources. login matches credentials against the configuration, stores a new AuthInfo
 * under a random UUID in the sessions map and returns the UUID. getUserAuthInfo strips the "Bearer
 * " prefix and getAuthInfo looks the rest up in that map. Every failure throws the
 * ForbiddenException built by forbidden(), which already carries a 403 JSON body. The constructor
 * syncs the configured accounts into the USERS table so that login can read their IDs.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs in the accounts of config.yml (a plain stand-in for a user directory) and resolves the random
 * tokens it issues, kept in memory until the server stops.
 */
@Singleton
public class AuthenticationService {

    private final static Logger logger = LoggerFactory.getLogger(AuthenticationService.class);
    private static final String BEARER = "Bearer ";

    private final ServerAppConfiguration configuration;
    private final UserPermissionsDao userPermissionsDao;
    /**
     * The ConcurrentHashMap lets concurrent requests add and read sessions safely. This class
     * never removes an entry, and each login adds a new one.
     */
    private final Map<String, AuthInfo> sessions = new ConcurrentHashMap<>();

    /** Each configured account gets its USERS row; an existing row keeps its id and takes the admin flag. */
    @Inject
    public AuthenticationService(ServerAppConfiguration configuration, SettingsService settingsService,
                                 UserPermissionsDao userPermissionsDao) {
        this.configuration = configuration;
        this.userPermissionsDao = userPermissionsDao;
        for (ServerAppConfiguration.User user : configuration.getUsers()) {
            // updateUser returns the number of rows it changed. Zero means the account has no row
            // yet, so one is added with a fresh ID.
            if (userPermissionsDao.updateUser(user.getUsername(), user.isAdmin()) == 0) {
                userPermissionsDao.addUser(settingsService.getNewId(), user.getUsername(), user.isAdmin());
            }
        }
        logger.debug("{} created", getClass().getSimpleName());
    }

    /** Returns a new token for a configured account, or refuses with 403. */
    public String login(String username, String password) {
        // Both username and password must match by exact, case-sensitive equals, and the first
        // matching account wins. Otherwise orElseThrow raises the 403.
        ServerAppConfiguration.User user = configuration.getUsers().stream()
                .filter(u -> u.getUsername().equals(username) && u.getPassword().equals(password))
                .findFirst().orElseThrow(() -> forbidden("Invalid username or password"));
        String token = UUID.randomUUID().toString();
        // The user ID comes from the USERS row written by the constructor, while the admin flag
        // comes from the configured account.
        sessions.put(token, new AuthInfo(userPermissionsDao.getUserId(username), username, user.isAdmin(), token, username));
        logger.info("User '{}' signed in", username);
        return token;
    }

    /** Resolves an "Authorization: Bearer &lt;token&gt;" header value. */
    public AuthInfo getUserAuthInfo(String authorizationHeader) {
        // The prefix check is case-sensitive and needs the trailing space. For example, "Bearer
        // abc " passes, substring(7) gives " abc ", and trim leaves "abc" as the token.
        if (Objects.isNull(authorizationHeader) || !authorizationHeader.startsWith(BEARER)) {
            throw forbidden("Request could not be authenticated");
        }
        return getAuthInfo(authorizationHeader.substring(BEARER.length()).trim());
    }

    /** Resolves a raw token; the result is a copy the caller may change. */
    public AuthInfo getAuthInfo(String token) {
        // The null guard matters because ConcurrentHashMap.get(null) throws NullPointerException,
        // which would escape instead of the 403.
        AuthInfo authInfo = Objects.isNull(token) ? null : sessions.get(token);
        if (Objects.isNull(authInfo)) {
            throw forbidden("Request could not be authenticated");
        }
        return authInfo.toBuilder().build();
    }

    public String getUserInfo(String authorizationHeader) {
        // Resolving the header fully means resources that only log the caller's text still
        // authenticate the request through this call.
        return getUserAuthInfo(authorizationHeader).getUserInfo();
    }

    private static ForbiddenException forbidden(String message) {
        // The exception carries a complete 403 response with an ErrorRepresentation body, which
        // JAX-RS sends as is when the exception leaves a resource method.
        return new ForbiddenException(message, Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON)
                .entity(new ErrorRepresentation(Response.Status.FORBIDDEN.getStatusCode(), message)).build());
    }
}
