package io.hops.hopsworks.persistence.entity.project;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Date;

/**
 * An MCP server configured in a project. The members' web terminals of its terminal type run it
 * when it is enabled: the command with its arguments, the environment variables (a JSON object of
 * names to values) and, for a server that listens, its port. Names are unique in a project.
 */
@Entity
@Table(name = "mcp_server",
  uniqueConstraints = @UniqueConstraint(name = "mcp_server_project_name", columnNames = {"project_id", "name"}))
@NamedQueries({
  // Ordered by name so listings are stable. findByProjectAndName yields at most one row, because
  // names are unique per project.
  @NamedQuery(name = "McpServer.findByProject",
    query = "SELECT m FROM McpServer m WHERE m.project = :project ORDER BY m.name"),
  @NamedQuery(name = "McpServer.findEnabledByProject",
    query = "SELECT m FROM McpServer m WHERE m.project = :project AND m.enabled = TRUE ORDER BY m.name"),
  @NamedQuery(name = "McpServer.findByProjectAndName",
    query = "SELECT m FROM McpServer m WHERE m.project = :project AND m.name = :name")})
public class McpServer implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 64)
  private String name;
  @Basic(optional = false)
  @Column(name = "command", nullable = false, length = 255)
  private String command;
  // Column limits: name 64, command 255, args 2000, repoUrl 1000 and terminalType 16 characters.
  // Longer values fail on write.
  @Column(name = "args", length = 2000)
  private String args;
  @Column(name = "port")
  private Integer port;
  // Stored as a large object, so unlike the other text columns it has no length cap.
  @Lob
  @Column(name = "env_vars")
  private String envVars;
  @Basic(optional = false)
  @Column(name = "terminal_type", nullable = false, length = 16)
  private String terminalType;
  @Basic(optional = false)
  @Column(name = "enabled", nullable = false)
  private boolean enabled = true;
  @Column(name = "repo_url", length = 1000)
  private String repoUrl;
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;
  @Basic(optional = false)
  @Column(name = "updated", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date updated;

  public McpServer() {
  }

  // Leaves command and terminalType null, but both columns are non-null, so set them before
  // persisting.
  public McpServer(Project project, String name) {
    this.project = project;
    this.name = name;
    this.created = new Date();
    // updated shares the same Date object as created. Replace it through setUpdated rather than
    // mutating it, or created changes too.
    this.updated = this.created;
  }

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public String getName() {
    return name;
  }

  /** The executable, for example "uvx" or a script installed in the environment. */
  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  /** The arguments as one command-line string, or null. */
  public String getArgs() {
    return args;
  }

  public void setArgs(String args) {
    this.args = args;
  }

  /** The port the server listens on, or null for a server spoken to over stdio. */
  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  /** A JSON object of environment variable names to values, or null. */
  public String getEnvVars() {
    return envVars;
  }

  public void setEnvVars(String envVars) {
    this.envVars = envVars;
  }

  /** The name of the {@link io.hops.hopsworks.persistence.entity.terminal.TerminalType} that runs it. */
  public String getTerminalType() {
    return terminalType;
  }

  public void setTerminalType(String terminalType) {
    this.terminalType = terminalType;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** The repository the server was found in, or null. */
  public String getRepoUrl() {
    return repoUrl;
  }

  public void setRepoUrl(String repoUrl) {
    this.repoUrl = repoUrl;
  }

  public Date getCreated() {
    return created;
  }

  public Date getUpdated() {
    return updated;
  }

  // Nothing in this entity refreshes the time on change, so callers must set it when they edit the
  // server.
  public void setUpdated(Date updated) {
    this.updated = updated;
  }
}
