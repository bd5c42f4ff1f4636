package io.hops.hopsworks.common.util;

import java.net.URI;

public final class Ip {

  private Ip() {
  }

  /**
   * The host of a URL: "https://example.com:8181/x" gives "example.com"; null when the URL has none.
   */
  public static String getHost(String url) {
    // A string that is not a valid URI makes URI.create throw IllegalArgumentException.
    return URI.create(url).getHost();
  }
}
