/*
 * Validates, stores and reads back the MCP server configurations of projects. createOrUpdate first
 * runs every validator, each of which returns the normalized value or throws MCP_SERVER_INVALID,
 * so nothing is written unless the whole configuration passes. It then finds the server by project
 * and name, or makes a new one, overwrites every field, and saves or merges before flushing. Env
 * vars are stored as one JSON object string, written by toJson and parsed back by toMap when toDto
 * builds the client's view. Reads run outside transactions, and the two writes each require one.
 */
package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.dao.project.McpServerFacade;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.persistence.entity.project.McpServer;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.terminal.TerminalType;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The MCP server configurations of projects, which the members' web terminals run.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class McpServerController {

  private static final Logger LOGGER = Logger.getLogger(McpServerController.class.getName());

  /**
   * A name is a path segment of the REST API and names the server's process in the terminal, so it
   * is kept to letters, digits, ".", "_" and "-", starting with a letter or digit.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.-]{0,63}$");
  /**
   * Env var names start with a letter or underscore, followed by letters, digits or underscores:
   * "API_KEY" passes, while "1KEY" and "MY-KEY" fail.
   */
  private static final Pattern ENV_VAR_NAME_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");
  /**
   * These limits are checked against the trimmed value, so surrounding whitespace does not count
   * toward them.
   */
  private static final int MAX_COMMAND_LENGTH = 255;
  private static final int MAX_ARGS_LENGTH = 2000;
  private static final int MAX_REPO_URL_LENGTH = 1000;
  /** The terminal server's own port in the terminal pod. */
  private static final int TERMINAL_PORT = 8080;

  @EJB
  private McpServerFacade mcpServerFacade;

  /**
   * The project's MCP servers, by name.
   */
  public List<McpServer> getServers(Project project) {
    return mcpServerFacade.findByProject(project);
  }

  /**
   * The project's enabled MCP servers, by name, of every terminal type.
   */
  public List<McpServer> getEnabledServers(Project project) {
    return mcpServerFacade.findEnabledByProject(project);
  }

  public Optional<McpServer> getServer(Project project, String name) {
    return mcpServerFacade.findByProjectAndName(project, name);
  }

  /**
   * Saves the configuration under its name: a new server, or the whole configuration of the
   * existing one of that name replaced. A null terminal type is PYTHON and a null enabled is true.
   *
   * @throws ProjectException MCP_SERVER_INVALID when the configuration is not valid
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public McpServer createOrUpdate(Project project, McpServerDTO dto) throws ProjectException {
    // A missing body is rejected before any field is looked at.
    if (dto == null) {
      throw invalid("The MCP server configuration is missing");
    }
    // All validation happens before the lookup, so an invalid field leaves the stored row
    // untouched; the first failing check supplies the error message.
    validateName(dto.getName());
    String command = validateCommand(dto.getCommand());
    String args = validateArgs(dto.getArgs());
    validatePort(dto.getPort());
    // Converting the env vars also validates their names, so it can throw like the validators
    // above.
    String envVars = toJson(dto.getEnvVars());
    // The stored value is the enum constant's name, so any spelling that TerminalType.fromString
    // accepts is kept in one canonical form.
    String terminalType = validateTerminalType(dto.getTerminalType());
    String repoUrl = validateRepoUrl(dto.getRepoUrl());

    // The name is the key: sending a different name creates a second server and leaves the old one
    // in place.
    Optional<McpServer> existing = mcpServerFacade.findByProjectAndName(project, dto.getName());
    McpServer server = existing.orElseGet(() -> new McpServer(project, dto.getName()));
    server.setCommand(command);
    // Every field is overwritten, nulls included, so a request without args clears the stored
    // args.
    server.setArgs(args);
    server.setPort(dto.getPort());
    server.setEnvVars(envVars);
    server.setTerminalType(terminalType);
    // Only an explicit false disables the server.
    server.setEnabled(dto.getEnabled() == null || dto.getEnabled());
    server.setRepoUrl(repoUrl);
    server.setUpdated(new Date());

    if (existing.isPresent()) {
      // The merged, managed instance replaces the local reference, so the object flushed and
      // returned is the one the persistence context tracks.
      server = mcpServerFacade.update(server);
      LOGGER.log(Level.FINE, "Updated MCP server {0} of project {1}", new Object[]{dto.getName(), project.getName()});
    } else {
      mcpServerFacade.save(server);
      LOGGER.log(Level.INFO, "Created MCP server {0} of project {1}", new Object[]{dto.getName(), project.getName()});
    }
    // The id is generated on flush.
    mcpServerFacade.flush();
    return server;
  }

  /**
   * @throws ProjectException MCP_SERVER_NOT_FOUND when the project has no server of that name
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void delete(Project project, String name) throws ProjectException {
    // A missing server is reported at FINE level, like the validation errors.
    McpServer server = mcpServerFacade.findByProjectAndName(project, name)
        .orElseThrow(() -> new ProjectException(RESTCodes.ProjectErrorCode.MCP_SERVER_NOT_FOUND, Level.FINE,
            "MCP server not found: " + name));
    mcpServerFacade.remove(server);
    LOGGER.log(Level.INFO, "Deleted MCP server {0} of project {1}", new Object[]{name, project.getName()});
  }

  public McpServerDTO toDto(McpServer server) {
    McpServerDTO dto = new McpServerDTO();
    dto.setId(server.getId());
    dto.setName(server.getName());
    dto.setCommand(server.getCommand());
    dto.setArgs(server.getArgs());
    dto.setPort(server.getPort());
    // Env vars come back through toMap, so stored text that does not parse gives null env vars
    // instead of an error.
    dto.setEnvVars(toMap(server));
    dto.setTerminalType(server.getTerminalType());
    dto.setEnabled(server.isEnabled());
    dto.setRepoUrl(server.getRepoUrl());
    dto.setCreated(server.getCreated());
    dto.setUpdated(server.getUpdated());
    return dto;
  }

  private void validateName(String name) throws ProjectException {
    // The pattern allows one leading character plus up to 63 more, which makes 64 at most.
    if (name == null || !NAME_PATTERN.matcher(name).matches()) {
      throw invalid("The MCP server name must be 1 to 64 letters, digits, '.', '_' or '-', starting with a letter "
          + "or digit");
    }
  }

  private String validateCommand(String command) throws ProjectException {
    if (command == null || command.isBlank()) {
      throw invalid("The MCP server command is required");
    }
    String trimmed = command.trim();
    // Control characters include newline and tab, so a multi-line command is rejected. The trimmed
    // form is what gets stored.
    if (trimmed.length() > MAX_COMMAND_LENGTH || hasControlCharacters(trimmed)) {
      throw invalid("The MCP server command must be one line of at most " + MAX_COMMAND_LENGTH + " characters");
    }
    return trimmed;
  }

  private String validateArgs(String args) throws ProjectException {
    // Blank arguments are stored as null, never as an empty string.
    if (args == null || args.isBlank()) {
      return null;
    }
    String trimmed = args.trim();
    if (trimmed.length() > MAX_ARGS_LENGTH || hasControlCharacters(trimmed)) {
      throw invalid("The MCP server arguments must be one line of at most " + MAX_ARGS_LENGTH + " characters");
    }
    return trimmed;
  }

  private void validatePort(Integer port) throws ProjectException {
    // A null port means the server declares no port and is accepted.
    if (port == null) {
      return;
    }
    if (port < 1 || port > 65535) {
      throw invalid("The MCP server port must be between 1 and 65535");
    }
    // 8080 is refused even though it lies within the valid range.
    if (port == TERMINAL_PORT) {
      throw invalid("Port " + TERMINAL_PORT + " is the terminal's own port");
    }
  }

  private String validateTerminalType(String terminalType) throws ProjectException {
    try {
      // Any name that fromString rejects becomes MCP_SERVER_INVALID rather than escaping as an
      // IllegalArgumentException.
      return TerminalType.fromString(terminalType).name();
    } catch (IllegalArgumentException e) {
      throw invalid("Unknown terminal type: " + terminalType);
    }
  }

  private String validateRepoUrl(String repoUrl) throws ProjectException {
    if (repoUrl == null || repoUrl.isBlank()) {
      return null;
    }
    String trimmed = repoUrl.trim();
    if (!trimmed.startsWith("https://") || trimmed.length() > MAX_REPO_URL_LENGTH || hasControlCharacters(trimmed)) {
      throw invalid("The repository URL must be an https URL of at most " + MAX_REPO_URL_LENGTH + " characters");
    }
    return trimmed;
  }

  /**
   * The env vars as the JSON object the terminal reads, or null when there are none.
   */
  private String toJson(Map<String, String> envVars) throws ProjectException {
    // An empty map is stored as null, the same as no map, so toMap later returns null rather than
    // an empty map.
    if (envVars == null || envVars.isEmpty()) {
      return null;
    }
    JsonObjectBuilder builder = Json.createObjectBuilder();
    for (Map.Entry<String, String> entry : envVars.entrySet()) {
      if (entry.getKey() == null || !ENV_VAR_NAME_PATTERN.matcher(entry.getKey()).matches()) {
        throw invalid("Invalid environment variable name: " + entry.getKey());
      }
      // A null value is stored as "", so {"A": null} is read back as {"A": ""}.
      builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
    }
    return builder.build().toString();
  }

  /**
   * The stored env vars; a value that is not a JSON string is given as its JSON text.
   */
  private Map<String, String> toMap(McpServer server) {
    String json = server.getEnvVars();
    if (json == null || json.isBlank()) {
      return null;
    }
    Map<String, String> envVars = new LinkedHashMap<>();
    try (JsonReader reader = Json.createReader(new StringReader(json))) {
      JsonObject object = reader.readObject();
      for (Map.Entry<String, JsonValue> entry : object.entrySet()) {
        JsonValue value = entry.getValue();
        // For example, a stored {"N":5} gives "5", and {"N":"x"} gives "x" without quotes.
        envVars.put(entry.getKey(), value instanceof JsonString jsonString ? jsonString.getString() : value.toString());
      }
    } catch (JsonException | IllegalStateException e) {
      LOGGER.log(Level.WARNING, "The env vars of MCP server " + server.getName() + " are not a JSON object", e);
      return null;
    }
    return envVars;
  }

  private static boolean hasControlCharacters(String value) {
    // isISOControl matches U+0000 to U+001F and U+007F to U+009F.
    return value.chars().anyMatch(Character::isISOControl);
  }

  private static ProjectException invalid(String message) {
    // Every validation failure shares this code and FINE level, and only the message differs.
    return new ProjectException(RESTCodes.ProjectErrorCode.MCP_SERVER_INVALID, Level.FINE, message);
  }
}
