/*
 * Signs a JWT for a user's execution and stores it as a Kubernetes Secret in the project's
 * namespace, and deletes that Secret when asked. materializeJWT reads the signing key name,
 * issuer, lifetime, leeway and algorithm from Settings on every call, builds the token with
 * JWTController, then writes it through KubeClientService. cleanJWT derives the Secret name the
 * same way from the project and execution, so both methods find the same Secret only while
 * getKubeDeploymentName returns the same name for that execution.
 */
package io.hops.hopsworks.jobs;

import io.hops.hopsworks.api.auth.UserUtilities;
import io.hops.hopsworks.common.jobs.ExecutionJWT;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.jwt.JWTController;
import io.hops.hopsworks.jwt.SignatureAlgorithm;
import io.hops.hopsworks.jwt.exception.JWTException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Gives an execution the token its pods call the platform with: the Secret
 * "&lt;deployment name of the execution&gt;-jwt" in the project's namespace, file token.jwt.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class JobsJWTManager {

  /**
   * Data key of the token inside the Secret.
   */
  private static final String TOKEN_FILE = "token.jwt";

  @EJB
  private JWTController jwtController;
  @EJB
  private UserUtilities userUtilities;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;

  /**
   * The token is marked not renewable, has audience "job" and the username as subject, and expires
   * at now plus the lifetime setting; for example, a lifetime of 3600000 ms issued at time t
   * expires at t + 1 h.
   */
  public void materializeJWT(Users user, Project project, Execution execution) throws JobException {
    Date now = new Date();
    Map<String, Object> claims = new HashMap<>(3);
    claims.put("renewable", false);
    claims.put("expLeeway", settings.getInt(Settings.HopsworksSettingKeys.JWT_EXP_LEEWAY_SEC));
    claims.put("roles", userUtilities.getUserRoles(user).toArray(new String[0]));
    try {
      // The algorithm setting goes through SignatureAlgorithm.valueOf, so an unknown name throws
      // IllegalArgumentException, which the catch below does not turn into a JobException.
      String token = jwtController.createToken(settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNING_KEY_NAME),
        false, settings.getString(Settings.HopsworksSettingKeys.JWT_ISSUER_KEY), new String[]{"job"},
        new Date(now.getTime() + settings.getLong(Settings.HopsworksSettingKeys.JWT_LIFETIME_MS)), now,
        user.getUsername(), claims,
        SignatureAlgorithm.valueOf(settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNATURE_ALGORITHM)));
      // The name is the execution's deployment name plus "-jwt", the same rule cleanJWT uses to
      // delete it.
      kubeClientService.createOrUpdateSecret(project.getNamespace(),
        kubeClientService.getKubeDeploymentName(project, execution) + "-jwt",
        Map.of(TOKEN_FILE, token.getBytes(StandardCharsets.UTF_8)), null);
    } catch (NoSuchAlgorithmException | JWTException e) {
      // A signing failure is reported as JOB_START_FAILED, so the execution does not start without
      // its token.
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.SEVERE,
        "Could not create the token of execution " + execution.getId(), e.getMessage(), e);
    }
  }

  /**
   * Removes the token Secret of the execution.
   */
  public void cleanJWT(ExecutionJWT executionJWT) {
    kubeClientService.deleteSecret(executionJWT.getProject().getNamespace(),
      kubeClientService.getKubeDeploymentName(executionJWT.getProject(), executionJWT.getExecution()) + "-jwt");
  }
}
