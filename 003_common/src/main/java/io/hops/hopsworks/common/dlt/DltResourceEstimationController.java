/*
 * Estimates the memory in MB and CPU cores an ingestion job needs, working from the column types
 * of a feature group or a supplied column list plus the tuning values in a request. Both public
 * entry points build a list of name/type features and hand it to the shared package-level
 * `estimate`, which sums a per-column byte width into a row width. It sizes the extract, normalize
 * and write stages from that row width, then takes the largest stage, a safety margin and runtime
 * overhead for memory. CPU is the base plus the busier of extract and normalize, plus surcharges.
 * The result DTO also carries readable formulas, reasons, warnings and a confidence level.
 */
package io.hops.hopsworks.common.dlt;

import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.feature.FeatureGroupFeatureDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingStrategy;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.WriteMode;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Runs without a container transaction, so the lookups in `estimate(Project, ...)` are read
 * outside any transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class DltResourceEstimationController {

  /**
   * One MiB, used by `toMb` to turn byte counts into whole MB.
   */
  private static final long BYTES_PER_MB = 1024L * 1024L;
  /**
   * Defaults applied by `clampPositive` when the matching request value is null or below 1.
   */
  private static final int DEFAULT_BATCH_SIZE = 100000;
  private static final int DEFAULT_CHUNK_SIZE = 50000;
  private static final int DEFAULT_SOURCE_READ_WORKERS = 1;
  private static final int DEFAULT_DATA_PROCESSING_WORKERS = 1;
  private static final int DEFAULT_MAX_UPLOAD_BATCH_SIZE_MB = 128;
  private static final int DEFAULT_SQL_TABLE_PARTITIONS = 2;
  /**
   * Floor for the final memory recommendation, applied after rounding to a multiple of 256.
   */
  private static final int MINIMUM_RECOMMENDED_MEMORY_MB = 2048;
  private static final int BASE_RUNTIME_OVERHEAD_MB = 512;
  private static final int TRANSFORM_SCRIPT_OVERHEAD_MB = 384;
  /**
   * Multiplies the peak stage size before the runtime overhead is added.
   */
  private static final double MEMORY_SAFETY_MARGIN = 1.25;
  /**
   * CPU constants are in cores; the per-worker values scale with the worker counts from the
   * request.
   */
  private static final double CPU_BASE_OVERHEAD = 0.5;
  private static final double CPU_EXTRACT_PER_WORKER = 0.75;
  private static final double CPU_NORMALIZE_PER_WORKER = 0.85;
  private static final double CPU_INCREMENTAL_SQL_PARTITION_OVERHEAD = 0.15;
  private static final double CPU_MERGE_OVERHEAD = 0.5;
  private static final double CPU_TRANSFORM_OVERHEAD = 0.5;
  private static final double CPU_LARGE_MEMORY_OVERHEAD = 0.5;

  @EJB
  private FeaturestoreFacade featurestoreFacade;

  @EJB
  private FeaturegroupFacade featuregroupFacade;

  @EJB
  private FeaturegroupController featuregroupController;

  /**
   * Resolves the feature group for the request, checks that its feature store belongs to
   * `project`, and estimates from its features and its data source's connector type.
   */
  public DltResourceEstimationDTO estimate(Project project, DltResourceEstimationRequestDTO request)
      throws JobException, FeaturestoreException {
    if (request == null) {
      throw new IllegalArgumentException("Estimation request must be provided.");
    }

    // Both ids are needed because the feature group is looked up within the feature store found by
    // id.
    if (request.getFeaturestoreId() == null || request.getFeaturegroupId() == null) {
      throw new IllegalArgumentException("featurestoreId and featuregroupId must be provided.");
    }

    Featurestore featurestore = featurestoreFacade.findById(request.getFeaturestoreId());
    if (featurestore == null) {
      throw new JobException(
          RESTCodes.JobErrorCode.DLT_JOB_FEATURE_STORE_NOT_FOUND,
          Level.FINE,
          "Could not find featurestore with id " + request.getFeaturestoreId(),
          "Featurestore not found.");
    }
    // Compares project ids with `equals`, so ids held in separate Integer objects still match.
    if (!featurestore.getProject().getId().equals(project.getId())) {
      throw new JobException(
          RESTCodes.JobErrorCode.DLT_JOB_FEATURE_STORE_PROJECT_MISMATCH,
          Level.FINE,
          "Ingestion job can only be estimated for featurestores in the same project.",
          "Ingestion job can only be estimated for featurestores in the same project.");
    }

    // A feature group id that exists only in another feature store also ends up here as not found.
    Featuregroup featuregroup = featuregroupFacade.findByIdAndFeaturestore(
            request.getFeaturegroupId(),
            featurestore)
        .orElseThrow(
            () -> new JobException(
                RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NOT_FOUND,
                Level.FINE,
                "Could not find featuregroup with id " + request.getFeaturegroupId()));

    List<FeatureGroupFeatureDTO> features = featuregroupController.getFeatures(featuregroup);
    // The connector type stays null when there is no data source or no connector, and the estimate
    // then treats the source as non-SQL.
    FeaturestoreConnectorType connectorType = featuregroup.getDataSource() != null
        && featuregroup.getDataSource().getConnector() != null
        ? featuregroup.getDataSource().getConnector().getConnectorType()
        : null;
    return estimate(features, connectorType, request);
  }

  /**
   * Estimates from an explicit column list instead of a stored feature group. Null entries are
   * skipped, and a null list yields no features, so the row-width fallback applies.
   */
  public DltResourceEstimationDTO estimateFromColumns(List<DltResourceEstimationRequestDTO.Column> columns,
      FeaturestoreConnectorType connectorType, DltResourceEstimationRequestDTO request) {
    List<FeatureGroupFeatureDTO> features = new ArrayList<>();
    if (columns != null) {
      for (DltResourceEstimationRequestDTO.Column column : columns) {
        if (column == null) {
          continue;
        }
        features.add(new FeatureGroupFeatureDTO(column.getName(), column.getType()));
      }
    }
    return estimate(features, connectorType, request);
  }

  /**
   * `request` is dereferenced without a check, so callers must pass a non-null request; `features`
   * may be null or empty. Example with defaults and ten bigint columns: row 120 bytes, extract 6
   * MB, normalize 12 MB, write 140 MB. The stages are then 6.3, 16.2 and 168 MB, so write is the
   * peak. Raw memory is ceil(168*1.25+512)=722, rounded to 768 and raised to 2048 MB. CPU is
   * 0.5+0.85=1.35, rounded up to 1.5 cores.
   */
  DltResourceEstimationDTO estimate(List<FeatureGroupFeatureDTO> features,
      FeaturestoreConnectorType connectorType,
      DltResourceEstimationRequestDTO request) {
    DltResourceEstimationDTO dto = new DltResourceEstimationDTO();
    int columnCount = features == null ? 0 : features.size();
    int batchSize = clampPositive(request.getBatchSize(), DEFAULT_BATCH_SIZE);
    int chunkSize = clampPositive(request.getSqlSourceFetchChunkSize(), DEFAULT_CHUNK_SIZE);
    int sourceReadWorkers = clampPositive(request.getSourceReadWorkers(), DEFAULT_SOURCE_READ_WORKERS);
    int dataProcessingWorkers =
        clampPositive(request.getDataProcessingWorkers(), DEFAULT_DATA_PROCESSING_WORKERS);
    int maxUploadBatchSizeMb =
        clampPositive(request.getMaxUploadBatchSizeMB(), DEFAULT_MAX_UPLOAD_BATCH_SIZE_MB);
    int sqlTableNumPartitions =
        clampPositive(request.getSqlTableNumPartitions(), DEFAULT_SQL_TABLE_PARTITIONS);
    // Without an explicit write mode or loading strategy the estimate assumes APPEND and
    // FULL_LOAD, so no merge or partition surcharges apply.
    WriteMode writeMode = request.getWriteMode() == null ? WriteMode.APPEND : request.getWriteMode();
    LoadingStrategy loadingStrategy =
        request.getLoadingStrategy() == null ? LoadingStrategy.FULL_LOAD : request.getLoadingStrategy();
    // A path made only of whitespace counts as no transform script.
    boolean hasTransformScript =
        request.getTransformScriptPath() != null && !request.getTransformScriptPath().trim().isEmpty();
    boolean sqlConnector = connectorType != null && connectorType.isSqlConnector();
    // Only SQL sources with a non-full loading strategy get the partition multipliers and CPU
    // surcharge.
    boolean incrementalSql = sqlConnector && loadingStrategy != LoadingStrategy.FULL_LOAD;

    long rowBytes = 0;
    int variableWidthColumns = 0;
    if (features != null) {
      for (FeatureGroupFeatureDTO feature : features) {
        // A null feature is estimated like an untyped column: 64 bytes, variable width.
        ColumnEstimate estimate = estimateColumn(feature == null ? null : feature.getType());
        rowBytes += estimate.bytes;
        if (estimate.variableWidth) {
          variableWidthColumns++;
        }
      }
    }
    // Every column estimate is at least 2 bytes, so this fallback only fires when there are no
    // features. It assumes one 64-byte variable-width column while `columnCount` stays 0.
    if (rowBytes <= 0) {
      rowBytes = 64;
      variableWidthColumns = 1;
    }

    // `toMb` rounds up and never returns less than 1, so each stage gets at least 1 MB. The long
    // cast keeps chunk times row bytes from overflowing int.
    long extractBatchMb = toMb((long) chunkSize * rowBytes);
    // Normalize holds the larger of the fetched chunk and the write batch.
    long normalizeBatchMb = toMb((long) Math.max(chunkSize, batchSize) * rowBytes);
    // The write stage adds the upload file buffer on top of the batch itself.
    long writeBatchMb = toMb((long) batchSize * rowBytes) + maxUploadBatchSizeMb;

    double extractStageMb = extractBatchMb * sourceReadWorkers * (sqlConnector ? 1.20 : 1.05);
    if (incrementalSql) {
      // Adds 10% per partition beyond the first, counting at most 8 partitions. For example, 2
      // partitions give 1.10 and 12 partitions give 1.70.
      extractStageMb *= 1.0 + ((Math.min(sqlTableNumPartitions, 8) - 1) * 0.10);
    }
    double normalizeStageMb = normalizeBatchMb * Math.max(1, dataProcessingWorkers) * 1.35;
    double writeStageMultiplier = writeMode == WriteMode.MERGE ? 1.75 : 1.20;
    double writeStageMb = writeBatchMb * writeStageMultiplier;

    int baseRuntimeOverheadMb = BASE_RUNTIME_OVERHEAD_MB;
    if (hasTransformScript) {
      baseRuntimeOverheadMb += TRANSFORM_SCRIPT_OVERHEAD_MB;
    }
    // Wide schemas of more than 50 columns add a flat 128 MB.
    if (columnCount > 50) {
      baseRuntimeOverheadMb += 128;
    }
    if (variableWidthColumns > 0) {
      // Adds 8 MB per variable-width column, capped at 256 MB, which is reached at 32 such
      // columns.
      baseRuntimeOverheadMb += Math.min(256, variableWidthColumns * 8);
    }

    double peakStageMb = extractStageMb;
    String peakStage = "extract";
    // Strict comparisons mean a tie keeps the earlier stage in extract, normalize, write order.
    if (normalizeStageMb > peakStageMb) {
      peakStageMb = normalizeStageMb;
      peakStage = "normalize";
    }
    if (writeStageMb > peakStageMb) {
      peakStageMb = writeStageMb;
      peakStage = "write";
    }

    // Example: peak 168 MB with overhead 512 gives ceil(210+512)=722, which `roundUpTo256` turns
    // into 768, and the 2048 minimum then wins.
    int rawRecommendedMemoryMb = (int) Math.ceil(peakStageMb * MEMORY_SAFETY_MARGIN + baseRuntimeOverheadMb);
    int recommendedMemoryMb = Math.max(
        MINIMUM_RECOMMENDED_MEMORY_MB,
        roundUpTo256(rawRecommendedMemoryMb));

    double cpuBase = CPU_BASE_OVERHEAD;
    double cpuExtractStageComponent = sourceReadWorkers * CPU_EXTRACT_PER_WORKER;
    double cpuNormalizeStageComponent = dataProcessingWorkers * CPU_NORMALIZE_PER_WORKER;
    // Extract and normalize are treated as sequential stages, so only the busiest one counts towards CPU.
    double cpuSequentialStagePeak = Math.max(cpuExtractStageComponent, cpuNormalizeStageComponent);
    // Counts at most 6 partitions at 0.15 cores each. For example, 2 partitions add 0.30 cores.
    double cpuPartitionComponent = incrementalSql
        ? Math.min(sqlTableNumPartitions, 6) * CPU_INCREMENTAL_SQL_PARTITION_OVERHEAD
        : 0.0;
    double cpuMergeComponent = writeMode == WriteMode.MERGE ? CPU_MERGE_OVERHEAD : 0.0;
    double cpuTransformComponent = hasTransformScript ? CPU_TRANSFORM_OVERHEAD : 0.0;
    // Keyed on the rounded memory, so a raw value just under 8192 that rounds up to 8192 still
    // adds half a core.
    double cpuLargeMemoryComponent = recommendedMemoryMb >= 8192 ? CPU_LARGE_MEMORY_OVERHEAD : 0.0;

    // The floor of one core applies before rounding up to the next half core. For example, 1.35
    // becomes 1.5, and 2.0 stays 2.0.
    double rawRecommendedCpuCores = Math.max(1.0, cpuBase + cpuSequentialStagePeak + cpuPartitionComponent
        + cpuMergeComponent + cpuTransformComponent + cpuLargeMemoryComponent);
    double recommendedCpuCores = roundToHalf(rawRecommendedCpuCores);

    dto.setSelectedColumnCount(columnCount);
    dto.setVariableWidthColumnCount(variableWidthColumns);
    dto.setEstimatedRowBytes(rowBytes);
    // The stage sizes are stored rounded up to whole MB, and the reason strings below read them
    // back from the DTO. The setters must therefore run before those strings are built.
    dto.setEstimatedExtractBatchMb((int) Math.ceil(extractStageMb));
    dto.setEstimatedNormalizeBatchMb((int) Math.ceil(normalizeStageMb));
    dto.setEstimatedWriteBatchMb((int) Math.ceil(writeStageMb));
    dto.setRawRecommendedMemoryMb(rawRecommendedMemoryMb);
    dto.setRecommendedMemoryMb(recommendedMemoryMb);
    dto.setRawRecommendedCpuCores(rawRecommendedCpuCores);
    dto.setRecommendedCpuCores(recommendedCpuCores);
    dto.setBaseRuntimeOverheadMb(baseRuntimeOverheadMb);
    dto.setPeakStage(peakStage);
    dto.setConfidence(confidence(columnCount, variableWidthColumns));
    dto.setConfidenceExplanation(confidenceExplanation(columnCount, variableWidthColumns));
    dto.setMemoryBreakdown(String.format(
        Locale.ROOT,
        "Memory = roundUp256(max(%d, ceil(%s %.0f * %.2f + overhead %d))) = %d MB.",
        MINIMUM_RECOMMENDED_MEMORY_MB,
        peakStage,
        peakStageMb,
        MEMORY_SAFETY_MARGIN,
        baseRuntimeOverheadMb,
        recommendedMemoryMb));
    dto.setCpuBreakdown(String.format(
        Locale.ROOT,
        "CPU = roundUp0.5(max(1.0, base %.2f + peak(extract %.2f, normalize %.2f) + partitions %.2f + merge %.2f "
            + "+ transform %.2f + large-memory %.2f)) = %.1f cores.",
        cpuBase,
        cpuExtractStageComponent,
        cpuNormalizeStageComponent,
        cpuPartitionComponent,
        cpuMergeComponent,
        cpuTransformComponent,
        cpuLargeMemoryComponent,
        recommendedCpuCores));

    // Reasons are appended in order: row width, the three stages, overhead, CPU rationale, memory
    // formula and CPU formula. This order is how they appear to the caller.
    dto.getReasons().add(String.format(
        Locale.ROOT,
        "Estimated row width is %d bytes across %d selected columns (%d variable-width).",
        rowBytes,
        columnCount,
        variableWidthColumns));
    dto.getReasons().add(String.format(
        Locale.ROOT,
        "Extract stage = ceil(chunk_size %d * row_bytes %d / MiB) * read_workers %d * source multiplier %.2f%s = %d MB.",
        chunkSize,
        rowBytes,
        sourceReadWorkers,
        sqlConnector ? 1.20 : 1.05,
        incrementalSql
            ? String.format(Locale.ROOT, " * partition multiplier %.2f", 1.0 + ((Math.min(sqlTableNumPartitions, 8)
                - 1) * 0.10))
            : "",
        dto.getEstimatedExtractBatchMb()));
    dto.getReasons().add(String.format(
        Locale.ROOT,
        "Normalize stage = ceil(max(chunk_size %d, batch_size %d) * row_bytes %d / MiB) * workers %d * 1.35 = %d MB.",
        chunkSize,
        batchSize,
        rowBytes,
        dataProcessingWorkers,
        dto.getEstimatedNormalizeBatchMb()));
    dto.getReasons().add(String.format(
        Locale.ROOT,
        "Write stage = (ceil(batch_size %d * row_bytes %d / MiB) + file buffer %d MB) * write multiplier %.2f = %d MB.",
        batchSize,
        rowBytes,
        maxUploadBatchSizeMb,
        writeStageMultiplier,
        dto.getEstimatedWriteBatchMb()));
    dto.getReasons().add(String.format(
        Locale.ROOT,
        "Base overhead = %d MB (%d base%s%s).",
        baseRuntimeOverheadMb,
        BASE_RUNTIME_OVERHEAD_MB,
        hasTransformScript ? String.format(Locale.ROOT, " + %d transform", TRANSFORM_SCRIPT_OVERHEAD_MB) : "",
        variableWidthColumns > 0
            ? String.format(Locale.ROOT, " + %d variable-width overhead", Math.min(256, variableWidthColumns * 8))
            : ""));
    dto.getReasons().add(String.format(
        Locale.ROOT,
        "CPU uses the busiest sequential stage per worker, because this runner does extract then normalize, not both at "
            + "the same time: base %.2f + peak(extract %.2f from %d read worker(s), normalize %.2f from %d processing "
            + "worker(s)) + partitions %.2f + merge %.2f + transform %.2f + large-memory %.2f.",
        cpuBase,
        cpuExtractStageComponent,
        sourceReadWorkers,
        cpuNormalizeStageComponent,
        dataProcessingWorkers,
        cpuPartitionComponent,
        cpuMergeComponent,
        cpuTransformComponent,
        cpuLargeMemoryComponent));
    // Reuses the memory breakdown set above, so it must already be set on the DTO.
    dto.getReasons().add(dto.getMemoryBreakdown());
    dto.getReasons().add(String.format(
        Locale.ROOT,
        "Raw CPU score before rounding = %.2f. %s",
        rawRecommendedCpuCores,
        dto.getCpuBreakdown()));

    if (writeMode == WriteMode.MERGE) {
      dto.getWarnings().add(
          "MERGE mode usually needs more CPU and memory than APPEND. Delta merge operations also depend on "
              + "the amount of existing data in the destination feature group, so memory pressure can grow as the "
              + "destination feature group gets larger.");
    }
    if (hasTransformScript) {
      dto.getWarnings().add(
          "Custom transform scripts can add Python object overhead beyond the schema-based estimate.");
    }
    // Integer division halves the count. With 5 columns the threshold is 2, so 3 variable-width
    // columns trigger the warning. With no columns the fallback sets one variable-width column
    // against a threshold of 0, so the warning always appears.
    if (variableWidthColumns > columnCount / 2) {
      dto.getWarnings().add(
          "The estimate uses conservative defaults for many variable-width columns; "
              + "real memory may vary with string, JSON, or binary payload sizes.");
    }
    if (request.getConfiguredMemoryMb() != null && request.getConfiguredMemoryMb() < recommendedMemoryMb) {
      dto.getWarnings().add(String.format(
          Locale.ROOT,
          "Configured memory %d MB is below the recommended %d MB.",
          request.getConfiguredMemoryMb(),
          recommendedMemoryMb));
    }
    // The small tolerance keeps a configured value equal to the recommendation, such as 1.5
    // against 1.5, from warning because of floating-point error.
    if (request.getConfiguredCpuCores() != null && request.getConfiguredCpuCores() + 1e-9 < recommendedCpuCores) {
      dto.getWarnings().add(String.format(
          Locale.ROOT,
          "Configured CPU %.1f cores is below the recommended %.1f cores.",
          request.getConfiguredCpuCores(),
          recommendedCpuCores));
    }
    if (incrementalSql) {
      dto.getWarnings().add(String.format(
          Locale.ROOT,
          "Incremental SQL runs can fan out over %d partition(s), which increases buffer pressure.",
          sqlTableNumPartitions));
    }

    return dto;
  }

  /**
   * Maps a SQL-like type name to an approximate byte width by case-insensitive substring checks,
   * where the first match wins. This makes the order load-bearing. For example, "array<string>" is
   * 192 bytes because containers are checked before strings, "bigint" is 12 bytes because it is
   * checked before plain "int", and "tinyint" is 2 bytes. Null, empty or unrecognised types get 64
   * bytes and count as variable width.
   */
  private ColumnEstimate estimateColumn(String rawType) {
    String type = rawType == null ? "" : rawType.trim().toLowerCase(Locale.ROOT);
    if (type.contains("json") || type.contains("map") || type.contains("struct") || type.contains("array")) {
      return new ColumnEstimate(192, true);
    }
    if (type.contains("binary") || type.contains("blob")) {
      return new ColumnEstimate(128, true);
    }
    if (type.contains("string") || type.contains("varchar") || type.contains("char") || type.contains("text")) {
      return new ColumnEstimate(80, true);
    }
    if (type.contains("decimal") || type.contains("numeric")) {
      return new ColumnEstimate(24, false);
    }
    if (type.contains("timestamp") || type.contains("datetime")) {
      return new ColumnEstimate(16, false);
    }
    // Requires an exact match, so "datetime" and "timestamp" are caught by the earlier check at 16
    // bytes.
    if (type.equals("date")) {
      return new ColumnEstimate(8, false);
    }
    if (type.contains("double") || type.contains("float") || type.contains("real")) {
      return new ColumnEstimate(12, false);
    }
    if (type.contains("bigint") || type.contains("long")) {
      return new ColumnEstimate(12, false);
    }
    if (type.contains("smallint") || type.contains("short")) {
      return new ColumnEstimate(4, false);
    }
    if (type.contains("tinyint") || type.contains("byte") || type.contains("bool")) {
      return new ColumnEstimate(2, false);
    }
    if (type.contains("int")) {
      return new ColumnEstimate(8, false);
    }
    return new ColumnEstimate(64, true);
  }

  /**
   * Gives LOW when there are no columns and HIGH when every column is fixed width. It gives MEDIUM
   * when at most a third are variable width, for example 2 of 6, and LOW otherwise.
   */
  private String confidence(int columnCount, int variableWidthColumns) {
    if (columnCount == 0) {
      return "LOW";
    }
    if (variableWidthColumns == 0) {
      return "HIGH";
    }
    if ((variableWidthColumns * 3) <= columnCount) {
      return "MEDIUM";
    }
    return "LOW";
  }

  /**
   * Uses the same thresholds as `confidence`, so the explanation always matches the level
   * reported.
   */
  private String confidenceExplanation(int columnCount, int variableWidthColumns) {
    if (columnCount == 0) {
      return "No columns were selected, so the estimator falls back to a default 64-byte row-width assumption.";
    }
    if (variableWidthColumns == 0) {
      return "All selected columns have fixed widths, so the row-width estimate is stable.";
    }
    if ((variableWidthColumns * 3) <= columnCount) {
      return String.format(
          Locale.ROOT,
          "Variable-width columns are a minority (%d of %d), so the row-width estimate is moderately stable.",
          variableWidthColumns,
          columnCount);
    }
    return String.format(
        Locale.ROOT,
        "More than one-third of the selected columns are variable-width (%d of %d), so the row-width estimate is conservative.",
        variableWidthColumns,
        columnCount);
  }

  /**
   * Treats null, zero and negative values as unset and returns the default instead.
   */
  private int clampPositive(Integer value, int defaultValue) {
    return (value == null || value < 1) ? defaultValue : value;
  }

  /**
   * Rounds up to whole MiB with a minimum of 1. For example, 6,000,000 bytes is 5.72 MiB and
   * becomes 6.
   */
  private long toMb(long bytes) {
    return Math.max(1L, (long) Math.ceil(bytes / (double) BYTES_PER_MB));
  }

  /**
   * Rounds up to a multiple of 256 using integer division. For example, 722 becomes 768, and 256
   * stays 256.
   */
  private int roundUpTo256(int value) {
    return ((value + 255) / 256) * 256;
  }

  /**
   * Rounds up to the next half. For example, 1.35 doubles to 2.7, is ceiled to 3, and halves to
   * 1.5.
   */
  private double roundToHalf(double value) {
    return Math.ceil(value * 2.0) / 2.0;
  }

  /**
   * Holds the approximate byte width of one column and whether its real size depends on the data.
   */
  private static final class ColumnEstimate {
    private final long bytes;
    private final boolean variableWidth;

    private ColumnEstimate(long bytes, boolean variableWidth) {
      this.bytes = bytes;
      this.variableWidth = variableWidth;
    }
  }
}
