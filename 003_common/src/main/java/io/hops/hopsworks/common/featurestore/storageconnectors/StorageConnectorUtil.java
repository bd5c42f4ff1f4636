package io.hops.hopsworks.common.featurestore.storageconnectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.security.AccessControlException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Helpers shared by the storage connector types: reading their secrets, naming them, serializing
 * connection arguments, and reading the files (key files, wallets) connectors refer to.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class StorageConnectorUtil {

  /**
   * Unknown properties are ignored, so stored JSON with extra fields still reads. A configured
   * ObjectMapper is thread-safe and can be shared by all instances.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /** Argument names that turn on TLS for a database connection. */
  private static final Set<String> SSL_ARGUMENTS = Set.of("ssl", "secure", "sslmode", "usessl", "encrypt");
  /** Argument values that mean "off". */
  private static final Set<String> FALSE_VALUES = Set.of("false", "0", "no", "off", "disable", "disabled");

  @EJB
  private SecretsController secretsController;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;

  /**
   * The decrypted value of a connector's secret: the text itself when a String is asked for, the
   * JSON text read as that class otherwise. Null when the secret is null.
   */
  public <T> T getSecret(Secret secret, Class<T> valueType) throws FeaturestoreException {
    if (secret == null) {
      return null;
    }
    String plaintext;
    try {
      plaintext = secretsController.decryptSecret(secret);
    } catch (IOException | GeneralSecurityException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.SEVERE,
        "Could not read the storage connector's credentials", "Could not decrypt secret "
        + secret.getId().getName(), e);
    }
    // A String secret is returned as is. Only other types must hold JSON.
    if (valueType == String.class) {
      return valueType.cast(plaintext);
    }
    try {
      return MAPPER.readValue(plaintext, valueType);
    } catch (JsonProcessingException e) {
      // The message names the secret, never its plaintext.
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.SEVERE,
        "Could not read the storage connector's credentials", "Secret " + secret.getId().getName()
        + " does not hold a " + valueType.getSimpleName(), e);
    }
  }

  /**
   * The name of a connector's secret, unique per feature store, type and connector name, e.g.
   * "fs_3_sql_sales" for SQL connector "sales" of feature store 3. Connectors with several secrets
   * append a suffix to it.
   */
  public String createSecretName(Integer featurestoreId, String connectorName,
                                 FeaturestoreConnectorType connectorType) {
    // Locale.ROOT keeps the type part the same whatever the server's default locale, e.g. under a
    // Turkish locale "I" would lowercase differently.
    return "fs_" + featurestoreId + "_" + connectorType.name().toLowerCase(Locale.ROOT) + "_" + connectorName;
  }

  /**
   * Checks that the path names a readable file for the user in the project.
   *
   * @param fieldName how the path is called in the error messages, e.g. "Key file path"
   */
  public void validatePath(Project project, Users user, String path, String fieldName)
    throws FeaturestoreException {
    if (isNullOrWhitespace(path)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
        fieldName + " can not be empty");
    }
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
      Path p = new Path(path);
      if (!udfso.exists(p)) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
          fieldName + " does not exist: " + path);
      }
      // This checks the path as text, while the other checks use the Path.
      if (udfso.isDir(path)) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
          fieldName + " is a directory, not a file: " + path);
      }
      udfso.checkAccess(p, FsAction.READ);
    } catch (AccessControlException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
        fieldName + " is not readable: " + path, e.getMessage(), e);
    } catch (IOException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.WARNING,
        "Could not check " + fieldName.toLowerCase(Locale.ROOT) + ": " + path, e.getMessage(), e);
    } finally {
      // udfso starts as null so this runs also when getDfsOps fails.
      dfs.closeDfsClient(udfso);
    }
  }

  /**
   * The whole content of a file the connector refers to, read as the user in the project.
   *
   * @param maxBytes the largest size accepted; a larger file is rejected without being read
   */
  public byte[] readHdfsFileBytes(Project project, Users user, String path, long maxBytes)
    throws FeaturestoreException {
    if (isNullOrWhitespace(path)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
        "No file path given");
    }
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
      Path p = new Path(path);
      FileStatus status = udfso.getFileStatus(p);
      if (status.isDirectory()) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
          "Not a file: " + path);
      }
      // A negative maxBytes rejects every file here, even an empty one, so the read below never
      // gets a negative count.
      if (status.getLen() > maxBytes) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
          "File " + path + " is larger than " + maxBytes + " bytes");
      }
      try (InputStream in = udfso.open(p)) {
        // Reads one byte more than allowed, so a file that grew since its status was read is still
        // rejected.
        byte[] content = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 1L, maxBytes) + 1);
        if (content.length > maxBytes) {
          throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "File " + path + " is larger than " + maxBytes + " bytes");
        }
        return content;
      }
    } catch (FileNotFoundException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
        "File not found: " + path, e.getMessage(), e);
    } catch (AccessControlException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
        "File is not readable: " + path, e.getMessage(), e);
    } catch (IOException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.WARNING,
        "Could not read file: " + path, e.getMessage(), e);
    } finally {
      dfs.closeDfsClient(udfso);
    }
  }

  /**
   * Like {@link #readHdfsFileBytes}, the content decoded as UTF-8.
   */
  public String readHdfsFile(Project project, Users user, String path, long maxBytes) throws FeaturestoreException {
    return new String(readHdfsFileBytes(project, user, path, maxBytes), StandardCharsets.UTF_8);
  }

  /** Null for a null or blank value, the value otherwise. */
  public String getValueOrNull(String value) {
    return isNullOrWhitespace(value) ? null : value;
  }

  public boolean isNullOrWhitespace(String value) {
    return value == null || value.trim().isEmpty();
  }

  /** Whether a stored value must be replaced by the new one, i.e. whether they differ. */
  public boolean shouldUpdate(String oldValue, String newValue) {
    return !Objects.equals(oldValue, newValue);
  }

  /**
   * Serializes connection arguments for storage, as a JSON array of name/value objects. Arguments
   * without a name are dropped; no arguments give null.
   */
  public String fromOptions(List<OptionDTO> options) {
    if (options == null) {
      return null;
    }
    List<OptionDTO> named = new ArrayList<>();
    for (OptionDTO option : options) {
      if (option != null && !isNullOrWhitespace(option.getName())) {
        // Names are trimmed but values are stored unchanged.
        named.add(new OptionDTO(option.getName().trim(), option.getValue()));
      }
    }
    // No named argument stores null rather than "[]".
    if (named.isEmpty()) {
      return null;
    }
    try {
      return MAPPER.writeValueAsString(named);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Could not serialize the connection arguments", e);
    }
  }

  /**
   * Reads stored connection arguments, as written by {@link #fromOptions}. Text that is not a JSON
   * array is read as comma-separated name=value pairs. Null or blank text gives an empty list.
   */
  public List<OptionDTO> toOptions(String arguments) {
    List<OptionDTO> options = new ArrayList<>();
    if (isNullOrWhitespace(arguments)) {
      return options;
    }
    String trimmed = arguments.trim();
    // Text written by fromOptions always starts with "[", so stored arguments round-trip through
    // this branch. Entries are kept as read: names are not trimmed and nameless entries stay. Text
    // that starts with "[" but does not parse throws instead of falling back to pairs.
    if (trimmed.startsWith("[")) {
      try {
        List<OptionDTO> parsed = MAPPER.readValue(trimmed, new TypeReference<List<OptionDTO>>() { });
        for (OptionDTO option : parsed) {
          if (option != null) {
            options.add(option);
          }
        }
        return options;
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException("Stored connection arguments are not valid JSON", e);
      }
    }
    // Splits on every comma, so a value cannot hold one. Only the first '=' divides name from
    // value. "a=1, b=x=y ,c" gives a="1", b="x=y" and c with a null value.
    for (String pair : trimmed.split(",")) {
      if (pair.isBlank()) {
        continue;
      }
      int eq = pair.indexOf('=');
      if (eq < 0) {
        options.add(new OptionDTO(pair.trim(), null));
      } else {
        options.add(new OptionDTO(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
      }
    }
    return options;
  }

  /**
   * Whether the arguments turn on TLS: an argument named ssl, secure, sslmode, useSSL or encrypt
   * (any case) whose value is not a "false" value such as false, 0 or disable.
   */
  public static boolean hasSslArgument(List<OptionDTO> arguments) {
    if (arguments == null) {
      return false;
    }
    for (OptionDTO argument : arguments) {
      if (argument == null || argument.getName() == null) {
        continue;
      }
      if (SSL_ARGUMENTS.contains(argument.getName().trim().toLowerCase(Locale.ROOT))) {
        // A missing or blank value counts as on, since "" is not a false value. "useSSL" alone
        // gives true, "sslmode=disable" gives false, "sslmode=require" gives true. Any single
        // enabling argument is enough, even if another one says off.
        String value = argument.getValue() == null ? "" : argument.getValue().trim().toLowerCase(Locale.ROOT);
        if (!FALSE_VALUES.contains(value)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds the named arguments to the map, in order; a later argument of the same name wins and a
   * null value becomes "".
   */
  public static void putConnectorArguments(Map<String, String> target, List<OptionDTO> arguments) {
    if (arguments == null) {
      return;
    }
    for (OptionDTO argument : arguments) {
      if (argument == null || Strings.isNullOrEmpty(argument.getName()) || argument.getName().isBlank()) {
        continue;
      }
      // Only names are trimmed, so " a" and "a" end up as the same key and the later one wins.
      target.put(argument.getName().trim(), Strings.nullToEmpty(argument.getValue()));
    }
  }
}
