/*
 * Drives the feature store metrics pipeline inside the deployed application and checks its results
 * against counts queried from the same tables. Events are logged through the event controller or
 * the events log facade. The deployed monitor then processes them, or a monitor built here runs
 * them through an executor that only collects work. Metric points, usage rows and event statuses
 * are read back with plain JDBC. Every test starts and ends with no events, metric points, usage
 * rows or test ingestion rows, and the end also clears the two metrics toggles. Helpers poll the
 * event table until it empties and build the requests and URI info the data builder needs.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.api.featurestore.metrics.FeatureStoreMetricsDataBuilder;
import io.hops.hopsworks.api.featurestore.metrics.FeatureStoreMetricsDataDTO;
import io.hops.hopsworks.api.featurestore.metrics.FeatureUsageDTO;
import io.hops.hopsworks.api.featurestore.metrics.FeatureUsageHistogramDTO;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureStoreMetricsDataFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureStoreMetricsEventsLogFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.metrics.FeatureGroupFeatureUsageController;
import io.hops.hopsworks.common.featurestore.metrics.FeatureStoreMetricsEventController;
import io.hops.hopsworks.common.featurestore.metrics.FeatureStoreMetricsEventsMonitor;
import io.hops.hopsworks.common.online_ingestion.OnlineIngestionFacade;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetric;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricEventType;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsEvent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The feature store metrics, in the container, on the seeded feature store of demo: the feature
 * groups transactions (id, amount, category, online, 5120 bytes in RonDB) and profiles (id, age),
 * the feature view fraud (amount, category, age) with the training dataset fraud_1 that version 1 of
 * fraud_model was trained on, the feature view profiles (id), and version 2 of fraud_model trained
 * elsewhere. Events are processed by the deployed FeatureStoreMetricsEventsMonitor, every 2 s.
 */
public class MetricsIT extends DeployedTest {

  /**
   * Ids of the seeded demo project and of its transactions and profiles feature groups.
   */
  private static final int DEMO = 1;
  private static final int TRANSACTIONS = 101;
  private static final int PROFILES = 102;
  /**
   * SQL tail that limits a query over feature_group, which must be aliased fg, to the demo
   * project; callers append further conditions with AND, so it must come right before them.
   */
  private static final String IN_DEMO = "JOIN feature_store fs ON fs.id = fg.feature_store_id WHERE fs.project_id = "
    + DEMO;

  @Inject
  private FeatureStoreMetricsEventController eventController;
  @Inject
  private FeatureStoreMetricsEventsLogFacade eventsLogFacade;
  @Inject
  private FeatureStoreMetricsDataFacade dataFacade;
  @Inject
  private FeatureStoreMetricsDataBuilder dataBuilder;
  @Inject
  private FeatureGroupFeatureUsageController usageController;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private FeaturestoreFacade featurestoreFacade;
  @Inject
  private FeaturegroupFacade featuregroupFacade;
  @Inject
  private OnlineIngestionFacade onlineIngestionFacade;

  /**
   * Reloaded before each test, because empty() needs it to find the demo feature store.
   */
  private Project demo;

  @BeforeEach
  public void startEmpty() throws Exception {
    demo = projectFacade.find(DEMO);
    empty();
  }

  @AfterEach
  public void leaveEmpty() throws Exception {
    // Both toggles are cleared whether or not the test set them, so the next test starts from the
    // same settings.
    Seed.setVariable("featurestore_metrics_enabled", null);
    Seed.setVariable("featurestore_metrics_online_ingestion_enabled", null);
    empty();
  }

  /**
   * No events, metric points or feature usage. The usage rows go through their facade, so that the
   * application's cache forgets them too.
   */
  private void empty() throws Exception {
    // Only the ingestion rows with ids 9101 and 9102, which the ingestion test inserts, are
    // removed; results go before the ingestion rows they refer to by online_ingestion_id.
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      st.executeUpdate("DELETE FROM feature_store_metrics_event");
      st.executeUpdate("DELETE FROM feature_store_metrics_data");
      st.executeUpdate("DELETE FROM online_ingestion_result WHERE online_ingestion_id IN (9101, 9102)");
      st.executeUpdate("DELETE FROM online_ingestion WHERE id IN (9101, 9102)");
    }
    // Usage is cleared for every feature group of the demo feature store, not only transactions
    // and profiles.
    Featurestore featurestore = featurestoreFacade.findByProject(demo);
    featuregroupFacade.getByFeatureStore(featurestore, null)
      .forEach(featuregroup -> usageController.deleteByFeatureGroup(featuregroup.getId()));
  }

  /**
   * Logging one FEATURE_GROUP_CREATED event for transactions must make the deployed monitor
   * recompute the project-wide counts while refreshing the usage of that feature group only.
   */
  @Test
  public void aFeatureGroupEventAndAMonitorRunGiveTheProjectsMetricsFromItsFeatureGroups() throws Exception {
    eventController.logFeatureGroupEvent(demo, featuregroupFacade.findById(TRANSACTIONS).get(),
      FeatureStoreMetricEventType.FEATURE_GROUP_CREATED);

    // The adoption rate is one of the metrics this event writes, and awaitProcessed also waits for
    // the event to be deleted.
    awaitProcessed(() -> latest(DEMO, FeatureStoreMetric.FEATURE_ADOPTION_RATE) != null);

    assertCount(count("SELECT COUNT(*) FROM feature_group fg JOIN feature_store fs ON fs.id = fg.feature_store_id "
      + "WHERE fs.project_id = " + DEMO), latest(DEMO, FeatureStoreMetric.TOTAL_FEATURE_GROUPS));
    // Only the event's feature group had its usage refreshed: its features but the Hudi column,
    // amount and category read by fraud, which trained version 1 of the model.
    assertEquals("amount=1/1, category=1/1, id=0/0", usage(TRANSACTIONS));
    assertEquals(3.0, latest(DEMO, FeatureStoreMetric.TOTAL_FEATURES));
    assertEquals(2.0, latest(DEMO, FeatureStoreMetric.TOTAL_FEATURES_USED_IN_FEATURE_VIEWS));
    assertEquals(2.0, latest(DEMO, FeatureStoreMetric.TOTAL_FEATURES_USED_TO_TRAIN_MODELS));
    assertEquals(1.0, latest(DEMO, FeatureStoreMetric.TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE));
    // The features used to train models over all features: 2 / 3 * 100 = 66.666..., rounded half
    // up to two decimals, gives 66.67.
    assertEquals(66.67, latest(DEMO, FeatureStoreMetric.FEATURE_ADOPTION_RATE));
    // No total of models was stored yet, so the coverage is 0.
    assertEquals(0.0, latest(DEMO, FeatureStoreMetric.MODEL_COVERAGE));
  }

  /**
   * Two events that both refresh feature usage must not run together, while an event that does not
   * refresh it may run beside them.
   */
  @Test
  public void twoEventsOfOneProjectAreNotProcessedAtOnce() throws Exception {
    // Metrics are switched off so the deployed monitor leaves these events alone, and the pause
    // gives the setting time to apply before the events exist.
    Seed.setVariable("featurestore_metrics_enabled", "false");
    Thread.sleep(500);
    // All three events share one timestamp, so their order comes only from the list handed to
    // submitFromBatch.
    long now = System.currentTimeMillis();
    FeatureStoreMetricsEvent featureGroupEvent = eventsLogFacade.create(
      new FeatureStoreMetricsEvent(demo, FeatureStoreMetricEventType.FEATURE_GROUP_CREATED, now));
    FeatureStoreMetricsEvent featureViewEvent = eventsLogFacade.create(
      new FeatureStoreMetricsEvent(demo, FeatureStoreMetricEventType.FEATURE_VIEW_CREATED, now));
    FeatureStoreMetricsEvent deploymentEvent = eventsLogFacade.create(
      new FeatureStoreMetricsEvent(demo, FeatureStoreMetricEventType.DEPLOYMENT_CREATED, now));

    List<Runnable> submitted = new ArrayList<>();
    // The executor only collects what the monitor submits, so nothing runs until the test calls
    // run.
    FeatureStoreMetricsEventsMonitor monitor = new FeatureStoreMetricsEventsMonitor(null, eventsLogFacade,
      eventController, holding(submitted), usageController, null);
    // submitFromBatch is private, so it is reached by reflection with a List argument.
    Method submitFromBatch = FeatureStoreMetricsEventsMonitor.class.getDeclaredMethod("submitFromBatch", List.class);
    submitFromBatch.setAccessible(true);

    submitFromBatch.invoke(monitor, List.of(featureGroupEvent, featureViewEvent, deploymentEvent));
    // The feature view event refreshes the project's feature usage, as the feature group event
    // does, so it waits; the deployment event does not and runs beside it.
    assertEquals(2, submitted.size());
    // The collected work runs on the test thread, so the statuses below are final when read.
    submitted.forEach(Runnable::run);
    assertEquals("DONE", status(featureGroupEvent));
    assertEquals("DONE", status(deploymentEvent));
    // The feature view event was never submitted, so it is still queued.
    assertEquals("QUEUED", status(featureViewEvent));
    // Deployments are counted as the demo project's serving rows with a non-empty model name.
    assertCount(count("SELECT COUNT(*) FROM serving WHERE project_id = " + DEMO + " AND model_name <> ''"),
      latest(DEMO, FeatureStoreMetric.TOTAL_DEPLOYMENTS));

    submitted.clear();
    // With the feature group event done, the queued feature view event no longer waits and is
    // submitted alone.
    submitFromBatch.invoke(monitor, List.of(featureViewEvent));
    assertEquals(1, submitted.size());
    submitted.get(0).run();
    assertEquals("DONE", status(featureViewEvent));
    assertCount(count("SELECT COUNT(*) FROM feature_view fv JOIN feature_store fs ON fs.id = fv.feature_store_id "
      + "WHERE fs.project_id = " + DEMO), latest(DEMO, FeatureStoreMetric.TOTAL_FEATURE_VIEWS));
  }

  /**
   * A recompute event for all projects must give every project a point for each stored metric, and
   * the demo values must match counts queried directly.
   */
  @Test
  public void aRecomputeEventForAllProjectsFillsEveryProjectsMetrics() throws Exception {
    eventController.createRecomputeEventForAllProjects();

    // The wait below only ends once every project has an adoption rate.
    List<Integer> projects = projectFacade.findAll().stream().map(Project::getId).toList();
    awaitProcessed(() -> projects.stream()
      .allMatch(id -> latest(id, FeatureStoreMetric.FEATURE_ADOPTION_RATE) != null));

    for (Integer project : projects) {
      // A project without a feature store still gets every stored metric except the three that
      // need one.
      boolean hasFeaturestore = featurestoreFacade.findByProject(projectFacade.find(project)) != null;
      for (FeatureStoreMetric metric : FeatureStoreMetric.values()) {
        // the usage is computed when asked for; the offline size only moves with commits and deletions
        boolean stored = metric != FeatureStoreMetric.FEATURE_USAGE
          && metric != FeatureStoreMetric.FEATURE_USAGE_HISTOGRAM
          && metric != FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_OFFLINE;
        boolean needsFeaturestore = metric == FeatureStoreMetric.TOTAL_FEATURE_GROUPS
          || metric == FeatureStoreMetric.TOTAL_FEATURE_VIEWS
          || metric == FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE;
        if (stored && (hasFeaturestore || !needsFeaturestore)) {
          assertNotNull(latest(project, metric), metric + " of project " + project);
        }
      }
    }

    assertEquals("amount=1/1, category=1/1, id=0/0", usage(TRANSACTIONS));
    assertEquals("age=1/1, id=1/0", usage(PROFILES));
    // Each feature of the project's feature groups counts once; a feature view reads the features
    // it lists, and a model version uses those of the view its training dataset was made from.
    long features = count("SELECT (SELECT COUNT(*) FROM cached_feature f JOIN cached_feature_group c "
      + "ON c.id = f.cached_feature_group_id JOIN feature_group fg ON fg.cached_feature_group_id = c.id " + IN_DEMO
      + " AND NOT (c.timetravel_format = 'HUDI' AND f.name LIKE '\\_hoodie\\_%')) "
      + "+ (SELECT COUNT(*) FROM cached_feature f "
      + "JOIN stream_feature_group s ON s.id = f.stream_feature_group_id JOIN feature_group fg "
      + "ON fg.stream_feature_group_id = s.id " + IN_DEMO + " AND NOT (s.timetravel_format = 'HUDI' "
      + "AND f.name LIKE '\\_hoodie\\_%')) + (SELECT COUNT(*) FROM on_demand_feature f JOIN feature_group fg "
      + "ON fg.on_demand_feature_group_id = f.on_demand_feature_group_id " + IN_DEMO + ")");
    // Distinct pairs of feature group and feature name, so a feature listed by two feature views
    // counts once.
    long inFeatureViews = count("SELECT COUNT(DISTINCT f.feature_group_id, f.name) FROM training_dataset_feature f "
      + "JOIN feature_group fg ON fg.id = f.feature_group_id " + IN_DEMO);
    // Ids of feature views that have a training dataset at least one model version was trained
    // from.
    String trained = "SELECT td.feature_view_id FROM training_dataset td JOIN model_version mv "
      + "ON mv.training_dataset_id = td.id";
    long toTrainModels = count("SELECT COUNT(DISTINCT f.feature_group_id, f.name) FROM training_dataset_feature f "
      + "JOIN feature_group fg ON fg.id = f.feature_group_id " + IN_DEMO + " AND f.feature_view_id IN (" + trained
      + ")");
    long models = count("SELECT COUNT(*) FROM model_version mv JOIN model m ON m.id = mv.model_id "
      + "WHERE m.project_id = " + DEMO);
    // Distinct model versions, because the join yields one row per feature of the view.
    long modelsUsingFeatures = count("SELECT COUNT(DISTINCT mv.id) FROM model_version mv JOIN training_dataset td "
      + "ON td.id = mv.training_dataset_id JOIN training_dataset_feature f ON f.feature_view_id = td.feature_view_id "
      + "JOIN feature_group fg ON fg.id = f.feature_group_id " + IN_DEMO);
    assertCount(features, latest(DEMO, FeatureStoreMetric.TOTAL_FEATURES));
    assertCount(inFeatureViews, latest(DEMO, FeatureStoreMetric.TOTAL_FEATURES_USED_IN_FEATURE_VIEWS));
    assertCount(toTrainModels, latest(DEMO, FeatureStoreMetric.TOTAL_FEATURES_USED_TO_TRAIN_MODELS));
    assertCount(models, latest(DEMO, FeatureStoreMetric.TOTAL_MODELS));
    assertCount(modelsUsingFeatures, latest(DEMO, FeatureStoreMetric.TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE));
    // Both rates use percent(), so a project without models or features gets 0 instead of a
    // division by zero.
    assertEquals(percent(modelsUsingFeatures, models), latest(DEMO, FeatureStoreMetric.MODEL_COVERAGE));
    assertEquals(percent(toTrainModels, features), latest(DEMO, FeatureStoreMetric.FEATURE_ADOPTION_RATE));
    // the online feature groups' tables as RonDB reports them: transactions takes 1024 bytes in
    // memory and 4096 on disk
    assertCount(count("SELECT COALESCE(SUM(n.in_memory_bytes + n.disk_memory_bytes), 0) FROM ndb_table_memory_usage n "
      + "JOIN feature_group fg ON n.database_name = 'demo' AND n.table_name = CONCAT(fg.name, '_', fg.version) "
      + IN_DEMO + " AND fg.online_enabled = 1"), latest(DEMO, FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE));
  }

  /**
   * The part of the whole in percent, to two decimals rounded half up; 0 of nothing.
   */
  private static double percent(long part, long whole) {
    // Example: percent(2, 3) is 66.666... and becomes 66.67; percent(5, 0) is 0.0. The BigDecimal
    // is built from the double's exact binary value before rounding.
    return whole == 0 ? 0.0
      : new BigDecimal((double) part / whole * 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
  }

  /**
   * An online ingestion event is only finished once its results add up to the ingestion's expected
   * number of entries.
   */
  @Test
  public void anOnlineIngestionEventWaitsUntilTheIngestionWroteAllItsRows() throws Exception {
    Seed.setVariable("featurestore_metrics_online_ingestion_enabled", "true");
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      // Both ingestions expect 10 entries. 9101 has one result of 4 rows, so it is unfinished;
      // 9102 has results of 6 and 4 rows, which make 10.
      st.executeUpdate("INSERT INTO online_ingestion (id, num_entries) VALUES (9101, 10), (9102, 10)");
      st.executeUpdate("INSERT INTO online_ingestion_result (online_ingestion_id, num_rows) VALUES "
        + "(9101, 4), (9102, 6), (9102, 4)");
    }
    eventController.logOnlineIngestionEvent(demo, onlineIngestionFacade.findById(9101).get());
    eventController.logOnlineIngestionEvent(demo, onlineIngestionFacade.findById(9102).get());

    // The finished ingestion's event is done and deleted; the other one's stays queued, though
    // its rows so far already counted.
    awaitTrue(() -> ingestionEvents(9102) == 0 && latest(DEMO, FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE)
      != null, 30);
    // 1024 bytes in memory plus 4096 on disk for the online transactions table.
    assertEquals(5120.0, latest(DEMO, FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE));
    assertEquals(1, ingestionEvents(9101));
    // Finding the event by its JSON args text shows that it is still QUEUED, not merely present.
    assertEquals(1, count("SELECT COUNT(*) FROM feature_store_metrics_event WHERE status = 'QUEUED' "
      + "AND args LIKE '%\"onlineIngestionId\":9101%'"));
  }

  /**
   * The data builder must return stored points with negatives raised to 0, pick its time window
   * from the offset filter, and build the usage and histogram views from the usage rows.
   */
  @Test
  public void theDataBuilderReturnsTheStoredValues() throws Exception {
    long now = System.currentTimeMillis();
    // Points three hours, two hours and one minute old, so only the last one falls inside the
    // default one-hour window.
    dataFacade.updateMetricAny(demo, FeatureStoreMetric.TOTAL_MODELS, 1, now - 3 * 3_600_000L);
    dataFacade.updateMetricAny(demo, FeatureStoreMetric.TOTAL_MODELS, 2, now - 2 * 3_600_000L);
    dataFacade.updateMetricAny(demo, FeatureStoreMetric.TOTAL_MODELS, -3, now - 60_000L);
    Featurestore featurestore = featurestoreFacade.findByProject(demo);

    // Offset "0" widens the window to every point. The metric name is given in upper case here and
    // in lower case below, and the href uses the lower-case form.
    FeatureStoreMetricsDataDTO all = dataBuilder.build(uriInfo(), metrics("0"), null, featurestore, "TOTAL_MODELS");
    assertTrue(all.getHref().toString().endsWith("/api/project/1/metrics/total_models"), all.getHref().toString());
    assertEquals(3L, all.getCount());
    // a negative value is stored as 0
    assertEquals(List.of(1.0, 2.0, 0.0), all.getItems().stream().map(point -> point.getValue().doubleValue()).toList());
    assertEquals(now - 60_000L, all.getItems().get(2).getInstant());

    // The default window, the last hour, holds the latest point.
    FeatureStoreMetricsDataDTO lastHour = dataBuilder.build(uriInfo(), metrics(null), null, featurestore,
      "total_models");
    assertEquals(List.of(0.0), lastHour.getItems().stream().map(point -> point.getValue().doubleValue()).toList());

    // Without points of the last hour, the window stretches back to the latest point.
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      // Removes the one-minute-old point, whose stored value is 0, leaving only points older than
      // the default window.
      st.executeUpdate("DELETE FROM feature_store_metrics_data WHERE value = 0");
    }
    FeatureStoreMetricsDataDTO stretched = dataBuilder.build(uriInfo(), metrics(null), null, featurestore,
      "total_models");
    // Only the latest older point comes back, not the one from three hours ago.
    assertEquals(List.of(2.0), stretched.getItems().stream().map(point -> point.getValue().doubleValue()).toList());

    // Feature usage is built from the usage rows, so they are refreshed first; empty() removed
    // them.
    usageController.refreshFeatureUsage(demo);
    FeatureStoreMetricsDataDTO usage = dataBuilder.build(uriInfo(), new ResourceRequest(ResourceRequest.Name.METRICS),
      null, featurestore, "feature_usage");
    // One item per usage row of the demo project's feature groups.
    assertEquals(count("SELECT COUNT(*) FROM feature_group_feature_usage u JOIN feature_group fg "
      + "ON fg.id = u.feature_group_id " + IN_DEMO), usage.getCount());
    FeatureUsageDTO amount = usage.getItems().stream().map(FeatureUsageDTO.class::cast)
      .filter(item -> item.getFeatureName().equals("amount")).findFirst().get();
    assertEquals("transactions", amount.getFeaturegroupDTO().getName());
    assertEquals(List.of("fraud"), amount.getFeatureViews().stream().map(fv -> fv.getName()).toList());
    assertEquals(List.of("fraud_model_1"), amount.getModels().stream().map(model -> model.getId()).toList());

    FeatureStoreMetricsDataDTO histogram = dataBuilder.build(uriInfo(),
      new ResourceRequest(ResourceRequest.Name.METRICS), null, featurestore, "feature_usage_histogram");
    // Histogram bars keyed by how many models use their features, each holding names written as
    // featureGroup.feature.
    Map<Integer, Set<String>> byModels = new TreeMap<>();
    histogram.getItems().stream().map(FeatureUsageHistogramDTO.class::cast).forEach(bar ->
      byModels.put(bar.getTotalModelsUsingFeatures(), bar.getFeatures().stream()
        .map(feature -> feature.getFeatureGroupName() + "." + feature.getFeatureName()).collect(Collectors.toSet())));
    // containsAll leaves room for features of other feature groups in the same bar.
    assertTrue(byModels.get(0).containsAll(Set.of("transactions.id", "profiles.id")), byModels.toString());
    assertTrue(byModels.get(1).containsAll(Set.of("transactions.amount", "transactions.category", "profiles.age")),
      byModels.toString());
  }

  /**
   * A metrics request with the time window the metrics resource gives every request: from the
   * offset (null: the default) to now, ordered by time.
   */
  private static ResourceRequest metrics(String offset) {
    // Offset null is passed through as the filter parameter, which the facade takes as its default
    // window.
    ResourceRequest request = new ResourceRequest(ResourceRequest.Name.METRICS);
    request.setFilter(Set.of(filter(FeatureStoreMetricsDataFacade.Filter.OFFSET, offset),
      filter(FeatureStoreMetricsDataFacade.Filter.TO, "now")));
    // Ascending by timestamp, so items come oldest first and the last one is the latest point.
    request.setSort(Set.of(new AbstractFacade.SortBy() {
      public String getValue() {
        return FeatureStoreMetricsDataFacade.Sorts.TIMESTAMP.getValue();
      }

      public AbstractFacade.OrderBy getParam() {
        return AbstractFacade.OrderBy.ASC;
      }

      public String getSql() {
        return FeatureStoreMetricsDataFacade.Sorts.TIMESTAMP.getSql();
      }
    }));
    return request;
  }

  /**
   * Adapts the facade's filter enum to the FilterBy interface, carrying the given parameter
   * unchanged.
   */
  private static AbstractFacade.FilterBy filter(FeatureStoreMetricsDataFacade.Filter filter, String param) {
    return new AbstractFacade.FilterBy() {
      public String getValue() {
        return filter.getName();
      }

      public String getParam() {
        return param;
      }

      public String getSql() {
        return filter.getSql();
      }

      public String getField() {
        return filter.getField();
      }
    };
  }

  private static UriInfo uriInfo() {
    // Only getBaseUriBuilder is answered, so hrefs are built on the /hopsworks-api/api/ base; any
    // other UriInfo call throws and fails the test.
    return (UriInfo) Proxy.newProxyInstance(MetricsIT.class.getClassLoader(), new Class<?>[]{UriInfo.class},
      (proxy, method, args) -> {
        if (method.getName().equals("getBaseUriBuilder")) {
          return UriBuilder.fromUri("http://localhost:8080/hopsworks-api/api/");
        }
        throw new UnsupportedOperationException(method.getName());
      });
  }

  /**
   * An executor that only keeps what it is given to run.
   */
  private static ManagedExecutorService holding(List<Runnable> submitted) {
    // Only execute is supported; any other executor method throws, so the test also fails if the
    // monitor hands work over any other way.
    return (ManagedExecutorService) Proxy.newProxyInstance(MetricsIT.class.getClassLoader(),
      new Class<?>[]{ManagedExecutorService.class}, (proxy, method, args) -> {
        if (method.getName().equals("execute")) {
          submitted.add((Runnable) args[0]);
          return null;
        }
        throw new UnsupportedOperationException(method.getName());
      });
  }

  /**
   * Waits until the events are processed, the done ones deleted, and the condition holds.
   */
  private static void awaitProcessed(Callable<Boolean> condition) throws Exception {
    // Done events are deleted, so an empty event table means none is queued or running; the wait
    // allows 60 seconds.
    awaitTrue(() -> count("SELECT COUNT(*) FROM feature_store_metrics_event") == 0 && condition.call(), 60);
  }

  private static void awaitTrue(Callable<Boolean> condition, int seconds) throws Exception {
    // Checks every 100 ms, at most seconds * 10 times; for 30 seconds that is 300 checks.
    for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    // One last check, so a condition that turned true after the final sleep still passes.
    assertTrue(condition.call());
  }

  /**
   * The metric's latest value for the project, or null.
   */
  private static Double latest(int project, FeatureStoreMetric metric) {
    // Ties on timestamp are broken by the higher id.
    try (Connection db = Seed.connect(); PreparedStatement st = db.prepareStatement("SELECT value FROM "
      + "feature_store_metrics_data WHERE project_id = ? AND metric = ? ORDER BY timestamp DESC, id DESC LIMIT 1")) {
      st.setInt(1, project);
      st.setString(2, metric.name());
      try (ResultSet rs = st.executeQuery()) {
        return rs.next() ? rs.getDouble(1) : null;
      }
    } catch (Exception e) {
      // Checked exceptions are wrapped because latest() is called inside stream predicates, which
      // cannot throw them.
      throw new IllegalStateException(e);
    }
  }

  private static void assertCount(long expected, Double actual) {
    // A null actual value fails here, as a missing metric point should.
    assertEquals((double) expected, actual);
  }

  /**
   * The usage rows of the feature group: feature=feature views/models, by feature name.
   */
  private static String usage(int featureGroup) throws Exception {
    // Rows are sorted by feature name, e.g. "amount=1/1, category=1/1, id=0/0"; a feature group
    // without usage rows gives an empty string.
    List<String> rows = new ArrayList<>();
    try (Connection db = Seed.connect(); Statement st = db.createStatement(); ResultSet rs = st.executeQuery(
      "SELECT feature_name, feature_views_count, models_count FROM feature_group_feature_usage "
        + "WHERE feature_group_id = " + featureGroup + " ORDER BY feature_name")) {
      while (rs.next()) {
        rows.add(rs.getString(1) + "=" + rs.getInt(2) + "/" + rs.getInt(3));
      }
    }
    return String.join(", ", rows);
  }

  private static String status(FeatureStoreMetricsEvent event) throws Exception {
    try (Connection db = Seed.connect(); Statement st = db.createStatement(); ResultSet rs = st.executeQuery(
      "SELECT status FROM feature_store_metrics_event WHERE id = " + event.getId())) {
      // Null once the event row has been deleted.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static long ingestionEvents(int onlineIngestion) throws Exception {
    // Matches the ingestion id inside the event's JSON args text.
    return count("SELECT COUNT(*) FROM feature_store_metrics_event WHERE args LIKE '%\"onlineIngestionId\":"
      + onlineIngestion + "%'");
  }
}
