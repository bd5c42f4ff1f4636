/*
 * Serves the REST endpoints for one caller's terminal inside the current project: reading its
 * session, metrics and status, and starting, extending, attaching to and stopping it. Each
 * endpoint first resolves the user from the security context and the project through the base
 * class. It then finds the caller's TerminalSession, either by project and user or, for stop, by
 * id. The work is delegated to the terminal controller or manager, and the result is turned into a
 * JSON DTO, mostly through TerminalBuilder. Only start checks its query parameters, using the
 * static validators at the bottom, before it builds the resource and Spark settings.
 */
package io.hops.hopsworks.api.terminal;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.filter.featureFlags.FeatureFlagRequired;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.dao.terminal.TerminalSessionFacade;
import io.hops.hopsworks.common.executors.WebSocketPoolClusterState;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.terminal.TerminalController;
import io.hops.hopsworks.common.terminal.TerminalManager;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.jwt.exception.DuplicateSigningKeyException;
import io.hops.hopsworks.jwt.exception.SigningKeyNotFoundException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.terminal.TerminalType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.hops.hopsworks.restutils.RESTCodes;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Sub-resource for terminal operations within a project.
 */
@Logged
@RequestScoped
@Tag(name = "TerminalService", description = "Terminal Service")
@TransactionAttribute(TransactionAttributeType.NEVER)
@FeatureFlagRequired(requiredFeatureFlags = "TERMINAL")
public class TerminalService extends ProjectSubResource {
  
  /**
   * Used only by proxyToken, to record that an attach token was minted.
   */
  private static final Logger LOGGER = Logger.getLogger(TerminalService.class.getName());
  
  @EJB
  private ProjectController projectController;
  @EJB
  private JWTHelper jwtHelper;
  /**
   * Looks up sessions either by project and user (session, status, extend, proxyToken) or by id
   * (stop).
   */
  @EJB
  private TerminalSessionFacade terminalSessionFacade;
  @EJB
  private TerminalController terminalController;
  @EJB
  private TerminalManager terminalManager;
  @EJB
  private TerminalBuilder terminalBuilder;
  /**
   * Read only by start, which uses it to refuse new terminals when the cluster has no WebSocket
   * connections left.
   */
  @EJB
  private WebSocketPoolClusterState webSocketPoolClusterState;
  
  /**
   * Hands the injected controller to the ProjectSubResource base class, which getProject() relies
   * on.
   */
  @Override
  protected ProjectController getProjectController() {
    return projectController;
  }
  
  /**
   * GET /session
   * <p>
   * Returns the current terminal session for the project and user, or
   * an inactive response if no session exists.
   */
  @GET
  @Path("/session")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response session(@Context HttpServletRequest req, @Context SecurityContext sc)
    throws ProjectException {
    // Every endpoint resolves the user and project in this same order, and getProject() can throw
    // ProjectException before any terminal work is done.
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    Optional<TerminalSession> sessionOpt = terminalSessionFacade.findByProjectUser(project, user);
    
    // A missing session yields 200 with an inactive body rather than an error status, so clients
    // can call this endpoint at any time.
    if (sessionOpt.isEmpty()) {
      return Response.ok().entity(terminalBuilder.buildInactive()).build();
    }
    
    return Response.ok().entity(terminalBuilder.build(sessionOpt.get(), project)).build();
  }
  
  /**
   * GET /metrics
   * <p>
   * Returns resource usage metrics for the user's terminal in the project.
   */
  @GET
  @Path("/metrics")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response metrics(@Context HttpServletRequest req, @Context SecurityContext sc)
    throws ProjectException {
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    TerminalManager.ResourceUsage usage = terminalManager.getResourceUsage(project, user);
    // When the manager reports no usage, the endpoint returns 404 with a hand-written JSON error
    // string instead of a DTO.
    if (usage == null) {
      return Response.status(Response.Status.NOT_FOUND)
        .entity("{\"error\": \"No metrics available\"}")
        .build();
    }
    
    // Bytes to MB
    Long memoryUsedMB = usage.getMemoryUsed() != null
      ? usage.getMemoryUsed() / (1024 * 1024) : null;
    // Long division truncates, so 1,572,864 bytes (1.5 MB) becomes 1 MB. A null byte count stays
    // null rather than becoming 0.
    Long memoryLimitMB = usage.getMemoryLimit() != null
      ? usage.getMemoryLimit() / (1024 * 1024) : null;
    
    // The GPU section is left out when gpuUsed is null, and the executor section when
    // activeExecutors is null. CPU and memory are always present, though their values may be null.
    TerminalMetricsDTO dto = new TerminalMetricsDTO(
      new TerminalMetricsDTO.CpuMetrics(usage.getCpuUsed(), usage.getCpuLimit()),
      new TerminalMetricsDTO.MemoryMetrics(memoryUsedMB, memoryLimitMB),
      usage.getGpuUsed() != null
        ? new TerminalMetricsDTO.GpuMetrics(usage.getGpuUsed(), usage.getGpuLimit(), usage.getGpuModel())
        : null,
      usage.getActiveExecutors() != null
        ? new TerminalMetricsDTO.ExecutorMetrics(usage.getActiveExecutors(), usage.getTotalExecutors())
        : null
    );
    
    return Response.ok().entity(dto).build();
  }
  
  /**
   * GET /status
   * <p>
   * Returns the current status of the terminal including container states.
   * For Spark sessions, includes executor events.
   */
  @GET
  @Path("/status")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response status(@Context HttpServletRequest req, @Context SecurityContext sc)
    throws ProjectException {
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    // The phase, message, containers, termination reason and exit code all come from this one
    // status object.
    TerminalManager.TerminalStatus status = terminalManager.getStatus(project, user);
    
    // Surface Spark executor events for Spark sessions
    List<TerminalStatusDTO.ExecutorEventDTO> executorEventDTOs = null;
    // This second lookup is made only to learn the terminal type, because only Spark sessions get
    // executor events.
    Optional<TerminalSession> sessionOpt = terminalSessionFacade.findByProjectUser(project, user);
    if (sessionOpt.isPresent() && sessionOpt.get().getTerminalType() == TerminalType.SPARK) {
      List<TerminalManager.ExecutorEvent> events = terminalManager.getExecutorEvents(project, user);
      // When there are no events, the field stays null instead of holding an empty list.
      if (!events.isEmpty()) {
        executorEventDTOs = events.stream()
          .map(e -> new TerminalStatusDTO.ExecutorEventDTO(
            e.getPodName(), e.getReason(), e.getRestartCount(), e.getTimestamp()))
          .collect(Collectors.toList());
      }
    }
    
    // The phase is sent as its enum constant name, not as a display string.
    TerminalStatusDTO dto = new TerminalStatusDTO(
      status.getPhase().name(),
      status.getMessage(),
      status.getContainers(),
      executorEventDTOs
    );
    // The termination reason and exit code are set after construction because the DTO constructor
    // does not take them.
    dto.setTerminationReason(status.getTerminationReason());
    dto.setExitCode(status.getExitCode());
    return Response.ok().entity(dto).build();
  }
  
  /**
   * POST /start
   * <p>
   * Starts a terminal for the project and user.
   * If any of cores, memory or gpus is given, the missing ones default to 1.0 cores,
   * 2048 MB and 0 GPUs; if none is given, no resource override is passed on.
   * Spark parameters (driverCores, driverMemory, executorCores, executorMemory, numExecutors,
   * sparkConnectEnabled) are only used for Spark terminals.
   */
  @POST
  @Path("/start")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response start(
      @QueryParam("cores") BigDecimal cores,
      @QueryParam("memory") Integer memory,
      @QueryParam("gpus") Integer gpus,
      @QueryParam("type") String terminalType,
      @QueryParam("driverCores") BigDecimal driverCores,
      @QueryParam("driverMemory") Integer driverMemory,
      @QueryParam("executorCores") BigDecimal executorCores,
      @QueryParam("executorMemory") Integer executorMemory,
      @QueryParam("numExecutors") Integer numExecutors,
      @QueryParam("sparkConnectEnabled") Boolean sparkConnectEnabled,
      @QueryParam("tz") String tz,
      @QueryParam("hours") Integer hours,
      @Context HttpServletRequest req,
      @Context SecurityContext sc)
    throws ProjectException, ServiceException {
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    // Refuse new terminals when the cluster's WebSocket pool has no connections left
    WebSocketPoolClusterState.Aggregate poolAgg = webSocketPoolClusterState.getAggregate();
    // The check rejects only when at least one pod has reported and the total of available
    // connections is zero or less. Before any pod reports, start goes ahead.
    if (poolAgg.hasReportedPods && poolAgg.totalAvailableConnections <= 0) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.WEBSOCKET_POOL_FULL, Level.FINE);
    }
    
    // Validate resource overrides if provided (allow 0.1 CPU)
    validateCores("cores", cores);
    // Each validator ignores null, so omitted parameters are never rejected here.
    validateMemory("memory", memory);
    validateGpus("gpus", gpus);
    
    // Validate Spark parameters for early error reporting
    validateCores("driverCores", driverCores);
    validateMemory("driverMemory", driverMemory);
    validateCores("executorCores", executorCores);
    validateMemory("executorMemory", executorMemory);
    validateNumExecutors(numExecutors);
    
    DockerResourcesConfiguration resources = null;
    // Example: when only cores=0.5 is given, the override is 0.5 cores, 2048 MB and 0 GPUs. When
    // all three are omitted, resources stays null.
    if (cores != null || memory != null || gpus != null) {
      resources = new DockerResourcesConfiguration(
        cores != null ? cores : new BigDecimal("1.0"),
        memory != null ? memory : 2048,
        gpus != null ? gpus : 0);
    }
    
    // Determine terminal type
    TerminalType type = TerminalType.fromString(terminalType);
    
    // Build Spark properties for Spark sessions
    Map<String, String> sparkProperties = null;
    // Defaults: driver 1 core and 2048m, executor 1 core and 4096m, 1 instance, Spark Connect on.
    // A BigDecimal is written with its toString, so driverCores=2.5 becomes "2.5", and
    // driverMemory=3072 becomes "3072m".
    if (type == TerminalType.SPARK) {
      sparkProperties = new HashMap<>();
      sparkProperties.put("spark.driver.cores",
          String.valueOf(driverCores != null ? driverCores : "1"));
      sparkProperties.put("spark.driver.memory",
          (driverMemory != null ? driverMemory : 2048) + "m");
      sparkProperties.put("spark.executor.cores",
          String.valueOf(executorCores != null ? executorCores : "1"));
      sparkProperties.put("spark.executor.memory",
          (executorMemory != null ? executorMemory : 4096) + "m");
      sparkProperties.put("spark.executor.instances",
          String.valueOf(numExecutors != null ? numExecutors : 1));
      sparkProperties.put("terminal.sparkConnect.enabled",
          String.valueOf(sparkConnectEnabled != null ? sparkConnectEnabled : true));
    }
    
    // The tz and hours values are passed through unchanged; no check on them is made in this
    // method.
    TerminalSession session = terminalController.start(project, user, resources, type,
        sparkProperties, tz, hours);
    return Response.ok().entity(terminalBuilder.build(session, project)).build();
  }
  
  /**
   * POST /extend
   * <p>
   * Extends the active terminal session duration.
   */
  @POST
  @Path("/extend")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response extend(
      @QueryParam("hours") Integer hours,
      @Context HttpServletRequest req,
      @Context SecurityContext sc)
    throws ProjectException, ServiceException {
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    // With no session for this project and user, extend fails with a generic service error and
    // never reaches the controller.
    TerminalSession session = terminalSessionFacade.findByProjectUser(project, user)
      .orElseThrow(() -> new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR,
        Level.FINE, "No active terminal session"));
    
    // The response is built from the same session instance that was passed to extendSession.
    terminalController.extendSession(session, hours);
    return Response.ok().entity(terminalBuilder.build(session, project)).build();
  }
  
  /**
   * POST /proxy-token
   * <p>
   * Mints a terminal attach token for the caller's active terminal session.
   */
  @POST
  @Path("/proxy-token")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response proxyToken(@Context HttpServletRequest req, @Context SecurityContext sc)
    throws ProjectException, ServiceException {
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    // Unlike extend, a missing session here is reported with the SERVICE_NOT_FOUND code.
    TerminalSession session = terminalSessionFacade.findByProjectUser(project, user)
      .orElseThrow(() -> new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_NOT_FOUND,
        Level.FINE, "No active terminal session for this project."));
    
    String token;
    try {
      // The token is minted for this user and this session's id, so it is tied to the caller's own
      // terminal.
      token = jwtHelper.createTokenForTerminalAttach(user, session.getId());
    } catch (DuplicateSigningKeyException | SigningKeyNotFoundException | NoSuchAlgorithmException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR,
        Level.SEVERE, "Failed to create terminal proxy token",
        e.getMessage(), e);
    }
    
    // Only the username, project name and session id are logged; the token itself is not.
    LOGGER.log(Level.INFO, "Minted terminal attach token [user={0}, project={1}, terminalSession={2}]",
      new Object[]{user.getUsername(), project.getName(), session.getId()});
    
    // Returns 200 with the token wrapped in a DTO.
    return Response.ok(new TerminalProxyTokenDTO(token)).build();
  }
  
  /**
   * DELETE /{sessionId}
   * <p>
   * Terminates a terminal session.
   */
  @DELETE
  @Path("/{sessionId}")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response stop(@PathParam("sessionId") Integer sessionId,
                       @Context HttpServletRequest req,
                       @Context SecurityContext sc)
    throws ProjectException, ServiceException {
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    // This lookup is by id alone, so the two ownership checks below are what tie the session to
    // the caller's project and user.
    TerminalSession session = terminalSessionFacade.findById(sessionId)
      .orElseThrow(() -> new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR,
        Level.FINE, "Terminal session not found"));
    
    // The ids are compared with equals, not ==, because they are boxed objects and == would
    // compare references.
    if (!session.getProject().getId().equals(project.getId())) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR,
        Level.FINE, "Terminal session does not belong to this project");
    }
    // A session that is in the right project but was started by another user is still refused.
    if (!session.getUser().getUid().equals(user.getUid())) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR,
        Level.FINE, "Terminal session does not belong to this user");
    }
    
    // On success the endpoint returns 204 with no body.
    terminalController.stop(project, user, session);
    return Response.noContent().build();
  }
  
  /**
   * DELETE
   * <p>
   * Force-stops the terminal for the project and user.
   */
  @DELETE
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TERMINAL}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response forceStop(@Context HttpServletRequest req,
                            @Context SecurityContext sc)
    throws ProjectException, ServiceException {
    // Unlike stop, this endpoint does no session lookup or ownership check of its own and leaves
    // everything to forceStop.
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    
    // Targets the terminal by project and user rather than by session id.
    terminalController.forceStop(project, user);
    return Response.noContent().build();
  }
  
  /**
   * Validates that a CPU core value is within the allowed range (0.1 to 128).
   */
  private static void validateCores(String param, BigDecimal value) throws ServiceException {
    // The bounds are inclusive, and compareTo ignores scale, so 0.10 passes like 0.1. For example,
    // 0.05 and 128.01 are rejected while 128 passes.
    if (value != null && (value.compareTo(BigDecimal.valueOf(0.1)) < 0
        || value.compareTo(BigDecimal.valueOf(128)) > 0)) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
        param + " must be between 0.1 and 128 but was " + value);
    }
  }
  
  /**
   * Validates that a memory value (in MB) is within the allowed range (512 to 524288).
   */
  private static void validateMemory(String param, Integer value) throws ServiceException {
    // The range is inclusive on both ends: 512 MB is the smallest allowed value and 524288 MB (512
    // GiB) the largest.
    if (value != null && (value < 512 || value > 524288)) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
        param + " must be between 512 and 524288 MB but was " + value);
    }
  }
  
  /**
   * Validates that a GPU count is within the allowed range (0 to 16).
   */
  private static void validateGpus(String param, Integer value) throws ServiceException {
    // The range is inclusive, so 0 GPUs is allowed and 17 is rejected.
    if (value != null && (value < 0 || value > 16)) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
        param + " must be between 0 and 16 but was " + value);
    }
  }
  
  /**
   * Validates that a number of executors is within the allowed range (1 to 32).
   */
  private static void validateNumExecutors(Integer value) throws ServiceException {
    // Null is accepted here, and start then falls back to one executor instance.
    if (value != null && (value < 1 || value > 32)) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
        "numExecutors must be between 1 and 32 but was " + value);
    }
  }
}
