/*
 * Carries one artifact as discovery lists it: the registry and project it belongs to, its name,
 * numeric version and free-text description, and its creator as a user DTO. Every field is a
 * nullable property with no checks, filled by setters one at a time.
 */
package io.hops.hopsworks.api.discovery.dto;

import io.hops.hopsworks.common.api.RestDTO;
import io.hops.hopsworks.common.user.UserDTO;

/**
 * A feature store artifact as discovery shows it: its registry, name, version, description and
 * creator.
 */
public class ArtifactSummaryDTO extends RestDTO<ArtifactSummaryDTO> {

  private RegistrySummaryDTO registry;
  private String name;
  /**
   * Boxed, so an unknown version can stay null.
   */
  private Integer version;
  private String description;
  private UserDTO creator;

  public RegistrySummaryDTO getRegistry() {
    return registry;
  }

  public void setRegistry(RegistrySummaryDTO registry) {
    this.registry = registry;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public UserDTO getCreator() {
    return creator;
  }

  public void setCreator(UserDTO creator) {
    this.creator = creator;
  }
}
