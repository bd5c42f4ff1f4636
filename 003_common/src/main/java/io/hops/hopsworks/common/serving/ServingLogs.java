package io.hops.hopsworks.common.serving;

/**
 * One log line of a serving: the container that wrote it, the text, when and the id of the entry.
 */
public class ServingLogs {

  private String instanceName;
  private String content;
  /**
   * Kept as text; nothing here parses or checks it.
   */
  private String timestamp;
  private String id;

  public ServingLogs() {
  }

  /**
   * Any field may be null; none is checked.
   */
  public ServingLogs(String instanceName, String content, String timestamp, String id) {
    this.instanceName = instanceName;
    this.content = content;
    this.timestamp = timestamp;
    this.id = id;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public String getContent() {
    return content;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public String getId() {
    return id;
  }
}
