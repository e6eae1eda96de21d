/*
 * Returns the volumes tree of one source database, limited to what the caller may see. The token
 * is resolved to an AuthInfo first, and LvmService receives that AuthInfo so the result can depend
 * on the user. The list is wrapped under a "volumes" key. There is no status mapping: any
 * exception from the service becomes a 500 whose body is the stack trace text.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.LvmService;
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

import java.util.Collections;

import javax.validation.constraints.NotBlank;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Volume operations resource (controller) for REST API
 * <p>
 * v1/lvm/volumes_tree/{src_db_id} : GET
 */
@Path("v1/lvm")
@Api(tags = {"LVM"})
@SwaggerDefinition(tags = @Tag(name = "LVM", description = "Operations about volumes and snapshots"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LvmResource {
	private static final Logger logger = LoggerFactory.getLogger(LvmResource.class);

	private final AuthenticationService authenticationService;
	private final LvmService lvmService;

	@Inject
	public LvmResource(AuthenticationService authenticationService, LvmService lvmService) {
		this.authenticationService = authenticationService;
		this.lvmService = lvmService;
		logger.debug("{} created", getClass().getSimpleName());
	}

	@GET
	@Path("volumes_tree/{src_db_id}")
	@ApiOperation(value = "Returns the volumes of a source database as trees the user may see",
			notes = "Body {\"volumes\": [...]}: each golden image with the volumes made from its snapshots as children")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success"),
			@ApiResponse(code = 403, message = "Request could not be authenticated")
	})
	public Response getVolumesTree(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
			example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
			@ApiParam(value = "ID of the source database", required = true, example = "00000012") @NotBlank @PathParam("src_db_id") String srcDbId) {
		// The token is resolved outside the try, so an unknown or missing token keeps its 403
		// response instead of being caught below and turned into a 500.
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		// The log reuses the resolved AuthInfo instead of resolving the header a second time
		// through getUserInfo.
		logger.debug("User ''{}'' call API: GET /lvm/volumes_tree/{}", authInfo.getUserInfo(), srcDbId);
		try {
			// For example, a service list of two golden images is sent as {"volumes": [gi1, gi2]},
			// with each entry holding its child volumes.
			return Response.ok(Collections.singletonMap("volumes", lvmService.getVolumesTree(srcDbId, authInfo))).build();
		} catch (Exception e) {
			// Every failure, including invalid input or a missing database, takes this single path
			// and answers 500.
			logger.error(ExceptionUtils.getStackTrace(e));
			return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
		}
	}
}
