package io.hops.hopsworks.servicediscovery.tags;

/**
 * Endpoints of the file system's name node: {@code rpc} is its client RPC port.
 */
public enum NamenodeTags implements ServiceTags {
  /**
   * The value is the prefix of discovery names, for example rpc.namenode.
   */
  rpc("rpc");

  private final String value;

  NamenodeTags(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
}
