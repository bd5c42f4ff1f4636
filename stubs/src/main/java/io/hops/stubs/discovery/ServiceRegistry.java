package io.hops.stubs.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The registry file of the local service discovery: a Java properties file with one line
 * {@code name=host:port} per service. Names are the discovery names the application asks for, a
 * tagged service being {@code <tag>.<name>} (for instance {@code rpc.namenode}) and a service of
 * another region {@code <name>.<region>}. A value may list several instances separated by commas.
 *
 * <p>The file is the one named by the system property {@value #REGISTRY_PROPERTY}, else
 * {@code ${java.io.tmpdir}/platform-service-registry.properties}. The stand-ins launcher registers
 * the stand-ins it starts; the application resolves names from the same file.
 */
public final class ServiceRegistry {

  public static final String REGISTRY_PROPERTY = "servicediscovery.registry";
  public static final String DEFAULT_FILE_NAME = "platform-service-registry.properties";

  /** Letters, digits, '.', '-' and '_', like the DNS names the entries stand for. */
  private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9._-]+");
  /** A host name, an IPv4 address or an IPv6 address, bracketed or not. */
  private static final Pattern VALID_HOST = Pattern.compile("[A-Za-z0-9._:%\\[\\]-]+");

  private ServiceRegistry() {
  }

  /** The registry file this process reads and writes. */
  public static Path registryFile() {
    String configured = System.getProperty(REGISTRY_PROPERTY);
    if (configured != null && !configured.isBlank()) {
      return Paths.get(configured.trim());
    }
    return Paths.get(System.getProperty("java.io.tmpdir"), DEFAULT_FILE_NAME);
  }

  /**
   * Registers the service under the name, replacing what the name was registered with before. The
   * file is rewritten as a whole and moved into place, so a reader never sees half of it.
   */
  public static synchronized void register(String name, String host, int port) throws IOException {
    registerInstances(name, host, port);
  }

  /**
   * Registers instances of the service on one host, one per port, in that order, replacing what the
   * name was registered with before.
   */
  public static synchronized void registerInstances(String name, String host, int... ports) throws IOException {
    if (name == null || name.isBlank() || !VALID_NAME.matcher(name.trim()).matches()) {
      throw new IllegalArgumentException("\"" + name + "\" is not a service name");
    }
    if (host == null || !VALID_HOST.matcher(host).matches()) {
      throw new IllegalArgumentException("\"" + host + "\" is not a host for service " + name);
    }
    if (ports.length == 0) {
      throw new IllegalArgumentException("No port given for service " + name);
    }
    for (int port : ports) {
      if (port < 1 || port > 65535) {
        throw new IllegalArgumentException("Port " + port + " of service " + name + " is out of range");
      }
    }
    Path file = registryFile().toAbsolutePath();
    Path dir = file.getParent();
    Files.createDirectories(dir);
    // Other processes registering at the same time take the same lock, so no entry is lost.
    Path lockFile = dir.resolve(file.getFileName() + ".lock");
    try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
         FileLock ignored = channel.lock()) {
      Properties registry = read(file);
      String hostPart = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
      StringBuilder instances = new StringBuilder();
      for (int port : ports) {
        instances.append(instances.length() == 0 ? "" : ",").append(hostPart).append(':').append(port);
      }
      registry.setProperty(name.trim(), instances.toString());
      // Written by hand rather than with Properties.store, which would escape the colons.
      StringBuilder content = new StringBuilder("# Local service discovery: name=host:port\n");
      new TreeMap<>(registry).forEach((key, value) -> content.append(key).append('=').append(value).append('\n'));
      Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
      try {
        Files.writeString(tmp, content, StandardCharsets.ISO_8859_1);
        try {
          // readable by the application, which may run as another user
          Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-r--r--"));
        } catch (UnsupportedOperationException e) {
          // not a POSIX file system
        }
        try {
          Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
          Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
      } finally {
        Files.deleteIfExists(tmp);
      }
    }
  }

  /** The registered services, empty when the file does not exist. */
  public static Properties read(Path file) throws IOException {
    Properties registry = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      registry.load(in);
    } catch (NoSuchFileException e) {
      // nothing registered yet
    }
    return registry;
  }
}
