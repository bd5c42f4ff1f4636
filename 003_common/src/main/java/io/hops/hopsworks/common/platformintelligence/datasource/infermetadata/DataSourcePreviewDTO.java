/*
 * Input to DataSourceInferenceController: for each source column, its name, an optional type and
 * its sampled values as strings.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.infermetadata;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DataSourcePreviewDTO {

  private List<Column> columns;

  @Getter
  @Setter
  @NoArgsConstructor
  public static class Column {
    private String name;
    private String type;
    private List<String> values;
  }
}
