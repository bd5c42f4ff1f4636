package io.hops.hopsworks.api;

import io.hops.stubs.Launcher;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the stand-ins of the start (stubs Launcher) in the test process, once, before the
 * application is deployed; list it before the Arquillian extension. In-container tests run their
 * extensions again inside the application server, where the stand-ins are not started. Their data
 * starts empty: the files an earlier run left could disagree with the database, such as Trino
 * password lines written for secrets the database no longer holds.
 */
public class StandIns implements BeforeAllCallback {

  private static boolean started;

  @Override
  public synchronized void beforeAll(ExtensionContext context) throws Exception {
    if (!started && System.getProperty("com.sun.aas.instanceRoot") == null) {
      Path folder = Path.of("target/stand-ins");
      if (Files.exists(folder)) {
        try (Stream<Path> files = Files.walk(folder)) {
          files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
      }
      Launcher.startAll(folder.toFile());
      started = true;
    }
  }
}
