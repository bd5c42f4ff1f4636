// Replacement of com.logicalclocks.servicediscoverclient.service.Service of the outside service
// discovery client library, which no registry serves.
package com.logicalclocks.servicediscoverclient.service;

import java.util.Objects;

/**
 * One instance of a discovered service: the host name it runs on, that host's IP address and the
 * port the service listens on.
 */
public final class Service {

  private final String name;
  private final String address;
  private final int port;

  public Service(String name, String address, int port) {
    this.name = name;
    this.address = address;
    this.port = port;
  }

  /** The host name of the instance. */
  public String getName() {
    return name;
  }

  /** The IP address the host name resolves to. */
  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Service)) {
      return false;
    }
    Service other = (Service) o;
    return port == other.port && Objects.equals(name, other.name) && Objects.equals(address, other.address);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, address, port);
  }

  @Override
  public String toString() {
    return name + "/" + address + ":" + port;
  }
}
