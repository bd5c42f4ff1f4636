package io.hops.hopsworks.common.featurestore.featuregroup.cached;

import org.javatuples.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample rows of a feature group or source, each row a list of (column, value) pairs.
 */
public class FeaturegroupPreview {

  /**
   * Rows keep the order they were added in.
   */
  private final List<Row> preview = new ArrayList<>();

  /**
   * Returns the live list, not a copy, so changes made through it show in this preview.
   */
  public List<Row> getPreview() {
    return preview;
  }

  public void addRow(Row row) {
    preview.add(row);
  }

  public static class Row {
    /**
     * One pair per column, in the order added.
     */
    private final List<Pair<String, String>> values = new ArrayList<>();

    public List<Pair<String, String>> getValues() {
      return values;
    }

    public void addValue(Pair<String, String> value) {
      values.add(value);
    }
  }
}
