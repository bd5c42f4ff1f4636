// Part of the stand-in for the Trino coordinator: a statement that failed, carrying the Trino error
// the query reports.
package io.hops.stubs.trino;

/**
 * Thrown by the statement runner when a statement fails; the query becomes FAILED with its error.
 */
final class QueryFailure extends Exception {

  private final transient QueryError error;

  QueryFailure(QueryError error) {
    super(error.getMessage(), null, false, false);
    this.error = error;
  }

  QueryError getError() {
    return error;
  }
}
