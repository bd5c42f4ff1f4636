/*
 * Carries Trino capability flags, the available connector names and the next scheduled restart as
 * a JAXB root element, so the REST layer can serialize them. The all-arguments constructor fills
 * every field at once, while the no-argument constructor and the setters let a binding framework
 * build an instance field by field. No field is validated or defaulted beyond Java's own defaults,
 * and the list and date are held exactly as passed in.
 */
package io.hops.hopsworks.api.trino;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;

@XmlRootElement
public class TrinoCapabilitiesDTO {

  private boolean testConnectionAvailable;
  private boolean restarting;
  private List<String> connectors;
  private Date nextScheduledRestart;
  private boolean mountableSecretsAvailable;
  private boolean eagerRestartEnabled;

  /**
   * Required for reflective construction during deserialization; every boolean starts false and
   * the list and date start null until setters run.
   */
  public TrinoCapabilitiesDTO() {
  }

  /**
   * Four booleans share this signature around the list and date, so swapping two of them still
   * compiles and silently mislabels a capability.
   */
  public TrinoCapabilitiesDTO(boolean testConnectionAvailable, boolean restarting, List<String> connectors,
                              Date nextScheduledRestart, boolean mountableSecretsAvailable,
                              boolean eagerRestartEnabled) {
    this.testConnectionAvailable = testConnectionAvailable;
    this.restarting = restarting;
    // The caller's list object itself is kept, so later changes to it show through getConnectors.
    this.connectors = connectors;
    this.nextScheduledRestart = nextScheduledRestart;
    this.mountableSecretsAvailable = mountableSecretsAvailable;
    this.eagerRestartEnabled = eagerRestartEnabled;
  }

  public boolean isEagerRestartEnabled() {
    return eagerRestartEnabled;
  }

  public void setEagerRestartEnabled(boolean eagerRestartEnabled) {
    this.eagerRestartEnabled = eagerRestartEnabled;
  }

  public Date getNextScheduledRestart() {
    return nextScheduledRestart;
  }

  public void setNextScheduledRestart(Date nextScheduledRestart) {
    this.nextScheduledRestart = nextScheduledRestart;
  }

  public boolean isTestConnectionAvailable() {
    return testConnectionAvailable;
  }

  public void setTestConnectionAvailable(boolean testConnectionAvailable) {
    this.testConnectionAvailable = testConnectionAvailable;
  }

  public boolean isRestarting() {
    return restarting;
  }

  public void setRestarting(boolean restarting) {
    this.restarting = restarting;
  }

  public List<String> getConnectors() {
    return connectors;
  }

  public void setConnectors(List<String> connectors) {
    this.connectors = connectors;
  }

  public boolean isMountableSecretsAvailable() {
    return mountableSecretsAvailable;
  }

  public void setMountableSecretsAvailable(boolean mountableSecretsAvailable) {
    this.mountableSecretsAvailable = mountableSecretsAvailable;
  }
}
