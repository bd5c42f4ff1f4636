// Replacement of the resolvers of the outside service discovery client library
// (com.logicalclocks.servicediscoverclient), which no registry serves: instead of asking DNS, it
// resolves names from the registry file of io.hops.stubs.discovery.ServiceRegistry.
package com.logicalclocks.servicediscoverclient.resolvers;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;
import io.hops.stubs.discovery.ServiceRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Resolves a service name to the instances registered for it, each value of the registry being
 * {@code host:port} or several of them separated by commas.
 */
public class RegistryFileResolver {

  private final Path registryFile;

  /** A resolver of the registry file this process is configured with. */
  public RegistryFileResolver() {
    this(ServiceRegistry.registryFile());
  }

  public RegistryFileResolver(Path registryFile) {
    this.registryFile = registryFile;
  }

  /**
   * Every instance registered under the name, in the order registered.
   *
   * @throws ServiceDiscoveryException when the name is not registered, its entry is malformed or a
   * host does not resolve
   */
  public List<Service> getServices(String name) throws ServiceDiscoveryException {
    Properties registry;
    try {
      registry = ServiceRegistry.read(registryFile);
    } catch (IOException | IllegalArgumentException e) {
      throw new ServiceDiscoveryException("Could not read the service registry " + registryFile, e);
    }
    String value = registry.getProperty(name);
    if (value == null || value.isBlank()) {
      throw new ServiceDiscoveryException("Service " + name + " is not registered in " + registryFile);
    }
    List<Service> services = new ArrayList<>();
    for (String entry : value.split(",")) {
      if (!entry.isBlank()) {
        services.add(parse(name, entry.trim()));
      }
    }
    if (services.isEmpty()) {
      throw new ServiceDiscoveryException("Service " + name + " has no instance in " + registryFile);
    }
    return services;
  }

  private Service parse(String name, String entry) throws ServiceDiscoveryException {
    int colon = entry.lastIndexOf(':');
    if (colon <= 0 || colon == entry.length() - 1) {
      throw new ServiceDiscoveryException("Entry \"" + entry + "\" of service " + name + " is not host:port");
    }
    String host = entry.substring(0, colon);
    if (host.startsWith("[") && host.endsWith("]")) {
      host = host.substring(1, host.length() - 1);
    }
    int port;
    try {
      port = Integer.parseInt(entry.substring(colon + 1));
    } catch (NumberFormatException e) {
      throw new ServiceDiscoveryException("Entry \"" + entry + "\" of service " + name + " has no port number", e);
    }
    if (port < 1 || port > 65535) {
      throw new ServiceDiscoveryException("Port " + port + " of service " + name + " is out of range");
    }
    try {
      return new Service(host, InetAddress.getByName(host).getHostAddress(), port);
    } catch (UnknownHostException e) {
      throw new ServiceDiscoveryException("Host " + host + " of service " + name + " does not resolve", e);
    }
  }
}
