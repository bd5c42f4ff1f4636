package io.hops.hopsworks.persistence.entity.serving;

import java.io.Serializable;

/**
 * Which GPUs a container asks for when they are allocated as dynamic resources: the device class,
 * and optionally the device type (model) within it. Unset fields take the platform defaults.
 */
public class DeviceRequestConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Null means unset. This class applies no default itself, so readers must handle null for both
   * fields.
   */
  private String deviceClass;
  private String deviceType;

  public String getDeviceClass() {
    return deviceClass;
  }

  public void setDeviceClass(String deviceClass) {
    this.deviceClass = deviceClass;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }
}
