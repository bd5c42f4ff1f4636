/*
 * Exposes REST endpoints for a project's MCP server entries: it stores and reads configurations
 * through McpServerController, turns a repository URL into unsaved candidate entries through
 * McpRepoParser, and drives the servers inside the caller's terminal through McpRuntimeClient.
 * Every runtime call first finds the TerminalSession for the current project and JWT user, then
 * passes that session's host and port to the client. Start sends the stored configuration as a
 * DTO, while stop, restart, status and logs send only the name. Bulk endpoints run one operation
 * over a list of names and report each outcome separately. Validate turns each missing piece into
 * a message instead of an error.
 */
package io.hops.hopsworks.api.project.mcp;

import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.filter.featureFlags.FeatureFlagRequired;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.dao.terminal.TerminalSessionFacade;
import io.hops.hopsworks.common.project.McpRepoParser;
import io.hops.hopsworks.common.project.McpRuntimeClient;
import io.hops.hopsworks.common.project.McpServerController;
import io.hops.hopsworks.common.project.McpServerDTO;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.project.McpServer;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * REST API for MCP server configuration and runtime management.
 */
@Logged
@RequestScoped
@Tag(name = "McpServerService", description = "MCP Server Configuration")
@TransactionAttribute(TransactionAttributeType.NEVER)
@FeatureFlagRequired(requiredFeatureFlags = "TERMINAL")
public class McpServerService extends ProjectSubResource {

    /**
     * Handed to the base class through getProjectController; the getProject() calls below rely on
     * it to resolve the project of the current request.
     */
    @EJB
    private ProjectController projectController;

    @EJB
    private McpServerController mcpServerController;

    @EJB
    private McpRepoParser mcpRepoParser;

    @EJB
    private McpRuntimeClient mcpRuntimeClient;

    @EJB
    private TerminalSessionFacade terminalSessionFacade;

    @EJB
    private JWTHelper jwtHelper;

    /**
     * Supplies the injected controller to ProjectSubResource, which needs it to look up the
     * project on which every endpoint here works.
     */
    @Override
    protected ProjectController getProjectController() {
        return projectController;
    }

    // ==================== CRUD Endpoints ====================

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles({"Data owner", "Data scientist"})
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Get all MCP servers for the project")
    public Response list(@Context SecurityContext sc) throws ProjectException {
        // Only servers of the resolved project are listed, so names from other projects never
        // appear.
        Project project = getProject();
        List<McpServer> servers = mcpServerController.getServers(project);

        List<McpServerDTO> dtos = new ArrayList<>(servers.size());
        for (McpServer server : servers) {
            dtos.add(mcpServerController.toDto(server));
        }

        // The list is wrapped in a McpServerDTO used as a collection holder; count always equals
        // the size of items, so a project with no servers returns an empty items list and a count
        // of 0.
        McpServerDTO result = new McpServerDTO();
        result.setItems(dtos);
        result.setCount((long) dtos.size());

        return Response.ok().entity(result).build();
    }

    /**
     * Looks the name up only within the current project; an unknown name becomes a
     * ProjectException with MCP_SERVER_NOT_FOUND, logged at FINE level.
     */
    @GET
    @Path("/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles({"Data owner", "Data scientist"})
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Get MCP server by name")
    public Response get(@PathParam("name") String name, @Context SecurityContext sc) 
            throws ProjectException {
        Project project = getProject();
        McpServer server = mcpServerController.getServer(project, name)
                .orElseThrow(() -> new ProjectException(
                        RESTCodes.ProjectErrorCode.MCP_SERVER_NOT_FOUND, 
                        Level.FINE, "MCP server not found: " + name));

        return Response.ok().entity(mcpServerController.toDto(server)).build();
    }

    /**
     * Uses the same createOrUpdate path as PUT, but answers 201 Created with the stored entity
     * turned back into a DTO.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Create a new MCP server")
    public Response create(McpServerDTO dto, @Context SecurityContext sc) 
            throws ProjectException {
        Project project = getProject();
        McpServer server = mcpServerController.createOrUpdate(project, dto);
        return Response.status(Response.Status.CREATED)
                .entity(mcpServerController.toDto(server))
                .build();
    }

    /**
     * Answers 200 with the stored entity as a DTO, instead of 201 as POST does.
     */
    @PUT
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Update an MCP server")
    public Response update(@PathParam("name") String name, McpServerDTO dto, 
                          @Context SecurityContext sc) throws ProjectException {
        Project project = getProject();
        // The name in the path overwrites any name in the body, so the URL alone picks the entry
        // to write; a body naming another server cannot redirect the write.
        dto.setName(name); // Ensure name from path is used
        McpServer server = mcpServerController.createOrUpdate(project, dto);
        return Response.ok().entity(mcpServerController.toDto(server)).build();
    }

    /**
     * Answers 204 with no body; what happens for a name that does not exist is up to
     * McpServerController.delete.
     */
    @DELETE
    @Path("/{name}")
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Delete an MCP server")
    public Response delete(@PathParam("name") String name, @Context SecurityContext sc) 
            throws ProjectException {
        Project project = getProject();
        mcpServerController.delete(project, name);
        return Response.noContent().build();
    }

    // ==================== Repo Parsing ====================

    @POST
    @Path("/parse")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles({"Data owner", "Data scientist"})
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Parse a GitHub repo URL to discover MCP servers")
    public Response parseRepo(ParseRepoRequest request, @Context SecurityContext sc) 
            throws ProjectException {
        // A missing body, a missing url or an empty string gives 400 with a hand-built JSON error
        // string, but a url made only of spaces passes this check.
        if (request == null || request.getUrl() == null || request.getUrl().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\": \"URL is required\"}")
                    .build();
        }

        // Whatever the parser finds is only returned for review; nothing in this method saves it.
        List<McpRepoParser.ParsedMcp> parsedMcps = mcpRepoParser.parseRepo(request.getUrl());

        // Convert to DTOs (not saved, just returned for user to review)
        List<McpServerDTO> dtos = parsedMcps.stream()
                .map(parsed -> {
                    // Each candidate carries just its name, its command and the request URL as
                    // repoUrl; every other DTO field stays unset.
                    McpServerDTO dto = new McpServerDTO();
                    dto.setName(parsed.getName());
                    dto.setCommand(parsed.getCommand());
                    dto.setRepoUrl(request.getUrl());
                    return dto;
                })
                .collect(Collectors.toList());

        // The same items-and-count wrapper as list, so a repo with no candidates gives count 0.
        McpServerDTO result = new McpServerDTO();
        result.setItems(dtos);
        result.setCount((long) dtos.size());

        return Response.ok().entity(result).build();
    }

    /**
     * Request body for /parse, holding the single url field.
     */
    public static class ParseRepoRequest {
        private String url;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
    }

    // ==================== Validation ====================

    @POST
    @Path("/{name}/validate")
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles({"Data owner", "Data scientist"})
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Validate MCP server configuration")
    public Response validate(@PathParam("name") String name, 
                             @Context SecurityContext sc) throws ProjectException {
        // Order of checks: stored config, then terminal session, then runtime status. The first
        // missing piece decides the reply.
        Project project = getProject();
        // The user from the JWT is needed because terminal sessions are found per project and
        // user.
        Users user = jwtHelper.getUserPrincipal(sc);

        Optional<McpServer> serverOpt = mcpServerController.getServer(project, name);
        // Only a missing config yields 404; the body still carries the name, a null valid flag and
        // a message.
        if (serverOpt.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ValidationResult(name, null, "MCP not configured", null))
                    .build();
        }

        Optional<TerminalSession> sessionOpt = terminalSessionFacade.findByProjectUser(project, user);
        // A missing terminal is not an error here: it answers 200 with valid null, unlike the
        // runtime endpoints, which throw a ServiceException.
        if (sessionOpt.isEmpty()) {
            return Response.ok()
                    .entity(new ValidationResult(name, null, "Terminal not running", null))
                    .build();
        }

        TerminalSession session = sessionOpt.get();
        McpRuntimeClient.McpStatus status = mcpRuntimeClient.getStatus(
                session.getHost(), session.getPort(), name);

        // A null status from the client is read as the terminal not responding, again 200 with
        // valid null.
        if (status == null) {
            return Response.ok()
                    .entity(new ValidationResult(name, null, "Terminal not reachable", null))
                    .build();
        }

        // Valid needs the server to be configured and either running or free of errors. Examples:
        // configured, stopped, error null gives true; configured, stopped, error "x" gives false;
        // running but not configured gives false.
        Boolean valid = status.isConfigured() && (status.isRunning() || status.getError() == null);
        // A running server wins over any error text, e.g. "Running (PID: 42)"; otherwise the error
        // text is shown, or "Not running" when there is none.
        String message = status.isRunning() ? "Running (PID: " + status.getPid() + ")" :
                         status.getError() != null ? status.getError() : "Not running";

        return Response.ok().entity(new ValidationResult(name, valid, message, status)).build();
    }

    /**
     * Immutable body for /validate; valid is a boxed Boolean so that null can mean the check never
     * reached the runtime.
     */
    public static class ValidationResult {
        private final String name;
        private final Boolean valid;
        private final String message;
        private final McpRuntimeClient.McpStatus status;

        public ValidationResult(String name, Boolean valid, String message, 
                               McpRuntimeClient.McpStatus status) {
            this.name = name;
            this.valid = valid;
            this.message = message;
            this.status = status;
        }

        public String getName() { return name; }
        public Boolean getValid() { return valid; }
        public String getMessage() { return message; }
        public McpRuntimeClient.McpStatus getStatus() { return status; }
    }

    // ==================== Runtime Management ====================

    @GET
    @Path("/{name}/status")
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles({"Data owner", "Data scientist"})
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Get MCP runtime status")
    public Response getStatus(@PathParam("name") String name, 
                              @Context HttpServletRequest req,
                              @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        // Throws a ServiceException when the caller has no terminal session, before any runtime
        // call is made.
        TerminalSession session = getTerminalSession(sc);
        McpRuntimeClient.McpStatus status = mcpRuntimeClient.getStatus(
                session.getHost(), session.getPort(), name);

        // The client's null means no answer from the terminal, mapped to 503 with a hand-built
        // JSON string.
        if (status == null) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity("{\"error\": \"Terminal not reachable\"}")
                    .build();
        }

        return Response.ok().entity(status).build();
    }

    /**
     * Lines defaults to 100 when the query parameter is absent and is passed on unchanged, with no
     * range check here.
     */
    @GET
    @Path("/{name}/logs")
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles({"Data owner", "Data scientist"})
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Get MCP logs")
    public Response getLogs(@PathParam("name") String name,
                            @QueryParam("lines") @DefaultValue("100") int lines,
                            @Context HttpServletRequest req,
                            @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        TerminalSession session = getTerminalSession(sc);
        McpRuntimeClient.McpLogs logs = mcpRuntimeClient.getLogs(
                session.getHost(), session.getPort(), name, lines);

        // As with status, null means the terminal gave no answer and yields 503.
        if (logs == null) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity("{\"error\": \"Terminal not reachable\"}")
                    .build();
        }

        return Response.ok().entity(logs).build();
    }

    /**
     * Stops by name only; no stored config lookup is done, so a name not saved in the project is
     * still sent to the runtime.
     */
    @POST
    @Path("/{name}/stop")
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Stop MCP server")
    public Response stop(@PathParam("name") String name, 
                         @Context HttpServletRequest req,
                         @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        TerminalSession session = getTerminalSession(sc);
        McpRuntimeClient.McpResult result = mcpRuntimeClient.stop(
                session.getHost(), session.getPort(), name);

        // The HTTP code follows the client's success flag, 200 or 400, and the McpResult is
        // returned as the body either way.
        return Response.status(result.isSuccess() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(result)
                .build();
    }

    @POST
    @Path("/{name}/start")
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Start MCP server")
    public Response start(@PathParam("name") String name, 
                          @Context HttpServletRequest req,
                          @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        // The session is resolved before the config, so a caller with no terminal gets the
        // ServiceException even for an unknown name.
        Project project = getProject();
        TerminalSession session = getTerminalSession(sc);

        // Look up the stored MCP config
        McpServer server = mcpServerController.getServer(project, name)
                .orElseThrow(() -> new ProjectException(
                        RESTCodes.ProjectErrorCode.MCP_SERVER_NOT_FOUND,
                        Level.FINE, "MCP server not configured: " + name));

        // Unlike stop and restart, start sends the full stored config as a DTO, so the runtime can
        // launch a server from the saved settings alone.
        McpServerDTO config = mcpServerController.toDto(server);
        McpRuntimeClient.McpResult result = mcpRuntimeClient.start(
                session.getHost(), session.getPort(), config);

        return Response.status(result.isSuccess() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(result)
                .build();
    }

    /**
     * Restarts by name only, with no stored config lookup; the result is mapped to 200 or 400 as
     * in stop.
     */
    @POST
    @Path("/{name}/restart")
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Restart MCP server")
    public Response restart(@PathParam("name") String name, 
                            @Context HttpServletRequest req,
                            @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        TerminalSession session = getTerminalSession(sc);
        McpRuntimeClient.McpResult result = mcpRuntimeClient.restart(
                session.getHost(), session.getPort(), name);

        return Response.status(result.isSuccess() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(result)
                .build();
    }

    // ==================== Bulk Operations ====================

    @POST
    @Path("/bulk/start")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Start multiple MCP servers")
    public Response bulkStart(BulkRequest request, @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        // All three bulk endpoints differ only in the operation string given to
        // executeBulkOperation.
        return executeBulkOperation(request, sc, "start");
    }

    @POST
    @Path("/bulk/stop")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Stop multiple MCP servers")
    public Response bulkStop(BulkRequest request, @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        return executeBulkOperation(request, sc, "stop");
    }

    @POST
    @Path("/bulk/restart")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AllowedProjectRoles("Data owner")
    @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
    @Operation(summary = "Restart multiple MCP servers")
    public Response bulkRestart(BulkRequest request, @Context SecurityContext sc) 
            throws ProjectException, ServiceException {
        return executeBulkOperation(request, sc, "restart");
    }

    /**
     * Resolves the session once and runs the named operation for each name in turn, gathering
     * per-name outcomes into one 200 response.
     */
    private Response executeBulkOperation(BulkRequest request, SecurityContext sc, String operation)
            throws ProjectException, ServiceException {
        // A null body, null names or an empty array gives 400 before any session lookup.
        if (request == null || request.getNames() == null || request.getNames().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\": \"names array is required\"}")
                    .build();
        }

        // One session lookup serves the whole batch; with no terminal the whole request fails
        // through the ServiceException.
        TerminalSession session = getTerminalSession(sc);
        List<BulkResultItem> results = new ArrayList<>();
        Project project = getProject();

        // Names are handled in request order and duplicates are handled again each time; a failure
        // for one name does not stop the others.
        for (String name : request.getNames()) {
            McpRuntimeClient.McpResult result;
            
            switch (operation) {
                case "start":
                    // Start needs the stored config; an unknown name gets a failed result with an
                    // error message instead of an exception, so the batch goes on.
                    Optional<McpServer> server = mcpServerController.getServer(project, name);
                    if (server.isEmpty()) {
                        result = new McpRuntimeClient.McpResult(false, null, null, 
                                "MCP server not configured: " + name);
                    } else {
                        McpServerDTO dto = mcpServerController.toDto(server.get());
                        result = mcpRuntimeClient.start(session.getHost(), session.getPort(), dto);
                    }
                    break;
                case "stop":
                    result = mcpRuntimeClient.stop(session.getHost(), session.getPort(), name);
                    break;
                case "restart":
                    result = mcpRuntimeClient.restart(session.getHost(), session.getPort(), name);
                    break;
                // Only the three bulk endpoints call this method, each with start, stop or
                // restart, so this branch does not run for them.
                default:
                    result = new McpRuntimeClient.McpResult(false, null, null, "Unknown operation");
            }
            
            // Only success, pid and error are copied from the McpResult into the item.
            results.add(new BulkResultItem(name, result.isSuccess(), result.getPid(), result.getError()));
        }

        return Response.ok().entity(new BulkResult(results)).build();
    }

    /**
     * Request body for the bulk endpoints: the list of server names to act on.
     */
    public static class BulkRequest {
        private List<String> names;

        public List<String> getNames() { return names; }
        public void setNames(List<String> names) { this.names = names; }
    }

    /**
     * Response body for bulk calls; its list keeps the order of the request names.
     */
    public static class BulkResult {
        private final List<BulkResultItem> results;

        public BulkResult(List<BulkResultItem> results) { this.results = results; }
        public List<BulkResultItem> getResults() { return results; }
    }

    /**
     * One outcome per requested name; pid is a boxed Integer, so it can be null, as in the failed
     * results built in this file.
     */
    public static class BulkResultItem {
        private final String name;
        private final boolean success;
        private final Integer pid;
        private final String error;

        public BulkResultItem(String name, boolean success, Integer pid, String error) {
            this.name = name;
            this.success = success;
            this.pid = pid;
            this.error = error;
        }

        public String getName() { return name; }
        public boolean isSuccess() { return success; }
        public Integer getPid() { return pid; }
        public String getError() { return error; }
    }

    // ==================== Helper Methods ====================

    private TerminalSession getTerminalSession(SecurityContext sc) 
            throws ProjectException, ServiceException {
        // Finds the session by project and JWT user, so each user acts only through their own
        // terminal in this project.
        Users user = jwtHelper.getUserPrincipal(sc);
        Project project = getProject();

        Optional<TerminalSession> sessionOpt = terminalSessionFacade.findByProjectUser(project, user);
        // No session ends the request with SERVICE_GENERIC_ERROR logged at FINE; every runtime
        // endpoint except validate goes through here.
        if (sessionOpt.isEmpty()) {
            throw new ServiceException(
                    RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR,
                    Level.FINE, "No terminal running. Start a terminal first.");
        }

        return sessionOpt.get();
    }
}
