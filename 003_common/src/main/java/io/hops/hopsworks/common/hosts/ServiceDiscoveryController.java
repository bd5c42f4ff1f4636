package io.hops.hopsworks.common.hosts;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.resolvers.RegistryFileResolver;
import com.logicalclocks.servicediscoverclient.service.Service;
import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the services the platform talks to. A service name is its discovery name, or
 * {@code <tag>.<name>} for one endpoint of it (see
 * {@link io.hops.hopsworks.servicediscovery.HopsworksService#getNameWithTag}); the instances of a
 * name are looked up in the service registry, and a service of another region is registered as
 * {@code <name>.<region>}.
 *
 * <p>The FQDN of a service is its name followed by the SERVICE_DISCOVERY_DOMAIN setting. With no
 * domain set there is no DNS name for services, and the FQDN is the host the service is registered
 * on.
 */
@Stateless
public class ServiceDiscoveryController {

  private static final Logger LOGGER = Logger.getLogger(ServiceDiscoveryController.class.getName());

  @EJB
  private Settings settings;

  private final RegistryFileResolver resolver = new RegistryFileResolver();

  /**
   * One instance of the service, picked at random when several are registered.
   *
   * @throws ServiceDiscoveryException when the service is not registered or its host does not
   * resolve
   */
  public Service getAnyAddressOfServiceWithDNS(String serviceName) throws ServiceDiscoveryException {
    List<Service> services = getAddressesOfServiceWithDNS(serviceName);
    // The pick is uniform and made again on each call, so two calls may return different
    // instances.
    return services.get(ThreadLocalRandom.current().nextInt(services.size()));
  }

  /**
   * One instance of the service in the given region.
   */
  public Service getAnyAddressOfServiceWithDNS(String serviceName, String region)
    throws ServiceDiscoveryException {
    if (region == null || region.isBlank()) {
      throw new ServiceDiscoveryException("No region given to look up service " + serviceName);
    }
    // The region is trimmed and appended, so "namenode" in " eu " is looked up as "namenode.eu".
    return getAnyAddressOfServiceWithDNS(serviceName + "." + region.trim());
  }

  /**
   * Every registered instance of the service; never empty.
   */
  public List<Service> getAddressesOfServiceWithDNS(String serviceName) throws ServiceDiscoveryException {
    // A null or blank name fails before the registry is read.
    if (serviceName == null || serviceName.isBlank()) {
      throw new ServiceDiscoveryException("No service name given");
    }
    List<Service> services = resolver.getServices(serviceName);
    LOGGER.log(Level.FINE, "Service {0} resolved to {1}", new Object[]{serviceName, services});
    return services;
  }

  /**
   * The service's DNS name: {@code <serviceName>.<domain>}, e.g. {@code rpc.namenode.service.consul}.
   * With no domain set, the host the service is registered on, or the bare name when it is not
   * registered.
   */
  public String constructServiceFQDN(String serviceName) {
    String domain = settings.getString(Settings.HopsworksSettingKeys.SERVICE_DISCOVERY_DOMAIN);
    // A missing setting counts as no domain.
    domain = domain == null ? "" : domain.trim();
    // A leading dot is dropped so it does not double up: ".consul" and "consul" both turn
    // "rpc.namenode.service" into "rpc.namenode.service.consul".
    if (domain.startsWith(".")) {
      domain = domain.substring(1);
    }
    if (!domain.isEmpty()) {
      return serviceName + "." + domain;
    }
    try {
      // The first registered instance gives the host.
      return resolver.getServices(serviceName).get(0).getName();
    } catch (ServiceDiscoveryException e) {
      LOGGER.log(Level.FINE, "Service {0} is not registered, its FQDN is its name: {1}",
        new Object[]{serviceName, e.getMessage()});
      // An unregistered service is not an error here; callers get the bare name back.
      return serviceName;
    }
  }

  /**
   * The service's FQDN and the port of one of its instances, {@code fqdn:port}.
   */
  public String constructServiceFQDNWithPort(String serviceName) throws ServiceDiscoveryException {
    // This fails for an unregistered service even when a domain is set, because the instance is
    // looked up first.
    Service service = getAnyAddressOfServiceWithDNS(serviceName);
    return constructServiceFQDN(serviceName) + ":" + service.getPort();
  }

  /**
   * The IP address and port of one instance of the service, {@code address:port}, no scheme.
   */
  public String constructServiceAddressWithPort(String serviceName) throws ServiceDiscoveryException {
    Service service = getAnyAddressOfServiceWithDNS(serviceName);
    String address = service.getAddress();
    // an IPv6 address is bracketed so that the port stays apart from it
    return (address.contains(":") ? "[" + address + "]" : address) + ":" + service.getPort();
  }
}
