package io.hops.hopsworks.common.provenance.explicit;

import java.util.ArrayList;
import java.util.List;

/**
 * An artifact of the feature store or the model registry with the artifacts it was made from
 * (upstream) and those made from it (downstream), each a link of its own, as many levels deep as
 * asked.
 */
public class ProvExplicitLink<T> extends ProvExplicitNode {

  /**
   * The lists are raw because a link's neighbours are artifacts of other types. Read each artifact
   * through getNode.
   */
  private final List<ProvExplicitLink> upstream = new ArrayList<>();
  private final List<ProvExplicitLink> downstream = new ArrayList<>();

  public ProvExplicitLink(T node) {
    super(node);
  }

  /**
   * Returns the list itself, not a copy, so whatever is added to it becomes part of this link.
   */
  public List<ProvExplicitLink> getUpstream() {
    return upstream;
  }

  public List<ProvExplicitLink> getDownstream() {
    return downstream;
  }

  /**
   * Links are read from the artifacts that exist, so none is of a deleted artifact.
   */
  public boolean isDeleted() {
    return false;
  }
}
