package io.hops.hopsworks.api.proxy;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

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
    // With false, "%" is left as it is, so "%20" stays "%20" instead of becoming "%2520".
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
  protected HttpClient createHttpClient() {
    // The no-argument hook goes through the parameterized one, so a subclass overriding
    // createHttpClient(HttpParams) takes effect.
    return createHttpClient(new BasicHttpParams());
  }

  /**
   * The client the proxy forwards with. A subclass may build its own from the parameters (timeouts,
   * pooling); by default it is the servlet's own client.
   */
  protected HttpClient createHttpClient(HttpParams hcParams) {
    // hcParams is not read here; only an override uses it.
    return super.createHttpClient();
  }

  /** The prefix of the names of the upstream's cookies as this proxy hands them to the browser. */
  protected String getCookieNamePrefix() {
    return getCookieNamePrefix("");
  }

  @Override
  protected void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse,
    HttpRequest proxyRequest, HttpServletRequest servletRequest) throws IOException {
    try {
      // The not-modified check runs first. When it completes the answer, no body is copied.
      if (doResponseRedirectOrNotModifiedLogic(servletRequest, servletResponse, proxyResponse,
        proxyResponse.getStatusLine().getStatusCode())) {
        return;
      }
    } catch (ServletException e) {
      // Wrapped because this override may only throw IOException.
      throw new IOException(e);
    }
    // Uses the flushing copy below rather than the base servlet's.
    copyResponseEntity(proxyResponse, servletResponse);
  }

  /**
   * Answers a "not modified" of the upstream without a body, and says so; any other answer, a
   * redirect too (its Location is already pointed at this proxy), is passed on with its body.
   *
   * @return true when the answer is complete
   */
  protected boolean doResponseRedirectOrNotModifiedLogic(HttpServletRequest servletRequest,
    HttpServletResponse servletResponse, HttpResponse proxyResponse, int statusCode)
    throws ServletException, IOException {
    if (statusCode == HttpServletResponse.SC_NOT_MODIFIED) {
      // A 304 carries no body, so the length is set to 0.
      servletResponse.setIntHeader(HttpHeaders.CONTENT_LENGTH, 0);
      servletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return true;
    }
    return false;
  }

  /**
   * The host[:port] of a configured address, given as a URL or as host[:port]; null when it names no
   * host.
   */
  protected static String normalizeExternalAuthority(String address) {
    String trimmed = address.trim();
    try {
      URI uri = new URI(trimmed.contains("://") ? trimmed : "http://" + trimmed);
      // A missing host and an unparsable address both give null.
      if (uri.getHost() == null) {
        return null;
      }
      // getPort is -1 when no port is given, and the result then has no ":".
      return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * Copies the upstream's body to the client, flushing each read so streamed answers reach the
   * browser as they come.
   */
  protected void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse)
    throws IOException {
    HttpEntity entity = proxyResponse.getEntity();
    // With no entity there is nothing to copy.
    if (entity == null) {
      return;
    }
    // Closes the upstream content even when writing to the client fails. The client's stream is
    // left to the container.
    try (InputStream in = entity.getContent()) {
      OutputStream out = servletResponse.getOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        // Flushing every 8192-byte read sends each chunk at once. Without it, the container may
        // buffer a streamed answer.
        out.flush();
      }
    }
  }
}
