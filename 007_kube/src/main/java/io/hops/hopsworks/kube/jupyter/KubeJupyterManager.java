package io.hops.hopsworks.kube.jupyter;

import io.hops.hopsworks.common.jupyter.JupyterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reaches the Jupyter servers that run as pods in the project namespaces. Each server's Service
 * exposes it on a port of its own at the address of the JUPYTER_HOST setting, and the server is
 * started with the base URL {@code /hopsworks-api/jupyter/<host>:<port>/} (the form of
 * {@link Constants#READINESS_PATH}), so the Jupyter proxy forwards the full request path to it.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeJupyterManager implements JupyterManager {

  private static final Logger LOGGER = Logger.getLogger(KubeJupyterManager.class.getName());

  /** The sessions API under a server's base URL, formatted with its host and port. */
  private static final String SESSIONS_PATH = "/hopsworks-api/jupyter/%s:%d/api/sessions";
  private static final Duration TIMEOUT = Duration.ofSeconds(10);

  @EJB
  private Settings settings;

  @Override
  public String getJupyterHost() {
    // Whitespace around the setting would otherwise end up both in the URI host and in the base
    // path.
    return settings.getString(Settings.HopsworksSettingKeys.JUPYTER_HOST).trim();
  }

  @Override
  public JSONArray getJupyterSessions(JupyterProject jupyterProject) {
    String host = getJupyterHost();
    int port = jupyterProject.getPort();
    URI uri;
    try {
      // The host and port are used twice: as the address to connect to, and inside the path,
      // because the server's base URL carries them. A host this constructor rejects throws a
      // URISyntaxException, caught below.
      uri = new URI("http", null, host, port, String.format(SESSIONS_PATH, host, port), null, null);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Invalid address " + host + ":" + port + " of Jupyter server "
        + jupyterProject.getId(), e);
      // Every failure answers an empty array, never null or an exception, so callers see a server
      // they cannot reach as one without sessions.
      return new JSONArray();
    }
    HttpRequest request = HttpRequest.newBuilder(uri)
      .timeout(TIMEOUT)
      .header("Authorization", "token " + jupyterProject.getToken())
      .header("Accept", "application/json")
      .GET()
      .build();
    try {
      // A new client is built per call. TIMEOUT bounds both the connection and the wait for the
      // response, so an unresponsive server cannot hold the caller indefinitely.
      HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
        .send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
        LOGGER.log(Level.WARNING, "Jupyter server {0} answered {1} for its sessions",
          new Object[]{jupyterProject.getId(), response.statusCode()});
        return new JSONArray();
      }
      // A body that is not a JSON array throws a JSONException, which is handled below.
      return new JSONArray(response.body());
    } catch (JSONException e) {
      LOGGER.log(Level.WARNING, "Jupyter server " + jupyterProject.getId() + " answered no session list", e);
      return new JSONArray();
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Could not reach Jupyter server " + jupyterProject.getId() + " at " + uri, e);
      return new JSONArray();
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the calling thread still sees the interruption after the
      // empty answer.
      Thread.currentThread().interrupt();
      return new JSONArray();
    }
  }
}
