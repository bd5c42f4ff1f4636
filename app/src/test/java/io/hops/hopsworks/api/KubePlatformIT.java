/*
 * Integration tests that run the Kubernetes platform beans inside the deployed container: queue
 * lookup and Kueue local-queue creation, priority classes, deployment monitoring, the serving API
 * key reaper, multi-region operation replay and reaping, and backup triggering and listing. Each
 * test first puts Kubernetes objects in place through the fabric8 client from KubeClientService
 * and database rows through SQL strings passed to sql. It then calls a bean directly and checks
 * the cluster, the database or the returned DTO. demo() runs before each test to load project 1
 * and recreate the cq-team ClusterQueue with its status. settings() clears the feature variables
 * afterwards so a flag turned on in one test never reaches the next.
 */
package io.hops.hopsworks.api;

import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.EventBuilder;
import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.CronJobBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.base.ResourceDefinitionContext;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.backup.BackupController;
import io.hops.hopsworks.common.backup.BackupDTO;
import io.hops.hopsworks.common.backup.BackupTarget;
import io.hops.hopsworks.common.backup.BackupTriggerResponseDTO;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.kube.monitoring.KubeDeploymentDTO;
import io.hops.hopsworks.common.kube.monitoring.KubeMonitorDTO;
import io.hops.hopsworks.common.kube.monitoring.KubeMonitoringBuilder;
import io.hops.hopsworks.common.kube.projectresource.KubeProjectPriorityClasses;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueProjectQueuesBase;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueQueueUtilization;
import io.hops.hopsworks.common.kube.resource.KubeResourceControllerI;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.replication.ReplicatedOperations;
import io.hops.hopsworks.kube.replication.ReplicatedOperationsApplier;
import io.hops.hopsworks.kube.replication.ReplicatedOperationsReaper;
import io.hops.hopsworks.kube.security.KubeApiKeyReaper;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.kube.dto.KubePriorityClass;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeQueueBase;
import io.hops.hopsworks.persistence.entity.kube.operations.ReplicatedOperation;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Kubernetes platform beans no file here calls (queues, monitoring, API key reaper, replication,
 * backup), in the container, on Kubernetes objects the test puts in the stand-in and seeded rows.
 */
public class KubePlatformIT extends DeployedTest {

  /**
   * Kueue and Velero objects are reached only through the generic client, so each needs a
   * ResourceDefinitionContext; the final flag marks ClusterQueue as cluster-scoped, which is why
   * create() is given a null namespace for it.
   */
  private static final ResourceDefinitionContext CLUSTER_QUEUES = crd("kueue.x-k8s.io", "v1beta1", "ClusterQueue",
    "clusterqueues", false);
  private static final ResourceDefinitionContext LOCAL_QUEUES = crd("kueue.x-k8s.io", "v1beta1", "LocalQueue",
    "localqueues", true);
  private static final ResourceDefinitionContext WORKLOADS = crd("kueue.x-k8s.io", "v1beta1", "Workload",
    "workloads", true);
  /**
   * Velero objects are created in the "velero" namespace, the value the backup test gives the
   * velero_namespace variable.
   */
  private static final ResourceDefinitionContext VELERO_SCHEDULES = crd("velero.io", "v1", "Schedule", "schedules",
    true);
  private static final ResourceDefinitionContext VELERO_LOCATIONS = crd("velero.io", "v1", "BackupStorageLocation",
    "backupstoragelocations", true);
  private static final ResourceDefinitionContext VELERO_BACKUPS = crd("velero.io", "v1", "Backup", "backups", true);

  @Inject
  private KubeResourceControllerI resources;
  @Inject
  private KubeSchedulingUtils scheduling;
  @Inject
  private KubeMonitoringBuilder monitoring;
  @Inject
  private KubeApiKeyReaper apiKeyReaper;
  @Inject
  private ReplicatedOperations replicatedOperations;
  @Inject
  private ReplicatedOperationsApplier applier;
  @Inject
  private ReplicatedOperationsReaper operationsReaper;
  @Inject
  private BackupController backups;
  @Inject
  private KubeClientService kubeClientService;
  @Inject
  private ProjectFacade projectFacade;

  /**
   * Assigned anew by demo() before each test; the helper methods read it, so they work only while
   * a test is running.
   */
  private KubernetesClient k8s;
  /**
   * Project with id 1; tests pass it to the beans and put its Kubernetes objects in the namespace
   * "demo".
   */
  private Project demo;

  @BeforeEach
  public void demo() {
    k8s = kubeClientService.getClient();
    demo = projectFacade.find(1);
    // create() deletes and recreates the queue, so every test starts from the same ClusterQueue: a
    // nominal quota of 8 CPU and 16Gi memory, with a status reporting 3 CPU and 4Gi in use, which
    // the utilisation test reads back.
    create(CLUSTER_QUEUES, null, "{'metadata':{'name':'cq-team'},'spec':{'resourceGroups':[{'coveredResources':"
      + "['cpu','memory'],'flavors':[{'name':'standard','resources':[{'name':'cpu','nominalQuota':'8'},"
      + "{'name':'memory','nominalQuota':'16Gi'}]}]}]},'status':{'flavorsUsage':[{'name':'standard','resources':"
      + "[{'name':'cpu','total':'3'},{'name':'memory','total':'4Gi'}]}]}}");
  }

  @AfterEach
  public void settings() throws Exception {
    // Each variable a test may turn on is reset to null after every test, whether or not that test
    // set it, so the order of tests does not matter.
    for (String setting : List.of("kueue_installed", "kube_kserve_installed", "multi_region_enabled",
      "multi_region_primary", "velero_namespace")) {
      Seed.setVariable(setting, null);
    }
  }

  // --- queues ---

  @Test
  public void aProjectsQueuesAndTheirUtilisationComeFromTheKueueObjects() throws Exception {
    // The local queue "team" points at cq-team, so the bean can resolve its cluster queue from the
    // object created before the test.
    create(LOCAL_QUEUES, "demo", "{'metadata':{'name':'team'},'spec':{'clusterQueue':'cq-team'}}");
    KueueProjectQueuesBase queues = resources.getProjectQueues(demo);
    KubeQueueBase team = queues.getAllowed().stream().filter(q -> q.getLocalQueue().equals("team")).findFirst()
      .orElseThrow();
    assertEquals("cq-team", team.getClusterQueue());
    // Utilisation is matched by local-queue name because the project's list may hold other queues
    // too.
    KueueQueueUtilization utilisation = resources.getProjectQueuesUtilization(demo).stream()
      .filter(u -> u.getBase().getLocalQueue().equals("team")).findFirst().orElseThrow();
    // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 8 and
    // 8.0 would not be equal.
    assertEquals(0, new BigDecimal(8).compareTo(utilisation.getCpu().getNominal()));
    assertEquals(0, new BigDecimal(3).compareTo(utilisation.getCpu().getUsed()));
    // Memory is counted in bytes: 4Gi is 4 × 2^30, written as 4L << 30 = 4294967296; the shift is
    // done on a long because in int 4 << 30 overflows to 0.
    assertEquals(0, new BigDecimal(4L << 30).compareTo(utilisation.getMemory().getUsed()));
  }

  @Test
  public void aLocalQueueOfAMissingClusterQueueFailsTheWholeQueueList() {
    create(LOCAL_QUEUES, "demo", "{'metadata':{'name':'orphan'},'spec':{'clusterQueue':'no-such-queue'}}");
    // The finally block deletes the orphan queue, since while it exists the whole queue list fails
    // and later tests would fail too.
    try {
      assertThrows(KubeException.class, () -> resources.getProjectQueues(demo));
    } finally {
      k8s.genericKubernetesResources(LOCAL_QUEUES).inNamespace("demo").withName("orphan").delete();
    }
  }

  @Test
  public void theProjectsDefaultLocalQueueIsCreatedOnFirstUseAndLabelsTheWorkload() throws Exception {
    // Kueue is turned on for this test only; settings() turns it off again afterwards.
    Seed.setVariable("kueue_installed", "true");
    // Removing the default LocalQueue first makes the call below its first use, so the bean has to
    // create it.
    k8s.genericKubernetesResources(LOCAL_QUEUES).inNamespace("demo").withName("default").delete();
    KubeSchedulingConfig config = new KubeSchedulingConfig();
    config.setKubeQueue(new KubeQueueBase("cq-team", "default"));
    Map<String, String> labels = new HashMap<>();
    scheduling.setKueueLocalQueue("demo", labels, config);
    // The test waits until the new queue can be read before checking its cluster queue.
    awaitTrue(() -> k8s.genericKubernetesResources(LOCAL_QUEUES).inNamespace("demo").withName("default").get() != null);
    assertEquals("cq-team", k8s.genericKubernetesResources(LOCAL_QUEUES).inNamespace("demo").withName("default").get()
      .get("spec", "clusterQueue"));
    // The label must already be set by the very call that created the queue, not only by later
    // calls.
    assertEquals("default", labels.get("kueue.x-k8s.io/queue-name"), "the first workload too");

    // The second call finds the queue present and must still fill in the label on an emptied map.
    labels.clear();
    scheduling.setKueueLocalQueue("demo", labels, config);
    assertEquals("default", labels.get("kueue.x-k8s.io/queue-name"));
  }

  @Test
  public void anUnknownClusterQueueOrAMissingNonDefaultLocalQueueIsAnError() throws Exception {
    Seed.setVariable("kueue_installed", "true");
    KubeSchedulingConfig config = new KubeSchedulingConfig();
    config.setKubeQueue(new KubeQueueBase("no-such-queue", "default"));
    // A cluster queue that does not exist is expected to fail with ERROR_FETCHING_QUEUE.
    KubeException unknown = assertThrows(KubeException.class,
      () -> scheduling.setKueueLocalQueue("demo", new HashMap<>(), config));
    assertEquals(RESTCodes.KubeErrorCode.ERROR_FETCHING_QUEUE, unknown.getErrorCode());
    // Only the queue named "default" is created on demand; asking for a missing queue under any
    // other name must fail, and the check below confirms nothing was created.
    config.setKubeQueue(new KubeQueueBase("cq-team", "not-the-default"));
    assertThrows(KubeException.class, () -> scheduling.setKueueLocalQueue("demo", new HashMap<>(), config));
    assertNull(k8s.genericKubernetesResources(LOCAL_QUEUES).inNamespace("demo").withName("not-the-default").get());
  }

  @Test
  public void aProjectWithoutPriorityClassesOfItsOwnGetsTheDefaultsAndAnUnknownClassIsRefused() throws Exception {
    // The cluster-wide classes are high and low, while the project defaults allow only low and use
    // it as the base.
    resources.setHopsworksPriorityClasses(List.of(new KubePriorityClass("high"), new KubePriorityClass("low")));
    KubeProjectPriorityClasses defaults = new KubeProjectPriorityClasses();
    defaults.setAllowed(List.of(new KubePriorityClass("low")));
    defaults.setBase(new KubePriorityClass("low"));
    resources.setDefaultProjectPriorityClasses(defaults);
    // An empty allowed list leaves the project with no classes of its own, so the getter is
    // expected to fall back to the defaults' base, "low".
    KubeProjectPriorityClasses none = new KubeProjectPriorityClasses();
    none.setAllowed(List.of());
    resources.setProjectPriorityClasses(demo, none);
    assertEquals("low", resources.getProjectPriorityClasses(demo).getBase().getName());

    // "urgent" is not among the cluster-wide classes set above, so saving it must be refused.
    KubeProjectPriorityClasses unknown = new KubeProjectPriorityClasses();
    unknown.setAllowed(List.of(new KubePriorityClass("urgent")));
    assertThrows(KubeException.class, () -> resources.setProjectPriorityClasses(demo, unknown));
  }

  // --- monitoring ---

  @Test
  public void theMonitorOfADeploymentReportsItsPodsConditionsAndEvents() {
    // Built in memory and handed to the bean as is: 2 desired, 1 ready and 2 updated replicas,
    // plus a Progressing condition whose transition comes five minutes after the Available one, so
    // picking the latest condition yields Progressing.
    Deployment deployment = new DeploymentBuilder().withNewMetadata().withName("dash").withNamespace("demo")
      .endMetadata().withNewSpec().withReplicas(2).endSpec().withNewStatus().withReplicas(2).withReadyReplicas(1)
      .withUpdatedReplicas(2).addNewCondition().withType("Progressing").withStatus("True")
      .withLastTransitionTime("2025-01-01T10:05:00Z").endCondition().addNewCondition().withType("Available")
      .withStatus("False").withLastTransitionTime("2025-01-01T10:00:00Z").endCondition().endStatus().build();
    // Events are created out of time order (e2 before e1), so the check below shows the bean
    // ordering them by timestamp, oldest first.
    event("dash-e2", "Deployment", "dash", "Scaled", "2025-01-01T10:02:00Z");
    event("dash-e1", "Deployment", "dash", "ScalingReplicaSet", "2025-01-01T10:01:00Z");
    // This event is about the pod, not the deployment, and must appear only in the pod's event
    // list.
    event("dash-1-e", "Pod", "dash-1", "Pulled", "2025-01-01T10:02:30Z");

    KubeDeploymentDTO dto = monitoring.buildDeployment(deployment, List.of(pod("dash-1", "u-dash-1")));
    assertEquals(2, dto.getDesiredReplicas());
    assertEquals(1, dto.getReadyReplicas());
    // The status leaves unavailable replicas unset, and the test expects 0 rather than desired
    // minus ready (2 − 1 = 1).
    assertEquals(0, dto.getUnavailableReplicas());
    assertEquals("Progressing", dto.getLastCondition().getType());
    assertEquals(List.of("ScalingReplicaSet", "Scaled"),
      dto.getEvents().getItems().stream().map(e -> e.getReason()).toList());
    assertEquals(1L, dto.getPods().getCount());
    // In pod() the Ready condition's transition comes three minutes after PodScheduled, so Ready
    // is the pod's last condition.
    assertEquals("Ready", dto.getPods().getItems().get(0).getLastCondition().getType());
    assertTrue(dto.getPods().getItems().get(0).getReady());
    assertEquals("Pulled", dto.getPods().getItems().get(0).getEvents().getItems().get(0).getReason());
  }

  @Test
  public void theWorkloadIsTheOneOwnedByTheFirstPodAndOnlyWhenKueueIsOnAndTheMonitorExpanded() throws Exception {
    Deployment deployment = new DeploymentBuilder().withNewMetadata().withName("wl").withNamespace("demo")
      .endMetadata().withNewSpec().withReplicas(1).endSpec().withNewStatus().endStatus().build();
    Pod pod = pod("wl-1", "u-wl-1");
    // This Workload is owned by the pod through uid u-wl-1; the next one is owned by another pod
    // and must not be chosen.
    create(WORKLOADS, "demo", "{'metadata':{'name':'pod-wl-1','ownerReferences':[{'apiVersion':'v1','kind':'Pod',"
      + "'name':'wl-1','uid':'u-wl-1','controller':true}]},'status':{'conditions':[{'type':'Admitted',"
      + "'status':'True','reason':'Admitted','message':'','lastTransitionTime':'2025-01-01T10:00:00Z'}]}}");
    create(WORKLOADS, "demo", "{'metadata':{'name':'pod-other','ownerReferences':[{'apiVersion':'v1','kind':'Pod',"
      + "'name':'other','uid':'u-other','controller':true}]}}");
    // A request named KUBE_MONITOR is what asks for the expanded monitor.
    ResourceRequest expanded = new ResourceRequest(ResourceRequest.Name.KUBE_MONITOR);

    // Without a request the monitor is not expanded, so even the deployment is left out.
    assertNull(monitoring.buildDeploymentMonitor(null, demo, deployment, List.of(pod)).getDeployment());
    // Expanded, but with kueue_installed still unset, no workload is returned.
    assertNull(monitoring.buildDeploymentMonitor(expanded, demo, deployment, List.of(pod)).getWorkload());
    Seed.setVariable("kueue_installed", "true");
    KubeMonitorDTO monitor = monitoring.buildDeploymentMonitor(expanded, demo, deployment, List.of(pod));
    assertEquals("wl", monitor.getDeployment().getName());
    assertEquals("pod-wl-1", monitor.getWorkload().getName());
    assertEquals("Admitted", monitor.getWorkload().getLastCondition().getType());
  }

  // --- API key reaper ---

  @Test
  public void theReaperDeletesAStaleKeyWhoseWorkloadIsGoneAndKeepsTheOthers() throws Exception {
    // Turns on the serving layer; the next test leaves it off to show that the reaper then deletes
    // nothing.
    Seed.setVariable("kube_kserve_installed", "true");
    // Removes earlier keys with this name prefix, then inserts two keys created two hours ago and
    // one created now; the test expects only reap-stale to be deleted.
    sql("DELETE FROM api_key WHERE name LIKE 'transient-serving-job-%'",
      apiKey("reap-stale", "transient-serving-job-999999", 2),
      apiKey("reap-running", "transient-serving-job-1", 2),
      apiKey("reap-fresh", "transient-serving-job-999998", 0));
    // Called directly with null as its argument, so the reaper runs once within the test.
    apiKeyReaper.onTimeout(null);
    assertEquals(0, count("SELECT COUNT(*) FROM api_key WHERE prefix = 'reap-stale'"));
    // The key for job 1 and the key just created must both survive the same run.
    assertEquals(2, count("SELECT COUNT(*) FROM api_key WHERE prefix IN ('reap-running', 'reap-fresh')"));
  }

  @Test
  public void withoutTheServingLayerTheReaperLeavesEveryKey() throws Exception {
    sql("DELETE FROM api_key WHERE name LIKE 'transient-serving-job-%'",
      apiKey("reap-stale", "transient-serving-job-999999", 2));
    apiKeyReaper.onTimeout(null);
    assertEquals(1, count("SELECT COUNT(*) FROM api_key WHERE prefix = 'reap-stale'"));
  }

  // --- replication ---

  @Test
  public void anOperationRecordedInThePrimaryRegionIsReplayedInTheSecondary() throws Exception {
    // The table is emptied so the counts below see only this test's rows.
    sql("DELETE FROM replicated_kube_operation");
    Seed.setVariable("multi_region_enabled", "true");
    // Saved while multi_region_primary is unset; the test expects one row with status New.
    replicatedOperations.saveReplicatedOperation("demo", ReplicatedOperation.Kind.ConfigMap,
      ReplicatedOperation.Verb.CreateOrReplace, new ConfigMapBuilder().withNewMetadata().withName("replicated")
        .endMetadata().addToData("region", "primary").build());
    assertEquals(1, count("SELECT COUNT(*) FROM replicated_kube_operation WHERE status = 'New'"));
    // In this state apply must not create the ConfigMap.
    applier.apply();
    assertNull(k8s.configMaps().inNamespace("demo").withName("replicated").get());

    // Marking this region as not primary makes the next apply replay the stored operation and then
    // remove its row.
    Seed.setVariable("multi_region_primary", "false");
    applier.apply();
    assertEquals("primary", k8s.configMaps().inNamespace("demo").withName("replicated").get().getData().get("region"));
    assertEquals(0, count("SELECT COUNT(*) FROM replicated_kube_operation"));
  }

  @Test
  public void aFailingLowOperationIsMarkedFailedWhileAFailingHighOneStopsTheBatch() throws Exception {
    sql("DELETE FROM replicated_kube_operation");
    // "taken" is made to exist so a Create of it fails, and "after" is removed so that its
    // creation can be seen.
    k8s.configMaps().inNamespace("demo").resource(new ConfigMapBuilder().withNewMetadata().withName("taken")
      .endMetadata().build()).createOr(c -> c.update());
    k8s.configMaps().inNamespace("demo").withName("after").delete();
    Seed.setVariable("multi_region_enabled", "true");
    Seed.setVariable("multi_region_primary", "false");
    // Operation 1 is a Low Create that fails, operation 2 a High CreateOrReplace; the test expects
    // 1 marked Failed, 2 applied and its row removed.
    sql(operation(1, "Create", "taken", "Low"), operation(2, "CreateOrReplace", "after", "High"));
    applier.apply();
    assertEquals(1, count("SELECT COUNT(*) FROM replicated_kube_operation WHERE id = 1 AND status = 'Failed'"));
    assertEquals(0, count("SELECT COUNT(*) FROM replicated_kube_operation WHERE id = 2"));
    assertNotNull(k8s.configMaps().inNamespace("demo").withName("after").get());

    k8s.configMaps().inNamespace("demo").withName("after").delete();
    // This time the failing Create is High: apply must throw, both rows must stay New, and
    // operation 4 must not run, so "after" stays absent.
    sql(operation(3, "Create", "taken", "High"), operation(4, "CreateOrReplace", "after", "High"));
    assertThrows(EJBException.class, () -> applier.apply());
    // The container wraps the failure in an EJBException; the rows are checked after the throw.
    assertEquals(2, count("SELECT COUNT(*) FROM replicated_kube_operation WHERE id IN (3, 4) AND status = 'New'"));
    assertNull(k8s.configMaps().inNamespace("demo").withName("after").get());
  }

  @Test
  public void theReaperOfThePrimaryRegionDeletesOperationsOlderThanTheRetention() throws Exception {
    // Row 1 is inserted and aged two days by the UPDATE before row 2 is inserted, so only row 1 is
    // old; the test expects the retention to lie between zero and two days.
    sql("DELETE FROM replicated_kube_operation", operation(1, "Create", "old", "High"),
      "UPDATE replicated_kube_operation SET created_at = NOW() - INTERVAL 2 DAY",
      operation(2, "Create", "new", "High"));
    Seed.setVariable("multi_region_enabled", "true");
    operationsReaper.reap();
    assertEquals(0, count("SELECT COUNT(*) FROM replicated_kube_operation WHERE id = 1"));
    assertEquals(1, count("SELECT COUNT(*) FROM replicated_kube_operation WHERE id = 2"));
  }

  // --- backup ---

  @Test
  public void aBackupCreatesJobsFromTheCronJobsAndAVeleroBackupThenReportsThem() throws Exception {
    // The backup bean looks for Velero objects in this namespace.
    Seed.setVariable("velero_namespace", "velero");
    // Two CronJobs in namespace default, both running image backup:1; the trigger is expected to
    // create a Job from each, keeping the template's image.
    for (String cronJob : List.of("create-rondb-backup", "opensearch-snapshot-default")) {
      k8s.batch().v1().cronjobs().inNamespace("default").resource(new CronJobBuilder().withNewMetadata()
        .withName(cronJob).endMetadata().withNewSpec().withSchedule("0 3 * * *").withSuspend(false)
        .withNewJobTemplate().withNewSpec().withNewTemplate().withNewSpec().addNewContainer().withName("backup")
        .withImage("backup:1").endContainer().withRestartPolicy("Never").endSpec().endTemplate().endSpec()
        .endJobTemplate().endSpec().build()).createOr(c -> c.update());
    }
    // The location's bucket and prefix appear in the backup location checked at the end.
    create(VELERO_LOCATIONS, "velero", "{'metadata':{'name':'default'},'spec':{'provider':'aws',"
      + "'objectStorage':{'bucket':'backups','prefix':'hopsworks'}}}");
    // Each schedule carries a ttl of 720h0m0s, which the Velero backup created from it must copy.
    for (String schedule : List.of("main-backup", "users-backup")) {
      create(VELERO_SCHEDULES, "velero", "{'metadata':{'name':'" + schedule + "'},'spec':{'schedule':'0 4 * * *',"
        + "'template':{'metadata':{'labels':{'tier':'" + schedule + "'}},'ttl':'720h0m0s'}}}");
    }
    // Manual Jobs left by earlier runs would make the trigger refuse, so they are deleted and the
    // test waits for the list to be empty.
    k8s.batch().v1().jobs().inNamespace("default").withLabel("hopsworks.ai/trigger", "manual").delete();
    awaitTrue(() -> k8s.batch().v1().jobs().inNamespace("default").withLabel("hopsworks.ai/trigger", "manual")
      .list().getItems().isEmpty());

    // The response must list no errors and gives the names of the created Jobs and Velero backups.
    BackupTriggerResponseDTO triggered = backups.triggerBackup(BackupTarget.MAIN, null);
    assertTrue(triggered.getErrors().isEmpty(), triggered.getErrors().toString());
    assertEquals("backup:1", k8s.batch().v1().jobs().inNamespace("default").withName(triggered.getRonDBBackupId())
      .get().getSpec().getTemplate().getSpec().getContainers().get(0).getImage());
    assertNotNull(k8s.batch().v1().jobs().inNamespace("default").withName(triggered.getOpensearchBackupId()).get());
    // The first Kubernetes backup id is the one made from main-backup, as its schedule-name label
    // confirms.
    String mainBackup = triggered.getKubernetesBackupIds().get(0);
    GenericKubernetesResource velero = k8s.genericKubernetesResources(VELERO_BACKUPS).inNamespace("velero")
      .withName(mainBackup).get();
    assertEquals("main-backup", velero.getMetadata().getLabels().get("velero.io/schedule-name"));
    assertEquals("720h0m0s", velero.get("spec", "ttl"));

    // the manual Jobs still run: a second trigger is refused
    EJBException busy = assertThrows(EJBException.class, () -> backups.triggerBackup(BackupTarget.MAIN, null));
    // The container wraps the bean's IllegalStateException in an EJBException, so the cause is
    // what is checked.
    assertInstanceOf(IllegalStateException.class, busy.getCause());

    // A Completed phase and a start time are written into the backup before listing.
    velero.setAdditionalProperty("status", Map.of("phase", "Completed", "startTimestamp", "2025-01-01T04:00:00Z"));
    k8s.genericKubernetesResources(VELERO_BACKUPS).inNamespace("velero").resource(velero).update();
    BackupDTO listed = backups.getBackups(10);
    assertTrue(listed.getRonDB().isEnabled());
    assertEquals("0 3 * * *", listed.getRonDB().getSchedule());
    assertTrue(listed.getKubernetes().isEnabled());
    // The expected location joins the storage location's bucket and prefix with "backups/" and the
    // backup name.
    assertEquals("s3://backups/hopsworks/backups/" + mainBackup, listed.getKubernetes().getBackups().stream()
      .filter(b -> b.getId().equals(mainBackup)).findFirst().orElseThrow().getLocation());
  }

  /**
   * Builds the context the generic client needs for a custom resource; namespaced decides whether
   * calls on it take a namespace.
   */
  private static ResourceDefinitionContext crd(String group, String version, String kind, String plural,
    boolean namespaced) {
    return new ResourceDefinitionContext.Builder().withGroup(group).withVersion(version).withKind(kind)
      .withPlural(plural).withNamespaced(namespaced).build();
  }

  /**
   * Every single quote becomes a double quote, so the JSON written in these strings cannot hold an
   * apostrophe inside a value.
   */
  private static String json(String singleQuoted) {
    return singleQuoted.replace('\'', '"');
  }

  /** Creates or replaces the object, then writes its status, as the operator would. */
  private void create(ResourceDefinitionContext context, String namespace, String singleQuoted) {
    // The JSON strings carry no apiVersion or kind; both are set here from the context.
    GenericKubernetesResource resource = Serialization.unmarshal(json(singleQuoted), GenericKubernetesResource.class);
    resource.setApiVersion(context.getGroup() + "/" + context.getVersion());
    resource.setKind(context.getKind());
    // Status is taken aside before creating, because create does not store it; it is written
    // afterwards through the status subresource.
    Object status = resource.getAdditionalProperties().get("status");
    var resources = namespace == null ? k8s.genericKubernetesResources(context)
      : k8s.genericKubernetesResources(context).inNamespace(namespace);
    // Deleting by name first turns create into a replace, so an object left by an earlier test
    // does not make create fail with a conflict.
    resources.withName(resource.getMetadata().getName()).delete();
    GenericKubernetesResource created = resources.resource(resource).create();
    // Objects whose JSON has no status, such as the LocalQueues, skip the status write.
    if (status != null) {
      created.setAdditionalProperty("status", status);
      resources.resource(created).updateStatus();
    }
  }

  /**
   * A running pod in namespace demo with one ready container; its uid is what a Workload's owner
   * reference is matched against.
   */
  private static Pod pod(String name, String uid) {
    return new PodBuilder().withNewMetadata().withName(name).withNamespace("demo").withUid(uid).endMetadata().withNewStatus().withPhase("Running").addNewContainerStatus().withName("app").withReady(true)
      .endContainerStatus().addNewCondition().withType("PodScheduled").withStatus("True")
      .withLastTransitionTime("2025-01-01T10:00:00Z").endCondition().addNewCondition().withType("Ready")
      .withStatus("True").withLastTransitionTime("2025-01-01T10:03:00Z").endCondition().endStatus().build();
  }

  /**
   * createOr with update lets an event of the same name be written again by a later run.
   */
  private void event(String name, String kind, String about, String reason, String time) {
    k8s.v1().events().inNamespace("demo").resource(new EventBuilder().withNewMetadata().withName(name).endMetadata()
      .withNewInvolvedObject().withKind(kind).withName(about).withNamespace("demo").endInvolvedObject()
      .withReason(reason).withType("Normal").withLastTimestamp(time).build()).createOr(e -> e.update());
  }

  /**
   * Builds an insert for a reserved key created hoursAgo hours before now, with secret and salt
   * both "s"; the prefix is what the tests count by.
   */
  private static String apiKey(String prefix, String name, int hoursAgo) {
    return "INSERT INTO api_key (prefix, secret, salt, created, name, user_id, reserved) VALUES ('" + prefix
      + "', 's', 's', NOW() - INTERVAL " + hoursAgo + " HOUR, '" + name + "', 10001, 1)";
  }

  /**
   * Builds a New operation with the given id on a ConfigMap in demo, whose resource column holds
   * JSON naming only the ConfigMap.
   */
  private static String operation(int id, String verb, String configMap, String criticality) {
    return "INSERT INTO replicated_kube_operation (id, created_at, namespace, kind, verb, criticality, status, "
      + "resource) VALUES (" + id + ", NOW(), 'demo', 'ConfigMap', '" + verb + "', '" + criticality + "', 'New', "
      + "'{\"apiVersion\":\"v1\",\"kind\":\"ConfigMap\",\"metadata\":{\"name\":\"" + configMap + "\"}}')";
  }
}
