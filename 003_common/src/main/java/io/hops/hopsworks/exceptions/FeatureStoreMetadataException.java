/*
 * A REST exception restricted to schematized-tag error codes, built with a user message only.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class FeatureStoreMetadataException extends RESTException {

  public FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  /**
   * A tag was named for which no tag schema is defined.
   */
  public static FeatureStoreMetadataException schemaNotDefined(String name, Level level) {
    // The caller picks the level; e.g. name "pii" gives the message "Tag schema pii is not
    // defined." with code TAG_NOT_FOUND.
    return new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.TAG_NOT_FOUND, level,
        "Tag schema " + name + " is not defined.");
  }
}
