/*
 * Tests sharing the demo feature store with a second project. Sharing adds a share row, an ACL on
 * the store's warehouse directory, an operation-log entry and database grants; unsharing removes
 * each of them again. The tests check each effect through SQL counts, through checkAccess run as a
 * project user, and through SHOW GRANTS. Importing the default materialised feature groups depends
 * on the default_featurestore_project_name variable. Feature monitoring results are checked by
 * building DTOs around seeded configurations and matching the validator's message. The connection
 * check runs while a background thread plays the cluster for its Job. nothingShared resets shares,
 * directory permissions and variables before each test.
 */
package io.hops.hopsworks.api;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodStatusBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatusBuilder;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featuremonitoring.result.FeatureMonitoringResultDTO;
import io.hops.hopsworks.common.featurestore.featuremonitoring.result.FeatureMonitoringResultInputValidation;
import io.hops.hopsworks.common.featurestore.featuremonitoring.result.FeatureStatisticsResultDTO;
import io.hops.hopsworks.common.featurestore.featuremonitoring.result.StatisticsComparisonResultDTO;
import io.hops.hopsworks.common.featurestore.share.ImportDefaultsResult;
import io.hops.hopsworks.common.featurestore.share.ShareFeatureGroupController;
import io.hops.hopsworks.common.featurestore.share.ShareFeatureStoreController;
import io.hops.hopsworks.common.featurestore.storageconnectors.connectionChecker.ConnectionCheckManager;
import io.hops.hopsworks.common.featurestore.storageconnectors.connectionChecker.ConnectionCheckerDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.jdbc.FeaturestoreJdbcConnectorDTO;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.project.ProjectDTO;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.hdfs.inode.Inode;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.stubs.kube.KubernetesStandIn;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Feature store sharing in the container: the seeded demo feature store shared with a second project
 * (fsconsumer, owned by dave) — the share row, the ACLs on the feature store's directory in the HDFS
 * stand-in, the operation log and the grants of the online feature store on MariaDB; the import of
 * the default feature store's materialised feature groups; the input rules of feature monitoring
 * results on the seeded configurations; and the storage connector check as a system job in the
 * Kubernetes stand-in.
 */
public class FeatureStoreSharingIT extends DeployedTest {

  /**
   * Name of the receiving project, created on first use by its creator user, dave, and kept across
   * tests.
   */
  private static final String CONSUMER = "fsconsumer";
  /**
   * Seeded feature groups: CUSTOMERS_FG is expected among the imported groups, ON_DEMAND_FG never.
   */
  private static final int CUSTOMERS_FG = 1601;
  private static final int ON_DEMAND_FG = 1602;
  /**
   * Seeded monitoring configurations: the comparison one wants comparison results per feature. The
   * computation one accepts a feature with only a detection statistics id and refuses a comparison
   * list, even an empty one.
   */
  private static final int COMPARISON_CONFIG = 1601;
  private static final int COMPUTATION_CONFIG = 1602;

  @Inject
  private ShareFeatureStoreController shareFeatureStoreController;
  @Inject
  private ShareFeatureGroupController shareFeatureGroupController;
  @Inject
  private FeatureMonitoringResultInputValidation resultValidation;
  @Inject
  private ConnectionCheckManager connectionChecker;
  @Inject
  private ProjectController projectController;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private ProjectTeamFacade projectTeamFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private FeaturestoreFacade featurestoreFacade;
  @Inject
  private FeaturegroupFacade featuregroupFacade;
  @Inject
  private DistributedFsService dfs;

  /**
   * Set in nothingShared before every test.
   */
  private Project demo;
  private Featurestore featurestore;
  private Project consumer;
  private Path storeDir;

  @Test
  public void aProjectAskingForAnUnknownServiceIsNotMadeAtAll() throws Exception {
    ProjectDTO dto = new ProjectDTO();
    dto.setProjectName("half_made");
    dto.setServices(new ArrayList<>(List.of("FEATURESTORE", "NO_SUCH_SERVICE")));
    // One unknown service name makes the whole creation fail.
    assertThrows(EJBException.class,
      () -> projectController.createProject(dto, user("dave"), Inode.MetaStatus.DISABLED, false));
    // The failed creation leaves no project row behind.
    assertNull(projectFacade.findByName("half_made"));
  }

  @BeforeEach
  public void nothingShared() throws Exception {
    demo = projectFacade.findByName("demo");
    featurestore = featurestoreFacade.findByProject(demo);
    consumer = projectFacade.findByName(CONSUMER);
    // The consumer is created once, with no services; later runs reuse it.
    if (consumer == null) {
      ProjectDTO dto = new ProjectDTO();
      dto.setProjectName(CONSUMER);
      dto.setServices(new ArrayList<>());
      consumer = projectController.createProject(dto, user("dave"), Inode.MetaStatus.DISABLED, false);
    }
    // Gives the warehouse path 0755 so any user can traverse it, and the store directory 0770
    // owned by demo__alice and group demo. Without that, members of the consumer project would be
    // able to read before any share and the first assertions would not hold.
    Path warehouse = new Path("/apps/hive/warehouse");
    storeDir = new Path(warehouse, featurestore.getDataset().getName());
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      su.mkdirs(warehouse, FsPermission.createImmutable((short) 0755));
      su.setPermission(new Path("/apps/hive"), FsPermission.createImmutable((short) 0755));
      su.setPermission(warehouse, FsPermission.createImmutable((short) 0755));
      // customers_1 is the directory used to show that the ACL also reaches inside the store.
      su.mkdirs(new Path(storeDir, "customers_1"), FsPermission.createImmutable((short) 0770));
      su.setPermission(storeDir, FsPermission.createImmutable((short) 0770));
      su.setOwner(storeDir, "demo__alice", "demo");
      su.setOwner(new Path(storeDir, "customers_1"), "demo__alice", "demo");
    } finally {
      dfs.closeDfsClient(su);
    }
    // Feature-group shares are removed first, because the store-level row can be a partial share
    // made by the import test.
    for (Featuregroup fg : featuregroupFacade.getByFeatureStore(featurestore, null)) {
      shareFeatureGroupController.unshareFeatureGroup(featurestore, fg.getId(), consumer.getId());
    }
    // The guard is needed because unsharing a store that is not shared throws
    // FEATURE_STORE_NOT_SHARED, as the sharing test shows.
    if (count("SELECT COUNT(*) FROM shared_feature_store WHERE entire_feature_store = 1 AND shared_with_project_id = "
        + consumer.getId()) > 0) {
      shareFeatureStoreController.unshareFeatureStore(featurestore, consumer.getId());
    }
    // Clears both variables so that the default-store and import tests start unconfigured.
    Seed.setVariable("default_featurestore_project_name", null);
    Seed.setVariable("feature_store_project_id", null);
  }

  @Test
  public void sharingTheStoreGivesTheOtherProjectReadAccessAndUnsharingTakesItBack() throws Exception {
    Users dave = user("dave");
    assertFalse(canRead(consumer, dave, storeDir));
    // The log keeps growing across runs, so the tests compare against a count taken first rather
    // than a fixed number.
    long shares = operations("SHARE_DATASET", dave);

    shareFeatureStoreController.shareFeatureStore(featurestore, user("alice"), consumer.getId());
    assertEquals(1, count("SELECT COUNT(*) FROM shared_feature_store WHERE entire_feature_store = 1 "
      + "AND feature_store_id = " + featurestore.getId() + " AND shared_with_project_id = " + consumer.getId()));
    assertTrue(canRead(consumer, dave, storeDir));
    // Read access is checked on a subdirectory as well as on the store directory itself.
    assertTrue(canRead(consumer, dave, new Path(storeDir, "customers_1")), "the ACL reaches into the dataset");
    // A user outside the consumer project gets nothing.
    assertFalse(canRead(consumer, user("carol"), storeDir), "only members of the project get it");
    assertEquals(shares + 1, operations("SHARE_DATASET", dave));
    // The database user is named after the project and the user joined by an underscore:
    // fsconsumer_dave.
    String grants = grants("fsconsumer_dave");
    assertTrue(grants.contains("GRANT SELECT ON `demo`.*"), grants);
    // Sharing also sets up the consumer's own online store: full rights on its schema and the
    // availability flag on the project.
    assertTrue(grants.contains("GRANT ALL PRIVILEGES ON `fsconsumer`.*"), "the consumer's own online store: " + grants);
    assertTrue(projectFacade.findByName(CONSUMER).getOnlineFeatureStoreAvailable());
    // A second share of the same store is refused, not repeated.
    assertCode(RESTCodes.FeaturestoreErrorCode.FEATURE_STORE_ALREADY_SHARED,
      () -> shareFeatureStoreController.shareFeatureStore(featurestore, user("alice"), consumer.getId()));

    long unshares = operations("UNSHARE_DATASET", dave);
    // Unsharing removes every share row for the consumer, the ACL, the grant on demo, and logs one
    // UNSHARE_DATASET.
    shareFeatureStoreController.unshareFeatureStore(featurestore, consumer.getId());
    assertEquals(0, count("SELECT COUNT(*) FROM shared_feature_store WHERE shared_with_project_id = "
      + consumer.getId()));
    assertFalse(canRead(consumer, dave, storeDir));
    assertEquals(unshares + 1, operations("UNSHARE_DATASET", dave));
    assertFalse(grants("fsconsumer_dave").contains("ON `demo`"));
    assertCode(RESTCodes.FeaturestoreErrorCode.FEATURE_STORE_NOT_SHARED,
      () -> shareFeatureStoreController.unshareFeatureStore(featurestore, consumer.getId()));
    // An unknown target project fails with a ProjectException, not a FeaturestoreException.
    ProjectException missing = assertThrows(ProjectException.class,
      () -> shareFeatureStoreController.shareFeatureStore(featurestore, user("alice"), -5));
    assertEquals(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, missing.getErrorCode());
  }

  @Test
  public void aMemberJoiningTheReceivingProjectGetsTheSameAccess() throws Exception {
    Users carol = user("carol");
    shareFeatureStoreController.shareFeatureStore(featurestore, user("alice"), consumer.getId());
    // The user is added to the consumer after the share exists, so the grants and the ACL must be
    // extended to the new member.
    projectController.addMember(carol, "Data scientist", consumer);
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      // Uses the super-user file-system ops opened above; they are closed in finally.
      shareFeatureStoreController.addUserToSharedFeatureStores(projectTeamFacade.findByPrimaryKey(consumer, carol),
        su);
      assertTrue(canRead(consumer, carol, storeDir));
      assertTrue(grants("fsconsumer_carol").contains("GRANT SELECT ON `demo`.*"));

      shareFeatureStoreController.removeUserFromSharedFeatureStores(
        projectTeamFacade.findByPrimaryKey(consumer, carol), su);
      assertFalse(canRead(consumer, carol, storeDir));
      // Removing one member leaves the ACL entries of the other members in place.
      assertTrue(canRead(consumer, user("dave"), storeDir), "the other members keep theirs");
    } finally {
      // Cleanup order: close the ops, remove the member, then unshare, so the next test finds
      // nothing shared.
      dfs.closeDfsClient(su);
      projectController.removeMemberFromTeam(consumer, carol, false);
      shareFeatureStoreController.unshareFeatureStore(featurestore, consumer.getId());
    }
  }

  @Test
  public void theDefaultStoreIsSharedOnlyWhenItsProjectIsConfigured() throws Exception {
    // With feature_store_project_id unset, the call quietly shares nothing.
    shareFeatureStoreController.shareDefaultFeatureStore(consumer);
    assertEquals(0, count("SELECT COUNT(*) FROM shared_feature_store WHERE shared_with_project_id = "
      + consumer.getId()));
    Seed.setVariable("feature_store_project_id", String.valueOf(demo.getId()));
    try {
      shareFeatureStoreController.shareDefaultFeatureStore(consumer);
      // The default share is recorded as made by the owner of the configured project.
      assertEquals(1, count("SELECT COUNT(*) FROM shared_feature_store WHERE entire_feature_store = 1 "
        + "AND shared_by = " + demo.getOwner().getUid() + " AND shared_with_project_id = " + consumer.getId()));
    } finally {
      Seed.setVariable("feature_store_project_id", null);
      shareFeatureStoreController.unshareFeatureStore(featurestore, consumer.getId());
    }
  }

  @Test
  public void importingTheDefaultFeatureGroupsSharesTheMaterialisedOnesOnce() throws Exception {
    // No default project name configured.
    assertCode(RESTCodes.FeaturestoreErrorCode.DEFAULT_FEATURESTORE_NOT_CONFIGURED,
      () -> shareFeatureStoreController.importDefaultMaterialisedFeatureGroups(consumer));
    // A configured name that matches no project.
    Seed.setVariable("default_featurestore_project_name", "nosuchproject");
    assertCode(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_NOT_FOUND,
      () -> shareFeatureStoreController.importDefaultMaterialisedFeatureGroups(consumer));

    // Surrounding spaces are tolerated, so " demo " finds the demo project.
    Seed.setVariable("default_featurestore_project_name", " demo ");
    ImportDefaultsResult result = shareFeatureStoreController.importDefaultMaterialisedFeatureGroups(consumer);
    assertTrue(ids(result.getImported()).contains(CUSTOMERS_FG), ids(result.getImported()).toString());
    // Only materialised feature groups are imported; the on-demand one is not.
    assertFalse(ids(result.getImported()).contains(ON_DEMAND_FG), "on-demand data is not on HopsFS");
    // The share is per feature: both features of CUSTOMERS_FG get a shared_feature row.
    assertEquals(2, count("SELECT COUNT(*) FROM shared_feature WHERE feature_group_id = " + CUSTOMERS_FG
      + " AND shared_with_project_id = " + consumer.getId() + " AND feature_name IN ('customer_id', 'country')"));
    // Importing feature groups creates one partial store share (entire_feature_store = 0), not a
    // full one.
    assertEquals(1, count("SELECT COUNT(*) FROM shared_feature_store WHERE entire_feature_store = 0 "
      + "AND feature_store_id = " + featurestore.getId() + " AND shared_with_project_id = " + consumer.getId()));

    // A second import reports CUSTOMERS_FG as skipped and adds no rows: the feature count stays at
    // 2.
    ImportDefaultsResult again = shareFeatureStoreController.importDefaultMaterialisedFeatureGroups(consumer);
    assertTrue(ids(again.getSkipped()).contains(CUSTOMERS_FG));
    assertFalse(ids(again.getImported()).contains(CUSTOMERS_FG));
    assertEquals(2, count("SELECT COUNT(*) FROM shared_feature WHERE feature_group_id = " + CUSTOMERS_FG
      + " AND shared_with_project_id = " + consumer.getId()));

    // Importing into the project that owns the default store yields three empty lists.
    ImportDefaultsResult self = shareFeatureStoreController.importDefaultMaterialisedFeatureGroups(demo);
    assertTrue(self.getImported().isEmpty() && self.getSkipped().isEmpty() && self.getFailed().isEmpty());

    // Unsharing every feature group drops the partial store share along with the last feature.
    for (Featuregroup fg : featuregroupFacade.getByFeatureStore(featurestore, null)) {
      shareFeatureGroupController.unshareFeatureGroup(featurestore, fg.getId(), consumer.getId());
    }
    assertEquals(0, count("SELECT COUNT(*) FROM shared_feature_store WHERE shared_with_project_id = "
      + consumer.getId()), "the partial share goes with its last feature");
  }

  @Test
  public void aCompleteComparisonResultPassesAndItsShiftsMustMatch() throws Exception {
    // The unchanged DTO is the valid baseline; each case below changes one thing.
    resultValidation.validateOnCreate(comparisonResult());

    FeatureMonitoringResultDTO plainMetric = comparisonResult();
    // Shifted metric names must equal the names of the shifted comparisons, MAX and KL_DIVERGENCE;
    // MEAN does not match.
    plainMetric.getFeatureStatisticsResults().get(0).setShiftedMetricNames(Set.of("MAX", "MEAN"));
    assertInvalid(plainMetric, "shifted metrics");

    FeatureMonitoringResultDTO unreported = comparisonResult();
    // With results present, shifted feature names must be given, even when there are none.
    unreported.setShiftedFeatureNames(null);
    assertInvalid(unreported, "shifted features");

    FeatureMonitoringResultDTO noReference = comparisonResult();
    // While the reference window has data, every feature needs a reference statistics id.
    noReference.getFeatureStatisticsResults().get(0).setReferenceStatisticsId(null);
    assertInvalid(noReference, "Reference statistics are required");

    FeatureMonitoringResultDTO inline = comparisonResult();
    // Detection statistics must be given by id; inline values are refused.
    inline.getFeatureStatisticsResults().get(1).setDetectionStatistics(Map.of("mean", 1.0));
    assertInvalid(inline, "registered prior");
  }

  @Test
  public void anEmptyReferenceWindowExpectsOnlyTheComparisonsWithASpecificValue() throws Exception {
    FeatureMonitoringResultDTO result = comparisonResult();
    // An empty reference window limits the expected comparisons, so the baseline's three for
    // amount are too many.
    result.setEmptyReferenceWindow(true);
    assertInvalid(result, "More statistics comparison results than expected");

    FeatureStatisticsResultDTO amount = result.getFeatureStatisticsResults().get(0);
    // Amount with only comparison 1602 shifted, MAX as its shifted metric and no reference ids
    // passes, and age keeps its comparison 1604.
    amount.setStatisticsComparisonResults(List.of(comparison(1602, true)));
    amount.setShiftedMetricNames(Set.of("MAX"));
    amount.setReferenceStatisticsId(null);
    result.getFeatureStatisticsResults().get(1).setReferenceStatisticsId(null);
    resultValidation.validateOnCreate(result);

    // 1601 marked shifted while the shifted metric names still say MAX, so the names no longer
    // match.
    amount.setStatisticsComparisonResults(List.of(comparison(1601, true)));
    assertInvalid(result, "shifted metrics");
    // 1604 is a comparison configured for another feature, so it cannot appear under amount.
    amount.setStatisticsComparisonResults(List.of(comparison(1604, false)));
    assertInvalid(result, "does not belong to feature 'amount'");
  }

  @Test
  public void theFeaturesMustBeTheConfiguredOnesUnlessAllAreMonitored() throws Exception {
    FeatureMonitoringResultDTO unknown = comparisonResult();
    // zip is not a feature of the comparison configuration.
    unknown.getFeatureStatisticsResults().get(1).setFeatureName("zip");
    assertInvalid(unknown, "do not match the feature statistics configurations");

    FeatureMonitoringResultDTO twice = comparisonResult();
    // Two results for the same feature name.
    twice.getFeatureStatisticsResults().get(1).setFeatureName("amount");
    assertInvalid(twice, "Duplicate feature names");

    // Under the computation configuration, zip with a detection id of 7 and no comparisons passes.
    FeatureMonitoringResultDTO computation = result(COMPUTATION_CONFIG, featureResult("zip", 7, null));
    resultValidation.validateOnCreate(computation);
    // An empty list counts as provided, so it is refused like a non-empty one.
    computation.getFeatureStatisticsResults().get(0).setStatisticsComparisonResults(new ArrayList<>());
    assertInvalid(computation, "are not expected for feature 'zip'");

    // No feature results at all on a run that raised no exception.
    assertInvalid(result(COMPUTATION_CONFIG), "Feature statistics results not provided");
  }

  @Test
  public void aFailedJobReportsNoFeatureResultsAndRequiredFieldsComeFirst() throws Exception {
    FeatureMonitoringResultDTO failed = result(COMPARISON_CONFIG);
    // A run that raised an exception is valid with no feature results.
    failed.setFeatureStatisticsResults(null);
    failed.setRaisedException(true);
    resultValidation.validateOnCreate(failed);
    // Even one feature result is refused once an exception was raised.
    failed.setFeatureStatisticsResults(List.of(featureResult("amount", null, null)));
    assertInvalid(failed, "cannot be provided in feature monitoring results if an exception was raised");

    FeatureMonitoringResultDTO noConfig = comparisonResult();
    // Required fields are checked before the configuration is looked up, so each missing one gets
    // its own message.
    noConfig.setFeatureMonitoringConfigId(null);
    assertInvalid(noConfig, "config ID not provided");
    FeatureMonitoringResultDTO noTime = comparisonResult();
    noTime.setMonitoringTime(null);
    assertInvalid(noTime, "Monitoring time not provided");
    FeatureMonitoringResultDTO unknownConfig = comparisonResult();
    // A configuration id that does not exist fails with a different error code than the input
    // checks.
    unknownConfig.setFeatureMonitoringConfigId(-1);
    assertCode(RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_CONFIG_NOT_FOUND,
      () -> resultValidation.validateOnCreate(unknownConfig));
  }

  @Test
  public void theConnectionCheckRunsAsASystemJobAndReturnsItsCleanedLog() throws Exception {
    // The stand-in's own client helper is not in the war; a plain client to it from the container.
    KubernetesClient kube = new KubernetesClientBuilder().withConfig(new ConfigBuilder(Config.empty())
      .withMasterUrl("http://localhost:" + KubernetesStandIn.PORT).build()).build();
    // Deletes checker Jobs left by earlier runs, so finishCheckJob picks one started by this test.
    kube.batch().v1().jobs().inNamespace("demo").withLabel("job-type", "storage-connector-checker").delete();
    FeaturestoreJdbcConnectorDTO connector = new FeaturestoreJdbcConnectorDTO();
    connector.setName("warehouse");
    connector.setStorageConnectorType(FeaturestoreConnectorType.JDBC);
    connector.setConnectionString("jdbc:postgresql://warehouse:5432/sales");

    // checkConnection returns only once its Job has a final status, so the cluster must be played
    // on another thread meanwhile.
    ExecutorService cluster = Executors.newSingleThreadExecutor();
    try {
      Future<String> passing = cluster.submit(() -> finishCheckJob(kube, true,
        "WARNING: an illegal reflective access\nConnected to warehouse\nSLF4J: no binding\nWARN retrying\nOK"));
      // Blocks until the background thread has created the pod and marked the Job succeeded.
      ConnectionCheckerDTO ok = connectionChecker.checkConnection(user("alice"), demo, featurestore, connector);
      String jobName = passing.get(30, TimeUnit.SECONDS);
      assertEquals(0, ok.getStatusCode());
      // Log lines starting with WARNING, SLF4J or WARN are dropped and the rest joined with no
      // separator: "Connected to warehouse" + "OK".
      assertEquals("Connected to warehouseOK", ok.getConnectionOutput());
      // A passing check deletes its input ConfigMap, named configmap- plus the Job name, right
      // away; its Job goes later, hence the wait.
      assertNull(kube.configMaps().inNamespace("demo").withName("configmap-" + jobName).get(),
        "a passing check leaves no input behind");
      awaitTrue(() -> kube.batch().v1().jobs().inNamespace("demo").withName(jobName).get() == null);

      Future<String> failing = cluster.submit(() -> finishCheckJob(kube, false, "Connection refused"));
      ConnectionCheckerDTO refused = connectionChecker.checkConnection(user("alice"), demo, featurestore, connector);
      String failedJob = failing.get(30, TimeUnit.SECONDS);
      // A failed Job gives status code 1 and the unfiltered log.
      assertEquals(1, refused.getStatusCode());
      assertEquals("Connection refused", refused.getConnectionOutput());
      // A failed check keeps its input ConfigMap and its Job, so the connection string can still
      // be found in input.json.
      ConfigMap input = kube.configMaps().inNamespace("demo").withName("configmap-" + failedJob).get();
      assertTrue(input.getData().get("input.json").contains("jdbc:postgresql://warehouse:5432/sales"),
        "a failed check keeps its input");
      Job kept = kube.batch().v1().jobs().inNamespace("demo").withName(failedJob).get();
      assertEquals("connection-checker", kept.getSpec().getTemplate().getSpec().getContainers().get(0).getImage());
    } finally {
      cluster.shutdownNow();
      kube.close();
    }
  }

  /**
   * Plays the cluster for one connection check job: waits for it, gives it a pod with the log, and
   * marks it succeeded or failed. Returns the job's name.
   */
  private String finishCheckJob(KubernetesClient kube, boolean succeeded, String log) throws Exception {
    // Polls up to 300 times at 100 ms, about 30 seconds. It accepts only a checker Job with no
    // succeeded or failed count, so the Job kept from the failed run is never picked again.
    Job job = null;
    for (int i = 0; i < 300 && job == null; i++) {
      job = kube.batch().v1().jobs().inNamespace("demo").withLabel("job-type", "storage-connector-checker")
        .list().getItems().stream().filter(j -> j.getStatus() == null || (j.getStatus().getSucceeded() == null
          && j.getStatus().getFailed() == null)).findFirst().orElse(null);
      if (job == null) {
        Thread.sleep(100);
      }
    }
    String uid = job.getMetadata().getUid();
    // The pod is tied to its Job by the controller-uid label and a controlling owner reference;
    // the log annotation carries the text returned as the pod's log.
    Pod pod = kube.pods().inNamespace("demo").resource(new PodBuilder()
      .withNewMetadata().withName(job.getMetadata().getName() + "-pod")
      .addToLabels("controller-uid", uid)
      .addToAnnotations(KubernetesStandIn.LOG_ANNOTATION, log)
      .addNewOwnerReference().withApiVersion("batch/v1").withKind("Job").withName(job.getMetadata().getName())
      .withUid(uid).withController(true).endOwnerReference()
      .endMetadata()
      .build()).create();
    // The pod and its phase are written before the Job's status, so the pod already exists when
    // the Job shows as finished.
    pod.setStatus(new PodStatusBuilder().withPhase(succeeded ? "Succeeded" : "Failed").build());
    kube.pods().inNamespace("demo").resource(pod).updateStatus();
    job.setStatus(succeeded ? new JobStatusBuilder().withSucceeded(1).build()
      : new JobStatusBuilder().withFailed(1).build());
    kube.batch().v1().jobs().inNamespace("demo").resource(job).updateStatus();
    return job.getMetadata().getName();
  }

  /**
   * A result of configuration 1601 with both its features, both windows with data: "amount" with its
   * three comparisons, MAX against 100 and the KL_DIVERGENCE distribution shifted; "age" with its one,
   * not shifted.
   */
  private FeatureMonitoringResultDTO comparisonResult() {
    // Detection and reference statistics ids are 11 and 12 for amount, and 21 and 22 for age.
    FeatureStatisticsResultDTO amount = featureResult("amount", 11, 12);
    // Mutable lists, so that tests can replace or extend a feature's comparisons.
    amount.setStatisticsComparisonResults(new ArrayList<>(List.of(comparison(1601, false), comparison(1602, true),
      comparison(1603, true))));
    amount.setShiftedMetricNames(Set.of("MAX", "KL_DIVERGENCE"));
    FeatureStatisticsResultDTO age = featureResult("age", 21, 22);
    age.setStatisticsComparisonResults(new ArrayList<>(List.of(comparison(1604, false))));
    FeatureMonitoringResultDTO result = result(COMPARISON_CONFIG, amount, age);
    result.setShiftedFeatureNames(Set.of("amount"));
    return result;
  }

  /**
   * Builds a result for the given configuration with no exception raised, both windows non-empty
   * and the time set to now; with no features, the list is empty rather than null.
   */
  private FeatureMonitoringResultDTO result(int configId, FeatureStatisticsResultDTO... features) {
    FeatureMonitoringResultDTO result = new FeatureMonitoringResultDTO();
    result.setFeatureMonitoringConfigId(configId);
    result.setMonitoringTime(System.currentTimeMillis());
    result.setRaisedException(false);
    result.setEmptyDetectionWindow(false);
    result.setEmptyReferenceWindow(false);
    result.setFeatureStatisticsResults(new ArrayList<>(List.of(features)));
    return result;
  }

  private FeatureStatisticsResultDTO featureResult(String name, Integer detectionId, Integer referenceId) {
    FeatureStatisticsResultDTO feature = new FeatureStatisticsResultDTO();
    feature.setFeatureName(name);
    feature.setDetectionStatisticsId(detectionId);
    feature.setReferenceStatisticsId(referenceId);
    return feature;
  }

  private StatisticsComparisonResultDTO comparison(int configId, boolean shifted) {
    StatisticsComparisonResultDTO comparison = new StatisticsComparisonResultDTO();
    comparison.setStatisticsComparisonConfigId(configId);
    comparison.setShiftDetected(shifted);
    return comparison;
  }

  private void assertInvalid(FeatureMonitoringResultDTO result, String message) {
    // Every input problem shares the error code FEATURE_MONITORING_INPUT_VALIDATION; only the user
    // message tells the cases apart, so the match is on a substring of it.
    FeaturestoreException e = assertThrows(FeaturestoreException.class, () -> resultValidation.validateOnCreate(result));
    assertEquals(RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION, e.getErrorCode());
    assertTrue(e.getUsrMsg().contains(message), e.getUsrMsg());
  }

  private static void assertCode(RESTCodes.FeaturestoreErrorCode code, Executable call) {
    assertEquals(code, assertThrows(FeaturestoreException.class, call).getErrorCode());
  }

  private Users user(String username) {
    return userFacade.findByUsername(username);
  }

  private boolean canRead(Project project, Users user, Path path) throws Exception {
    // Opens the file system as that user within that project, so the check reflects the user's
    // ACLs and groups.
    DistributedFileSystemOps udfso = dfs.getDfsOps(project, user);
    try {
      udfso.checkAccess(path, FsAction.READ_EXECUTE);
      return true;
    } catch (AccessControlException e) {
      return false;
    } finally {
      dfs.closeDfsClient(udfso);
    }
  }

  /** The operations of the kind logged for the member of the consumer project, queued or applied. */
  private long operations(String operation, Users user) throws Exception {
    // Filters on the store's dataset, the consumer project and the user; the kind of operation is
    // inserted into the SQL text as it is.
    String where = " WHERE operation = '" + operation + "' AND user_id = " + user.getUid()
      + " AND shared_with_project_id = " + consumer.getId() + " AND shared_dataset_id = "
      + featurestore.getDataset().getId();
    // Two scalar subqueries added together give one number across the live log and its history.
    return count("SELECT (SELECT COUNT(*) FROM operation_log" + where + ") + (SELECT COUNT(*) FROM "
      + "operation_log_history" + where + ")");
  }

  private static String grants(String dbUser) throws Exception {
    // SHOW GRANTS returns one GRANT statement per row for the user at host '%'; they are joined
    // with newlines so that callers can search them with contains.
    try (Connection db = Seed.connect(); Statement st = db.createStatement();
         ResultSet rs = st.executeQuery("SHOW GRANTS FOR '" + dbUser + "'@'%'")) {
      List<String> grants = new ArrayList<>();
      while (rs.next()) {
        grants.add(rs.getString(1));
      }
      return String.join("\n", grants);
    }
  }

  private static List<Integer> ids(List<Featuregroup> featuregroups) {
    // A null list counts as empty, so assertions on imported or skipped groups need no null
    // checks.
    return featuregroups == null ? Collections.emptyList()
      : featuregroups.stream().map(Featuregroup::getId).collect(Collectors.toList());
  }
}
