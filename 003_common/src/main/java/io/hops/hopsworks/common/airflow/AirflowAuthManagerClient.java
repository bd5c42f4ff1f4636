package io.hops.hopsworks.common.airflow;

import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * The platform's auth manager in Airflow, which caches what each platform user may do there.
 */
@Stateless
public class AirflowAuthManagerClient {

  private static final Duration TIMEOUT = Duration.ofSeconds(10);

  @EJB
  private Settings settings;

  /**
   * Drops the auth manager's cached permissions of the user, so its next request is checked anew.
   */
  public void invalidateUser(String email) throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder(
        URI.create(settings.getString(Settings.HopsworksSettingKeys.AIRFLOW_URL) + "/auth/users/invalidate"))
      .timeout(TIMEOUT)
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(Json.createObjectBuilder().add("email", email).build().toString()))
      .build();
    // A new client is built for each call. TIMEOUT bounds the connect and, through the request
    // above, the whole exchange.
    HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
      .send(request, HttpResponse.BodyHandlers.ofString());
    // Any status outside 200 to 299 fails the call, redirects included, and the body is put into
    // the exception message. Nothing is retried here.
    if (response.statusCode() / 100 != 2) {
      throw new IOException("Airflow answered " + response.statusCode() + ": " + response.body());
    }
  }
}
