package io.hops.hopsworks.api;

import io.hops.stubs.Launcher;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.File;

/**
 * Starts the stand-ins of the start (stubs Launcher) in the test process, once, before the
 * application is deployed; list it before the Arquillian extension. In-container tests run their
 * extensions again inside the application server, where the stand-ins are not started.
 */
public class StandIns implements BeforeAllCallback {

  private static boolean started;

  @Override
  public synchronized void beforeAll(ExtensionContext context) throws Exception {
    if (!started && System.getProperty("com.sun.aas.instanceRoot") == null) {
      Launcher.startAll(new File("target/stand-ins"));
      started = true;
    }
  }
}
