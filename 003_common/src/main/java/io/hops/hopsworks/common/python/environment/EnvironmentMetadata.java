package io.hops.hopsworks.common.python.environment;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The structured metadata an environment build writes into its log: named sections between sentinel lines carrying
 * the conda listing, the environment export, the pip-check result and the npm listing, plus a manifest with digests.
 */
public class EnvironmentMetadata {

  private static final Logger LOG = Logger.getLogger(EnvironmentMetadata.class.getName());

  public static final String SECTION_PREFIX = "===HOPSWORKS_ENV_METADATA:";
  public static final String SECTION_SUFFIX = "===";
  public static final String SECTION_END = SECTION_PREFIX + "END" + SECTION_SUFFIX;

  private final String condaList;
  private final String environmentYaml;
  private final String pipCheck;
  private final int pipCheckStatus;
  private final Integer condaCommandId;
  private final String envKind;
  private final String lockDigest;
  private final String npmList;

  private EnvironmentMetadata(String condaList, String environmentYaml, String pipCheck, int pipCheckStatus,
                              Integer condaCommandId, String envKind, String lockDigest, String npmList) {
    this.condaList = condaList;
    this.environmentYaml = environmentYaml;
    this.pipCheck = pipCheck;
    this.pipCheckStatus = pipCheckStatus;
    this.condaCommandId = condaCommandId;
    this.envKind = envKind;
    this.lockDigest = lockDigest;
    this.npmList = npmList;
  }

  /**
   * @return the image's installed npm packages as the build's npm-list.json section
   */
  public String getNpmList() {
    return npmList;
  }

  /**
   * @return the digest recorded for requirements.lock, or null when none was recorded
   */
  public String getLockDigest() {
    return lockDigest;
  }
  
  /**
   * @return the environment kind ("conda" or "venv"), "conda" when none was given
   */
  public String getEnvKind() {
    return envKind == null ? "conda" : envKind;
  }
  
  /**
   * @return true when the metadata describes a venv image
   */
  public boolean isVenv() {
    return "venv".equals(getEnvKind());
  }
  
  public String getCondaList() {
    return condaList;
  }

  public String getEnvironmentYaml() {
    return environmentYaml;
  }

  /**
   * @return the pip-check output, empty when the check passed
   */
  public String getPipCheck() {
    return pipCheckStatus == 0 ? "" : pipCheck;
  }

  /**
   * Parse the env-metadata sentinel block out of a build log.
   *
   * @param logOutput the complete build log
   * @param expectedCondaCommandId the command id being processed; metadata emitted for a different id is ignored so
   *                               that the caller falls back to the job-based path
   * @return the parsed metadata, or null when it is absent, corrupt, belongs to another command or was emitted without
   * the pip-check result or the npm record
   */
  public static EnvironmentMetadata parse(String logOutput, Integer expectedCondaCommandId) {
    // The END sentinel is checked first so a log from a build that stopped mid-way is rejected
    // before any section is split out.
    if (logOutput == null || !logOutput.contains(SECTION_END)) {
      return null;
    }
    Map<String, String> sections = splitSections(logOutput);
    String manifest = sections.get("manifest.json");
    if (manifest == null) {
      return null;
    }
    Integer condaCommandId;
    String envKind;
    JsonObject digests;
    String lockDigest;
    try (JsonReader reader = Json.createReader(new StringReader(manifest))) {
      JsonObject manifestObject = reader.readObject();
      int schema = manifestObject.getInt("schema", -1);
      // Only schema 2 manifests are accepted; a missing schema reads as -1 and is rejected too.
      if (schema != 2) {
        LOG.log(Level.INFO, "Ignoring environment metadata with unsupported schema {0}", schema);
        return null;
      }
      // A manifest without condaCommandId yields null, which matches only when the caller also
      // expects no particular command.
      condaCommandId = manifestObject.containsKey("condaCommandId")?
        manifestObject.getInt("condaCommandId"): null;
      envKind = manifestObject.getString("envKind", "conda");
      digests = manifestObject.getJsonObject("digests");
      // An empty recorded lock digest is reported as null, the same as an absent one.
      lockDigest = digests == null ? null : emptyToNull(digests.getString("requirements.lock", null));
    } catch (Exception e) {
      LOG.log(Level.INFO, "Ignoring unparseable environment metadata manifest", e);
      return null;
    }
    // A null expected id skips this check, so metadata for any command is accepted.
    if (expectedCondaCommandId != null && !expectedCondaCommandId.equals(condaCommandId)) {
      LOG.log(Level.WARNING, "Environment metadata is for command {0} but {1} is being processed; falling back "
        + "to the job-based path", new Object[]{condaCommandId, expectedCondaCommandId});
      return null;
    }
    String condaList = sections.get("conda-list.txt");
    String environmentYaml = sections.get("env-export.yml");
    String pipCheck = sections.get("pip-check.txt");
    String pipCheckStatusBlock = sections.get("pip-check.status");
    String npmList = sections.get("npm-list.json");
    // Every section is required, and the npm listing must not be empty.
    if (condaList == null || environmentYaml == null || pipCheck == null || pipCheckStatusBlock == null
        || npmList == null || npmList.isEmpty()) {
      LOG.log(Level.INFO, "Environment metadata is incomplete; falling back to the job-based path");
      return null;
    }
    // The build writes this marker in place of the listing when npm ls printed nothing.
    if (npmList.trim().equals("HOPSWORKS_NPM_LS_PRODUCED_NO_OUTPUT")) {
      LOG.log(Level.WARNING, "The build could not read the image's npm packages; falling back to the job-based path");
      return null;
    }
    int pipCheckStatus;
    try {
      // The status block carries the trailing newline added by splitSections, so it is trimmed
      // before parsing.
      pipCheckStatus = Integer.parseInt(pipCheckStatusBlock.trim());
    } catch (NumberFormatException e) {
      return null;
    }
    // Every section must match the digest recorded in the manifest.
    if (!digestsMatch(digests, "conda-list.txt", condaList)
      || !digestsMatch(digests, "env-export.yml", environmentYaml)
      || !digestsMatch(digests, "pip-check.txt", pipCheck)
      || !digestsMatch(digests, "npm-list.json", npmList)) {
      return null;
    }
    return new EnvironmentMetadata(condaList, environmentYaml, pipCheck, pipCheckStatus, condaCommandId, envKind,
      lockDigest, npmList);
  }

  private static String emptyToNull(String value) {
    return value == null || value.isEmpty() ? null : value;
  }

  // Hashes the section without its trailing newline and compares it with the digest recorded in the manifest.
  private static boolean digestsMatch(JsonObject digests, String file, String body) {
    String expected = digests == null ? null : digests.getString(file, null);
    if (expected == null || expected.isEmpty()) {
      LOG.log(Level.INFO, "Environment metadata has no digest for {0}; falling back to the job-based path", file);
      return false;
    }
    // splitSections appends a newline after every body line, so exactly one trailing newline is
    // dropped to hash what the build wrote; a body "a\nb\n" is hashed as "a\nb".
    String content = body.endsWith("\n") ? body.substring(0, body.length() - 1) : body;
    String actual = sha256Hex(content);
    if (!expected.equalsIgnoreCase(actual)) {
      LOG.log(Level.WARNING, "Environment metadata section {0} does not match the digest recorded at build time; "
        + "falling back to the job-based path", file);
      return false;
    }
    return true;
  }

  private static String sha256Hex(String content) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(hash.length * 2);
      for (byte b : hash) {
        // Each byte becomes two lowercase hex digits, so 32 hash bytes give 64 characters; the
        // manifest digest is compared ignoring case.
        hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is required by every Java platform", e);
    }
  }

  /**
   * Only section headers fully wrapped by the prefix and the === suffix match; a header that merely starts with the
   * prefix is content and is kept as content.
   *
   * @param logOutput the build log
   * @return the section name to body mapping
   */
  private static Map<String, String> splitSections(String logOutput) {
    Map<String, String> sections = new HashMap<>();
    String currentName = null;
    StringBuilder currentBody = new StringBuilder();
    // The limit -1 keeps trailing empty strings, so blank lines at the end of a section stay part
    // of its body.
    for (String line : logOutput.split("\n", -1)) {
      String trimmed = line.trim();
      // Headers are matched on the trimmed line, so indented sentinels still count, while body
      // lines keep their original spacing.
      if (trimmed.startsWith(SECTION_PREFIX) && trimmed.endsWith(SECTION_SUFFIX)) {
        // A new header closes the open section; a repeated section name overwrites the earlier
        // body.
        if (currentName != null) {
          sections.put(currentName, currentBody.toString());
        }
        currentBody.setLength(0);
        String rawName = trimmed.substring(SECTION_PREFIX.length(), trimmed.length() - SECTION_SUFFIX.length());
        // The END header closes the last section without opening another, so lines after it are
        // dropped.
        currentName = "END".equals(rawName) ? null : rawName;
      } else if (currentName != null) {
        // Lines before the first header or after END are never stored.
        currentBody.append(line).append("\n");
      }
    }
    return sections;
  }
}
