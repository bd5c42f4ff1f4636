// Replacement of the Membrane service proxy's transport, which no registry serves: it carries a
// request to the rules of its router.
package com.brideto.membrane.core.transport;

import com.brideto.membrane.core.Router;

public class Transport {

  private final Router router;

  public Transport(Router router) {
    this.router = router;
  }

  public Router getRouter() {
    return router;
  }
}
