/*
 * Reads the sort_by query parameter and the nested expand parameters for the chat listing, and
 * turns the comma-separated sort string into an ordered set of SortBy terms when the object is
 * constructed.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.QueryParam;

import java.util.LinkedHashSet;
import java.util.Set;

public class ChatBeanParam {

  @QueryParam("sort_by")
  @Parameter(description = "Sort by", example = "id:asc,id:desc,modified:asc,modified:desc",
    schema = @Schema(
      allowableValues = { "id:asc", "id:desc", "modified:asc", "modified:desc" }))
  private String sortBy;
  /**
   * Parsed once in the constructor; setSortBy replaces only the raw string and leaves this set as
   * it was.
   */
  private final Set<SortBy> sortBySet;

  @BeanParam
  private ExpansionBeanParam expansions;

  public ChatBeanParam(@QueryParam("sort_by") String sortBy) {
    this.sortBy = sortBy;
    this.sortBySet = getSortBy(sortBy);
  }
  
  private Set<SortBy> getSortBy(String param) {
    
    // A missing or empty sort_by gives an empty set rather than null, so callers can always
    // iterate it.
    if(param == null || param.isEmpty()) {
      return new LinkedHashSet<>();
    }

    // For "modified:desc, id:asc" this yields "modified:desc" and "id:asc" after trimming, kept in
    // query order by the LinkedHashSet.
    String[] params = param.split(",");
    Set<SortBy> sortBys = new LinkedHashSet<>();
    for (String s : params) {
      SortBy sort = new SortBy(s.trim());
      sortBys.add(sort);
    }
    return sortBys;
  }

  public String getSortBy() {
    return sortBy;
  }

  public void setSortBy(String sortBy) {
    this.sortBy = sortBy;
  }

  public Set<SortBy> getSortBySet() {
    return sortBySet;
  }

  public ExpansionBeanParam getExpansions() {
    return expansions;
  }

  public void setExpansions(ExpansionBeanParam expansions) {
    this.expansions = expansions;
  }
}
