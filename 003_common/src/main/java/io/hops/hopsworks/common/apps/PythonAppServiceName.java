package io.hops.hopsworks.common.apps;

import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppKind;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The names, host, paths and port of a Python app job. A running app is a Deployment and a Service
 * in its project's namespace, both named after the job, and is reached by the browser through the
 * app proxy at {@code /hopsworks-api/pythonapp/<project>/<job>/}.
 */
public final class PythonAppServiceName {

  /** The longest DNS-1123 label, the limit on Service names and label values. */
  public static final int MAX_NAME_LENGTH = 63;
  /** The port Streamlit apps serve on, always; also the port of an app without a configuration. */
  public static final int STREAMLIT_PORT = 8501;
  /** The port of another app whose configuration names none, as the job validator sets it. */
  public static final int DEFAULT_APP_PORT = 8080;

  private static final String NAME_PREFIX = "pythonapp-";
  private static final String PROXY_ROOT = "/hopsworks-api/pythonapp/";
  private static final String SERVICE_DOMAIN = ".svc.cluster.local";
  private static final int HASH_LENGTH = 8;

  private PythonAppServiceName() {
  }

  /**
   * The name of the app's Deployment: "pythonapp-" and the job name, e.g. "pythonapp-dashboard" for
   * job "dashboard". A job name that is not already a lower-case DNS label, or that makes the name
   * longer than 63 characters, is sanitized and cut, and the first 8 hex digits of its SHA-256 are
   * appended, so that "My_App" ("pythonapp-my-app-…") and "my-app" ("pythonapp-my-app") keep apart.
   * Names need only be unique within the namespace, which therefore does not enter them.
   */
  public static String getDeploymentName(String namespace, String jobName) {
    String sanitized = sanitize(jobName);
    String name = NAME_PREFIX + sanitized;
    // A job name that is already a clean label and fits is used as is, without a hash.
    if (sanitized.equals(jobName) && name.length() <= MAX_NAME_LENGTH) {
      return name;
    }
    // A null job name is hashed as an empty one.
    String hash = DigestUtils.sha256Hex(jobName == null ? "" : jobName).substring(0, HASH_LENGTH);
    // The head is cut to 63 - 8 - 1 = 54 characters, so head, "-" and eight hex digits make at
    // most 63.
    String head = name.length() > MAX_NAME_LENGTH - HASH_LENGTH - 1
      ? name.substring(0, MAX_NAME_LENGTH - HASH_LENGTH - 1) : name;
    // The cut can leave a "-" at the end, which is removed so the name never shows "--" before the
    // hash.
    return trimTrailing(head) + "-" + hash;
  }

  /**
   * The name of the app's Service, the same as its Deployment's (a DNS label that starts with a
   * letter, as Service names must).
   */
  public static String getServiceName(String namespace, String jobName) {
    return getDeploymentName(namespace, jobName);
  }

  /**
   * The in-cluster DNS name of the app's Service in the namespace, e.g.
   * "pythonapp-dashboard.demo.svc.cluster.local".
   */
  public static String getServiceHostname(String namespace, String jobName) {
    // The namespace does enter the host name, unlike the Service name.
    return getServiceName(namespace, jobName) + "." + namespace + SERVICE_DOMAIN;
  }

  /**
   * The browser path of the app through the app proxy, with the project and job names
   * percent-encoded as path segments, e.g. "/hopsworks-api/pythonapp/demo/my%20app/".
   */
  public static String getProxyPath(String projectName, String jobName) {
    return PROXY_ROOT + encodeSegment(projectName) + "/" + encodeSegment(jobName) + "/";
  }

  /**
   * The path the app is served under by default (its configuration may set another public path):
   * its proxy path, with a trailing slash.
   */
  public static String getBaseUrlPath(String projectName, String jobName) {
    return getProxyPath(projectName, jobName);
  }

  /**
   * The port the app serves on, which its Service exposes too: 8501 for a Streamlit app (Streamlit
   * is always started on it) and for an app without a configuration; otherwise the configured port,
   * 8080 when none is set.
   */
  public static int getAppPort(PythonAppJobConfiguration appConfig) {
    if (appConfig == null || appConfig.getAppKind() == PythonAppKind.STREAMLIT) {
      return STREAMLIT_PORT;
    }
    Integer port = appConfig.getAppPort();
    return port != null ? port : DEFAULT_APP_PORT;
  }

  /**
   * The name made a DNS-1123 label: lower case, every run of other characters than letters and
   * digits turned into one "-", no "-" at either end, at most 63 characters; e.g. "My_App!" gives
   * "my-app". Null gives "".
   */
  public static String sanitize(String name) {
    if (name == null) {
      return "";
    }
    // Lower-casing comes first so capitals survive as letters. Locale.ROOT keeps this independent
    // of the server's locale.
    String sanitized = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
      .replaceAll("^-+", "").replaceAll("-+$", "");
    // Truncating may leave a trailing "-", which truncate removes.
    return truncate(sanitized);
  }

  /**
   * The name cut to 63 characters, without the "-" or "." the cut may leave at its end; a name that
   * fits is returned as it is. Null gives "".
   */
  public static String truncate(String name) {
    if (name == null) {
      return "";
    }
    if (name.length() <= MAX_NAME_LENGTH) {
      return name;
    }
    return trimTrailing(name.substring(0, MAX_NAME_LENGTH));
  }

  private static String trimTrailing(String name) {
    return name.replaceAll("[-.]+$", "");
  }

  private static String encodeSegment(String segment) {
    // URLEncoder encodes for forms and turns spaces into "+". In a path "+" is literal, so it
    // becomes %20. A literal "+" was already encoded as %2B and is untouched.
    return URLEncoder.encode(segment == null ? "" : segment, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
