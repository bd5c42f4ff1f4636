/*
 * Runs inside the deployed container against injected beans and the seeded database. Every test
 * starts and ends with the action, action attempt, RStudio project and RStudio build tables
 * emptied and the ActionTarget run counter back at zero, so no test counts another's rows or runs.
 * The tests cover receiver validation, retries of the intercepted ActionTarget.shout call recorded
 * as actions, the task executor lookup, and the RStudio build and server facades on project 1.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.alerting.config.dto.EmailConfig;
import io.hops.hopsworks.alerting.config.dto.PagerdutyConfig;
import io.hops.hopsworks.alerting.config.dto.Receiver;
import io.hops.hopsworks.alerting.config.dto.SlackConfig;
import io.hops.hopsworks.alerting.config.dto.WebhookConfig;
import io.hops.hopsworks.common.alert.ReceiverValidator;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.rstudio.RStudioEnvironmentFacade;
import io.hops.hopsworks.common.dao.rstudio.RStudioProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.hopsworksAction.task.TaskExecutorMapper;
import io.hops.hopsworks.common.hopsworksAction.task.tasks.AbstractTask;
import io.hops.hopsworks.exceptions.AlertException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.rstudio.RStudioEnvironmentBuild;
import io.hops.hopsworks.persistence.entity.rstudio.RStudioEnvironmentBuildResult;
import io.hops.hopsworks.persistence.entity.rstudio.RStudioProject;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Beans no first-commit file calls, in the container: the alert receiver validator, the platform
 * action interceptor (enabled in beans.xml) with its manager and task executors, and the RStudio
 * facades on the demo project (the seeded file system user demo__alice).
 */
public class ActionsAlertsRStudioIT extends DeployedTest {

  @Inject
  private ReceiverValidator receiverValidator;
  /**
   * Its shout call is recorded as an action. The tests steer it through the static failing setting
   * and read RUNS to see how often the method body ran.
   */
  @Inject
  private ActionTarget target;
  @Inject
  private TaskExecutorMapper taskExecutorMapper;
  @Inject
  private RStudioEnvironmentFacade environments;
  @Inject
  private RStudioProjectFacade servers;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private UserFacade userFacade;

  @BeforeEach
  @AfterEach
  public void clean() throws Exception {
    sql("DELETE FROM hopsworks_action_attempt", "DELETE FROM hopsworks_action", "DELETE FROM rstudio_project",
      "DELETE FROM rstudio_environment_build");
    // RUNS is static and outlives each test instance, so it must be reset here too.
    ActionTarget.RUNS.set(0);
  }

  /**
   * Each non-null argument adds one channel kind. The email list holds the same config twice, so
   * an email-only receiver carries two configs of a single kind.
   */
  private static Receiver receiver(String email, String slackChannel, String webhookUrl) {
    Receiver receiver = new Receiver();
    if (email != null) {
      EmailConfig config = new EmailConfig();
      config.setTo(email);
      receiver.setEmailConfigs(List.of(config, config));
    }
    if (slackChannel != null) {
      SlackConfig config = new SlackConfig();
      config.setChannel(slackChannel);
      receiver.setSlackConfigs(List.of(config));
    }
    if (webhookUrl != null) {
      WebhookConfig config = new WebhookConfig();
      config.setUrl(webhookUrl);
      receiver.setWebhookConfigs(List.of(config));
    }
    return receiver;
  }

  @Test
  public void aReceiverWithOneChannelKindPassesAndOneWithTwoKindsIsRejected() throws Exception {
    // Both validators accept that receiver, so repeating one kind is allowed.
    receiverValidator.validateOneConfig(receiver("ops@example.com", null, null));
    receiverValidator.validateStructure(receiver("ops@example.com", null, null));

    // Email plus Slack makes two kinds, which validateOneConfig refuses with ILLEGAL_ARGUMENT.
    AlertException e = assertThrows(AlertException.class,
      () -> receiverValidator.validateOneConfig(receiver("ops@example.com", "#alerts", null)));
    assertEquals(RESTCodes.AlertErrorCode.ILLEGAL_ARGUMENT, e.getErrorCode());
  }

  @Test
  public void aReceiverChannelLackingItsRequiredFieldsIsRejected() throws Exception {
    // A blank address and a webhook URL with an ftp scheme each fail validateStructure. A
    // PagerDuty config with only a service key passes.
    assertThrows(AlertException.class, () -> receiverValidator.validateStructure(receiver(" ", null, null)));
    assertThrows(AlertException.class,
      () -> receiverValidator.validateStructure(receiver(null, null, "ftp://hooks.example.com")));
    Receiver pagerduty = new Receiver();
    PagerdutyConfig config = new PagerdutyConfig();
    config.setServiceKey("key");
    pagerduty.setPagerdutyConfigs(List.of(config));
    receiverValidator.validateStructure(pagerduty);
  }

  @Test
  public void anInterceptedCallIsRecordedAsAnActionAndReRunUntilAnAttemptSucceeds() throws Exception {
    // With failing at 1, run 1 throws "run 1 failed" and run 2 returns. RUNS ends at 2, and the
    // single action row has attempt_limit 2, status SUCCEEDED and one attempt row per run.
    ActionTarget.failing = 1;
    assertEquals("HELLO", target.shout("hello"));

    assertEquals(2, ActionTarget.RUNS.get());
    assertEquals(1, count("SELECT COUNT(*) FROM hopsworks_action WHERE name = 'it_shout' AND attempt_limit = 2"
      + " AND status = 'SUCCEEDED'"));
    assertEquals(1, count("SELECT COUNT(*) FROM hopsworks_action_attempt WHERE message = "
      + "'Method threw an exception: run 1 failed'"));
    assertEquals(1, count("SELECT COUNT(*) FROM hopsworks_action_attempt WHERE message = "
      + "'Action was successfully finished'"));
  }

  @Test
  public void anActionFailsAfterItsAttemptLimitAndTheSameCallAgainIsANewAction() throws Exception {
    // With failing at 2, both allowed attempts throw and the caller gets the last exception. The
    // same call again starts a new action rather than reviving the failed one. Run 3 succeeds,
    // leaving one FAILED action, one SUCCEEDED action and three attempt rows.
    ActionTarget.failing = 2;
    IOException e = assertThrows(IOException.class, () -> target.shout("again"));
    assertEquals("run 2 failed", e.getMessage());
    assertEquals(1, count("SELECT COUNT(*) FROM hopsworks_action WHERE status = 'FAILED'"));

    assertEquals("AGAIN", target.shout("again"));
    assertEquals(3, ActionTarget.RUNS.get());
    assertEquals(1, count("SELECT COUNT(*) FROM hopsworks_action WHERE status = 'SUCCEEDED'"));
    assertEquals(3, count("SELECT COUNT(*) FROM hopsworks_action_attempt"));
  }

  @Test
  public void onlyAnnotationTasksHaveAnExecutor() {
    // The anonymous AbstractTask has no executor, so the mapper's IllegalArgumentException reaches
    // the caller wrapped in an EJBException.
    EJBException e = assertThrows(EJBException.class, () -> taskExecutorMapper.getTaskExecutor(new AbstractTask() {
    }));
    assertInstanceOf(IllegalArgumentException.class, e.getCause());
  }

  @Test
  public void anRStudioBuildRunsUntilItsResultIsFinalAndAServerIsFoundThroughItsFileSystemUser()
    throws Exception {
    Project demo = projectFacade.find(1);
    Users alice = userFacade.findByUsername("alice");
    // A build counts as running until it has a result. The first build is found as running until
    // SUCCESS is set and saved.
    RStudioEnvironmentBuild first = environments.create(demo, alice, "install.packages('x')", "b1", "first", "s1");
    assertEquals(first.getId(), environments.findRunningBuildInProject(demo).orElseThrow().getId());
    first.setResult(RStudioEnvironmentBuildResult.SUCCESS);
    environments.update(first);
    assertTrue(environments.findRunningBuildInProject(demo).isEmpty());
    // The newer build becomes the most recent one, and the project count covers both builds.
    RStudioEnvironmentBuild second = environments.create(demo, alice, "install.packages('y')", "b2", null, "s2");
    assertEquals(second.getId(), environments.findMostRecentBuildInProject(demo).orElseThrow().getId());
    assertEquals(2, environments.getAllInProject(demo, null, null, 1, 0).getCount());

    // count is used here to read one id value, the hdfs_users row of demo__alice.
    Integer hdfsUserId = (int) count("SELECT id FROM hdfs_users WHERE name = 'demo__alice'");
    // The server is saved with secret abc on port 8787. findByUser finds it by file system user
    // name, and getProjectPath joins base directory, project, user and secret.
    RStudioProject server = servers.saveServer(demo, "abc", 8787, hdfsUserId, "4242", new Date(), "rs", "pw");
    assertEquals("abc", servers.findByUser("demo__alice").getSecret());
    assertEquals("/srv/hops/rstudio/Projects/demo/demo__alice/abc",
      servers.getProjectPath(server, "demo", "demo__alice"));
    // remove needs the stored port: 8788 leaves the row and returns false, while 8787 deletes it.
    assertFalse(servers.remove("demo__alice", 8788));
    assertTrue(servers.remove("demo__alice", 8787));
    assertNull(servers.findByUser("demo__alice"));
  }
}
