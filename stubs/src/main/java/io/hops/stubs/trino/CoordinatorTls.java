// Part of the stand-in for the Trino coordinator: the TLS material of its HTTPS endpoint, which the
// application always reaches as https://<coordinator>:<port>. A self-signed certificate stands in
// for the certificate the cluster issues the coordinator.
package io.hops.stubs.trino;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The key store of the coordinator stand-ins and the trust store for their clients, kept in a
 * folder and made once with the JDK's {@code keytool}: a self-signed RSA certificate for
 * {@code localhost}, {@code 127.0.0.1}, this machine's name and the discovery names
 * {@code coordinator.trino} and {@code test-coordinator.trino}. Files made by an earlier run are
 * reused, so a client configured with the trust store keeps trusting the stand-ins.
 *
 * <p>{@value #TRUST_STORE} (PKCS12, readable without a password; {@value #PASSWORD} where one is
 * asked for) holds the certificate, the JDK's default CAs and the certificates of other stand-ins
 * added with {@link #trust}, so a JVM can take it as its {@code javax.net.ssl.trustStore};
 * {@value #CERTIFICATE} holds the certificate alone, PEM encoded.
 */
public final class CoordinatorTls {

  public static final String KEY_STORE = "coordinator-keystore.p12";
  public static final String TRUST_STORE = "truststore.p12";
  public static final String CERTIFICATE = "coordinator.pem";
  public static final String PASSWORD = "changeit";
  private static final String ALIAS = "trino-stand-in";
  private static final long KEYTOOL_TIMEOUT_SECONDS = 60;
  private static final String UNPROTECTED_CERTIFICATES = "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE";
  private static final String UNPROTECTED_STORE = "-J-Dkeystore.pkcs12.macAlgorithm=NONE";

  private CoordinatorTls() {
  }

  /**
   * The server side TLS context of the key store in the folder, made first when missing.
   */
  public static synchronized SSLContext serverContext(File folder) throws IOException {
    Path keyStore = ensure(folder);
    try (InputStream in = Files.newInputStream(keyStore)) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, PASSWORD.toCharArray());
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, PASSWORD.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot load the coordinator key store " + keyStore, e);
    }
  }

  /**
   * The trust store in the folder, made first when missing.
   */
  public static synchronized Path trustStore(File folder) throws IOException {
    ensure(folder);
    return folder.toPath().resolve(TRUST_STORE);
  }

  /**
   * Adds the certificate (PEM) of another HTTPS stand-in to the trust store in the folder, made
   * first when missing, so that a JVM given this trust store trusts that stand-in too.
   */
  public static synchronized void trust(File folder, String alias, Path certificate) throws IOException {
    keytool(UNPROTECTED_CERTIFICATES, UNPROTECTED_STORE, "-importcert", "-noprompt", "-alias", alias,
      "-file", certificate.toString(), "-keystore", trustStore(folder).toString(), "-storetype", "PKCS12",
      "-storepass", PASSWORD);
  }

  private static Path ensure(File folder) throws IOException {
    Path dir = folder.toPath();
    Path keyStore = dir.resolve(KEY_STORE);
    Path trustStore = dir.resolve(TRUST_STORE);
    Path pem = dir.resolve(CERTIFICATE);
    if (Files.isRegularFile(keyStore) && Files.isRegularFile(trustStore) && Files.isRegularFile(pem)) {
      return keyStore;
    }
    Files.createDirectories(dir);
    Files.deleteIfExists(keyStore);
    keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
      "-dname", "CN=localhost, OU=stand-ins", "-ext", "SAN=" + subjectAlternativeNames(),
      "-storetype", "PKCS12", "-keystore", keyStore.toString(),
      "-storepass", PASSWORD, "-keypass", PASSWORD);
    try {
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keyStore)) {
        store.load(in, PASSWORD.toCharArray());
      }
      Certificate certificate = store.getCertificate(ALIAS);
      Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
        + "\n-----END CERTIFICATE-----\n", StandardCharsets.US_ASCII);
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot read the coordinator key store " + keyStore, e);
    }
    // Certificates unencrypted and no integrity check, like the JDK's own cacerts, so that a JVM
    // reads the trust store without being given its password.
    Files.deleteIfExists(trustStore);
    Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
    if (Files.isRegularFile(cacerts)) {
      keytool(UNPROTECTED_CERTIFICATES, UNPROTECTED_STORE, "-importkeystore", "-noprompt",
        "-srckeystore", cacerts.toString(), "-srcstorepass", PASSWORD,
        "-destkeystore", trustStore.toString(), "-deststoretype", "PKCS12", "-deststorepass", PASSWORD);
    }
    keytool(UNPROTECTED_CERTIFICATES, UNPROTECTED_STORE, "-importcert", "-noprompt", "-alias", ALIAS,
      "-file", pem.toString(), "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    return keyStore;
  }

  private static String subjectAlternativeNames() {
    List<String> names = new ArrayList<>(List.of("dns:localhost", "ip:127.0.0.1", "ip:::1",
      "dns:coordinator.trino", "dns:test-coordinator.trino"));
    try {
      String host = InetAddress.getLocalHost().getHostName();
      if (host.matches("[A-Za-z0-9.-]+") && !"localhost".equals(host)) {
        names.add("dns:" + host);
      }
    } catch (IOException e) {
      // no name of its own: the loopback names are enough
    }
    return String.join(",", names);
  }

  /**
   * Runs the JDK's {@code keytool} with the arguments; also for the other stand-ins that make their
   * own certificate.
   */
  public static void keytool(String... args) throws IOException {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
    Collections.addAll(command, args);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output;
    try (InputStream in = process.getInputStream()) {
      output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    try {
      if (!process.waitFor(KEYTOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        throw new IOException("keytool did not finish within " + KEYTOOL_TIMEOUT_SECONDS + " s");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while running keytool", e);
    }
    if (process.exitValue() != 0) {
      throw new IOException("keytool failed (" + process.exitValue() + "): " + output.trim());
    }
  }
}
