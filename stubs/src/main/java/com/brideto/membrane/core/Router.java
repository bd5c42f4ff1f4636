// Replacement of the Membrane service proxy's router (com.brideto.membrane.core), which no registry
// serves: only what the terminal proxy calls. A router holds its proxy rules and the transport
// requests travel on.
package com.brideto.membrane.core;

import com.brideto.membrane.core.rules.ServiceProxy;
import com.brideto.membrane.core.transport.Transport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Router {

  private final List<ServiceProxy> rules = new CopyOnWriteArrayList<>();
  private final Transport transport = new Transport(this);

  public void add(ServiceProxy rule) {
    rules.add(rule);
  }

  public List<ServiceProxy> getRules() {
    return rules;
  }

  public Transport getTransport() {
    return transport;
  }
}
