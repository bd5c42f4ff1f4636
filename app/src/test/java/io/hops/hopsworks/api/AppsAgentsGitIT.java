package io.hops.hopsworks.api;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatusBuilder;
import io.hops.hopsworks.common.apps.AppMonitorDTO;
import io.hops.hopsworks.common.apps.AppsBuilder;
import io.hops.hopsworks.common.dao.git.GitOpExecutionFacade;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.dao.user.security.secrets.SecretsFacade;
import io.hops.hopsworks.common.git.BasicAuthSecrets;
import io.hops.hopsworks.common.git.CommandExecutor;
import io.hops.hopsworks.common.git.GitProviderSecretsMigration;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.user.AiProviderController;
import io.hops.hopsworks.common.user.AiProviderDTO;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.jobs.agent.KubeAgentJobExecutionController;
import io.hops.hopsworks.jobs.pythonapp.KubePythonAppExecutionController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.git.GitOpExecution;
import io.hops.hopsworks.persistence.entity.git.config.GitOpExecutionState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.user.AiProviderType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.SecretId;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.ejb.Timer;
import jakarta.inject.Inject;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Python apps, agent jobs, git commands and the git secrets migration, in the container; the test
 * plays the cluster by setting statuses in the Kubernetes stand-in. Seeded: the app "sales" (2101),
 * the agent job "reviewer" (2201), the GitHub repository "analytics" (2301), the migration date
 * 2025-06-01.
 */
public class AppsAgentsGitIT extends DeployedTest {

  @Inject
  private KubePythonAppExecutionController apps;
  @Inject
  private KubeAgentJobExecutionController agents;
  @Inject
  private AppsBuilder appsBuilder;
  @Inject
  private CommandExecutor git;
  @Inject
  private GitProviderSecretsMigration migration;
  @Inject
  private JobFacade jobFacade;
  @Inject
  private ExecutionFacade executionFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private DistributedFsService dfs;
  @Inject
  private KubeClientService kubeClientService;
  @Inject
  private AiProviderController aiProviders;
  @Inject
  private GitOpExecutionFacade gitOpExecutionFacade;
  @Inject
  private SecretsController secretsController;
  @Inject
  private SecretsFacade secretsFacade;

  @Test
  public void startingAnAppMakesItsDeploymentServiceAndEnvoyConfigAndStoppingRemovesThem() throws Exception {
    write(dfs, "/Projects/demo/Resources/sales.py", "import streamlit");
    Jobs job = jobFacade.find(2101);
    Execution execution = apps.startJob(job, "--region eu", alice());
    assertThrows(JobException.class, () -> apps.startJob(job, null, alice()), "one running execution at a time");

    Deployment deployment = await(() -> client().apps().deployments().inNamespace("demo").withName("pythonapp-sales")
      .get());
    Map<String, Container> containers = deployment.getSpec().getTemplate().getSpec().getContainers().stream()
      .collect(Collectors.toMap(Container::getName, c -> c));
    assertEquals(java.util.Set.of("pythonapp", "envoy", "hopsfsmount"), containers.keySet());
    Map<String, String> env = env(containers.get("pythonapp"));
    assertEquals("eu", env.get("REGION"));
    assertEquals("STREAMLIT", env.get("APP_KIND"));
    assertEquals("--region eu", env.get("APP_ARGS"));
    assertEquals("sales", env.get("HOPSWORKS_JOB_NAME"));
    assertEquals(String.valueOf(execution.getId()), deployment.getMetadata().getLabels().get("execution"));

    Service service = client().services().inNamespace("demo").withName("pythonapp-sales").get();
    assertEquals(List.of(8501, 9901), service.getSpec().getPorts().stream().map(p -> p.getPort()).toList());
    assertEquals(10000, service.getSpec().getPorts().get(0).getTargetPort().getIntVal());
    ConfigMap envoy = client().configMaps().inNamespace("demo").withName("pythonapp-sales-envoy").get();
    String yaml = envoy.getData().get("envoy.yaml");
    assertTrue(yaml.contains("name: monitored_1") && yaml.contains("prefix: \"/predict\""), yaml);
    assertTrue(yaml.contains("name: static_assets\n                stat_prefix: static_assets\n"
      + "                match:\n                  safe_regex:\n                    google_re2: {}\n"), yaml);
    assertNotNull(client().secrets().inNamespace("demo").withName("demo-alice-" + execution.getId() + "-jwt").get());

    apps.stopJob(job);
    assertEquals(JobState.KILLED, executionFacade.findById(execution.getId()).get().getState());
    assertNull(client().apps().deployments().inNamespace("demo").withName("pythonapp-sales").get());
    assertNull(client().configMaps().inNamespace("demo").withName("pythonapp-sales-envoy").get());
    assertNotNull(client().services().inNamespace("demo").withName("pythonapp-sales").get(), "kept until deleted");
    apps.deleteAllResources(job.getProject(), job);
    assertNull(client().services().inNamespace("demo").withName("pythonapp-sales").get());
  }

  @Test
  public void theAppListShowsEachAppWithItsLatestExecution() throws Exception {
    Jobs sales = jobFacade.find(2101);
    AppMonitorDTO list = appsBuilder.build(sales.getProject(), alice());
    assertEquals(list.getItems().size(), list.getCount().intValue());
    AppMonitorDTO dashboard = list.getItems().stream().filter(a -> a.getName().equals("dashboard")).findFirst()
      .orElseThrow();
    assertEquals("STOPPED", dashboard.getState());
    assertEquals("CUSTOM", dashboard.getAppKind());
    assertEquals(18501, dashboard.getAppPort());
    assertEquals("STREAMLIT", appsBuilder.buildApp(sales.getProject(), sales).getAppKind());
  }

  @Test
  public void anAppSyncsOnlyToAValidCommitWhenGitAutoRedeployIsOn() throws Exception {
    Jobs job = jobFacade.find(2101);
    JobException invalid = assertThrows(JobException.class, () -> apps.gitSync(job.getProject(), job, "abc123"),
      "7 hex digits at least");
    assertEquals(RESTCodes.JobErrorCode.GIT_COMMIT_NOT_VALID, invalid.getErrorCode());
    JobException notGit = assertThrows(JobException.class, () -> apps.gitSync(job.getProject(), job, "abc1234"));
    assertEquals(RESTCodes.JobErrorCode.GIT_SYNC_NOT_ENABLED, notGit.getErrorCode());
  }

  @Test
  public void anAgentRunIsAJobWithItsContextAndItsProviderKeyAsSecretEnv() throws Exception {
    Users alice = alice();
    AiProviderDTO provider = new AiProviderDTO();
    provider.setProviderType(AiProviderType.ANTHROPIC);
    provider.setName("claude-key");
    provider.setApiKey("sk-ant-1");
    aiProviders.createOrUpdate(alice, provider);
    try {
      Execution execution = agents.startJob(jobFacade.find(2201), "Check the row counts", alice);
      String name = "agent-demo-alice-" + execution.getId();
      Job job = await(() -> client().batch().v1().jobs().inNamespace("demo").withName(name).get());
      Container agent = job.getSpec().getTemplate().getSpec().getContainers().get(0);
      Map<String, String> env = env(agent);
      assertEquals("Check the row counts", env.get("AGENT_PROMPT"));
      assertEquals("5", env.get("AGENT_MAX_TURNS"));
      assertEquals("/context", env.get("AGENT_CONTEXT_PATH"));
      EnvVar key = agent.getEnv().stream().filter(e -> e.getName().equals("ANTHROPIC_API_KEY")).findFirst()
        .orElseThrow();
      assertNull(key.getValue());
      Secret secret = client().secrets().inNamespace("demo")
        .withName(key.getValueFrom().getSecretKeyRef().getName()).get();
      assertEquals("sk-ant-1", new String(Base64.getDecoder().decode(
        secret.getData().get(key.getValueFrom().getSecretKeyRef().getKey())), StandardCharsets.UTF_8));
      ConfigMap context = client().configMaps().inNamespace("demo").withName(name + "-context").get();
      assertTrue(context.getData().get("job-etl.json").contains("\"name\":\"etl\""));

      agents.stopJob(jobFacade.find(2201));
      assertNull(client().batch().v1().jobs().inNamespace("demo").withName(name).get());
      assertNull(client().secrets().inNamespace("demo").withName("demo-alice-" + execution.getId() + "-jwt").get());
    } finally {
      aiProviders.delete(alice, "claude-key");
    }
  }

  @Test
  public void aGitCloneIsASystemJobWithTheProxyAndCaOfItsProvider() throws Exception {
    Seed.setVariable("git_github_https_proxy", " http://proxy.corp:3128 ");
    Seed.setVariable("git_gitlab_https_proxy", "http://gitlab-proxy:3128");
    Seed.setVariable("git_custom_ca_configmap", "corp-ca");
    Seed.setVariable("git_custom_ca_configmap_key", "ca.pem");
    try {
      GitOpExecution execution = gitExecution();
      String name = "git-command-demo--alice-" + execution.getId();
      CompletableFuture<Void> run = CompletableFuture.runAsync(() -> {
        try {
          git.execute(execution, new BasicAuthSecrets("alice", "ghp-token", "github.com"));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      Job job = await(() -> client().batch().v1().jobs().inNamespace("demo").withName(name).get());
      Map<String, String> env = env(job.getSpec().getTemplate().getSpec().getContainers().get(0));
      assertEquals("http://proxy.corp:3128", env.get("GIT_HTTPS_PROXY"));
      assertFalse(env.containsKey("GIT_HTTP_PROXY"));
      assertEquals("/custom_ca/ca.pem", env.get("GIT_CUSTOM_CA_FILE"));
      assertEquals("clone", env.get("GIT_COMMAND"));
      assertEquals("GITHUB", env.get("GIT_PROVIDER"));
      assertEquals("ghp-token", env.get("GIT_TOKEN"));
      assertTrue(job.getSpec().getTemplate().getSpec().getVolumes().stream()
        .anyMatch(v -> v.getConfigMap() != null && "corp-ca".equals(v.getConfigMap().getName())));

      job.setStatus(new JobStatusBuilder().withSucceeded(1).build());
      client().batch().v1().jobs().inNamespace("demo").resource(job).updateStatus();
      run.get(60, TimeUnit.SECONDS);
      await(() -> client().batch().v1().jobs().inNamespace("demo").withName(name).get() == null ? Boolean.TRUE : null);
      assertEquals(GitOpExecutionState.RUNNING, gitOpExecutionFacade.find(execution.getId()).getState());
    } finally {
      for (String key : List.of("git_github_https_proxy", "git_gitlab_https_proxy", "git_custom_ca_configmap",
        "git_custom_ca_configmap_key")) {
        Seed.setVariable(key, null);
      }
    }
  }

  @Test
  public void aCancelledGitCommandIsRecordedOnceAndNotCancelledAgain() throws Exception {
    GitOpExecution execution = gitExecution();
    git.cancelGitExecution(execution, "by alice");
    GitOpExecution cancelled = gitOpExecutionFacade.find(execution.getId());
    assertEquals(GitOpExecutionState.CANCELLED, cancelled.getState());
    git.cancelGitExecution(cancelled, "again");
    assertEquals("by alice", gitOpExecutionFacade.find(execution.getId()).getCommandResultMessage());
  }

  @Test
  public void theMigrationDecodesOnlySecretsSavedBeforeItsDateAndRunsOnce() throws Exception {
    sql("DELETE FROM one_time_migrations WHERE name LIKE 'git_provider_secrets_url_decode:%'");
    Users alice = alice();
    Map<String, String> saved = Map.of("github_token_old", "p%40ss%21", "gitlab_username_plain", "bob",
      "github_token_new", "n%40w", "github_token_odd", "x~y%40z");
    for (Map.Entry<String, String> secret : saved.entrySet()) {
      secretsController.addOrUpdate(alice, secret.getKey(), secret.getValue(), VisibilityType.PRIVATE, null);
    }
    sql("UPDATE secrets SET added_on = '2025-01-01 00:00:00' WHERE uid = 10001 AND secret_name IN "
      + "('github_token_old', 'gitlab_username_plain', 'github_token_odd')",
      "UPDATE secrets SET added_on = '2025-12-01 00:00:00' WHERE uid = 10001 AND secret_name = 'github_token_new'");
    try {
      AtomicInteger cancels = new AtomicInteger();
      Timer timer = (Timer) Proxy.newProxyInstance(Timer.class.getClassLoader(), new Class<?>[]{Timer.class},
        (proxy, method, args) -> {
          if (method.getName().equals("cancel")) {
            cancels.incrementAndGet();
          }
          return null;
        });
      migration.migrate(timer);
      assertEquals("p@ss!", value(alice, "github_token_old"));
      assertEquals("bob", value(alice, "gitlab_username_plain"));
      assertEquals("n%40w", value(alice, "github_token_new"));
      assertEquals("x~y%40z", value(alice, "github_token_odd"), "~ would not encode back the same");
      assertEquals(1, cancels.get());

      secretsController.addOrUpdate(alice, "github_token_old", "x%40y", VisibilityType.PRIVATE, null);
      sql("UPDATE secrets SET added_on = '2025-01-01 00:00:00' WHERE uid = 10001 AND secret_name = 'github_token_old'");
      migration.migrate(timer);
      assertEquals("x%40y", value(alice, "github_token_old"), "done once");
      assertEquals(2, cancels.get());
    } finally {
      for (String name : saved.keySet()) {
        secretsController.delete(alice, name);
      }
    }
  }

  private String value(Users user, String name) throws Exception {
    return secretsController.decryptSecret(secretsFacade.find(new SecretId(user.getUid(), name)));
  }

  private GitOpExecution gitExecution() throws Exception {
    sql("INSERT INTO git_executions (repository, uid, state, execution_start, command_config) VALUES (2301, 10001, "
      + "'RUNNING', " + System.currentTimeMillis() + ", '{\"commandType\":\"CLONE\",\"url\":"
      + "\"https://github.com/demo/analytics.git\",\"branch\":\"main\",\"path\":\"/Projects/demo/Jupyter\"}')");
    return gitOpExecutionFacade.findAll().stream().max((a, b) -> Integer.compare(a.getId(), b.getId()))
      .orElseThrow();
  }

  private Users alice() {
    return userFacade.findByUsername("alice");
  }

  private io.fabric8.kubernetes.client.KubernetesClient client() {
    return kubeClientService.getClient();
  }

  private static Map<String, String> env(Container container) {
    return container.getEnv().stream().filter(e -> e.getValue() != null)
      .collect(Collectors.toMap(EnvVar::getName, EnvVar::getValue, (a, b) -> b));
  }
}
