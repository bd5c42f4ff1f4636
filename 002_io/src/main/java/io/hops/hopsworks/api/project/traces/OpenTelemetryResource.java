/*
 * Serves read-only REST endpoints over the OpenTelemetry traces and metrics recorded for a
 * project's model deployments. Each request resolves the project's feature store through
 * featurestoreController, and that store is handed to every query. Apart from the readiness check,
 * each endpoint first confirms that the serving id belongs to the project through
 * getServingWrapper, then delegates to DeploymentTracingController and wraps the result in a JSON
 * response. The trace-detail and LLM-metric endpoints also read the predictor's tracing config
 * from the resolved serving and pass it along, and the three metric endpoints fill in a default
 * time window when its bounds are absent.
 */
package io.hops.hopsworks.api.project.traces;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.filter.featureFlags.FeatureFlagRequired;
import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.dao.serving.tracing.TracingStoreFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.serving.ServingController;
import io.hops.hopsworks.common.serving.ServingWrapper;
import io.hops.hopsworks.common.serving.tracing.DeploymentTraceDTO;
import io.hops.hopsworks.common.serving.tracing.DeploymentTracesDTO;
import io.hops.hopsworks.common.serving.tracing.DeploymentTracingController;
import io.hops.hopsworks.common.serving.tracing.OtelLlmMetricDTO;
import io.hops.hopsworks.common.serving.tracing.OtelToolMetricDTO;
import io.hops.hopsworks.common.serving.tracing.OtelTraceMetricDTO;
import io.hops.hopsworks.exceptions.CryptoPasswordNotFoundException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.KafkaException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.hops.hopsworks.restutils.RESTCodes;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.GenericEntity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * REST endpoints for deployment OpenTelemetry traces and metrics.
 */
@Logged
@RequestScoped
@TransactionAttribute(TransactionAttributeType.NEVER)
public class OpenTelemetryResource extends ProjectSubResource {

  /**
   * Returned by getProjectController so the inherited getProject() can resolve the project this
   * sub-resource is mounted under.
   */
  @EJB
  private ProjectController projectController;
  /**
   * Maps the project to its feature store, where the tracing tables are looked up.
   */
  @EJB
  private FeaturestoreController featurestoreController;
  /**
   * Looks up a serving by project and id; a null result is treated as "not found" in
   * getServingWrapper.
   */
  @Inject
  private ServingController servingController;
  /**
   * Every trace and metric query in this resource is delegated here.
   */
  @EJB
  private DeploymentTracingController deploymentTracingController;
  /**
   * Used only by the readiness endpoint, to check whether the tracing tables exist.
   */
  @EJB
  private TracingStoreFacade tracingStoreFacade;

  /**
   * Hook required by ProjectSubResource; without it getProject() in this class would have no
   * controller to resolve the project with.
   */
  @Override
  protected ProjectController getProjectController() {
    return projectController;
  }

  /**
   * Returns whether the tracing feature groups exist in the project.
   */
  @GET
  @Path("ready")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({ "Data owner", "Data scientist" })
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER",
      "AGENT"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.JOB, ApiScope.SERVING}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER", "AGENT"})
  @FeatureFlagRequired(requiredFeatureFlags = {"DATA_SCIENCE_PROFILE"})
  @Operation(description = "Check whether tracing feature groups exist in this project")
  public Response getTracingReady(@Context HttpServletRequest req,
                                  @Context SecurityContext sc)
      throws ProjectException, FeaturestoreException {
    // Readiness depends only on the project's feature store, so no serving id is needed or checked
    // here.
    Featurestore featurestore = this.getProjectFeaturestore();
    boolean ready = tracingStoreFacade.tracingTablesExist(featurestore);
    // Serialises as a single-key JSON object, e.g. {"ready": false} when the tables are not yet
    // created.
    return Response.ok().entity(Map.of("ready", ready)).build();
  }

  /**
   * Returns trace summaries for a deployment.
   */
  @GET
  @Path("servings/{servingId}/traces")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({ "Data owner", "Data scientist" })
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = { ApiScope.SERVING }, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @FeatureFlagRequired(requiredFeatureFlags = {"DATA_SCIENCE_PROFILE"})
  @Operation(description = "Get trace summaries for a serving deployment")
  public Response getServingTraces(@Context HttpServletRequest req,
                                   @Context SecurityContext sc,
                                   @PathParam("servingId") Integer servingId,
                                   @QueryParam("limit") @DefaultValue("10") Integer limit,
                                   @QueryParam("excludeSessions") List<String> excludeSessions,
                                   @QueryParam("search") String search)
      throws ServingException, KafkaException, CryptoPasswordNotFoundException, ProjectException, FeaturestoreException {
    // Fails with INSTANCE_NOT_FOUND before any feature store or trace query when the serving is
    // not in this project, so ids from other projects cannot be queried.
    ensureServingExists(servingId);
    Featurestore featurestore = this.getProjectFeaturestore();
    // limit defaults to 10 when the query parameter is absent; search and excludeSessions are
    // passed through unchanged, without validation here.
    DeploymentTracesDTO dto = deploymentTracingController.getTraceSummaries(featurestore, servingId, limit,
        excludeSessions, search);
    return Response.ok().entity(dto).build();
  }

  /**
   * Returns all traces for a session within a deployment.
   */
  @GET
  @Path("servings/{servingId}/traces/sessions/{sessionId}")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({ "Data owner", "Data scientist" })
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = { ApiScope.SERVING }, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @FeatureFlagRequired(requiredFeatureFlags = {"DATA_SCIENCE_PROFILE"})
  @Operation(description = "Get all traces for a session within a serving deployment")
  public Response getServingSessionTraces(@Context HttpServletRequest req,
                                          @Context SecurityContext sc,
                                          @PathParam("servingId") Integer servingId,
                                          @PathParam("sessionId") String sessionId,
                                          @QueryParam("limit") @DefaultValue("10") Integer limit,
                                          @QueryParam("page") String page)
      throws ServingException, KafkaException, CryptoPasswordNotFoundException, ProjectException, FeaturestoreException {
    // Same project-ownership check as the other serving endpoints, done before the session query.
    ensureServingExists(servingId);
    Featurestore featurestore = this.getProjectFeaturestore();
    // page is an opaque string passed straight through and is null when absent; limit again
    // defaults to 10.
    DeploymentTracesDTO dto = deploymentTracingController.getSessionTraces(featurestore, servingId, sessionId, limit,
        page);
    return Response.ok().entity(dto).build();
  }

  /**
   * Returns a single trace of a deployment.
   */
  @GET
  @Path("servings/{servingId}/traces/{traceId}")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({ "Data owner", "Data scientist" })
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = { ApiScope.SERVING }, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @FeatureFlagRequired(requiredFeatureFlags = {"DATA_SCIENCE_PROFILE"})
  @Operation(description = "Get a trace for a serving deployment")
  public Response getServingTrace(@Context HttpServletRequest req,
                                  @Context SecurityContext sc,
                                  @PathParam("servingId") Integer servingId,
                                  @PathParam("traceId") String traceId)
      throws ServingException, KafkaException, CryptoPasswordNotFoundException, ProjectException, FeaturestoreException {
    // Looks up the serving and checks it exists; the next line looks it up again to keep the
    // wrapper.
    ensureServingExists(servingId);
    // The wrapper is kept because the predictor's tracing config must be passed to the trace
    // lookup.
    ServingWrapper servingWrapper = getServingWrapper(servingId);
    Featurestore featurestore = this.getProjectFeaturestore();
    // An empty Optional becomes a ServingException with INSTANCE_NOT_FOUND and the message "Trace
    // not found", so callers get the same error code for a missing trace as for a missing serving.
    DeploymentTraceDTO dto = deploymentTracingController.getTrace(featurestore, servingId, traceId,
        servingWrapper.getServing().getDeployment().getPredictor().getTracingConfig()).orElseThrow(() -> new ServingException(
        RESTCodes.ServingErrorCode.INSTANCE_NOT_FOUND, Level.FINE, "Trace not found")
    );
    // The single trace DTO is returned as the JSON body with status 200.
    return Response.ok().entity(dto).build();
  }

  /**
   * Returns pre-aggregated trace metrics over a time range.
   */
  @GET
  @Path("servings/{servingId}/metrics/traces")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({ "Data owner", "Data scientist" })
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = { ApiScope.SERVING }, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @FeatureFlagRequired(requiredFeatureFlags = {"DATA_SCIENCE_PROFILE"})
  @Operation(description = "Get pre-aggregated trace metrics for a serving deployment over a time range")
  public Response getTraceMetrics(@Context HttpServletRequest req,
                                  @Context SecurityContext sc,
                                  @PathParam("servingId") Integer servingId,
                                  @QueryParam("from") Long fromMs,
                                  @QueryParam("to") Long toMs)
      throws ServingException, KafkaException, CryptoPasswordNotFoundException, ProjectException, FeaturestoreException {
    // Confirms the serving belongs to this project before any metrics are read.
    ensureServingExists(servingId);
    Featurestore featurestore = this.getProjectFeaturestore();
    // Absent bounds default to the epoch and the request time, so a call with no from or to covers
    // everything recorded up to now, e.g. from=0, to=current millis. Supplied values are passed on
    // unchanged, including a from later than to.
    List<OtelTraceMetricDTO> rows = deploymentTracingController.getTraceMetrics(featurestore, servingId,
        fromMs != null ? fromMs : 0L,
        toMs != null ? toMs : System.currentTimeMillis());
    // The anonymous GenericEntity subclass keeps the List<OtelTraceMetricDTO> type past erasure,
    // so the JSON writer knows the element type.
    return Response.ok().entity(new GenericEntity<List<OtelTraceMetricDTO>>(rows) {
    }).build();
  }

  /**
   * Returns pre-aggregated LLM call metrics over a time range.
   */
  @GET
  @Path("servings/{servingId}/metrics/llm")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({ "Data owner", "Data scientist" })
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = { ApiScope.SERVING }, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @FeatureFlagRequired(requiredFeatureFlags = {"DATA_SCIENCE_PROFILE"})
  @Operation(description = "Get pre-aggregated LLM call metrics for a serving deployment over a time range")
  public Response getLlmMetrics(@Context HttpServletRequest req,
                                @Context SecurityContext sc,
                                @PathParam("servingId") Integer servingId,
                                @QueryParam("from") Long fromMs,
                                @QueryParam("to") Long toMs)
      throws ServingException, KafkaException, CryptoPasswordNotFoundException, ProjectException, FeaturestoreException {
    // getServingWrapper both enforces the existence check and yields the tracing config needed
    // below, so no separate ensureServingExists call is made here.
    ServingWrapper servingWrapper = getServingWrapper(servingId);
    Featurestore featurestore = this.getProjectFeaturestore();
    // Uses the same defaults as the other metric endpoints: epoch when from is missing and the
    // current time when to is missing. Only this metric query also takes the predictor's tracing
    // config.
    List<OtelLlmMetricDTO> rows = deploymentTracingController.getLlmMetrics(featurestore, servingId,
        fromMs != null ? fromMs : 0L, toMs != null ? toMs : System.currentTimeMillis(),
        servingWrapper.getServing().getDeployment().getPredictor().getTracingConfig());
    // Wrapped in a GenericEntity for the same erasure reason as the trace metrics list.
    return Response.ok().entity(new GenericEntity<List<OtelLlmMetricDTO>>(rows) {
    }).build();
  }

  /**
   * Returns pre-aggregated tool call metrics over a time range.
   */
  @GET
  @Path("servings/{servingId}/metrics/tools")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({ "Data owner", "Data scientist" })
  @JWTRequired(acceptedTokens = {"api", "job"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = { ApiScope.SERVING }, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @FeatureFlagRequired(requiredFeatureFlags = {"DATA_SCIENCE_PROFILE"})
  @Operation(description = "Get pre-aggregated tool call metrics for a serving deployment over a time range")
  public Response getToolMetrics(@Context HttpServletRequest req,
                                 @Context SecurityContext sc,
                                 @PathParam("servingId") Integer servingId,
                                 @QueryParam("from") Long fromMs,
                                 @QueryParam("to") Long toMs)
      throws ServingException, KafkaException, CryptoPasswordNotFoundException, ProjectException, FeaturestoreException {
    // Confirms the serving belongs to this project before tool metrics are read.
    ensureServingExists(servingId);
    Featurestore featurestore = this.getProjectFeaturestore();
    // Null from becomes 0 and null to becomes System.currentTimeMillis() at request time.
    List<OtelToolMetricDTO> rows = deploymentTracingController.getToolMetrics(featurestore, servingId,
        fromMs != null ? fromMs : 0L,
        toMs != null ? toMs : System.currentTimeMillis());
    // A GenericEntity keeps the List<OtelToolMetricDTO> element type for serialisation.
    return Response.ok().entity(new GenericEntity<List<OtelToolMetricDTO>>(rows) {
    }).build();
  }

  /**
   * Resolved again on each call from the current project, so every endpoint reads the feature
   * store of the project in the request path.
   */
  private Featurestore getProjectFeaturestore() throws ProjectException, FeaturestoreException {
    return this.featurestoreController.getProjectFeaturestore(this.getProject());
  }

  /**
   * Central lookup used by every serving endpoint, directly or through ensureServingExists; it
   * returns the wrapper or throws, never null.
   */
  private ServingWrapper getServingWrapper(Integer servingId) throws ServingException,
      KafkaException, CryptoPasswordNotFoundException, ProjectException {
    // A missing servingId is rejected with IllegalArgumentException rather than a
    // ServingException, before any project or serving lookup.
    if (servingId == null) {
      throw new IllegalArgumentException("servingId was not provided");
    }
    // Scoping the lookup to the request's project means a serving id from another project is
    // looked up within this project instead.
    Project project = this.getProject();
    ServingWrapper servingWrapper = servingController.get(project, servingId);
    // servingController.get signals "no such serving in this project" with null, which is turned
    // into INSTANCE_NOT_FOUND logged at FINE.
    if (servingWrapper == null) {
      throw new ServingException(RESTCodes.ServingErrorCode.INSTANCE_NOT_FOUND, Level.FINE);
    }
    return servingWrapper;
  }

  /**
   * Exists only for the exceptions getServingWrapper throws; the wrapper it returns is discarded.
   */
  private void ensureServingExists(Integer servingId) throws ServingException,
      KafkaException, CryptoPasswordNotFoundException, ProjectException {
    getServingWrapper(servingId);
  }
}
