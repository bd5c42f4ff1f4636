/*
 * Routes each /project/{projectId}/... path to one injected sub-resource. Each method has a @Path
 * but no HTTP method annotation, so JAX-RS treats it as a locator. The locator writes the path's
 * project id into the sub-resource and returns it, and JAX-RS then matches the rest of the path
 * and the HTTP method on that object. The id therefore has to be set before any request method of
 * the returned object runs.
 */
package io.hops.hopsworks.api.project;

import io.hops.hopsworks.api.brewer.chat.ChatResource;
import io.hops.hopsworks.api.brewer.selected_agent.SelectedAgentResource;
import io.hops.hopsworks.api.project.mcp.McpServerService;
import io.hops.hopsworks.api.project.traces.OpenTelemetryResource;
import io.hops.hopsworks.api.superset.SupersetResource;
import io.hops.hopsworks.api.terminal.TerminalService;
import io.hops.hopsworks.api.trino.TrinoResource;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

/**
 * The root of the resources of one project, /project/{projectId}: each locator hands the project
 * id to its sub-resource.
 */
@Path("/project")
@RequestScoped
public class ProjectService {

  /**
   * Each injected field serves exactly one locator below, which sets its project id and returns
   * it.
   */
  @Inject
  private TerminalService terminalService;
  @Inject
  private TrinoResource trinoResource;
  @Inject
  private SupersetResource supersetResource;
  @Inject
  private ChatResource chatResource;
  @Inject
  private SelectedAgentResource selectedAgentResource;
  @Inject
  private McpServerService mcpServerService;
  @Inject
  private OpenTelemetryResource openTelemetryResource;

  /**
   * A request to /project/5/terminal/... first calls terminal(5), so the terminal service holds 5
   * before its own method handles the request.
   */
  @Path("{projectId}/terminal")
  public TerminalService terminal(@PathParam("projectId") Integer projectId) {
    terminalService.setProjectId(projectId);
    return terminalService;
  }

  @Path("{projectId}/trino")
  public TrinoResource trino(@PathParam("projectId") Integer projectId) {
    trinoResource.setProjectId(projectId);
    return trinoResource;
  }

  @Path("{projectId}/superset")
  public SupersetResource superset(@PathParam("projectId") Integer projectId) {
    supersetResource.setProjectId(projectId);
    return supersetResource;
  }

  /**
   * The brewer paths put two segments after the project id, for example /project/5/brewer/chats.
   * The id is passed the same way as for the single-segment paths.
   */
  @Path("{projectId}/brewer/chats")
  public ChatResource brewerChats(@PathParam("projectId") Integer projectId) {
    chatResource.setProjectId(projectId);
    return chatResource;
  }

  @Path("{projectId}/brewer/selected_agents")
  public SelectedAgentResource brewerSelectedAgents(@PathParam("projectId") Integer projectId) {
    selectedAgentResource.setProjectId(projectId);
    return selectedAgentResource;
  }

  @Path("{projectId}/mcp")
  public McpServerService mcp(@PathParam("projectId") Integer projectId) {
    mcpServerService.setProjectId(projectId);
    return mcpServerService;
  }

  /**
   * The traces path follows the same pattern: the id is set first, then the resource is returned.
   */
  @Path("{projectId}/traces")
  public OpenTelemetryResource traces(@PathParam("projectId") Integer projectId) {
    openTelemetryResource.setProjectId(projectId);
    return openTelemetryResource;
  }
}
