package io.hops.hopsworks.common.featurestore.query.spine;

import io.hops.hopsworks.common.featurestore.query.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The resolution contract for an inference spine: what the spine is, which spine column binds which
 * Feature Group key, and which Feature Groups are dropped or pruned. A value object with no Spark,
 * Calcite or filesystem dependency.
 */
public class InferenceSpine {

  /**
   * The row-alignment column; the reserved __hopsworks prefix keeps it clear of user columns.
   */
  public static final String ROW_ID_COLUMN = "__hopsworks_spine_row_id";

  /**
   * The alias the rewritten plan references the spine through.
   */
  public static final String ALIAS = "spine";

  /**
   * The spine's table name, kept exactly as given.
   */
  private final String tableName;

  private final String eventTimeColumn;

  /**
   * Spine column name -> type, in the order the columns were given.
   */
  private final Map<String, String> columnTypes = new LinkedHashMap<>();
  
  /**
   * Columns marked as passthrough, in the order the columns were given.
   */
  private final List<String> passthroughColumns = new ArrayList<>();
  
  private final long rowCount;

  private final long maxEventTime;

  /**
   * The HDFS path of this spine's parquet.
   */
  private final String hdfsPath;
  
  /**
   * The client's maximum tolerated feature age, or null.
   */
  private final Long maxFeatureAgeMs;

  /**
   * Key bindings, keyed by Feature Group alias.
   */
  private final Map<String, List<KeyBinding>> keyBindings = new HashMap<>();
  
  /**
   * Aliases of the Feature Groups dropped from the rewrite.
   */
  private final Set<String> droppedAliases = new HashSet<>();
  
  /**
   * Aliases of the Feature Groups pruned from the rewrite.
   */
  private final Set<String> prunedAliases = new HashSet<>();
  
  public InferenceSpine(String tableName, String eventTimeColumn,
      List<InferenceSpineColumnDTO> columns, long rowCount, long maxEventTime, String hdfsPath,
      Long maxFeatureAgeMs) {
    this.tableName = tableName;
    this.eventTimeColumn = eventTimeColumn;
    // A duplicate column name keeps its first position but takes the last type; if marked
    // passthrough twice it is listed twice.
    for (InferenceSpineColumnDTO c : columns) {
      columnTypes.put(c.getName(), c.getType());
      if (c.isPassthrough()) {
        passthroughColumns.add(c.getName());
      }
    }
    this.rowCount = rowCount;
    this.maxEventTime = maxEventTime;
    this.hdfsPath = hdfsPath;   
    this.maxFeatureAgeMs = maxFeatureAgeMs;
  }


  /** One spine_column = fg_column condition of an equi-join key. */
  public static final class KeyBinding {
    private final String spineColumn;
    private final Feature featureGroupKey;

    public KeyBinding(String spineColumn,
        Feature featureGroupKey) {
      this.spineColumn = spineColumn;
      this.featureGroupKey = featureGroupKey;
    }

    public String getSpineColumn() {
      return spineColumn;
    }

    public Feature getFeatureGroupKey() {
      return featureGroupKey;
    }
  }

  public String getTableName() {
    return tableName;
  }

  public String getEventTimeColumn() {
    return eventTimeColumn;
  }

  /**
   * Returns a live view in column order; removing from it removes the column.
   */
  public Set<String> getColumnNames() {
    return columnTypes.keySet();
  }
  
  public Map<String, String> getColumnTypes() {
    return columnTypes;
  }
  
  public List<String> getPassthroughColumns() {
    return passthroughColumns;
  }
  
  public boolean isPassthrough(String name) {
    // A linear scan, which suits the short passthrough list.
    return passthroughColumns.contains(name);
  }

  public boolean hasColumn(String name) {
    return columnTypes.containsKey(name);
  }
  
  /**
   * Replaces the type of an existing column; unknown names are ignored.
   */
  public void setColumnType(String name, String type) {
    columnTypes.replace(name, type);
  }
  
  public long getRowCount() {
    return rowCount;
  }

  public long getMaxEventTime() {
    return maxEventTime;
  }

  public String getHdfsPath() {
    return hdfsPath;
  }
  
  public Long getMaxFeatureAgeMs() {
    return maxFeatureAgeMs;
  }

  public void bindKeys(String fgAlias, List<KeyBinding> bindings) {
    // The bindings are copied, so later changes to the caller's list have no effect; a second call
    // for the same alias replaces the first.
    keyBindings.put(fgAlias, new ArrayList<>(bindings));
  }

  public List<KeyBinding> keyBindingsFor(String fgAlias) {
    // An alias with no bindings gets a fresh empty list, so adding to it changes nothing here.
    return keyBindings.getOrDefault(fgAlias, new ArrayList<>());
  }

  /** The spine column bound to the given Feature Group key feature, or null when none is bound. */
  public String spineColumnForKey(String fgAlias, String featureName) {
    for (KeyBinding b : keyBindingsFor(fgAlias)) {
      // The first binding with a matching name wins.
      if (b.getFeatureGroupKey().getName().equals(featureName)) {
        return b.getSpineColumn();
      }
    }
    return null;
  }

  public void drop(String fgAlias) {
    droppedAliases.add(fgAlias);
  }
  
  public void prune(String fgAlias) {
    prunedAliases.add(fgAlias);
  }

  public boolean isDropped(String fgAlias) {
    return droppedAliases.contains(fgAlias);
  }

  /**
   * A dropped or pruned alias is skipped; isDropped answers only for dropped ones.
   */
  public boolean isSkipped(String fgAlias) {
    return droppedAliases.contains(fgAlias) || prunedAliases.contains(fgAlias);
  }

  public Set<String> getDroppedAliases() {
    return droppedAliases;
  }
  
  public Set<String> getPrunedAliases() {
    return prunedAliases;
  }
}
