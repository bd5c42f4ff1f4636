package io.hops.hopsworks.api;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.importer.ZipImporter;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Deploys the built war in Payara Micro, started as start/start.sh starts it, and calls the REST
 * application under /hopsworks-api/api.
 */
@ExtendWith(ArquillianExtension.class)
public class ApplicationIT {

  @ArquillianResource
  private URL base;

  @Deployment(testable = false)
  public static WebArchive deployment() {
    return ShrinkWrap.create(ZipImporter.class, "hopsworks-api.war")
      .importFrom(new File(System.getProperty("war.file"))).as(WebArchive.class);
  }

  /** The base URL on this machine's loopback, whatever host Arquillian reports. */
  private URI local(String path) {
    return URI.create("http://localhost:" + base.getPort() + "/hopsworks-api/" + path);
  }

  @Test
  public void restApplicationAnswersUnderApi() throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(local("api/application.wadl")).GET().build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode());
    assertTrue(response.body().contains("/hopsworks-api/api/"), response.body());
  }
}
