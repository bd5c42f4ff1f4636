package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.api.RestDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.Map;

/**
 * An MCP server configuration as clients send and read it, and as the terminal's MCP runtime is
 * given it to start a server. A list is the same type with the servers as items.
 */
@XmlRootElement
public class McpServerDTO extends RestDTO<McpServerDTO> {

  /**
   * The id and the created and updated times are filled only by toDto; createOrUpdate ignores them
   * when they are sent.
   */
  private Integer id;
  private String name;
  private String command;
  /**
   * Trimmed on save; blank is stored as none, and at most 2000 chars.
   */
  private String args;
  /**
   * Null means no port; otherwise 1 to 65535, but never 8080, the terminal's own port.
   */
  private Integer port;
  /**
   * Keys must start with a letter or '_' and go on with letters, digits or '_'; null values are
   * saved as empty strings.
   */
  private Map<String, String> envVars;
  private String terminalType;
  private Boolean enabled;
  private String repoUrl;
  private Date created;
  private Date updated;

  public McpServerDTO() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  /** The arguments as one command-line string. */
  public String getArgs() {
    return args;
  }

  public void setArgs(String args) {
    this.args = args;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public Map<String, String> getEnvVars() {
    return envVars;
  }

  public void setEnvVars(Map<String, String> envVars) {
    this.envVars = envVars;
  }

  /** PYTHON, SPARK or GPU; null is PYTHON. */
  public String getTerminalType() {
    return terminalType;
  }

  public void setTerminalType(String terminalType) {
    this.terminalType = terminalType;
  }

  /** Null is true. */
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getRepoUrl() {
    return repoUrl;
  }

  public void setRepoUrl(String repoUrl) {
    this.repoUrl = repoUrl;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public Date getUpdated() {
    return updated;
  }

  public void setUpdated(Date updated) {
    this.updated = updated;
  }
}
