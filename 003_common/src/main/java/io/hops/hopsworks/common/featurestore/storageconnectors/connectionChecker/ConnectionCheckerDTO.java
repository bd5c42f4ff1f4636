package io.hops.hopsworks.common.featurestore.storageconnectors.connectionChecker;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The outcome of a connection check: the checker's output, warnings removed, and its exit code,
 * 0 when the connection worked. Both are null when the check produced no result.
 */
@XmlRootElement
public class ConnectionCheckerDTO {

  private String connectionOutput;
  /**
   * An Integer rather than an int, so a check with no result stays null instead of reading as 0,
   * which means success.
   */
  private Integer statusCode;

  public ConnectionCheckerDTO() {
  }

  public String getConnectionOutput() {
    return connectionOutput;
  }

  public void setConnectionOutput(String connectionOutput) {
    this.connectionOutput = connectionOutput;
  }

  public Integer getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(Integer statusCode) {
    this.statusCode = statusCode;
  }
}
