/*
 * Carries the state of a terminal session to REST clients as a JAXB root element. TerminalBuilder
 * fills it in one of two ways. An inactive terminal uses the five-argument constructor with
 * running false, a null id, URL and token, and 0 minutes. A live session uses the twelve-argument
 * form. The shorter constructors chain into the twelve-argument one and set the omitted resource
 * fields to null. No constructor sets sparkUiUrl; TerminalBuilder assigns it through its setter,
 * and only for SPARK sessions.
 */
package io.hops.hopsworks.api.terminal;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TerminalDTO {

  private Integer sessionId;
  private boolean running;
  private String wsUrl;
  private String token;
  /**
   * Whole minutes from now until the session expires, computed by TerminalBuilder with
   * Duration.toMinutes, which truncates toward zero. With 90 seconds left this is 1. An expired
   * session gives 0 or a negative value.
   */
  private long minutesUntilExpiration;
  /**
   * Decimal so that fractional core counts can be carried. It is null whenever a constructor
   * without resource arguments is used.
   */
  private java.math.BigDecimal cores;
  private Integer memory;
  private Integer gpus;
  /**
   * Holds the name of a TerminalType enum constant, for example SPARK, as a string.
   */
  private String terminalType;
  /**
   * The three executor fields stay null unless they are passed to the twelve-argument constructor.
   */
  private Integer numExecutors;
  private java.math.BigDecimal executorCores;
  private Integer executorMemory;
  private String sparkUiUrl;

  /**
   * No-argument constructor for JAXB and JSON deserialization; it leaves every field at its
   * default.
   */
  public TerminalDTO() { }

  public TerminalDTO(Integer sessionId, boolean running, String wsUrl, String token, long minutesUntilExpiration) {
    this(sessionId, running, wsUrl, token, minutesUntilExpiration, null, null, null, null);
  }

  public TerminalDTO(Integer sessionId, boolean running, String wsUrl, String token, long minutesUntilExpiration,
                     java.math.BigDecimal cores, Integer memory, Integer gpus) {
    this(sessionId, running, wsUrl, token, minutesUntilExpiration, cores, memory, gpus, null);
  }

  public TerminalDTO(Integer sessionId, boolean running, String wsUrl, String token, long minutesUntilExpiration,
                     java.math.BigDecimal cores, Integer memory, Integer gpus, String terminalType) {
    this(sessionId, running, wsUrl, token, minutesUntilExpiration, cores, memory, gpus, terminalType,
         null, null, null);
  }

  /**
   * The only constructor that assigns fields; sparkUiUrl stays null here.
   */
  public TerminalDTO(Integer sessionId, boolean running, String wsUrl, String token, long minutesUntilExpiration,
                     java.math.BigDecimal cores, Integer memory, Integer gpus, String terminalType,
                     Integer numExecutors, java.math.BigDecimal executorCores, Integer executorMemory) {
    this.sessionId = sessionId;
    this.running = running;
    this.wsUrl = wsUrl;
    this.token = token;
    this.minutesUntilExpiration = minutesUntilExpiration;
    this.cores = cores;
    this.memory = memory;
    this.gpus = gpus;
    this.terminalType = terminalType;
    this.numExecutors = numExecutors;
    this.executorCores = executorCores;
    this.executorMemory = executorMemory;
  }

  public Integer getSessionId() {
    return sessionId;
  }

  public void setSessionId(Integer sessionId) {
    this.sessionId = sessionId;
  }

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public String getWsUrl() {
    return wsUrl;
  }

  public void setWsUrl(String wsUrl) {
    this.wsUrl = wsUrl;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public long getMinutesUntilExpiration() {
    return minutesUntilExpiration;
  }

  public void setMinutesUntilExpiration(long minutesUntilExpiration) {
    this.minutesUntilExpiration = minutesUntilExpiration;
  }

  public java.math.BigDecimal getCores() {
    return cores;
  }

  public void setCores(java.math.BigDecimal cores) {
    this.cores = cores;
  }

  public Integer getMemory() {
    return memory;
  }

  public void setMemory(Integer memory) {
    this.memory = memory;
  }

  public Integer getGpus() {
    return gpus;
  }

  public void setGpus(Integer gpus) {
    this.gpus = gpus;
  }

  public String getTerminalType() {
    return terminalType;
  }

  public void setTerminalType(String terminalType) {
    this.terminalType = terminalType;
  }

  public Integer getNumExecutors() { return numExecutors; }
  public void setNumExecutors(Integer numExecutors) { this.numExecutors = numExecutors; }

  public java.math.BigDecimal getExecutorCores() { return executorCores; }
  public void setExecutorCores(java.math.BigDecimal executorCores) { this.executorCores = executorCores; }

  public Integer getExecutorMemory() { return executorMemory; }
  public void setExecutorMemory(Integer executorMemory) { this.executorMemory = executorMemory; }

  /**
   * For SPARK sessions with a host, this is a relative sparkdriverui/ path built from the host
   * rewritten to its spark-connect service, the driver UI port and the project id. In every other
   * case it is null.
   */
  public String getSparkUiUrl() { return sparkUiUrl; }
  public void setSparkUiUrl(String sparkUiUrl) { this.sparkUiUrl = sparkUiUrl; }
}
