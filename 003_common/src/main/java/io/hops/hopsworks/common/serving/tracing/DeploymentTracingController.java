/*
 * Serves tracing data for model deployments through a stateless bean that hands all storage work
 * to TracingStoreFacade. ensureTracingFeaturegroups provisions tracing tables in the project
 * feature store, but only for Python deployments without a model artifact. Each read method first
 * checks that its tables exist, and returns an empty result instead of querying when they do not.
 * Trace lists are fetched in full and then trimmed or paged in memory, so the reported count is
 * the size before trimming.
 */
package io.hops.hopsworks.common.serving.tracing;

import io.hops.hopsworks.common.dao.serving.tracing.TracingStoreFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.serving.ServingWrapper;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DeploymentTracingConfig;
import io.hops.hopsworks.persistence.entity.serving.ModelServer;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/**
 * NOT_SUPPORTED makes each method run outside a container transaction; any transaction the caller
 * holds is suspended for the call.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class DeploymentTracingController {

  @EJB
  private TracingStoreFacade tracingStoreFacade;
  @EJB
  private FeaturestoreController featurestoreController;

  public void ensureTracingFeaturegroups(Project project, Users user, ServingWrapper servingWrapper)
      throws ServingException {
    // Only Python predictors with no model artifact get tracing tables. A missing deployment or
    // predictor, or any other deployment shape, returns without touching the feature store.
    if (servingWrapper.getServing().getDeployment() == null
        || servingWrapper.getServing().getDeployment().getPredictor() == null
        || servingWrapper.getServing().getDeployment().getPredictor().getModelServer()
            != ModelServer.PYTHON
        || servingWrapper.getServing().getDeployment().hasModelArtifact()) {
      return;
    }
    try {
      Featurestore featurestore = featurestoreController.getProjectFeaturestore(project);
      // A null serving id always reaches setupTracingTables, even when the tables already exist.
      if (servingWrapper.getServing().getId() != null
          && tracingStoreFacade.metricsTablesExist(featurestore)) {
        // deployment already exists and metrics tables exist — nothing to do
        return;
      }

      tracingStoreFacade.setupTracingTables(featurestore, user);
    } catch (FeaturestoreException e) {
      // Feature store failures surface as a CREATE_ERROR serving exception, with the original
      // exception kept as the cause.
      throw new ServingException(RESTCodes.ServingErrorCode.CREATE_ERROR, Level.SEVERE,
          "Failed to provision tracing feature groups", e.getMessage(), e);
    }
  }

  public DeploymentTracesDTO getTraceSummaries(Featurestore featurestore, Integer deploymentId, Integer limit,
                                               List<String> excludeSessions, String search)
      throws FeaturestoreException {
    if (!tracingStoreFacade.tracingTablesExist(featurestore)) {
      DeploymentTracesDTO empty = new DeploymentTracesDTO();
      empty.setCount(0L);
      empty.setItems(new ArrayList<>());
      return empty;
    }
    List<OtelSpanDTO> summaries = tracingStoreFacade.findTraceSummaries(featurestore, deploymentId,
        excludeSessions, search);

    DeploymentTracesDTO dto = new DeploymentTracesDTO();
    // Count is the full number of summaries found, not the number returned; with 25 summaries and
    // limit 10, count is 25 and items hold the first 10.
    dto.setCount((long) summaries.size());

    // A null or negative limit, or one at least as large as the list, returns the whole list.
    if (limit != null && limit >= 0 && limit < summaries.size()) {
      // subList is only a view of the fetched list, so it is copied into a new ArrayList.
      dto.setItems(new ArrayList<>(summaries.subList(0, limit)));
    } else {
      dto.setItems(summaries);
    }
    return dto;
  }

  public DeploymentTracesDTO getSessionTraces(Featurestore featurestore, Integer deploymentId, String sessionId,
                                              Integer limit, String page)
      throws FeaturestoreException {
    if (!tracingStoreFacade.tracingTablesExist(featurestore)) {
      DeploymentTracesDTO empty = new DeploymentTracesDTO();
      empty.setCount(0L);
      empty.setItems(new ArrayList<>());
      return empty;
    }
    // Fetch all traces — pagination is done in-memory on the result
    List<OtelSpanDTO> traces = tracingStoreFacade.findTracesBySessionId(featurestore, deploymentId, sessionId);

    // The page value is a numeric start offset, not a page number; a malformed value makes
    // parsePage throw IllegalArgumentException.
    int offset = parsePage(page);

    DeploymentTracesDTO dto = new DeploymentTracesDTO();
    dto.setCount((long) traces.size());

    // An offset at or past the end gives empty items, while count still reports the total.
    if (offset >= traces.size()) {
      dto.setItems(new ArrayList<>());
      return dto;
    }

    if (limit != null && limit >= 0) {
      // With 25 traces, page "10" and limit 10 return traces 10 to 19 with nextPage "20". Page
      // "20" returns traces 20 to 24 with no nextPage, because toIndex then equals the size.
      int toIndex = Math.min(offset + limit, traces.size());
      dto.setItems(new ArrayList<>(traces.subList(offset, toIndex)));
      if (toIndex < traces.size()) {
        dto.setNextPage(String.valueOf(toIndex));
      }
    } else {
      // Without a usable limit, everything from the offset onward is returned and nextPage is
      // never set.
      dto.setItems(new ArrayList<>(traces.subList(offset, traces.size())));
    }

    return dto;
  }

  public Optional<DeploymentTraceDTO> getTrace(Featurestore featurestore, Integer deploymentId, String traceId,
      DeploymentTracingConfig tracingConfig)
      throws FeaturestoreException {
    // An empty Optional covers both missing tables and whatever the facade reports as not found.
    if (!tracingStoreFacade.tracingTablesExist(featurestore)) {
      return Optional.empty();
    }
    return tracingStoreFacade.findTrace(featurestore, deploymentId, traceId, tracingConfig);
  }

  // ---- Metrics ----

  public List<OtelTraceMetricDTO> getTraceMetrics(Featurestore featurestore, Integer deploymentId, Long fromMs, Long toMs)
      throws FeaturestoreException {
    // Metrics methods check metricsTablesExist rather than tracingTablesExist, and return an
    // immutable empty list when those tables are absent.
    if (!tracingStoreFacade.metricsTablesExist(featurestore)) {
      return List.of();
    }
    return tracingStoreFacade.findTraceMetrics(featurestore, deploymentId, fromMs, toMs);
  }

  /** Returns LLM metrics without a tracing config. */
  public List<OtelLlmMetricDTO> getLlmMetrics(Featurestore featurestore, Integer deploymentId, Long fromMs, Long toMs)
      throws FeaturestoreException {
    return getLlmMetrics(featurestore, deploymentId, fromMs, toMs, null);
  }

  /** Returns LLM metrics using the given {@code tracingConfig}. */
  public List<OtelLlmMetricDTO> getLlmMetrics(Featurestore featurestore, Integer deploymentId, Long fromMs, Long toMs,
      DeploymentTracingConfig tracingConfig)
      throws FeaturestoreException {
    if (!tracingStoreFacade.metricsTablesExist(featurestore)) {
      return List.of();
    }
    return tracingStoreFacade.findLlmMetrics(featurestore, deploymentId, fromMs, toMs, tracingConfig);
  }

  public List<OtelToolMetricDTO> getToolMetrics(Featurestore featurestore, Integer deploymentId, Long fromMs, Long toMs)
      throws FeaturestoreException {
    if (!tracingStoreFacade.metricsTablesExist(featurestore)) {
      return List.of();
    }
    return tracingStoreFacade.findToolMetrics(featurestore, deploymentId, fromMs, toMs);
  }

  /**
   * Null or blank input gives offset 0. Negative or non-numeric text throws
   * IllegalArgumentException, which is unchecked and not declared by the callers.
   */
  private int parsePage(String page) {
    if (page == null || page.isBlank()) {
      return 0;
    }
    try {
      int offset = Integer.parseInt(page);
      if (offset < 0) {
        throw new IllegalArgumentException("page must be a non-negative integer");
      }
      return offset;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("page must be a non-negative integer", e);
    }
  }
}
