package io.hops.hopsworks.common.security;

import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the master encryption password, with which secrets and other values stored in the database
 * are encrypted. It is read from the file {@link Settings#getHopsworksMasterEncPasswordFile()}
 * names; when that file does not exist yet, a random password is generated and written to it,
 * readable by the owner only. Losing the file makes every value encrypted with it unreadable.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CertificatesMgmService {

  private static final Logger LOGGER = Logger.getLogger(CertificatesMgmService.class.getName());

  /**
   * 48 random bytes encode to 64 URL-safe Base64 characters without padding (48 / 3 * 4), so no
   * '=' ends up in the file.
   */
  private static final int GENERATED_PASSWORD_BYTES = 48;

  @EJB
  private Settings settings;

  /**
   * Volatile, so that the unsynchronized first read sees a fully published value. Double-checked
   * locking then reads the file at most once per instance.
   */
  private volatile String masterEncryptionPassword;

  /**
   * The master encryption password.
   *
   * @throws IOException when the password file can neither be read nor created, or is empty
   */
  public String getMasterEncryptionPassword() throws IOException {
    String password = masterEncryptionPassword;
    if (password == null) {
      synchronized (this) {
        // Read again under the lock, because another thread may have loaded the password while
        // this one waited.
        password = masterEncryptionPassword;
        if (password == null) {
          password = readOrCreate(Paths.get(settings.getHopsworksMasterEncPasswordFile()));
          masterEncryptionPassword = password;
        }
      }
    }
    return password;
  }

  private String readOrCreate(Path file) throws IOException {
    // The existence check and the creation are not atomic. create keeps a file that another
    // process wrote in between.
    if (!Files.exists(file)) {
      create(file);
    }
    // Trimmed, so the trailing newline that create writes is not part of the password.
    String password = Files.readString(file, StandardCharsets.UTF_8).trim();
    if (password.isEmpty()) {
      throw new IOException("The master encryption password file " + file + " is empty");
    }
    return password;
  }

  /**
   * Writes a new random password to a temporary file and links it into place, so the file appears
   * whole and a file another process created meanwhile is kept.
   */
  private void create(Path file) throws IOException {
    Path dir = file.toAbsolutePath().getParent();
    Files.createDirectories(dir);
    byte[] random = new byte[GENERATED_PASSWORD_BYTES];
    new SecureRandom().nextBytes(random);
    String password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    // Owner-only permissions can be set at creation only where the file system has POSIX
    // attributes. Elsewhere the temporary file gets default permissions.
    boolean posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    Path tmp = posix
      ? Files.createTempFile(dir, ".master-password", ".tmp",
          PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
      : Files.createTempFile(dir, ".master-password", ".tmp");
    try {
      Files.writeString(tmp, password + "\n", StandardCharsets.UTF_8);
      try {
        // The hard link fails when the name exists, so a password file created meanwhile is never
        // replaced. The existing password wins.
        Files.createLink(file, tmp);
      } catch (FileAlreadyExistsException e) {
        LOGGER.log(Level.INFO, "The master encryption password file {0} was created meanwhile", file);
        return;
      } catch (UnsupportedOperationException | IOException e) {
        // no hard links on this file system
        if (Files.exists(file)) {
          return;
        }
        try {
          Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
          // A non-atomic move can briefly expose a partly written file to a concurrent reader.
          Files.move(tmp, file);
        }
      }
      LOGGER.log(Level.WARNING, "Created a new master encryption password in {0}; keep this file, the values "
        + "encrypted with it cannot be read without it", file);
    } finally {
      // After a hard link this removes only the second name and leaves the file. After a move the
      // temporary file no longer exists.
      Files.deleteIfExists(tmp);
    }
  }
}
