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

  /**
   * The constant's name is written as the URL scheme, so renaming it changes every endpoint
   * string.
   */
  public enum BrokerProtocol {
    INTERNAL
  }

  /**
   * Every broker's listener for the protocol, comma separated, e.g. "INTERNAL://10.0.0.5:9091".
   */
  public String getBrokerEndpointsString(BrokerProtocol protocol) throws ServiceDiscoveryException {
    // No discovered brokers gives an empty string. Endpoints are joined in the order discovery
    // returns them.
    return serviceDiscoveryController.getAddressesOfServiceWithDNS(BROKER_SERVICE).stream()
      .map(broker -> protocol.name() + "://" + broker.getAddress() + ":" + broker.getPort())
      .collect(Collectors.joining(","));
  }
}
