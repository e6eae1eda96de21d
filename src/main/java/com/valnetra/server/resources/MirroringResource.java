/*
 * Exposes the mirroring REST endpoints under v1/mirroring: creating a mirror snapshot, asking for
 * a running send to be aborted, starting a resync of a golden image volume, and deleting a
 * mirrored volume. Every handler first turns the Authorization header into an AuthInfo through
 * AuthenticationService, then hands the work to LvmService or MirroringService and converts the
 * outcome into an HTTP response. Abort and resync reject non-admin callers with 405 before any
 * service is called, while snapshot creation and volume deletion do no admin check here. Known
 * exception types become 400, 404 or 409 with an ErrorRepresentation body, and anything else
 * becomes a 500.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.MirrorSnapshot;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.MirroringService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Example;
import io.swagger.annotations.ExampleProperty;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.text.MessageFormat;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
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
 * Mirroring operations resource (controller) for REST API
 * <p>
 * v1/mirroring/snapshot : POST v1/mirroring/abort/{id} : POST v1/mirroring/resync/{giVolumeId} : POST
 * v1/mirroring/volume/{volumeId} : DELETE
 */

@Path("v1/mirroring")
@Api(tags = {"Mirroring"})
@SwaggerDefinition(tags = @Tag(name = "Mirroring", description = "Mirroring operations"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
@Singleton
public class MirroringResource {
	private static final Logger logger = LoggerFactory.getLogger(MirroringResource.class);
	// The three collaborators are injected once and never reassigned, so this singleton keeps no
	// per-request state of its own; all request data lives in method parameters and locals.
	private final AuthenticationService authenticationService;
	private final LvmService lvmService;
	private final MirroringService mirroringService;
	// The mapper comes from ServerApp when the instance is built and is used only to create small
	// JSON object bodies such as the snapshot_id and message replies.
	protected final ObjectMapper mapper = ServerApp.getObjectMapper();

	// Guice supplies all three services through this constructor, which is the only place the
	// fields are set.
	@Inject
	public MirroringResource(AuthenticationService authenticationService, LvmService lvmService, MirroringService mirroringService) {
		this.authenticationService = authenticationService;
		this.lvmService = lvmService;
		this.mirroringService = mirroringService;
		logger.debug("{} created", getClass().getSimpleName());
	}

	// Creates a mirror snapshot synchronously and answers with a JSON object holding the new id
	// under snapshot_id. The body must be non-null and pass bean validation before this method
	// runs. IllegalArgumentException and AccServerException become 400, NotFoundException becomes
	// 404, and ResourceLockException becomes 409. Any other exception is 409 if
	// Utils.exceptionIsInstanceOf matches it against H2's integrity-constraint violation, and
	// otherwise 500.
	@POST
	@Path("snapshot")
	@ApiOperation(value = "Create mirror snapshot", notes = "The response will include a newly created snapshot id. The creation process for this type synchronous")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", examples = @Example(
					value = @ExampleProperty(mediaType = MediaType.APPLICATION_JSON, value = "{\"snapshot_id\":\"00000116\"}")
			)),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
			@ApiResponse(code = 409, message = "Database integrity constraint has been violated or resource is locked", response = ErrorRepresentation.class)
	})
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createMirrorSnapshot(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
																			 example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
																		 @NotNull @Valid MirrorSnapshot mirrorSnapshot) {
		// Token resolution sits outside the try, so any exception thrown by getUserAuthInfo skips
		// every catch below and goes to the framework rather than being mapped here.
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: POST /mirroring/snapshot with {}", authInfo.getUserInfo(), mirrorSnapshot);
		try {
			// The database size is read from the same MirrorSnapshot yet passed as its own
			// argument, and the caller's token is taken from AuthInfo rather than from the raw
			// header.
			String snapshotId = lvmService.createMirrorSnapshot(mirrorSnapshot, mirrorSnapshot.getDbSize(), authInfo.getToken());
			return Response.ok(mapper.createObjectNode().put("snapshot_id", snapshotId)).build();
		} catch (IllegalArgumentException | AccServerException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
		} catch (NotFoundException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
		} catch (ResourceLockException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
		} catch (Exception e) {
			// The constraint check lives inside the generic catch, so an exception that
			// Utils.exceptionIsInstanceOf matches, even one not caught by type above, still yields
			// 409 instead of 500.
			if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
				logger.warn(e.getMessage());
				return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
			} else {
				logger.error(ExceptionUtils.getStackTrace(e));
				// The 500 body is the full stack trace as a plain string, built with Guava, while
				// the same trace goes to the error log through commons-lang.
				return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
			}
		}
	}

	// Requests an abort of the mirroring send named by id, which per the API docs may be a source
	// database ID or a volume ID. Only admins get past the role check. The 200 reply only says the
	// abort was requested, and every exception from the service becomes a 500 with the stack
	// trace.
	@POST
	@Path("abort/{id}")
	@ApiOperation(value = "Abort a running mirroring operation", notes = "Aborts an active Initial Full Send or Incremental Send operation. Admin only.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation aborted successfully"),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 405, message = "The user hasn't permissions to call this API", response = ErrorRepresentation.class)
	})
	public Response abortMirroring(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
																						 example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
																 @ApiParam(value = "Source database ID or volume ID of the mirroring operation to abort",
																		 required = true, example = "00000019") @NotBlank @PathParam("id") String id) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: POST /mirroring/abort/{}", authInfo.getUserInfo(), id);
		// The admin check runs before the try, so a non-admin never reaches triggerAbortSend and
		// gets 405 with their username inserted into the message.
		if (!authInfo.isAdmin()) {
			return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new ErrorRepresentation(Response.Status.METHOD_NOT_ALLOWED.getStatusCode(),
					MessageFormat.format("The user ''{0}'' hasn''t permissions to call this API", authInfo.getUsername()))).build();
		}
		try {
			mirroringService.triggerAbortSend(id);
			return Response.ok(mapper.createObjectNode().put("message", MessageFormat.format("Mirroring operation ''{0}'' abort requested", id))).build();
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
		}
	}

	// Starts a resync for the golden image volume giVolumeId. After the admin check, the method
	// answers 400 when lvmService.isMirrorMode() returns true, so triggerResync runs only when
	// that flag is false. An AccServerException from either call becomes 400, and any other
	// exception becomes 500.
	@POST
	@Path("resync/{giVolumeId}")
	@ApiOperation(value = "Re-sync mirroring for a Golden Image",
		notes = "Cleans up mirror side (VDBs, GI, TDE) and re-sends the full volume. Admin only, Master role only. The operation runs asynchronously.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Re-sync operation started"),
			@ApiResponse(code = 400, message = "Mirroring is not configured or host is not Master", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 405, message = "The user hasn't permissions to call this API", response = ErrorRepresentation.class)
	})
	public Response resync(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
																	 example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
															 @ApiParam(value = "Source database ID to re-sync",
																	 required = true, example = "00000018") @NotBlank @PathParam("giVolumeId") String giVolumeId) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: POST /mirroring/resync/{}", authInfo.getUserInfo(), giVolumeId);
		if (!authInfo.isAdmin()) {
			return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new ErrorRepresentation(Response.Status.METHOD_NOT_ALLOWED.getStatusCode(),
					MessageFormat.format("The user ''{0}'' hasn''t permissions to call this API", authInfo.getUsername()))).build();
		}
		try {
			// The mode check is inside the try, so an AccServerException thrown by isMirrorMode
			// itself is also reported as 400.
			if(lvmService.isMirrorMode()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
						"Re-sync is only available on a Master host with mirroring configured")).build();
			}
			mirroringService.triggerResync(giVolumeId);
			// The double apostrophes in the MessageFormat pattern print single quotes, so for
			// giVolumeId 00000018 the message reads Re-sync operation started for GI '00000018'.
			return Response.ok(mapper.createObjectNode().put("message", MessageFormat.format("Re-sync operation started for GI ''{0}''", giVolumeId))).build();
		} catch (AccServerException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
		}
	}

	// Deletes the volume through LvmService.deleteVolume, passing the caller's AuthInfo and false
	// as the third argument. There is no admin check in this handler. AccServerException and
	// ResourceLockException both become 400 here, whereas createMirrorSnapshot turns a lock into
	// 409. NotFoundException becomes 404.
	@DELETE
	@Path("volume/{volumeId}")
	@ApiOperation(value = "Deletes a mirrored volume",
			notes = "Deletes the volume without user-action validation (for mirror-side cleanup).")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success"),
			@ApiResponse(code = 400, message = "Volume could not be deleted", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "Volume was not found", response = ErrorRepresentation.class)
	})
	public Response deleteMirrorVolume(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
			example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
			@ApiParam(value = "Volume ID to delete", required = true, example = "00000019") @NotBlank @PathParam("volumeId") String volumeId) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: DELETE /mirroring/volume/{}", authInfo.getUserInfo(), volumeId);
		try {
			lvmService.deleteVolume(volumeId, authInfo, false);
			// On success the reply is a 200 with no entity.
			return Response.ok().build();
		} catch (AccServerException | ResourceLockException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
		} catch (NotFoundException e) {
			logger.warn(e.getMessage());
			return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			// Unlike the other handlers in this class, the 500 body carries only the exception
			// message, not the stack trace.
			return Response.serverError().entity(e.getMessage()).build();
		}
	}
}
