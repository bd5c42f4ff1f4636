package io.hops.common;

/**
 * Two values kept together, left and right.
 */
public class Pair<L, R> {

  /**
   * There is no equals or hashCode, so two pairs holding equal values are not equal.
   */
  private final L l;
  private final R r;

  public Pair(L l, R r) {
    this.l = l;
    this.r = r;
  }

  public L getL() {
    return l;
  }

  public R getR() {
    return r;
  }
}
