package io.hops.stubs;

import io.hops.stubs.airflow.AirflowStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * Starts the stand-ins for the outside servers the application talks to, all bound to localhost,
 * and keeps them running until the process is stopped.
 */
public class Launcher {

  private static final Logger LOGGER = Logger.getLogger(Launcher.class.getName());

  public static void main(String[] args) throws Exception {
    new AirflowStandIn(AirflowStandIn.PORT).start();
    LOGGER.info("Airflow stand-in on localhost:" + AirflowStandIn.PORT);
    LOGGER.info("stand-ins ready");
    new CountDownLatch(1).await();
  }
}
