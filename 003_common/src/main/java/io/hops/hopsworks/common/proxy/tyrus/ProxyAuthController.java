/*
 * Decides whether a WebSocket proxy connection may reach a terminal session or a Python App job,
 * returning the looked-up entity or throwing ProxyException. Each method first resolves the target
 * through the injected facades, by session id or by project and job name, and then checks access.
 * Terminals need the admin role or session ownership, authenticated app access needs the admin
 * role or project membership, and public Streamlit access needs config flags, a cluster setting
 * and a matching token.
 */
package io.hops.hopsworks.common.proxy.tyrus;

import io.hops.hopsworks.common.apps.PublicAppTokens;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.terminal.TerminalSessionFacade;
import io.hops.hopsworks.common.user.UsersController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ProxyException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppKind;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

/**
 * Fail-closed authorization verdicts for the WebSocket proxies. Each {@code authorize*} method
 * returns the resolved entity, or throws {@link ProxyException}. Methods run with
 * {@code NOT_SUPPORTED} transaction attributes.
 */
@Stateless
public class ProxyAuthController {
  /**
   * Role name passed to isUserInRole; holders skip the ownership and membership checks in the
   * first two methods.
   */
  private static final String ROLE_ADMIN = "HOPS_ADMIN";

  @EJB
  private TerminalSessionFacade terminalSessionFacade;
  @EJB
  private UsersController usersController;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private JobFacade jobFacade;
  @EJB
  private Settings settings;

  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public TerminalSession authorizeTerminalSession(Users user, Integer sessionId)
          throws ProxyException {
    // The lookup runs before the access check, so an unknown id ends in not-found rather than
    // forbidden.
    TerminalSession session = terminalSessionFacade.findById(sessionId).orElseThrow(() ->
            new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
                    "Terminal session " + sessionId + " not found."));
    // A non-admin passes only when the session owner's uid equals the caller's uid, compared with
    // equals.
    if (!usersController.isUserInRole(user, ROLE_ADMIN)
            && !session.getUser().getUid().equals(user.getUid())) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_FORBIDDEN, Level.FINE,
              "Access denied to terminal session " + sessionId + ".");
    }
    return session;
  }

  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public Jobs authorizePythonApp(Users user, String projectName, String jobName)
          throws ProxyException {
    Project project = projectFacade.findByName(projectName);
    if (project == null) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
              "Project not found: " + projectName);
    }
    // Membership is checked before the job lookup, so a caller outside the project is refused even
    // when the job does not exist.
    if (!usersController.isUserInRole(user, ROLE_ADMIN)
            && !projectTeamFacade.isUserMemberOfProject(project, user)) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_FORBIDDEN, Level.FINE,
              "Access denied to project " + projectName + ".");
    }
    Jobs job = jobFacade.findByProjectAndName(project, jobName);
    // A job of any other type under this name is reported exactly like a missing job.
    if (job == null || job.getJobType() != JobType.PYTHON_APP) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
              "Python App job not found: " + jobName);
    }
    return job;
  }

  /**
   * Authorizes a <b>public (no-Hopsworks-login)</b> viewer for a Streamlit app. Succeeds only
   * when <i>all</i> of: the job exists, it is a STREAMLIT app with public access enabled, the
   * global cluster feature flag is on ({@link Settings.HopsworksSettingKeys#STREAMLIT_SHARING}), and the
   * {@code publicToken} matches the app's token. Any failure folds to the same generic
   * {@link RESTCodes.ProxyErrorCode#PROXY_FORBIDDEN}; per-user/team auth is not performed here.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public Jobs authorizePublicPythonApp(String projectName, String jobName, String publicToken)
          throws ProxyException {
    Project project = projectFacade.findByName(projectName);
    // A missing project leaves job null instead of throwing, so every failure cause reaches the
    // single check below.
    Jobs job = project == null ? null : jobFacade.findByProjectAndName(project, jobName);
    // A wrong job type or a config of another class yields a null cfg, which makes ok false.
    PythonAppJobConfiguration cfg = job != null && job.getJobType() == JobType.PYTHON_APP
            && job.getJobConfig() instanceof PythonAppJobConfiguration
            ? (PythonAppJobConfiguration) job.getJobConfig() : null;
    // The && chain short-circuits, so the setting is read and the token compared only after the
    // earlier conditions hold; for example, a non-Streamlit app never reaches the token
    // comparison.
    boolean ok = cfg != null
            && cfg.getAppKind() == PythonAppKind.STREAMLIT
            && cfg.isPublicAccess()
            && settings.getBoolean(Settings.HopsworksSettingKeys.STREAMLIT_SHARING)
            && PublicAppTokens.matches(publicToken, cfg.getPublicToken());
    if (!ok) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_FORBIDDEN, Level.FINE,
              "Public access denied for " + jobName + ".");
    }
    return job;
  }
}
