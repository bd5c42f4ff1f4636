/*
 * Unit tests of PythonAppProxyServlet, run without a container: the servlet request and response
 * are java.lang.reflect.Proxy objects that answer only the methods the code under test uses and
 * return null for any other. The first test checks how an app's absolute redirect is rewritten to
 * the browser's address. The second test reaches the non-public forwarding-response wrapper by
 * reflection. It feeds the wrapper a deflate-compressed HTML page and checks the bytes and
 * encoding header that reach the browser.
 */
package io.hops.hopsworks.api.proxy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What the python app proxy does to an app's answers: its redirects stay behind the proxy and its
 * bodies reach the browser readable.
 */
public class PythonAppProxyServletTest {

  /**
   * Mount path of the seeded app "dashboard" of project "demo"; UPSTREAM matches the seeded app
   * service and port 18501 in Launcher.
   */
  private static final String MOUNT = "/hopsworks-api/pythonapp/demo/dashboard";
  private static final String UPSTREAM = "http://pythonapp-dashboard.demo.svc.cluster.local:18501";

  @Test
  public void aPrefixModeAppsAbsoluteRedirectKeepsOneMountPath() {
    // Every `getAttribute` call returns UPSTREAM, whatever attribute name is asked for.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
        case "getRequestURL" -> new StringBuffer("http://localhost:8080" + MOUNT + "/x");
        case "getPathInfo" -> "/x";
        case "getAttribute" -> UPSTREAM;
        default -> null;
      });
    // The location UPSTREAM + MOUNT + /landing becomes the browser's host with MOUNT appearing
    // once and the scheme changed to https, although the request URL was http.
    assertEquals("https://localhost:8080" + MOUNT + "/landing",
      new PythonAppProxyServlet().rewriteUrlFromResponse(request, UPSTREAM + MOUNT + "/landing"));
  }

  @Test
  public void aPageInAnEncodingTheProxyCannotDecodePassesThroughWithItsEncoding() throws Exception {
    Map<String, String> headers = new HashMap<>();
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // Captures every byte written to the browser in `sent`; `isReady` always returning true lets
    // writes proceed.
    ServletOutputStream out = new ServletOutputStream() {
      @Override
      public void write(int b) {
        sent.write(b);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener writeListener) {
      }
    };
    HttpServletResponse browser = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> switch (method.getName()) {
        // Header names are lower-cased, and a later call with the same name overwrites the earlier
        // one, so the map holds the final value seen.
        case "addHeader", "setHeader" -> headers.put(((String) args[0]).toLowerCase(), (String) args[1]);
        case "getOutputStream" -> out;
        default -> null;
      });
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    // The body holds an absolute href, so any rewriting of the page would change the bytes the
    // test compares.
    try (DeflaterOutputStream deflate = new DeflaterOutputStream(page, new Deflater())) {
      deflate.write("<a href=\"/static/app.js\">app</a>".getBytes(StandardCharsets.UTF_8));
    }

    // The nested class is loaded by its binary name with `$`, and its constructor takes the
    // browser response and the mount path.
    Class<?> wrapper = Class.forName(PythonAppProxyServlet.class.getName() + "$PythonAppForwardingResponse");
    Constructor<?> constructor = wrapper.getDeclaredConstructor(HttpServletResponse.class, String.class);
    constructor.setAccessible(true);
    HttpServletResponse response = (HttpServletResponse) constructor.newInstance(browser, MOUNT);
    response.setHeader("Content-Type", "text/html");
    response.addHeader("Content-Encoding", "deflate");
    response.getOutputStream().write(page.toByteArray());
    // `finish` is called reflectively to push the buffered body to the browser before the
    // assertions.
    Method finish = wrapper.getDeclaredMethod("finish");
    finish.setAccessible(true);
    finish.invoke(response);

    assertEquals("deflate", headers.get("content-encoding"));
    // Both the header and the exact compressed bytes pass through unchanged.
    assertArrayEquals(page.toByteArray(), sent.toByteArray());
  }
}
