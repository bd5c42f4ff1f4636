package io.hops.hopsworks.common.trino;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The directory names of the Trino files tree, shared by the components that read or write it.
 */
public final class TrinoFilesLayout {

  /** The catalog properties files. */
  public static final String CATALOGS_DIR = "catalogs";

  /** The file authentication files, such as {@code password.db} and {@code group.db}. */
  public static final String AUTH_DIR = "auth";

  /** The access-control files. */
  public static final String ACCESS_CONTROL_DIR = "access-control";

  /**
   * Unmodifiable and returned as is, so every caller shares one list that cannot change.
   */
  private static final List<String> BROWSABLE = Collections.unmodifiableList(
      Arrays.asList(CATALOGS_DIR, AUTH_DIR, ACCESS_CONTROL_DIR));

  private TrinoFilesLayout() {
  }

  /** The directories the files browser exposes. */
  public static List<String> browsableDirs() {
    // TrinoFilesStore.browsableDir checks against this list, so adding a name here opens that
    // directory to reading.
    return BROWSABLE;
  }
}
