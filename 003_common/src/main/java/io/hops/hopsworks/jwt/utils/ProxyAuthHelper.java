package io.hops.hopsworks.jwt.utils;

import jakarta.servlet.http.Cookie;

/**
 * The proxy session cookie that carries a proxy-audience token to the proxied web applications.
 */
public class ProxyAuthHelper {

  public static final String PROXY_COOKIE_NAME = "proxy_session";

  /**
   * Static helper only; it cannot be instantiated.
   */
  private ProxyAuthHelper() {
  }

  /**
   * A secure, HTTP-only cookie for the whole site that lives as long as the token.
   */
  public static Cookie getCookie(String token, long maxAgeMs) {
    Cookie cookie = new Cookie(PROXY_COOKIE_NAME, token);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    cookie.setSecure(true);
    // Converts milliseconds to seconds, truncating: 90500 ms gives 90 s, and below 1000 ms gives
    // 0, which deletes the cookie.
    cookie.setMaxAge((int) (maxAgeMs / 1000));
    return cookie;
  }
}
