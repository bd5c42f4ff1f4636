package io.hops.hopsworks.common.python.library;

import java.util.List;

/**
 * An npm package found in the registry: its name, its (latest) version, its description and, when
 * asked for, all its published versions.
 */
public class NpmSearchResultDTO {

  private String name;
  private String version;
  private String description;
  /**
   * Stays null until setVersions is called, that is, unless all versions were asked for.
   */
  private List<String> versions;

  public NpmSearchResultDTO(String name, String version, String description) {
    this.name = name;
    this.version = version;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Lets the reported version be replaced after the search.
   */
  public void setVersion(String version) {
    this.version = version;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getVersions() {
    return versions;
  }

  public void setVersions(List<String> versions) {
    this.versions = versions;
  }
}
