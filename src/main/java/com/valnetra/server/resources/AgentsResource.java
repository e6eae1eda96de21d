/*
 * Serves JAX-RS endpoints under v1/agents that list, register, update and delete source agents.
 * Each handler looks up the caller from the Authorization header through AuthenticationService
 * before its try block, hands the work to AgentsService and sends a 200 on success. Any exception
 * raised inside the try goes through the shared error method, which picks the HTTP status. An
 * exception from the caller lookup is outside that try and leaves the handler without that
 * mapping. Guice supplies both services through the constructor, and the resource keeps no other
 * state.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.AgentType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.CreateAgentRequest;
import com.valnetra.server.services.AgentsService;
import com.valnetra.server.services.AuthenticationService;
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

import javax.validation.Valid;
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
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent operations resource (controller) for REST API
 * <p>
 * v1/agents/source_agents : GET, v1/agents/source_agent : POST, PUT, v1/agents/source_agent/{agent_id} : DELETE
 */
@Path("v1/agents")
@Api(tags = {"Agents"})
@SwaggerDefinition(tags = @Tag(name = "Agents", description = "Operations about database agents"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentsResource {
	private static final Logger logger = LoggerFactory.getLogger(AgentsResource.class);
	// Swagger text for the token header shared by all four handlers; the example only shows the
	// Bearer format.
	private static final String TOKEN = "Authorization header containing 'Bearer' token.";
	private static final String TOKEN_EXAMPLE = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d";

	private final AuthenticationService authenticationService;
	private final AgentsService agentsService;

	// Guice calls this with both services, and requests share only these two final references.
	@Inject
	public AgentsResource(AuthenticationService authenticationService, AgentsService agentsService) {
		this.authenticationService = authenticationService;
		this.agentsService = agentsService;
		logger.debug("{} created", getClass().getSimpleName());
	}

	// Sends whatever getSourceAgents returns as the 200 body, and the Swagger annotations declare
	// it as a list of GiAgent.
	@GET
	@Path("source_agents")
	@ApiOperation(value = "Returns list of all source agents")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = GiAgent.class, responseContainer = "List"),
			@ApiResponse(code = 403, message = "Request could not be authenticated")
	})
	public Response getSourceAgents(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token) {
		// The caller is looked up only for the debug line and outside the try, so an exception
		// here skips the error mapping.
		logger.debug("User ''{}'' call API: GET /agents/source_agents", authenticationService.getUserInfo(token));
		try {
			return Response.ok(agentsService.getSourceAgents()).build();
		} catch (Exception e) {
			// No request is passed, so an integrity constraint violation here falls through to the
			// 500 branch instead of giving 409.
			return error(e, null);
		}
	}

	@POST
	@Path("source_agent")
	@ApiOperation(value = "Registers a source agent", notes = "ID parameter should be null for successful request")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = GiAgent.class),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 409, message = "An agent on the same host (and port) already exists", response = ErrorRepresentation.class)
	})
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createSourceAgent(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@NotNull @Valid CreateAgentRequest request) {
		// The AuthInfo is resolved before the try and passed on to the service along with the
		// request.
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: POST /agents/source_agent with {}", authInfo, request);
		try {
			// The service returns the stored agent, which becomes the response body.
			Agent agent = agentsService.createSourceAgent(request, authInfo);
			logger.debug("Response: {}", agent);
			return Response.ok(agent).build();
		} catch (Exception e) {
			// Passing the request lets error build the 409 message from its host and port when the
			// database rejects a duplicate.
			return error(e, request);
		}
	}

	// The Swagger notes say the host is kept; this handler passes the whole request and leaves
	// that rule to the service.
	@PUT
	@Path("source_agent")
	@ApiOperation(value = "Updates a source agent", notes = "The host is kept")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success"),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "Agent with given ID was not found", response = ErrorRepresentation.class),
			@ApiResponse(code = 409, message = "An agent on the same host and port already exists", response = ErrorRepresentation.class)
	})
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSourceAgent(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@NotNull @Valid CreateAgentRequest request) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: PUT /agents/source_agent with {}", authInfo, request);
		try {
			// The reply has an empty 200 body, and the request goes to error so that a constraint
			// violation maps to 409.
			agentsService.updateSourceAgent(request, authInfo);
			return Response.ok().build();
		} catch (Exception e) {
			return error(e, request);
		}
	}

	@DELETE
	@Path("source_agent/{agent_id}")
	@ApiOperation(value = "Deletes a source agent with its source databases")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success"),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "Agent with given ID was not found", response = ErrorRepresentation.class)
	})
	public Response deleteSourceAgent(@ApiParam(value = TOKEN, required = true, example = TOKEN_EXAMPLE) @HeaderParam("Authorization") String token,
			@ApiParam(value = "ID of the agent, generated during call POST: v1/agents/source_agent", required = true,
					example = "00000007") @NotBlank @PathParam("agent_id") String agentId) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: DELETE /agents/source_agent with agent_id = ''{}''", authInfo, agentId);
		try {
			// Fixes the agent type to Source, so this path never deletes agents of another type.
			agentsService.deleteAgent(agentId, AgentType.Source, authInfo);
			return Response.ok().build();
		} catch (Exception e) {
			// With a null request, a constraint violation during deletion is reported as 500, not
			// 409.
			return error(e, null);
		}
	}

	// Tests the exception in a fixed order, and the first matching branch wins:
	// IllegalArgumentException or AccServerException gives 400, NotFoundException gives 404,
	// ConflictException gives 409, and an H2 integrity violation, as judged by
	// Utils.exceptionIsInstanceOf, gives 409 only when a request is present. Everything else is a
	// 500.
	private static Response error(Exception e, CreateAgentRequest request) {
		if (e instanceof IllegalArgumentException || e instanceof AccServerException) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
		} else if (e instanceof NotFoundException) {
			// The 404 branch logs nothing, unlike the 400 and 409 branches, which log the message
			// at warn level.
			return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
		} else if (e instanceof ConflictException) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
		} else if (request != null && Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
			logger.warn(e.getMessage());
			// In MessageFormat, doubled quotes print single quotes around the value, and
			// {1,number,#} prints the port without grouping, so port 15210 shows as '15210', not
			// '15,210'.
			return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
					MessageFormat.format("Agent on host ''{0}'' and port ''{1,number,#}'' already stored in DB", request.getHost(), request.getPort()))).build();
		}
		// An unmatched exception is logged with its full stack trace at error level and sent as a
		// 500 whose body is the stack trace as plain text.
		logger.error(ExceptionUtils.getStackTrace(e));
		return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
	}
}
