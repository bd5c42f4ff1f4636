/*
 * Carries the command type, remote URL, branch and path of a git command; JAXB binds the four
 * fields directly, and the converter turns it to and from JSON.
 */
package io.hops.hopsworks.persistence.entity.git.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * What a git command works on; written as JSON into the command job's GIT_COMMAND_CONFIG.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GitCommandConfiguration {

  private GitCommandType commandType;
  private String url;
  private String branch;
  private String path;

  /**
   * The no-argument constructor lets JAXB and Jackson build an instance before filling its fields.
   */
  public GitCommandConfiguration() {
  }

  public GitCommandConfiguration(GitCommandType commandType, String url, String branch, String path) {
    this.commandType = commandType;
    this.url = url;
    this.branch = branch;
    this.path = path;
  }

  public GitCommandType getCommandType() {
    return commandType;
  }

  public String getUrl() {
    return url;
  }

  public String getBranch() {
    return branch;
  }

  public String getPath() {
    return path;
  }
}
