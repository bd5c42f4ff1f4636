package io.hops.hopsworks.common.project;

import java.io.IOException;

/**
 * A path to be written in a home directory already exists and is not one that may be written over.
 */
public class HomeDirectoryPathConflictException extends IOException {

  /**
   * Extends IOException, so it travels through the same throws clauses as filesystem errors.
   */
  public HomeDirectoryPathConflictException(String message) {
    super(message);
  }
}
