// Stand-in for the code host's raw content service, https://raw.githubusercontent.com, which serves
// the files of public repositories at /<owner>/<repo>/<branch>/<path>.
package io.hops.stubs.github;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.hops.stubs.trino.CoordinatorTls;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Serves over HTTPS on 127.0.0.1:{@value #PORT} the files of the repositories it holds in the class
 * path folder {@value #FILES} ({@code <owner>/<repo>/<branch>/<path>}): {@code GET /<owner>/<repo>/<branch>/<path>}
 * answers the file as text, any other path {@code 404: Not Found}. The application reaches it under its
 * own name {@value #HOST}, which the cluster DNS stand-in's hosts file maps to this machine. Its
 * certificate is self-signed for that name, made with {@code keytool} in the folder given;
 * {@link #certificate()} is the PEM file, for the clients' trust store.
 */
public class RawContentStandIn {

  public static final String HOST = "raw.githubusercontent.com";
  public static final int PORT = 443;
  private static final String FILES = "/raw-content";
  private static final String KEY_STORE = "raw-content-keystore.p12";
  private static final String CERTIFICATE = "raw-content.pem";
  private static final String PASSWORD = "changeit";

  private final HttpsServer server;
  private final Path certificate;

  public RawContentStandIn(int port, File folder) throws IOException {
    certificate = folder.toPath().resolve(CERTIFICATE);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverContext(folder.toPath())));
    server.createContext("/", this::file);
  }

  public RawContentStandIn start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  /** The stand-in's certificate, PEM encoded. */
  public Path certificate() {
    return certificate;
  }

  private void file(HttpExchange exchange) throws IOException {
    try (exchange) {
      // HEAD is refused here too, though raw.githubusercontent.com answers it like GET without the
      // body.
      if (!"GET".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        return;
      }
      URL file = RawContentStandIn.class.getResource(FILES + exchange.getRequestURI().getPath());
      if (file == null || isDirectory(file)) {
        send(exchange, 404, "404: Not Found");
        return;
      }
      try (InputStream in = file.openStream()) {
        // The file is decoded and re-encoded as UTF-8, so bytes that are not UTF-8 come out
        // changed; raw.githubusercontent.com serves them unaltered.
        send(exchange, 200, new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
  }

  private static boolean isDirectory(URL file) throws IOException {
    if ("jar".equals(file.getProtocol())) {
      return ((JarURLConnection) file.openConnection()).getJarEntry().isDirectory();
    }
    try {
      return Files.isDirectory(Path.of(file.toURI()));
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  private static void send(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /**
   * The TLS context of the key store in the folder, made first (with the PEM of its certificate)
   * when missing.
   */
  private SSLContext serverContext(Path folder) throws IOException {
    Path keyStore = folder.resolve(KEY_STORE);
    if (!Files.isRegularFile(keyStore) || !Files.isRegularFile(certificate)) {
      Files.createDirectories(folder);
      Files.deleteIfExists(keyStore);
      CoordinatorTls.keytool("-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=" + HOST + ", OU=stand-ins", "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
        "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
      Files.deleteIfExists(certificate);
      CoordinatorTls.keytool("-exportcert", "-rfc", "-alias", HOST, "-keystore", keyStore.toString(),
        "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", certificate.toString());
    }
    try (InputStream in = Files.newInputStream(keyStore)) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, PASSWORD.toCharArray());
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, PASSWORD.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot load the key store " + keyStore, e);
    }
  }
}
