/*
 * Moves Trino catalog settings between TrinoCatalogSettings.View and the REST wire format, adding
 * values that the View path does not fill. The constructors copy the five settings fields out of a
 * View and take the restart date and connector-table details as separate arguments. toView goes
 * the other way but copies back only those five fields, so an incoming DTO can be turned into a
 * View while the extra fields are ignored.
 */
package io.hops.hopsworks.api.trino;

import io.hops.hopsworks.common.trino.TrinoCatalogSettings;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement
public class TrinoCatalogSettingsDTO {

  private int restartIntervalHours;
  private String restartTime;
  private boolean approvalRequired;
  private boolean eagerRestart;
  private int maxCatalogs;
  /**
   * Every instance starts at 250, including ones made by the no-argument constructor; neither View
   * constructor touches it, so only the setter changes it.
   */
  private int maxCatalogsCeiling = 250;
  private Date nextScheduledRestart;
  private boolean connectorTableStale;
  private String connectorTableGeneratedFrom;
  private String deployedTrinoImageTag;

  /**
   * Used for deserialization; numbers start at 0, booleans false, strings and the date null,
   * except maxCatalogsCeiling.
   */
  public TrinoCatalogSettingsDTO() {
  }

  /**
   * Reads the View's public fields directly, so a null view throws NullPointerException; the
   * connector-table fields and deployedTrinoImageTag stay false and null.
   */
  public TrinoCatalogSettingsDTO(TrinoCatalogSettings.View view, Date nextScheduledRestart) {
    this.restartIntervalHours = view.restartIntervalHours;
    this.restartTime = view.restartTime;
    this.approvalRequired = view.approvalRequired;
    this.eagerRestart = view.eagerRestart;
    this.maxCatalogs = view.maxCatalogs;
    this.nextScheduledRestart = nextScheduledRestart;
  }

  /**
   * Delegating first means the settings fields and restart date are set before the three
   * connector-table values are added on top.
   */
  public TrinoCatalogSettingsDTO(TrinoCatalogSettings.View view, Date nextScheduledRestart,
      boolean connectorTableStale, String connectorTableGeneratedFrom, String deployedTrinoImageTag) {
    this(view, nextScheduledRestart);
    this.connectorTableStale = connectorTableStale;
    this.connectorTableGeneratedFrom = connectorTableGeneratedFrom;
    this.deployedTrinoImageTag = deployedTrinoImageTag;
  }

  public boolean isConnectorTableStale() {
    return connectorTableStale;
  }

  public void setConnectorTableStale(boolean connectorTableStale) {
    this.connectorTableStale = connectorTableStale;
  }

  public String getConnectorTableGeneratedFrom() {
    return connectorTableGeneratedFrom;
  }

  public void setConnectorTableGeneratedFrom(String connectorTableGeneratedFrom) {
    this.connectorTableGeneratedFrom = connectorTableGeneratedFrom;
  }

  public String getDeployedTrinoImageTag() {
    return deployedTrinoImageTag;
  }

  public void setDeployedTrinoImageTag(String deployedTrinoImageTag) {
    this.deployedTrinoImageTag = deployedTrinoImageTag;
  }

  /**
   * Builds a new View from the five settings fields alone; for example restartIntervalHours 24 and
   * maxCatalogs 10 come through unchanged, whereas maxCatalogsCeiling, nextScheduledRestart and
   * the connector-table values are not copied. On an instance built by the no-argument constructor
   * with no setters called, the View gets 0, null and false.
   */
  public TrinoCatalogSettings.View toView() {
    TrinoCatalogSettings.View view = new TrinoCatalogSettings.View();
    view.restartIntervalHours = this.restartIntervalHours;
    view.restartTime = this.restartTime;
    view.approvalRequired = this.approvalRequired;
    view.eagerRestart = this.eagerRestart;
    view.maxCatalogs = this.maxCatalogs;
    return view;
  }

  public int getRestartIntervalHours() {
    return restartIntervalHours;
  }

  public void setRestartIntervalHours(int restartIntervalHours) {
    this.restartIntervalHours = restartIntervalHours;
  }

  public String getRestartTime() {
    return restartTime;
  }

  public void setRestartTime(String restartTime) {
    this.restartTime = restartTime;
  }

  public boolean isApprovalRequired() {
    return approvalRequired;
  }

  public void setApprovalRequired(boolean approvalRequired) {
    this.approvalRequired = approvalRequired;
  }

  public boolean isEagerRestart() {
    return eagerRestart;
  }

  public void setEagerRestart(boolean eagerRestart) {
    this.eagerRestart = eagerRestart;
  }

  public int getMaxCatalogs() {
    return maxCatalogs;
  }

  public void setMaxCatalogs(int maxCatalogs) {
    this.maxCatalogs = maxCatalogs;
  }

  public int getMaxCatalogsCeiling() {
    return maxCatalogsCeiling;
  }

  public void setMaxCatalogsCeiling(int maxCatalogsCeiling) {
    this.maxCatalogsCeiling = maxCatalogsCeiling;
  }

  public Date getNextScheduledRestart() {
    return nextScheduledRestart;
  }

  public void setNextScheduledRestart(Date nextScheduledRestart) {
    this.nextScheduledRestart = nextScheduledRestart;
  }
}
