package io.hops.hopsworks.api.proxy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the platform's reverse proxies: the served HTTP proxy servlet, with the forms its
 * subclasses call.
 */
public class ProxyServlet extends org.mitre.dsmiley.httpproxy.ProxyServlet {

  private static final String HTTP = "http://";
  private static final String HTTPS = "https://";

  /**
   * Encodes what is not allowed in a URL's path or query; an already escaped {@code %xx} is kept.
   */
  protected String encodeUriQuery(String in) {
    return encodeUriQuery(in, false).toString();
  }

  /**
   * The URL with an http scheme replaced by https, as the browser reaches the platform over TLS.
   */
  protected String rewriteRedirectToHttps(String url) {
    if (url != null && url.regionMatches(true, 0, HTTP, 0, HTTP.length())) {
      return HTTPS + url.substring(HTTP.length());
    }
    return url;
  }

  @Override
  protected void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse,
    HttpRequest proxyRequest, HttpServletRequest servletRequest) throws IOException {
    copyResponseEntity(proxyResponse, servletResponse);
  }

  /**
   * Copies the upstream's body to the client, flushing each read so streamed answers reach the
   * browser as they come.
   */
  protected void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse)
    throws IOException {
    HttpEntity entity = proxyResponse.getEntity();
    if (entity == null) {
      return;
    }
    try (InputStream in = entity.getContent()) {
      OutputStream out = servletResponse.getOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        out.flush();
      }
    }
  }
}
