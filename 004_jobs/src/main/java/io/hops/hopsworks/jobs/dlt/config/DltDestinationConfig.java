/*
 * Immutable destination settings assembled through the nested Builder and read back through
 * getters, with no setters afterward. The build step requires feature group name, project name,
 * feature group version and REST endpoint unless schema fetching is switched on.
 */
package io.hops.hopsworks.jobs.dlt.config;

import com.google.common.base.Strings;

/**
 * Destination configuration that is used for the connection to the destination service, i.e. to write data.
 */
public class DltDestinationConfig {
  private final String featureGroupName;
  private final String projectName;
  private final Integer featureGroupVersion;
  private final String restEndpoint;

  /**
   * Private, so instances come only from Builder.build after its checks.
   */
  private DltDestinationConfig(final Builder b) {
    this.featureGroupName = b.featureGroupName;
    this.projectName = b.projectName;
    this.featureGroupVersion = b.featureGroupVersion;
    this.restEndpoint = b.restEndpoint;
  }

  public String getFeatureGroupName() {
    return featureGroupName;
  }

  public String getProjectName() {
    return projectName;
  }

  public Integer getFeatureGroupVersion() {
    return featureGroupVersion;
  }

  public String getRestEndpoint() {
    return restEndpoint;
  }

  public static final class Builder {
    private String featureGroupName;
    private String projectName;
    private Integer featureGroupVersion;
    private String restEndpoint;
    /**
     * Only steers validation in build; the built object does not keep it.
     */
    private boolean schemaFetch;

    public Builder withFeatureGroupName(final String v) {
      this.featureGroupName = v;
      return this;
    }

    public Builder withProjectName(final String v) {
      this.projectName = v;
      return this;
    }

    public Builder withFeatureGroupVersion(final Integer v) {
      this.featureGroupVersion = v;
      return this;
    }

    public Builder withRestEndpoint(final String v) {
      this.restEndpoint = v;
      return this;
    }

    public Builder withSchemaFetch(final boolean v) {
      this.schemaFetch = v;
      return this;
    }

    /**
     * Checks run in this order and the first failure throws, so a builder missing both name and
     * endpoint reports only featureGroupName. Strings count as missing when null or empty, while a
     * blank string such as a single space passes; the version is only checked for null. With
     * schemaFetch true nothing is checked, and the result may hold nulls.
     */
    public DltDestinationConfig build() {
      if (!schemaFetch && Strings.isNullOrEmpty(featureGroupName)) {
        throw new IllegalArgumentException("featureGroupName must be set");
      }
      if (!schemaFetch && Strings.isNullOrEmpty(projectName)) {
        throw new IllegalArgumentException("projectName must be set");
      }
      if (!schemaFetch && featureGroupVersion == null) {
        throw new IllegalArgumentException("featureGroupVersion must be set");
      }
      if (!schemaFetch && Strings.isNullOrEmpty(restEndpoint)) {
        throw new IllegalArgumentException("restEndpoint must be set");
      }
      return new DltDestinationConfig(this);
    }
  }
}
