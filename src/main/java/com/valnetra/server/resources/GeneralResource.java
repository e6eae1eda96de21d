/*
 * Serves the server version at general/version, outside the v1 prefix that the other resources
 * use. The caller must still present a valid bearer token: getUserInfo inside the log statement
 * resolves it and throws a ForbiddenException that carries its own 403 response. The version comes
 * straight from SettingsService, with no error mapping here.
 */
package com.valnetra.server.resources;

import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.SettingsService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General information resource (controller) for REST API
 * <p>
 * general/version : GET
 */
@Path("general")
@Api(tags = {"General"})
@SwaggerDefinition(tags = @Tag(name = "General", description = "General information about the server"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralResource {
	private static final Logger logger = LoggerFactory.getLogger(GeneralResource.class);

	private final AuthenticationService authenticationService;
	private final SettingsService settingsService;

	@Inject
	public GeneralResource(AuthenticationService authenticationService, SettingsService settingsService) {
		this.authenticationService = authenticationService;
		this.settingsService = settingsService;
		logger.debug("{} created", getClass().getSimpleName());
	}

	@GET
	@Path("version")
	@ApiOperation(value = "Returns the version of the server", notes = "Body {\"artifactVersion\": \"1.0.0\"}")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success"),
			@ApiResponse(code = 403, message = "Request could not be authenticated")
	})
	public Response getVersion(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
			example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token) {
		// The arguments are evaluated whatever the log level is, so this line is the endpoint's
		// authentication check. Without it, any caller could read the version.
		logger.debug("User ''{}'' call API: GET /general/version", authenticationService.getUserInfo(token));
		// There is no try block, so anything getVersion throws is left to the JAX-RS runtime's own
		// exception handling.
		return Response.ok(settingsService.getVersion()).build();
	}
}
