/*
 * Reads and clears the JSON-valued extended attribute that holds the legacy tags of a path. Each
 * method opens its own client from the distributed file system service and closes it before
 * returning. Reading turns the attribute into a map of name to text, and deleting removes the
 * attribute only when both the path and the attribute are there. With
 * TransactionAttributeType.NEVER, the container refuses a call made from inside a transaction.
 */
package io.hops.hopsworks.common.tags;

import io.hops.hopsworks.common.dataset.util.DatasetPath;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.exceptions.MetadataException;
import io.hops.hopsworks.restutils.RESTCodes;

import org.json.JSONException;
import org.json.JSONObject;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The legacy tags of a file or directory, kept in its extended attribute "user.tags" as one JSON
 * object of tag name to value (a value that is itself JSON is kept as its JSON text).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class XAttrTagController implements TagControllerIface {

  static final String TAGS_XATTR = "user.tags";

  @EJB
  private DistributedFsService dfs;

  @Override
  public Map<String, String> getAllAsSuperUser(DatasetPath path) throws MetadataException {
    byte[] raw;
    // Try-with-resources closes the client even when a call throws. The IOException is rethrown
    // unchecked because this method declares only MetadataException.
    try (DistributedFileSystemOps su = dfs.getDfsOps()) {
      // a path that is not there carries no tags
      raw = su.exists(path.getFullPath()) ? su.getXAttr(path.getFullPath(), TAGS_XATTR) : null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> tags = new HashMap<>();
    // A missing attribute (null) or an empty one gives an empty map rather than a parse error.
    if (raw == null || raw.length == 0) {
      return tags;
    }
    try {
      JSONObject json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      for (String name : json.keySet()) {
        // String.valueOf keeps nested objects as their JSON text and turns numbers and booleans
        // into their literals. For example, {"a":1,"b":{"c":true}} gives a to "1" and b to
        // "{"c":true}".
        tags.put(name, String.valueOf(json.get(name)));
      }
    } catch (JSONException e) {
      // A value that is not a JSON object, such as an array or plain text, ends up here as
      // INVALID_TAG_VALUE, and the parser's message is kept as the detail.
      throw new MetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.WARNING,
        "the legacy tags of " + path + " are not a JSON object", e.getMessage(), e);
    }
    return tags;
  }

  @Override
  public void deleteAllAsSuperUser(DatasetPath path) {
    try (DistributedFileSystemOps su = dfs.getDfsOps()) {
      // Removal happens only when the path exists and carries the attribute; otherwise nothing is
      // done, so a second call has no further effect.
      if (su.exists(path.getFullPath()) && su.getXAttr(path.getFullPath(), TAGS_XATTR) != null) {
        su.removeXAttr(path.getFullPath(), TAGS_XATTR);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
