package io.hops.hopsworks.persistence.entity.python;

import io.hops.hopsworks.persistence.entity.jupyter.config.GitBackend;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A library command on a Python environment: install or uninstall one library (or run custom
 * commands), by a user, from the source its install type names.
 */
@Entity
@Table(name = "conda_commands")
public class CondaCommands implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Every command belongs to exactly one environment. The join is not optional, so a row without
   * an environment cannot be loaded or saved.
   */
  @JoinColumn(name = "environment_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Environment environment;
  @JoinColumn(name = "user_id", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users userId;
  /**
   * Stored by constant name, up to 30 characters. Renaming a CondaOp constant makes existing rows
   * unreadable, while reordering the constants is harmless.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "op", length = 30)
  private CondaOp op;
  /**
   * Stored by name like op, so the same rule applies to CondaInstallType constants.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "install_type", length = 30)
  private CondaInstallType installType;
  /** The library's name, or the file name of a wheel or requirements file. */
  @Column(name = "lib", length = 255)
  private String lib;
  /** The version, "UNKNOWN" when none was asked for. */
  @Column(name = "version", length = 255)
  private String version;
  /** The source (file path, git URL), install flags, or the custom commands' artifacts. */
  @Column(name = "arg", length = 11000)
  private String arg;
  /**
   * Also stored by constant name, up to 45 characters, and may be null.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "git_backend", length = 45)
  private GitBackend gitBackend;
  /** The name of the user's secret holding the git API key. */
  @Column(name = "git_api_key_name", length = 125)
  private String gitApiKeyName;
  @Column(name = "custom_commands_file", length = 255)
  private String customCommandsFile;

  /**
   * The provider needs this constructor and fills the fields itself, because the class has no
   * setters.
   */
  public CondaCommands() {
  }

  public Integer getId() {
    return id;
  }

  public Environment getEnvironment() {
    return environment;
  }

  public Users getUserId() {
    return userId;
  }

  public CondaOp getOp() {
    return op;
  }

  public CondaInstallType getInstallType() {
    return installType;
  }

  public String getLib() {
    return lib;
  }

  public String getVersion() {
    return version;
  }

  public String getArg() {
    return arg;
  }

  public GitBackend getGitBackend() {
    return gitBackend;
  }

  public String getGitApiKeyName() {
    return gitApiKeyName;
  }

  public String getCustomCommandsFile() {
    return customCommandsFile;
  }
}
