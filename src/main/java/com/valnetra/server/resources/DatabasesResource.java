/*
 * Exposes REST endpoints that read, register, update and delete source databases, delegating each
 * one to DatabasesService after the caller's bearer token is resolved through
 * AuthenticationService. The read endpoints only need the token to resolve. The write endpoints
 * keep the resolved AuthInfo and pass it to the service so it can act for that user. Every service
 * call sits in a try block whose exceptions go to the shared error() mapper, which turns them into
 * 400, 404, 409 or 500 responses. Token failures are thrown before the try and keep their own 403
 * response.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.MirroringDisableOverrideAction;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.SourceDatabaseRequest;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DatabasesService;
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

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source database operations resource (controller) for REST API
 * <p>
 * v1/databases/src_db : POST, PUT v1/databases/src_db/{src_db_id} : GET, DELETE v1/databases/src_dbs/{agent_id} : GET
 */
@Path("v1/databases")
@Api(tags = {"Databases"})
@SwaggerDefinition(tags = @Tag(name = "Databases", description = "Operations about source databases"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabasesResource {
	private static final Logger logger = LoggerFactory.getLogger(DatabasesResource.class);
	// These are compile-time constants so that the @ApiParam annotations of every endpoint below
	// can reuse them.
	private static final String TOKEN = "Authorization header containing 'Bearer' token.";
	private static final String TOKEN_EXAMPLE = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d";

	private final AuthenticationService authenticationService;
	private final DatabasesService databasesService;

	@Inject
	public DatabasesResource(AuthenticationService authenticationService, DatabasesService databasesService) {
		this.authenticationService = authenticationService;
		this.databasesService = databasesService;
		logger.debug("{} created", getClass().getSimpleName());
	}

	@GET
	@Path("src_db/{src_db_id}")
	@ApiOperation(value = "Returns a source database by its ID")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "Source database with given ID was not found", response = ErrorRepresentation.class)
	})
	public Response getSourceDatabase(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@ApiParam(value = "ID of the source database", required = true, example = "00000012") @NotBlank @PathParam("src_db_id") String srcDbId) {
		// Java evaluates the arguments before calling debug, so getUserInfo runs even when debug
		// logging is off. This call is what authenticates the request, and it throws
		// ForbiddenException for a missing or unknown token.
		logger.debug("User ''{}'' call API: GET /databases/src_db/{}", authenticationService.getUserInfo(token), srcDbId);
		try {
			return Response.ok(databasesService.getSourceDatabase(srcDbId)).build();
		} catch (Exception e) {
			return error(e);
		}
	}

	@GET
	@Path("src_dbs/{agent_id}")
	@ApiOperation(value = "Returns the source databases of an agent")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class, responseContainer = "List"),
			@ApiResponse(code = 403, message = "Request could not be authenticated")
	})
	public Response getSourceDatabasesByAgent(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@ApiParam(value = "ID of the source agent", required = true, example = "00000007") @NotBlank @PathParam("agent_id") String agentId) {
		// As in getSourceDatabase, the log argument is the authentication check. It runs outside
		// the try, so a ForbiddenException is not turned into a 500 by error().
		logger.debug("User ''{}'' call API: GET /databases/src_dbs/{}", authenticationService.getUserInfo(token), agentId);
		try {
			return Response.ok(databasesService.getSourceDatabasesByAgent(agentId)).build();
		} catch (Exception e) {
			return error(e);
		}
	}

	@POST
	@Path("src_db")
	@ApiOperation(value = "Registers a source database", notes = "ID parameter should be null for successful request")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 409, message = "Source database with same name already exists", response = ErrorRepresentation.class)
	})
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createSourceDatabase(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@NotNull SourceDatabaseRequest request) {
		// The token is resolved before the try on purpose. ForbiddenException matches none of
		// error()'s branches, so inside the try a bad token would become a 500 with a stack trace
		// instead of a 403.
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: POST /databases/src_db with {}", authInfo, request);
		try {
			// The SourceDatabase returned by the service becomes the 200 body. A request that
			// already carries an ID is expected to fail, as the API notes say.
			return Response.ok(databasesService.createSourceDatabase(request, authInfo)).build();
		} catch (Exception e) {
			return error(e);
		}
	}

	@PUT
	@Path("src_db")
	@ApiOperation(value = "Updates a source database")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success"),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "Source database with given ID was not found", response = ErrorRepresentation.class),
			@ApiResponse(code = 409, message = "Other source database with same name already exists, or mirrored data is left without an override", response = ErrorRepresentation.class)
	})
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSourceDatabase(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@ApiParam(value = "What becomes of the mirrored data when the request clears the mirror status") @QueryParam("mirroring_override") MirroringDisableOverrideAction overrideAction,
			@NotNull SourceDatabaseRequest request) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: PUT /databases/src_db with {}", authInfo, request);
		try {
			// When mirroring_override is absent from the query, JAX-RS passes null for
			// overrideAction and the service decides what that means. The documented 409 covers
			// mirrored data left without an override.
			databasesService.updateSourceDatabase(request, overrideAction, authInfo);
			// A successful update answers 200 with an empty body rather than the changed record.
			return Response.ok().build();
		} catch (Exception e) {
			return error(e);
		}
	}

	@DELETE
	@Path("src_db/{src_db_id}")
	@ApiOperation(value = "Deletes a source database", notes = "Its golden image should be deleted before")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success"),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "Source database with given ID was not found", response = ErrorRepresentation.class)
	})
	public Response deleteSourceDatabase(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@ApiParam(value = "ID of the source database", required = true, example = "00000012") @NotBlank @PathParam("src_db_id") String srcDbId) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: DELETE /databases/src_db with src_db_id = ''{}''", authInfo, srcDbId);
		try {
			// Per the API notes, the golden image must be gone first. What the service throws
			// otherwise is mapped by error() like any other failure.
			databasesService.deleteSourceDatabase(srcDbId, authInfo);
			return Response.ok().build();
		} catch (Exception e) {
			return error(e);
		}
	}

	// The first matching branch wins. For example, a NotFoundException from getSourceDatabase
	// becomes 404 with ErrorRepresentation(404, message) and is not logged, while
	// IllegalArgumentException and AccServerException become a logged 400.
	private static Response error(Exception e) {
		if (e instanceof IllegalArgumentException || e instanceof AccServerException) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
		} else if (e instanceof NotFoundException) {
			return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
		} else if (e instanceof ConflictException || Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
		}
		// Anything unmatched is logged at error level with its full stack trace. The same trace
		// text is sent as the body of a 500 response.
		logger.error(ExceptionUtils.getStackTrace(e));
		return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
	}
}
