package io.hops.hopsworks.common.kafka;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import java.util.stream.Collectors;

/**
 * The Kafka brokers workloads connect to, as service discovery knows them.
 */
@Stateless
public class KafkaBrokers {

  /** The brokers' service; each protocol is a listener of every broker. */
  private static final String BROKER_SERVICE = "broker.kafka";

  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;

  public enum BrokerProtocol {
    INTERNAL
  }

  /**
   * Every broker's listener for the protocol, comma separated, e.g. "INTERNAL://broker.kafka:9091".
   */
  public String getBrokerEndpointsString(BrokerProtocol protocol) throws ServiceDiscoveryException {
    String fqdn = serviceDiscoveryController.constructServiceFQDN(BROKER_SERVICE);
    return serviceDiscoveryController.getAddressesOfServiceWithDNS(BROKER_SERVICE).stream()
      .map(broker -> protocol.name() + "://" + fqdn + ":" + broker.getPort())
      .collect(Collectors.joining(","));
  }
}
