package io.hops.hopsworks.common.python.library;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches packages in the npm registry and lists their versions.
 *
 * All registry traffic goes through the shared {@link NpmRegistryClient}. Every failure is
 * answered with a typed {@link ServiceException}.
 *
 * Runs without a transaction while talking to the external registry.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class NpmSearchController {

  private static final Logger LOG = Logger.getLogger(NpmSearchController.class.getName());

  /** The public registry, used when the npm_registry_url variable is empty. */
  private static final String DEFAULT_REGISTRY = "https://registry.npmjs.org";

  private static final int MAX_RESULTS = 20;

  /**
   * Per-request timeout; TOTAL_DEADLINE below bounds the whole client call.
   */
  private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10L);

  private static final Duration TOTAL_DEADLINE = Duration.ofSeconds(20L);

  /**
   * 32 MiB (32 * 1024 * 1024) cap on a response body before it is rejected as too large.
   */
  private static final long MAX_RESPONSE_BYTES = 33554432L;

  @EJB
  private NpmRegistryClient npmRegistryClient;

  @EJB
  private Settings settings;

  /** Matches a semantic version "major.minor.patch[-prerelease][+build]". */
  private static final Pattern SEMVER =
      Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?$");

  /**
   * Searches the npm registry for packages matching the given text.
   *
   * @param query free text to search for; an empty query returns an empty list
   * @return at most {@value #MAX_RESULTS} matches, in the registry's order
   */
  public List<NpmSearchResultDTO> search(String query) throws ServiceException, PythonException {
    if (Strings.isNullOrEmpty(query)) {
      return new ArrayList<>();
    }
    String url = registry() + "/-/v1/search?size=" + MAX_RESULTS +
        "&text=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    // The query is URL-encoded above, but the raw text is used in error messages.
    JsonObject body = get(url, "search npm for '" + query + "'").asJsonObject();
    List<NpmSearchResultDTO> results = new ArrayList<>();
    JsonArray objects = body.getJsonArray("objects");
    if (objects == null) {
      return results;
    }
    for (JsonValue value : objects) {
      // Entries without a "package" object or a "name" are skipped rather than failing the whole
      // search.
      JsonObject pkg = value.asJsonObject().getJsonObject("package");
      if (pkg == null) {
        continue;
      }
      String name = pkg.getString("name", null);
      if (name == null) {
        continue;
      }
      results.add(new NpmSearchResultDTO(
          name, pkg.getString("version", null), pkg.getString("description", null)));
    }
    return results;
  }

  /**
   * Lists the published versions of a package, newest first.
   *
   * Requests the registry's npm-install-v1 metadata for the package.
   *
   * @param name the package name, for scoped packages the full {@code @scope/name}
   * @return the package's name, its "latest" dist-tag if any, and all versions ordered newest
   * first
   * @throws ServiceException if the package does not exist or the registry cannot be reached
   * @throws PythonException if the configured registry URL is not valid
   */
  public NpmSearchResultDTO versions(String name) throws ServiceException, PythonException {
    String url = registry() + "/" + encodePackageName(name);
    // The npm-install-v1 Accept type asks for the abbreviated metadata that install clients use,
    // which keeps responses smaller.
    JsonObject body = get(url, "application/vnd.npm.install-v1+json",
        "read versions of '" + name + "'").asJsonObject();
    NpmSearchResultDTO result =
        new NpmSearchResultDTO(body.getString("name", name), null, body.getString("description", null));
    JsonObject distTags = body.getJsonObject("dist-tags");
    if (distTags != null) {
      result.setVersion(distTags.getString("latest", null));
    }
    JsonObject versions = body.getJsonObject("versions");
    if (versions != null) {
      List<String> sorted = new ArrayList<>(versions.keySet());
      sorted.sort(semverDescending());
      result.setVersions(sorted);
    }
    return result;
  }

  /** Scoped names contain a '/', which is sent to the registry encoded as %2f. */
  private static String encodePackageName(String name) {
    // Only the first '/' matters for "@scope/name"; replace still encodes every '/'.
    return name.replace("/", "%2f");
  }

  /**
   * Orders version strings newest first. All semantic versions precede any non-semver string,
   * which are sorted among themselves as plain text; prereleases order per semver precedence,
   * so "2.0.0" lists above "2.0.0-rc.1" above "2.0.0-beta.1".
   */
  static Comparator<String> semverDescending() {
    return (a, b) -> {
      Matcher ma = SEMVER.matcher(a);
      Matcher mb = SEMVER.matcher(b);
      boolean va = ma.matches();
      boolean vb = mb.matches();
      if (va && vb) {
        for (int group = 1; group <= 3; group++) {
          // Arguments are swapped (b before a) so the larger number sorts first; e.g. "10.0.0"
          // before "9.0.0" because 10 > 9 numerically.
          int cmp = compareNumeric(mb.group(group), ma.group(group));
          if (cmp != 0) {
            return cmp;
          }
        }
        String preA = ma.group(4);
        String preB = mb.group(4);
        if (preA == null && preB == null) {
          return 0;
        }
        if (preA == null) {
          return -1; // a release is newer than any of its prereleases
        }
        if (preB == null) {
          return 1;
        }
        // Swapped for the same reason, so the higher prerelease lists first: "rc.1" before
        // "beta.1".
        return comparePrerelease(preB, preA);
      }
      // Both non-semver: plain text, reversed. Exactly one semver: the semver string comes first,
      // whatever its text.
      return va == vb ? b.compareTo(a) : (va ? -1 : 1);
    };
  }

  /** Semver precedence of prerelease identifiers, lower return = older. */
  private static int comparePrerelease(String a, String b) {
    String[] idsA = a.split("\\.");
    String[] idsB = b.split("\\.");
    int shared = Math.min(idsA.length, idsB.length);
    for (int i = 0; i < shared; i++) {
      // An empty identifier (from "a..b") counts as numeric, because allMatch on no characters is
      // true.
      boolean numA = idsA[i].chars().allMatch(Character::isDigit);
      boolean numB = idsB[i].chars().allMatch(Character::isDigit);
      int cmp;
      if (numA && numB) {
        cmp = compareNumeric(idsA[i], idsB[i]); // strip leading zeros first
      } else if (numA != numB) {
        cmp = numA ? -1 : 1; // numeric identifiers rank below alphanumeric ones
      } else {
        cmp = idsA[i].compareTo(idsB[i]);
      }
      if (cmp != 0) {
        return cmp;
      }
    }
    // All shared identifiers equal: the longer list has higher precedence, so "alpha.1" ranks
    // above "alpha".
    return Integer.compare(idsA.length, idsB.length);
  }

  /** Compares two decimals numerically, ignoring leading zeros, without overflowing. */
  private static int compareNumeric(String a, String b) {
    // The lookahead keeps the last digit, so "000" becomes "0", not "", and "007" becomes "7".
    String sa = a.replaceFirst("^0+(?=.)", "");
    String sb = b.replaceFirst("^0+(?=.)", "");
    // With leading zeros gone, the longer digit run is the larger number; e.g. "100" beats "99"
    // without parsing, so values past long range cannot overflow.
    if (sa.length() != sb.length()) {
      return Integer.compare(sa.length(), sb.length());
    }
    return sa.compareTo(sb);
  }

  private String registry() throws PythonException {
    String configured = settings.getString(Settings.HopsworksSettingKeys.NPM_REGISTRY_URL);
    if (!Strings.isNullOrEmpty(configured)) {
      // A configured URL is checked on every call; an empty or unset value skips the check and
      // falls back to the public registry.
      NpmLibraryValidator.validateRegistryUrl(configured);
    }
    String registry = Strings.isNullOrEmpty(configured) ? DEFAULT_REGISTRY : configured;
    // One trailing slash is dropped so the "/-/v1/search" and "/" + name joins never give a double
    // slash.
    return registry.endsWith("/") ? registry.substring(0, registry.length() - 1) : registry;
  }

  private JsonValue get(String url, String what) throws ServiceException, PythonException {
    return get(url, "application/json", what);
  }

  private JsonValue get(String url, String accept, String what) throws ServiceException, PythonException {
    NpmRegistryClient.Response response;
    try {
      HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url))
          .timeout(REQUEST_TIMEOUT).header("Accept", accept).GET().build();
      response = npmRegistryClient.get(request, MAX_RESPONSE_BYTES, TOTAL_DEADLINE);
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which catching InterruptedException clears, so callers can
      // still see it.
      Thread.currentThread().interrupt();
      throw new ServiceException(RESTCodes.ServiceErrorCode.NPM_REGISTRY_UNAVAILABLE, Level.FINE,
          "Interrupted while trying to " + what + ".");
    } catch (NpmRegistryClient.ResponseTooLargeException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.NPM_REGISTRY_UNAVAILABLE, Level.FINE,
          "The npm registry's answer to " + what + " is too large to process.");
    } catch (Exception e) { //any other failure reaching the registry
      LOG.log(Level.FINE, "npm registry request failed: " + url, e);
      throw new ServiceException(RESTCodes.ServiceErrorCode.NPM_REGISTRY_UNAVAILABLE, Level.FINE,
          "Could not reach the npm registry at " + registry() + " to " + what +
              ". Check the npm_registry_url variable and the cluster's network access.", e.getMessage());
    }
    // A 404 is the only status mapped to "not found"; every other non-200 status counts as the
    // registry being unavailable.
    if (response.statusCode == 404) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.NPM_PACKAGE_NOT_FOUND, Level.FINE,
          "The npm registry has no such package.");
    }
    if (response.statusCode != 200) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.NPM_REGISTRY_UNAVAILABLE, Level.FINE,
          "The npm registry at " + registry() + " answered " + response.statusCode +
              " when asked to " + what + ".");
    }
    try (JsonReader reader = Json.createReader(new StringReader(response.body))) {
      return reader.readValue();
    } catch (Exception e) { //the body is not valid JSON
      throw new ServiceException(RESTCodes.ServiceErrorCode.NPM_REGISTRY_UNAVAILABLE, Level.FINE,
          "The npm registry at " + registry() + " did not answer with JSON.", e.getMessage());
    }
  }
}
