// Stand-in for the cluster's DNS, which gives Kubernetes services their names
// (<service>.<namespace>.svc.cluster.local): a hosts file that maps the names of the stand-in
// services to this machine. The application's JVM reads it through -Djdk.net.hosts.file.
package io.hops.stubs.discovery;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The hosts file under a folder. It always holds localhost and this machine's own name, so a JVM
 * that resolves names only from it still finds itself.
 */
public final class ClusterDns {

  public static final String FILE_NAME = "hosts";
  private static final String LOOPBACK = "127.0.0.1";

  private ClusterDns() {
  }

  /**
   * Writes a new hosts file with localhost and this machine's name.
   */
  public static Path init(File folder) throws IOException {
    Files.createDirectories(folder.toPath());
    Path file = folder.toPath().resolve(FILE_NAME);
    Files.writeString(file, LOOPBACK + " localhost " + InetAddress.getLocalHost().getHostName() + "\n",
      StandardCharsets.UTF_8);
    return file;
  }

  /**
   * Maps a service name to this machine.
   */
  public static synchronized void register(File folder, String name) throws IOException {
    Files.writeString(folder.toPath().resolve(FILE_NAME), LOOPBACK + " " + name + "\n", StandardCharsets.UTF_8,
      StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }
}
