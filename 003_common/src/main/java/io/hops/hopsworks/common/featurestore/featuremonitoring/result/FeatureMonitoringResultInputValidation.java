package io.hops.hopsworks.common.featurestore.featuremonitoring.result;

import io.hops.hopsworks.common.featurestore.featuremonitoring.config.FeatureMonitoringConfigurationController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config.FeatureMonitoringConfiguration;
import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config.FeatureMonitoringType;
import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config.WindowConfigurationType;
import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.descriptivestatistics.FeatureStatisticsConfiguration;
import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.descriptivestatistics.StatisticsComparisonConfig;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.javatuples.Triplet;

/**
 * The class is stateless and declared with TransactionAttributeType.NEVER, so a call from inside
 * an active container transaction fails instead of joining it. Validation only reads the
 * configuration and the DTO.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureMonitoringResultInputValidation {
  @EJB
  private FeatureMonitoringConfigurationController featureMonitoringConfigurationController;

  /**
   * Checks a result DTO before it is created and throws FeaturestoreException with
   * FEATURE_MONITORING_INPUT_VALIDATION on the first rule it breaks. The two null checks run first
   * so the configuration lookup never gets a null ID.
   */
  public void validateOnCreate(FeatureMonitoringResultDTO resultDto) throws FeaturestoreException {
    if (resultDto.getFeatureMonitoringConfigId() == null) {
      throw new FeaturestoreException(
              RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
              Level.FINE, "Feature monitoring config ID not provided"
      );
    }

    if (resultDto.getMonitoringTime() == null) {
      throw new FeaturestoreException(
              RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
              Level.FINE, "Monitoring time not provided"
      );
    }

    FeatureMonitoringConfiguration config =
            featureMonitoringConfigurationController.getFeatureMonitoringConfigurationByConfigId(
                    resultDto.getFeatureMonitoringConfigId()
            );

    // The configuration is the reference for every later rule: which features are allowed, and how
    // many comparison results each feature must have.
    validateFeatureMonitoringResult(config, resultDto);
  }

  /**
   * A job that raised an exception must send no per-feature results. Otherwise it must send at
   * least one, with unique feature names. Only configured features are allowed, unless no feature
   * statistics configurations exist, which means all features are monitored. The shifted feature
   * names must equal the features that report shifted metrics.
   */
  private void validateFeatureMonitoringResult(FeatureMonitoringConfiguration config,
                                               FeatureMonitoringResultDTO resultDTO)
      throws FeaturestoreException {

    // Objects.equals with true keeps a null flag from throwing; null counts as "no exception
    // raised".
    if (Objects.equals(resultDTO.getRaisedException(), true)) {
      // If the job raised an exception, no feature statistics results should be expected
      if (resultDTO.getFeatureStatisticsResults() != null) {
        throw new FeaturestoreException(
            RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
            Level.FINE,
            "Feature statistics results cannot be provided in feature monitoring results if"
                + " an exception was raised.");
      }

      // Returning here means the per-feature checks below never run for a job that raised an
      // exception.
      return;
    }

    // An empty list is rejected like null. Without this, a non-failing job could report no
    // features at all.
    if (resultDTO.getFeatureStatisticsResults() == null || resultDTO.getFeatureStatisticsResults().isEmpty()) {
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          "Feature statistics results not provided");
    }

    Collection<FeatureStatisticsConfiguration> fscCollection = config.getFeatureStatisticsConfigs();

    // If the list is empty, it means all features are being monitored
    boolean allFeaturesMode = fscCollection == null || fscCollection.isEmpty();
    // In all-features mode the map stays empty, so every lookup at the loop below gives a null
    // fsConfig. Collectors.toMap throws IllegalStateException if two configurations share a
    // feature name.
    Map<String, FeatureStatisticsConfiguration> expectedFeatures = allFeaturesMode
        ? Collections.emptyMap() // Empty map as we have only generic configs
        : fscCollection.stream()
        .collect(Collectors.toMap(FeatureStatisticsConfiguration::getFeatureName, Function.identity()));

    // Ensure that the feature names in the result match the
    // ones in the feature monitoring configuration
    int numProvidedFeatures = resultDTO.getFeatureStatisticsResults().size();
    Set<String> uniqueProvidedFeatures =
        resultDTO.getFeatureStatisticsResults()
            .stream()
            .map(FeatureStatisticsResultDTO::getFeatureName)
            .collect(Collectors.toSet());
    int numUniqueProvidedFeatures = uniqueProvidedFeatures.size();

    // Example: results for "a", "a", "b" give 3 entries but only 2 unique names, so the request is
    // rejected. Uniqueness is checked first so the subset check below compares names one to one.
    if (numUniqueProvidedFeatures != numProvidedFeatures) {
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          "Duplicate feature names in feature statistics results.");
    }

    // Unless all features are monitored, the provided features must be among the configured ones
    if (!allFeaturesMode
        && (numProvidedFeatures > expectedFeatures.size()
            || !expectedFeatures.keySet().containsAll(uniqueProvidedFeatures))) {
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          "Feature statistics results do not match the feature statistics configurations for this feature"
              + " monitoring");
    }

    Set<String> shiftedFeatures = new HashSet<>();
    for (FeatureStatisticsResultDTO fsResultDto: resultDTO.getFeatureStatisticsResults()) {
      // fsConfig is null for every feature in all-features mode. It can also be null for a name
      // missing from the map, but the subset check above rejects such names in the other mode.
      FeatureStatisticsConfiguration fsConfig = expectedFeatures.get(fsResultDto.getFeatureName());

      // Go through every feature statistics and validate them
      validateFeatureStatisticsResult(config, fsConfig, resultDTO, fsResultDto);

      // A feature counts as shifted only when it reports at least one shifted metric name. An
      // empty list does not count.
      if (fsResultDto.getShiftedMetricNames() != null && !fsResultDto.getShiftedMetricNames().isEmpty()) {
        shiftedFeatures.add(fsResultDto.getFeatureName());
      }
    }

    // Ensure the set of shifted features is correct
    if ((resultDTO.getShiftedFeatureNames() != null && !Objects.equals(
        resultDTO.getShiftedFeatureNames(), shiftedFeatures))
        || (resultDTO.getShiftedFeatureNames() == null && !shiftedFeatures.isEmpty())) {
      // A null list of shifted features is accepted only when no feature is shifted. A provided
      // list must equal the computed set exactly.
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          String.format("The list of shifted features do not match the feature statistics results"));
    }
  }

  /**
   * The stored-statistics field checks run first. The comparison result count is computed next and
   * then checked against what the feature actually provided.
   */
  private void validateFeatureStatisticsResult(FeatureMonitoringConfiguration config,
                                               FeatureStatisticsConfiguration fsConfig,
                                               FeatureMonitoringResultDTO resultDTO,
                                               FeatureStatisticsResultDTO fsResultDto)
      throws FeaturestoreException {
    /* We need a first validation round as later validations depend on the state of the result
    1. the user did not provide descriptive statistics within detection/reference statistics fields
    2. the descriptive statistics ID is only provided if certain conditions on the resultDTO are met */
    Triplet<Boolean, Integer, Integer> areReferenceStatsExpected = areReferenceStatsExpected(config, fsConfig);
    validateDetectionStatsField(resultDTO, fsResultDto);
    validateReferenceStatsField(resultDTO, fsResultDto, areReferenceStatsExpected.getValue0());
    /* Check if statistics comparison results should be provided given:
    1. The feature monitoring configuration statistics comparison configs (evolution and specific value)
    2. The reference window config (training dataset or something else) --> affects feature monitoring config too
    3. The result of the job (raised exception, reference window empty, detection window empty) */
    int numStatsComparisonResultsExpected = areStatsComparisonResultsExpected(config, resultDTO,
        areReferenceStatsExpected);
    validateFeatureStatisticsComparisonResults(fsConfig, fsResultDto, numStatsComparisonResultsExpected);
  }

  /**
   * Returns (reference stats required, configs without a specific value, configs with a specific
   * value). Reference stats are required when the reference window is a training dataset, or when
   * at least one comparison has no fixed value to compare against. A null fsConfig gives counts of
   * 0 and 0.
   */
  private Triplet<Boolean, Integer, Integer> areReferenceStatsExpected(FeatureMonitoringConfiguration config,
                                                                         FeatureStatisticsConfiguration fsConfig) {
    /* We need to decide whether the job computed and registered reference statistics to compare with the
       detection window statistics. This is true when:
       (1) the reference window is a training dataset (the training dataset statistics will be compared)
       (2) the feature statistics configuration includes
        - at least one statistics comparison config with no specific value
     */
    boolean isReferenceTDstats =
        config.getReferenceWindowConfig() != null &&
            config.getReferenceWindowConfig().getWindowConfigType().equals(WindowConfigurationType.TRAINING_DATASET);

    int numStatsConfigWithSpecificValue = 0;
    int numStatsConfigWithoutSpecificValue = 0;

    if (fsConfig != null && fsConfig.getStatisticsComparisonConfigs() != null) {
      for (StatisticsComparisonConfig scc: fsConfig.getStatisticsComparisonConfigs()) {
        if (scc.getSpecificValue() != null) {
          numStatsConfigWithSpecificValue++;
        } else {
          numStatsConfigWithoutSpecificValue++;
        }
      }
    }

    boolean areReferenceStatsRequired = isReferenceTDstats || numStatsConfigWithoutSpecificValue > 0;

    return Triplet.with(areReferenceStatsRequired, numStatsConfigWithoutSpecificValue,
        numStatsConfigWithSpecificValue);
  }

  /**
   * Returns how many comparison results a feature must provide. Null emptyDetectionWindow or
   * emptyReferenceWindow flags are treated as empty here.
   */
  private int areStatsComparisonResultsExpected(FeatureMonitoringConfiguration config,
                                                FeatureMonitoringResultDTO resultDTO,
                                                Triplet<Boolean, Integer, Integer> areReferenceStatsExpected) {
    // if two-windows computation (alerts of type distribution shift between the two windows)
    // and the job terminated and reference/detection windows are not empty, we expect comparison results
    boolean isComparisonType =
        config.getFeatureMonitoringType() == FeatureMonitoringType.STATISTICS_COMPARISON ||
            config.getFeatureMonitoringType() == FeatureMonitoringType.DISTRIBUTION_COMPARISON;

    // Single-window types, failed jobs and an empty or unknown detection window expect no
    // comparison results.
    if (!isComparisonType || Boolean.TRUE.equals(resultDTO.getRaisedException())
        || resultDTO.getEmptyDetectionWindow() == null
        || resultDTO.getEmptyDetectionWindow()) {
      return 0;
    } else if (resultDTO.getEmptyReferenceWindow() == null || resultDTO.getEmptyReferenceWindow()) {
      // if either reference window/statistics is empty, we only expect comparison results for
      // configs with specific value
      if (areReferenceStatsExpected.getValue2() > 0) {
        // Without reference statistics, only comparisons against a specific value can run.
        // Example: 3 configs, 1 of them with a specific value: an empty reference window expects 1
        // result, a non-empty one expects 3.
        return areReferenceStatsExpected.getValue2();
      } else {
        return 0;
      }
    } else {
      // if reference window/statistics is not empty, we expect comparison results for all configs
      return areReferenceStatsExpected.getValue1() + areReferenceStatsExpected.getValue2();
    }
  }

  private void validateDetectionStatsField(FeatureMonitoringResultDTO resultDto,
                                           FeatureStatisticsResultDTO fsResultDTO)
      throws FeaturestoreException {

    // First validate that the statistics is not provided in the object (it must be registered and the ID must be used)
    if (fsResultDTO.getDetectionStatistics() != null) {
      throw new FeaturestoreException(
              RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
              Level.FINE, "Descriptive statistics for the detection window should be registered prior to the"
              + " monitoring result.");
    }

    boolean raisedException = Objects.equals(resultDto.getRaisedException(), true);
    // Here a null emptyDetectionWindow counts as "not empty", so the detection statistics ID is
    // then required.
    boolean emptyDetectionWindow = Boolean.TRUE.equals(resultDto.getEmptyDetectionWindow());

    if (raisedException) {
      // An exception was raised by the job and no computation for the detection occurred,
      // the statistics ID should be null (nothing was registered)
      if (fsResultDTO.getDetectionStatisticsId() != null) {
        throw new FeaturestoreException(
                RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
                Level.FINE, "Descriptive statistics ID cannot be provided when an exception is raised.");
      }
    } else if (!emptyDetectionWindow) {
      // no exception raised, and detection window data found, the detection stats ID should be provided
      // regardless of two-windows or single-window computation
      if (fsResultDTO.getDetectionStatisticsId() == null) {
        throw new FeaturestoreException(
                RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
                Level.FINE, "Descriptive statistics ID not provided for the detection window.");
      }
    }
  }

  private void validateReferenceStatsField(FeatureMonitoringResultDTO resultDto,
                                           FeatureStatisticsResultDTO fsResultDto,
                                           boolean areReferenceStatsExpected)
      throws FeaturestoreException {
    // First validate that the statistics is not provided in the object (it must be registered and the ID must be used)
    if (fsResultDto.getReferenceStatistics() != null) {
      throw new FeaturestoreException(
              RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
              Level.FINE, "Descriptive statistics for the reference window should be registered prior to the"
              + " monitoring result.");
    }

    // There are multiple possibilities here:
    // (1) if an exception was raised by the job, the registered reference statistics ID cannot be provided
    if (Objects.equals(resultDto.getRaisedException(), true)) {
      if (fsResultDto.getReferenceStatisticsId() != null) {
        throw new FeaturestoreException(
                RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
                Level.FINE, "Reference statistics ID cannot be provided when an exception is raised.");
      }
    } else {
      // (2) no exception means it passed through the empty reference window check, in which case we can
      // check against the new field value of empty reference window --> if false, the Id must be provided

      // if the monitoring config has at least one statistics comparison that does not check for a specific
      // value, we expect the referenceStatisticsId to be provided
      boolean emptyReferenceWindow = Boolean.TRUE.equals(resultDto.getEmptyReferenceWindow());

      // A null emptyReferenceWindow counts as "not empty" here, so the reference statistics ID is
      // required whenever reference stats are expected.
      if (areReferenceStatsExpected && !emptyReferenceWindow) {
        if (fsResultDto.getReferenceStatisticsId() == null) {
          throw new FeaturestoreException(
              RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
              Level.FINE, "Reference statistics are required by one or more statistics comparison configurations.");
        }
      }
    }
  }

  /**
   * The number of comparison results must equal the expected count exactly. When nothing is
   * expected, the field must be null, not just empty.
   */
  private void validateFeatureStatisticsComparisonResults(FeatureStatisticsConfiguration fsConfig,
                                                          FeatureStatisticsResultDTO fsResultDTO,
                                                          int numStatsComparisonResultsExpected)
      throws FeaturestoreException {
    // Ensure the right number of feature statistics comparison results is provided
    String featureName = fsConfig != null ? fsConfig.getFeatureName() : fsResultDTO.getFeatureName();

    // This also rejects an empty, non-null list when nothing is expected.
    if (numStatsComparisonResultsExpected == 0 && fsResultDTO.getStatisticsComparisonResults() != null) {
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          String.format("Based on the feature monitoring configuration, statistics comparison results are not"
              + " expected for feature '%s'.", featureName));
    }

    if (numStatsComparisonResultsExpected > 0
        && (fsResultDTO.getStatisticsComparisonResults() == null
            || fsResultDTO.getStatisticsComparisonResults().isEmpty())) {
        throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          String.format("Statistics comparison results are not provided for feature '%s'.", featureName));
    }
    // This is reached with a null list only when the expected count is 0.
    if (fsResultDTO.getStatisticsComparisonResults() == null) {
      return;
    }

    Collection<StatisticsComparisonResultDTO> scResults = fsResultDTO.getStatisticsComparisonResults();
    int numStatsComparison = scResults.size();

    if (numStatsComparisonResultsExpected > numStatsComparison) {
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          String.format("One or more statistics comparison results are missing for feature '%s'", featureName));
    }

    if (numStatsComparisonResultsExpected < numStatsComparison) {
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          String.format("More statistics comparison results than expected were provided for feature '%s'",
              featureName));
    }

    // This runs only when the expected count is above 0. That is only possible when fsConfig is
    // non-null, since a null fsConfig gives counts of 0. So the dereferences of fsConfig below
    // cannot be reached with null.
    validateStatisticsComparisonResults(fsConfig, fsResultDTO, scResults);
  }

  /**
   * Each result must point to a comparison config of this feature. Shift flags are collected by
   * metric name and must match the feature's reported shifted metric names.
   */
  private void validateStatisticsComparisonResults(FeatureStatisticsConfiguration fsConfig,
                                                   FeatureStatisticsResultDTO fsResultDTO,
                                                   Collection<StatisticsComparisonResultDTO> scResults)
      throws FeaturestoreException {
    // Ensure its validity with respect to the statistics comparison configurations
    Map<Integer, StatisticsComparisonConfig> allowedConfigsById = new HashMap<>();

    if (fsConfig.getStatisticsComparisonConfigs() != null) {
      for (StatisticsComparisonConfig scc : fsConfig.getStatisticsComparisonConfigs()) {
        // Configs are keyed by ID. A result naming an ID from another feature is rejected below.
        allowedConfigsById.put(scc.getId(), scc);
      }
    }

    Set<String> shiftedMetrics = new HashSet<>();

    for (StatisticsComparisonResultDTO scResult: scResults) {
      if (scResult.getStatisticsComparisonConfigId() == null) {
        throw new FeaturestoreException(
            RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
            Level.FINE, "Statistics comparison results require the statistics comparison configuration id to which"
            + " it is related.");
      }

      StatisticsComparisonConfig scConfig = allowedConfigsById.get(scResult.getStatisticsComparisonConfigId());
      if (scConfig == null) {
        throw new FeaturestoreException(
            RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
            Level.FINE,
            String.format("Statistics comparison configuration with ID '%d' does not belong to feature '%s'.",
                scResult.getStatisticsComparisonConfigId(), fsConfig.getFeatureName()));
      }

      // A null shiftDetected flag counts as no shift.
      if (Boolean.TRUE.equals(scResult.getShiftDetected())) {
        String metricName;
        // The distribution metric name takes precedence over the plain metric name, so a config
        // with both is reported under its distribution metric.
        if (scConfig.getDistributionMetric() != null) {
          metricName = scConfig.getDistributionMetric().name();
        } else {
          metricName = scConfig.getMetric().name();
        }
        // Two shifted configs with the same metric name add one entry, because the names are
        // collected in a set.
        shiftedMetrics.add(metricName);
      }
    }

    // Ensure the set of shifted metrics is correct
    if ((fsResultDTO.getShiftedMetricNames() != null && !Objects.equals(
        fsResultDTO.getShiftedMetricNames(), shiftedMetrics))
        || (fsResultDTO.getShiftedMetricNames() == null && !shiftedMetrics.isEmpty())) {
      // Same rule as for shifted features: null is accepted only when nothing shifted, and a
      // provided list must match exactly.
      throw new FeaturestoreException(
          RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_INPUT_VALIDATION,
          Level.FINE,
          String.format("The list of shifted metrics do not match the statistics comparison results"));
    }
  }
}
