package com.brideto.membrane.servlet.embedded;

import com.brideto.membrane.core.Router;
import com.brideto.membrane.core.rules.ServiceProxy;

/**
 * The router of one proxied request: it holds the single rule built for it.
 */
public class HopsRouter extends Router {

  /**
   * Each call returns a new router whose only rule is the given one.
   */
  public static HopsRouter instance(ServiceProxy rule) {
    HopsRouter router = new HopsRouter();
    router.add(rule);
    return router;
  }
}
