/*
 * Signs a configured account in by handing the JSON body to AuthenticationService.login and
 * wrapping the token it returns as {"authToken": token}. It is the only resource here that reads
 * no Authorization header, because it is how a client obtains one. Bad credentials surface as the
 * ForbiddenException thrown by login, which already holds a 403 ErrorRepresentation, so no try
 * block is needed.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.LoginRequest;
import com.valnetra.server.services.AuthenticationService;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.Collections;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign-in resource (controller) for REST API
 * <p>
 * v1/login               : POST
 */
@Path("v1/login")
@Api(tags = {"Login"})
@SwaggerDefinition(tags = @Tag(name = "Login", description = "Sign-in of the configured accounts"))
@Produces(MediaType.APPLICATION_JSON)
public class LoginResource {
	private static final Logger logger = LoggerFactory.getLogger(LoginResource.class);

	private final AuthenticationService authenticationService;

	@Inject
	public LoginResource(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
		logger.debug("{} created", getClass().getSimpleName());
	}

	@POST
	@ApiOperation(value = "Signs a user in and returns the token for the header 'Authorization: Bearer <token>'")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success, body {\"authToken\": \"<token>\"}"),
			@ApiResponse(code = 403, message = "Wrong username or password", response = ErrorRepresentation.class)
	})
	@Consumes(MediaType.APPLICATION_JSON)
	public Response login(@NotNull LoginRequest loginRequest) {
		logger.debug("API call: POST /login with {}", loginRequest);
		// Later requests send this token after "Bearer " in the Authorization header.
		// getUserAuthInfo strips that prefix and looks the token up among the in-memory sessions.
		String token = authenticationService.login(loginRequest.getUsername(), loginRequest.getPassword());
		// The one-entry map is written by Jackson as a JSON object with the single field
		// authToken.
		return Response.ok(Collections.singletonMap("authToken", token)).build();
	}
}
