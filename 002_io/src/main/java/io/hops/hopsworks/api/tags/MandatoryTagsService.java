/*
 * Exposes the cluster-wide mandatory tag configuration over REST at /mandatorytags. GET asks the
 * injected controller for the cluster's mandatory tags and hands them to MandatoryTagsBuilder,
 * which merges them by tag name into one collection DTO with a cluster href. POST passes the items
 * of the posted collection DTO to the controller and returns an empty 200 response. Reads are open
 * to admins, users and service users through a JWT or a FEATURESTORE-scoped API key. Writes are
 * limited to HOPS_ADMIN.
 */
package io.hops.hopsworks.api.tags;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.tags.MandatoryTagDTO;
import io.hops.hopsworks.common.tags.MandatoryTagsControllerIface;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.logging.Logger;

@Logged
@Path("/mandatorytags")
@Stateless
@Tag(name = "MandatoryTagsService", description = "Cluster wide mandatory tags")
@TransactionAttribute(TransactionAttributeType.NEVER)
public class MandatoryTagsService {
  
  private static final Logger LOGGER = Logger.getLogger(MandatoryTagsService.class.getName());
  
  @EJB
  private MandatoryTagsBuilder mandatoryTagsBuilder;
  /**
   * Injected by CDI through its interface, so the container picks the implementing controller.
   */
  @Inject
  private MandatoryTagsControllerIface mandatoryTagsCtrl;
  
  /**
   * Read endpoint: accepts api or job tokens, or a FEATURESTORE-scoped API key, from admins, users
   * or service users.
   */
  @Operation(description = "Get all cluster level mandatory tags",
    responses = {
      @ApiResponse(content =
      @Content(schema =
      @Schema(implementation = MandatoryTagDTO.class)),
        description = "Mandatory Tag")})
  @GET
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
          "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.FEATURESTORE}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
          "HOPS_SERVICE_USER"})
  public Response get(@Context SecurityContext sc,
                      @Context UriInfo uriInfo,
                      @Context HttpServletRequest req)
    throws FeatureStoreMetadataException {
    // Because the builder merges rows that share a tag name, the response holds one item per tag.
    // Its href is the cluster collection link.
    MandatoryTagDTO dto = mandatoryTagsBuilder.build(uriInfo, mandatoryTagsCtrl.getForCluster());
    return Response.ok().entity(dto).build();
  }
  
  /**
   * Write endpoint limited to HOPS_ADMIN under both the JWT and the API-key checks.
   */
  @Operation(description = "Configure cluster level mandatory tags",
    responses = {
      @ApiResponse(content =
      @Content(schema =
      @Schema(implementation = MandatoryTagDTO.class)),
        description = "Mandatory Tag")})
  @POST
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.FEATURESTORE}, allowedUserRoles = {"HOPS_ADMIN"})
  public Response post(@Context SecurityContext sc,
                       @Context UriInfo uriInfo,
                       @Context HttpServletRequest req,
                       MandatoryTagDTO mandatoryTags)
    throws FeatureStoreMetadataException {
    // Only the items list of the request body is read; its href and count play no part. Errors
    // from the controller propagate as FeatureStoreMetadataException, and the success response
    // carries no entity.
    mandatoryTagsCtrl.setForCluster(mandatoryTags.getItems());
    return Response.ok().build();
  }
}
