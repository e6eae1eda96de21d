/*
 * Reads and saves the server's mirroring settings through MirroringService. Both endpoints resolve
 * the bearer token first, and saving is refused with 405 for non-administrators before the service
 * is called. Every parameters object returned by the service passes through masked() before it is
 * sent, so the mirror's app password goes out in the Utils.displayPassword form. The save endpoint
 * maps IllegalArgumentException and AccServerException to 400, ConflictException to 409 and any
 * other exception to 500, with the stack trace as the body.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.MirroringDisableOverrideAction;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.MirroringParameters;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.MirroringService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.text.MessageFormat;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings resource (controller) for REST API
 * <p>
 * v1/settings/mirroring : GET, POST
 */
@Path("v1/settings")
@Api(tags = {"Settings"})
@SwaggerDefinition(tags = @Tag(name = "Settings", description = "Operations about the server settings"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsResource {
	private static final Logger logger = LoggerFactory.getLogger(SettingsResource.class);
	// These are compile-time constants so the @ApiParam annotations of both endpoints can use
	// them.
	private static final String TOKEN = "Authorization header containing 'Bearer' token.";
	private static final String TOKEN_EXAMPLE = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d";

	private final AuthenticationService authenticationService;
	private final MirroringService mirroringService;

	@Inject
	public SettingsResource(AuthenticationService authenticationService, MirroringService mirroringService) {
		this.authenticationService = authenticationService;
		this.mirroringService = mirroringService;
		logger.debug("{} created", getClass().getSimpleName());
	}

	@GET
	@Path("mirroring")
	@ApiOperation(value = "Returns the mirroring settings", notes = "The app password of the mirror is masked with asterisks")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = MirroringParameters.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated")
	})
	public Response getMirroringParameters(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token) {
		// The getUserInfo argument is evaluated even when debug logging is off, and it throws a
		// 403 ForbiddenException for a bad token before the try is reached.
		logger.debug("User ''{}'' call API: GET /settings/mirroring", authenticationService.getUserInfo(token));
		try {
			// The GET route maps nothing to 400 or 409: any exception from
			// retrieveMirroringParameters or masked() goes to the 500 branch below.
			return Response.ok(masked(mirroringService.retrieveMirroringParameters())).build();
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
		}
	}

	@POST
	@Path("mirroring")
	@ApiOperation(value = "Saves the mirroring settings", notes = "A MASTER is paired with its mirror first; disabling runs the disable of the current role. Admin only.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = MirroringParameters.class),
			@ApiResponse(code = 400, message = "Invalid settings or pairing failed", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 405, message = "The user hasn't permissions to call this API", response = ErrorRepresentation.class),
			@ApiResponse(code = 409, message = "Mirroring operations run or mirrored data exists and no override is given", response = ErrorRepresentation.class)
	})
	@Consumes(MediaType.APPLICATION_JSON)
	public Response saveMirroringParameters(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@ApiParam(value = "What becomes of the mirrored data when mirroring is disabled") @QueryParam("mirroring_override") MirroringDisableOverrideAction overrideAction,
			@NotNull MirroringParameters params) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: POST /settings/mirroring with {}, override {}", authInfo.getUserInfo(), params, overrideAction);
		// The admin check comes before any service call, so a refused request changes nothing. It
		// answers 405 with an ErrorRepresentation, the code documented above, rather than 403.
		if (!authInfo.isAdmin()) {
			// In MessageFormat, doubled quotes print as single ones. For username ops the message
			// reads "The user 'ops' hasn't permissions to call this API".
			return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new ErrorRepresentation(Response.Status.METHOD_NOT_ALLOWED.getStatusCode(),
					MessageFormat.format("The user ''{0}'' hasn''t permissions to call this API", authInfo.getUsername()))).build();
		}
		try {
			// The service receives the raw Authorization header value, still carrying the "Bearer
			// " prefix, not the resolved AuthInfo. Its returned parameters are masked before they
			// become the 200 body.
			return Response.ok(masked(mirroringService.createOrUpdateMirroringParameters(params, overrideAction, token))).build();
		} catch (IllegalArgumentException | AccServerException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
		} catch (ConflictException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
		}
	}

	/** The UI gets the stored password as asterisks and may send them back unchanged. */
	private static MirroringParameters masked(MirroringParameters params) {
		// Parameters without mirror server settings pass through unchanged. Without this check,
		// reading the password would throw NullPointerException.
		if (params.getMirrorServerSettings() != null) {
			// The password is replaced on the object that was passed in, and that same object is
			// returned.
			params.getMirrorServerSettings().setAppPassword(Utils.displayPassword(params.getMirrorServerSettings().getAppPassword()));
		}
		return params;
	}
}
