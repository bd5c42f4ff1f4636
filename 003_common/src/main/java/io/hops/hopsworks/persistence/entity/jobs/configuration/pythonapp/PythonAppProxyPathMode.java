package io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp;

/**
 * How the app's paths relate to the proxy path it is reached at.
 * <ul>
 *   <li>ROOT: the app serves from the root of its own server. The proxy strips its prefix from the
 *   request path and prefixes the absolute paths in the app's pages.</li>
 *   <li>PREFIX: the compatibility mode, in which the app serves under the full proxy path and gets
 *   the browser's request path unchanged.</li>
 * </ul>
 */
public enum PythonAppProxyPathMode {
  /**
   * Also how an unset mode behaves, since the configuration checks only for PREFIX.
   */
  ROOT,
  PREFIX
}
