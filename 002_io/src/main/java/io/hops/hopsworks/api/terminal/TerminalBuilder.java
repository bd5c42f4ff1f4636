package io.hops.hopsworks.api.terminal;

import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.terminal.TerminalType;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.Duration;
import java.util.Date;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TerminalBuilder {

  /**
   * Placeholder for when no session exists: no id, URL or token, not running, and 0 minutes left.
   */
  public TerminalDTO buildInactive() {
    return new TerminalDTO(null, false, null, null, 0);
  }

  public TerminalDTO build(TerminalSession session, Project project) {
    // Duration.toMinutes truncates toward zero. For example, 89 s left gives 1, and a session
    // expired 30 s ago gives 0. One expired 90 s ago gives -1, so callers can see 0 or negative
    // values.
    Duration durationLeft = Duration.between(new Date().toInstant(), session.getExpires().toInstant());
    long minutesLeft = durationLeft.toMinutes();
    TerminalDTO dto = new TerminalDTO(session.getId(), true, session.getWsUrl(), session.getToken(), minutesLeft,
              session.getCores(), session.getMemory(), session.getGpus(),
              session.getTerminalType().name(), session.getNumExecutors(),
              session.getExecutorCores(), session.getExecutorMemory());

    // Only Spark terminals get a driver UI link; for other types sparkUiUrl stays null.
    if (session.getTerminalType() == TerminalType.SPARK) {
      dto.setSparkUiUrl(buildSparkUiUrl(session.getHost(), project.getId()));
    }

    return dto;
  }

  /**
   * Builds the Spark UI URL for the given service host and project.
   *
   * The service host is rewritten to point to the Spark Connect service and the URL
   * is prefixed with the "sparkdriverui/" route.
   *
   * @param serviceHost the Spark session service host
   * @param projectId the project ID to include in the path
   * @return the complete Spark UI URL, or null if the service host is null
   */
  private String buildSparkUiUrl(String serviceHost, Integer projectId) {
    if (serviceHost == null) {
      return null;
    }
    // Only the first "-svc." is rewritten. For example, "t1-svc.ns" becomes
    // "t1-spark-connect-svc.ns", so the result is
    // "sparkdriverui/t1-spark-connect-svc.ns:<SPARK_DRIVER_UI_PORT>/project/12/jobs/". If "-svc."
    // is absent, the host is used unchanged.
    String sparkConnectHost = serviceHost.replaceFirst("-svc\\.", "-spark-connect-svc.");
    return "sparkdriverui/" + sparkConnectHost +
           ":" + PlatformConstants.SPARK_DRIVER_UI_PORT +
           "/project/" + projectId + "/jobs/";
  }

}
