package io.hops.hopsworks.servicediscovery;

import io.hops.hopsworks.servicediscovery.tags.ServiceTags;

/**
 * The services the platform finds through service discovery, each with its discovery name. A
 * service that offers several endpoints is asked for by tag: {@code <tag>.<name>}, for instance
 * {@code rpc.namenode}.
 */
public enum HopsworksService {
  GLASSFISH("glassfish"),
  GRAFANA("grafana"),
  MYSQL("mysql"),
  NAMENODE("namenode"),
  OPENSEARCH("opensearch"),
  PROMETHEUS("prometheus"),
  RDRS("rdrs"),
  /**
   * The discovery name (lower case, hyphenated) differs from the constant's name, so lookups must
   * use getName, not name().
   */
  RONDB_MGMD("rondb-mgmd"),
  SUPERSET("superset"),
  TRINO("trino");

  private final String name;

  HopsworksService(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The discovery name of one endpoint of the service, e.g. {@code rpc.namenode}. */
  public String getNameWithTag(ServiceTags tag) {
    // The tag must not be null. For example, NAMENODE with NamenodeTags.rpc gives "rpc.namenode".
    return tag.getValue() + "." + name;
  }
}
