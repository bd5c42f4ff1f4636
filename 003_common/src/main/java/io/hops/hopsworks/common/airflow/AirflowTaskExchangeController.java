package io.hops.hopsworks.common.airflow;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.jwt.exception.JWTException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exchanges the token Airflow gives a running task for a platform API token, so the task can call
 * the platform as the owner of its DAG, in the DAG's project.
 *
 * <p>Airflow signs task instance tokens (HS512) with the secret it shares with the platform (the
 * {@code airflow_jwt_secret} setting). Besides its expiry, a token names the task it was issued for
 * ({@code dag_id}, {@code run_id}, {@code task_id}) and the DAG's {@code project} and {@code owner}
 * (a platform username); the owner must be a member of the project.
 */
@Stateless
public class AirflowTaskExchangeController {

  private static final Logger LOGGER = Logger.getLogger(AirflowTaskExchangeController.class.getName());
  private static final String API_AUDIENCE = "api";

  @EJB
  private Settings settings;
  @EJB
  private JWTHelper jwtHelper;
  @EJB
  private UserFacade userFacade;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;

  public record ExchangeResult(String accessToken, long expiresInSeconds, int projectId) {
  }

  /**
   * @throws SecurityException when the token is not a valid token of that task, or its DAG's owner
   * may not act in its project
   */
  public ExchangeResult exchange(String taskInstanceToken, String dagId, String runId, String taskId) {
    String secret = settings.getString(Settings.HopsworksSettingKeys.AIRFLOW_JWT_SECRET);
    // Without a secret, exchange is refused outright rather than checking signatures against an
    // empty key.
    if (secret == null || secret.isEmpty()) {
      throw new SecurityException("task token exchange is not configured");
    }
    DecodedJWT token;
    try {
      // Besides the HS512 signature and expiry, the three claims must equal the ids the caller
      // names. A token issued for one task therefore cannot be exchanged for another task's.
      token = JWT.require(Algorithm.HMAC512(secret.getBytes(StandardCharsets.UTF_8)))
        .withClaim("dag_id", dagId)
        .withClaim("run_id", runId)
        .withClaim("task_id", taskId)
        .build()
        .verify(taskInstanceToken);
    } catch (JWTVerificationException e) {
      // The reason is logged only at FINE. The caller gets one fixed message whatever check
      // failed.
      LOGGER.log(Level.FINE, "Task instance token refused: {0}", e.getMessage());
      throw new SecurityException("invalid task instance token");
    }
    Project project = projectFacade.findByName(token.getClaim("project").asString());
    Users owner = userFacade.findByUsername(token.getClaim("owner").asString());
    // An unknown project, an unknown owner and a non-member all give the same refusal, so the
    // caller cannot tell them apart.
    if (project == null || owner == null || !projectTeamFacade.isUserMemberOfProject(project, owner)) {
      throw new SecurityException("the DAG owner is not a member of the DAG's project");
    }
    try {
      // The new token is for the owner, not for the task. Its rights are the owner's own.
      String accessToken = jwtHelper.createToken(owner, API_AUDIENCE, new HashMap<>());
      long lifetimeMs = settings.getLong(Settings.HopsworksSettingKeys.JWT_LIFETIME_MS);
      // The lifetime is reported in whole seconds from the setting, e.g. 3600000 ms gives 3600.
      // The project id comes from the token's project claim.
      return new ExchangeResult(accessToken, lifetimeMs / 1000, project.getId());
    } catch (JWTException | NoSuchAlgorithmException e) {
      LOGGER.log(Level.SEVERE, "Could not create a token for the Airflow task", e);
      throw new IllegalStateException("could not create a token", e);
    }
  }
}
