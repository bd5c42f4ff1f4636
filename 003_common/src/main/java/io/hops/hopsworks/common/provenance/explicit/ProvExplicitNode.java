package io.hops.hopsworks.common.provenance.explicit;

/**
 * The artifact a provenance link stands for. The getter is generic and declared outside the
 * generic link class, so that links read through raw link lists still hand out their artifact to a
 * variable of its type.
 */
public abstract class ProvExplicitNode {

  private final Object node;

  protected ProvExplicitNode(Object node) {
    this.node = node;
  }

  /**
   * The cast is erased. A wrong target type fails with ClassCastException at the caller's
   * assignment, not here.
   */
  @SuppressWarnings("unchecked")
  public <N> N getNode() {
    return (N) node;
  }
}
