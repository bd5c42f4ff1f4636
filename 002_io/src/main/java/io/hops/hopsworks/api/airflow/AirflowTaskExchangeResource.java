/*
 * Exchanges an Airflow task instance token for a bearer access token over a public POST endpoint.
 * The request passes through three checks in order: the Airflow-enabled setting (503), the four
 * required body fields (400), then AirflowTaskExchangeController, whose SecurityException becomes
 * a 403 carrying its message. On success the response JSON holds access_token, token_type
 * "Bearer", expires_in in seconds and project_id, all taken from the controller's result.
 */
package io.hops.hopsworks.api.airflow;

import io.hops.hopsworks.api.filter.JWTNotRequired;
import io.hops.hopsworks.audit.logger.LogLevel;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.airflow.AirflowTaskExchangeController;
import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.EJB;
import jakarta.enterprise.context.RequestScoped;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Public HTTP endpoint for the Airflow task-token exchange flow.
 *
 * POST /auth/airflow-task-exchange
 *
 * No JWT or API key required. The request is authenticated by the task_instance_token
 * from the body, which AirflowTaskExchangeController checks together with dag_id, run_id
 * and task_id.
 */
@Logged
@Path("/auth/airflow-task-exchange")
@RequestScoped
public class AirflowTaskExchangeResource {

  @EJB
  private AirflowTaskExchangeController exchangeController;

  @EJB
  private Settings settings;

  @JWTNotRequired
  @Logged(logLevel = LogLevel.OFF)
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public Response exchange(JsonObject body) {
    // The setting is checked before the body is read, so a disabled deployment answers 503 even to
    // a malformed request.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.AIRFLOW_ENABLED)) {
      return Response.status(Response.Status.SERVICE_UNAVAILABLE)
          .entity(Json.createObjectBuilder()
              .add("error", "airflow is disabled")
              .build())
          .build();
    }

    // getString with a null default also returns null when a key is present but its value is not a
    // JSON string. Such fields therefore count as missing and produce a 400.
    String tiToken = body.getString("task_instance_token", null);
    String dagId = body.getString("dag_id", null);
    String taskId = body.getString("task_id", null);
    String runId = body.getString("run_id", null);

    // Only absence is rejected here; empty strings pass to the controller.
    if (tiToken == null || dagId == null || taskId == null || runId == null) {
      return Response.status(Response.Status.BAD_REQUEST)
          .entity(Json.createObjectBuilder().add("error", "missing required field").build())
          .build();
    }

    try {
      // The controller takes runId before taskId, which differs from the order in which the fields
      // are read above.
      AirflowTaskExchangeController.ExchangeResult result =
          exchangeController.exchange(tiToken, dagId, runId, taskId);

      return Response.ok(Json.createObjectBuilder()
          .add("access_token", result.accessToken())
          .add("token_type", "Bearer")
          .add("expires_in", result.expiresInSeconds())
          .add("project_id", result.projectId())
          .build()).build();
    } catch (SecurityException e) {
      // Only SecurityException becomes a 403. Any other exception from the controller leaves the
      // method.
      return Response.status(Response.Status.FORBIDDEN)
          .entity(Json.createObjectBuilder().add("error", e.getMessage()).build())
          .build();
    }
  }
}
