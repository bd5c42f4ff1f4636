/*
 * Exposes one GET endpoint that returns, as JSON, the TTL purge overview built by
 * TtlPurgeController. The resource only fetches that overview and wraps it in a 200 response.
 * Callers need either an "api" JWT or an API key with ADMIN scope, and both routes are limited to
 * the HOPS_ADMIN role. The class is request-scoped and marked TransactionAttributeType.NEVER, so
 * the container rejects the call if it arrives inside an active transaction.
 */
package io.hops.hopsworks.api.admin.ttl;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.featurestore.online.ttl.TtlPurgeClusterDTO;
import io.hops.hopsworks.common.featurestore.online.ttl.TtlPurgeController;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

/** Admin view of the online feature store TTL purge workers. HOPS_ADMIN only. */
@Logged
@Path("/admin/ttlpurge")
@Tag(name = "TtlPurgeAdminResource",
  description = "TTL purge worker telemetry from every RDRS node")
@RequestScoped
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TtlPurgeAdminResource {

  /**
   * Gathers the per-node purge data; the resource does not transform the result.
   */
  @EJB
  private TtlPurgeController ttlPurgeController;

  /**
   * The JWT and API key annotations are two alternative ways to authenticate, each with its own
   * role list.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.ADMIN}, allowedUserRoles = {"HOPS_ADMIN"})
  @Operation(
    description = "Get the status, configuration and counters of every RDRS node's purge worker",
    responses = @ApiResponse(
      content = @Content(schema = @Schema(implementation = TtlPurgeClusterDTO.class)),
      description = "TTL purge overview per node"))
  public Response getTtlPurgeOverview(@Context SecurityContext sc, @Context HttpServletRequest req)
    throws ServiceException {
    // A ServiceException from getOverview leaves the method as it is, so the JAX-RS exception
    // handling chooses the error response.
    TtlPurgeClusterDTO overview = ttlPurgeController.getOverview();
    return Response.ok().entity(overview).build();
  }
}
