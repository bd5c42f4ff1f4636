package io.hops.hopsworks.common.python.library;

import com.google.common.base.Strings;

import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.restutils.RESTCodes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Validates npm package names, versions, registry URLs and install flags before they are used in image builds.
 */
public final class NpmLibraryValidator {
  
  // Lowercase names with an optional @scope/ prefix.
  private static final Pattern NPM_NAME = Pattern.compile("^(?:@[a-z0-9][a-z0-9-._~]*/)?[a-z0-9~-][a-z0-9-._~]*$");
  /**
   * Length is checked alongside the pattern because the pattern itself places no bound on the
   * name.
   */
  private static final int NPM_NAME_MAX_LENGTH = 128;
  
  // Exact versions and dist-tags: a letter or digit followed by up to 63 letters, digits, '.', '+' or '-'.
  private static final Pattern NPM_VERSION = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9.+-]{0,63}$");
  
  /**
   * A semver version with optional pre-release and build parts.
   */
  private static final Pattern NPM_EXACT_VERSION = Pattern.compile(
    "^\\d+\\.\\d+\\.\\d+(?:-[A-Za-z0-9.-]+)?(?:\\+[A-Za-z0-9.-]+)?$");
  
  // The npm flags a client may pass; each takes no value.
  private static final Set<String> ALLOWED_FLAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "--ignore-scripts", "--legacy-peer-deps", "--no-audit", "--no-fund", "--no-optional", "--strict-peer-deps")));
  
  private NpmLibraryValidator() {
  }
  
  public static void validateName(String name) throws PythonException {
    if (Strings.isNullOrEmpty(name)) {
      throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
        "An npm package name is required.");
    }
    if (name.length() > NPM_NAME_MAX_LENGTH || !NPM_NAME.matcher(name).matches()) {
      throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
        "Not a valid npm package name: " + name + ". Names are lowercase"
          + ", optionally @scope/ prefixed.");
    }
  }
  
  /**
   * Whether a version is an exact semver version, which {@link #validateVersion} alone does not guarantee (it also
   * admits dist-tags such as {@code latest}).
   */
  public static boolean isExactVersion(String version) {
    // Null returns false instead of throwing, unlike the validate methods.
    return version != null && NPM_EXACT_VERSION.matcher(version).matches();
  }
  
  /**
   * The registry address must be an http(s) URL without credentials, control characters, whitespace, quotes,
   * backslashes, '$' or backticks.
   */
  public static void validateRegistryUrl(String registryUrl) throws PythonException {
    URI uri;
    try {
      // A null URL throws a NullPointerException here instead of a PythonException.
      uri = new URI(registryUrl);
    } catch (URISyntaxException e) {
      throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
        "npm_registry_url is not a valid URI: " + registryUrl);
    }
    if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
      throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
        "npm_registry_url must be an http(s) URL: " + registryUrl);
    }
    if (uri.getUserInfo() != null) {
      throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
        "npm_registry_url must not carry credentials: they would be written into the generated Dockerfile and the "
          + "image's npm configuration.");
    }
    // Any character at or below 0x20 is rejected, which covers both control characters and spaces.
    if (registryUrl.chars().anyMatch(c -> c <= 0x20) || registryUrl.indexOf('\'') >= 0 || registryUrl.indexOf('"') >= 0
      || registryUrl.indexOf('\\') >= 0 || registryUrl.indexOf('$') >= 0 || registryUrl.indexOf('`') >= 0) {
      throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
        "npm_registry_url holds a character with meaning to a shell; it is interpolated into the image build and "
          + "cannot.");
    }
  }
  
  public static void validateVersion(String version) throws PythonException {
    if (Strings.isNullOrEmpty(version) || !NPM_VERSION.matcher(version).matches()) {
      throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
        "Not a valid npm version: " + version + ". Pass an exact version such as 1.2.3 or a dist-tag such as "
          + "latest.");
    }
  }
  
  /**
   * Checks every flag against the allow-list and returns them joined by spaces without duplicates, or an empty string
   * when there are none.
   */
  public static String validateFlags(List<String> flags) throws PythonException {
    // Null and empty lists both give an empty string, so callers can append the result without
    // checking.
    if (flags == null || flags.isEmpty()) {
      return "";
    }
    for (String flag : flags) {
      // Flags are matched exactly, so a differently cased flag or one with "=value" is rejected.
      if (!ALLOWED_FLAGS.contains(flag)) {
        throw new PythonException(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, Level.FINE,
          "Flag not supported: " + flag + ". Supported flags: " + String.join(", ", ALLOWED_FLAGS));
      }
    }
    // LinkedHashSet removes duplicates while keeping first-seen order, so
    // ["--no-audit","--no-fund","--no-audit"] gives "--no-audit --no-fund".
    return String.join(" ", new LinkedHashSet<>(flags));
  }
}
