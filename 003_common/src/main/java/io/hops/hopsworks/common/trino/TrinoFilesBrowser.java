package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.exceptions.TrinoRestException;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;

/**
 * Browses the Trino files tree: lists the browsable directories and their files, and reads a file
 * with its sensitive values masked (catalog property values and password.db hashes).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoFilesBrowser {

  private static final String HASH_MASK = "<hash hidden>";
  private static final String CONTINUATION_MASK = "<hidden: continuation of a masked value>";

  @EJB
  private TrinoFilesStore trinoFilesStore;
  @EJB
  private TrinoCatalogDefinitions trinoCatalogDefinitions;

  /** The directories the browser exposes. */
  public List<String> directories() {
    return TrinoFilesLayout.browsableDirs();
  }

  /** The configured Trino files root. */
  public String root() {
    return trinoFilesStore.storeRoot();
  }

  public List<TrinoFileInfo> list(String directory) throws TrinoRestException {
    return trinoFilesStore.listFiles(directory);
  }

  /**
   * Read one browsable file with its sensitive values masked: catalog files through
   * {@link TrinoCatalogDefinitions#maskValue}, and the hashes of password.db.
   */
  public String read(String directory, String fileName) throws TrinoRestException {
    String content = trinoFilesStore.readFile(directory, fileName);
    // The directory is checked first, so a file named password.db under catalogs gets property
    // masking, not hash masking.
    if (TrinoFilesLayout.CATALOGS_DIR.equals(directory)) {
      return maskProperties(content);
    }
    if (TrinoFilesStore.PASSWORD_DB.equals(fileName)) {
      return maskPasswordDb(content);
    }
    return content;
  }

  /** Mask the secret values of a key=value catalog file. */
  private String maskProperties(String content) {
    StringBuilder out = new StringBuilder();
    // Whether the last key=value line had its value masked, so that a following line without '='
    // (a continuation of that value) is hidden too. Blank and comment lines reset it.
    boolean insideMaskedValue = false;
    // The -1 limit keeps trailing empty strings, so trailing newlines survive; trimEnd then drops
    // the one extra newline the loop adds.
    for (String line : content.split("\n", -1)) {
      String trimmed = line.trim();
      boolean isBlank = trimmed.isEmpty();
      // Lines starting with '#' or '!' count as comments, as in Java properties files.
      boolean isComment = trimmed.startsWith("#") || trimmed.startsWith("!");
      if (isBlank || isComment) {
        insideMaskedValue = false;
        out.append(line).append('\n');
        continue;
      }
      // Only '=' splits a line; a key=value line without '=' falls to the continuation branch
      // below.
      int eq = line.indexOf('=');
      if (eq < 0) {
        // A line without '=' is hidden only when it follows a masked value.
        out.append(insideMaskedValue ? CONTINUATION_MASK : line).append('\n');
        continue;
      }
      String key = line.substring(0, eq).trim();
      String value = line.substring(eq + 1);
      // The value is trimmed before masking; the key is written back trimmed, so spacing around
      // '=' is lost in the output.
      String masked = trinoCatalogDefinitions.maskValue(key, value.trim());
      // Any change made by maskValue counts as masked, so the next line without '=' is hidden as a
      // continuation.
      insideMaskedValue = !masked.equals(value.trim());
      out.append(key).append('=').append(masked).append('\n');
    }
    return trimEnd(out);
  }

  /**
   * Show only the usernames of password.db: everything after the first ':' of a line is replaced by
   * a mask.
   */
  private String maskPasswordDb(String content) {
    StringBuilder out = new StringBuilder();
    for (String line : content.split("\n", -1)) {
      // Lines without ':' (blank lines, for example) pass through unchanged.
      int colon = line.indexOf(':');
      if (colon < 0) {
        out.append(line).append('\n');
        continue;
      }
      // Keeps the username and its ':', then replaces the rest; "alice:$2y$..." becomes
      // "alice:<hash hidden>".
      out.append(line, 0, colon + 1).append(HASH_MASK).append('\n');
    }
    return trimEnd(out);
  }

  /**
   * Drops one trailing newline, the one the loop adds after the last line, so line count matches
   * the input.
   */
  private String trimEnd(StringBuilder sb) {
    if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }
}
