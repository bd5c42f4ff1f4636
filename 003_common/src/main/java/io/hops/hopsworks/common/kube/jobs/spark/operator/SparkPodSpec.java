/*
 * Pod settings shared by the driver and executor specs. Jackson serializes them from the fields,
 * leaves nulls out, and ignores unknown fields on read.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import io.fabric8.kubernetes.api.model.Affinity;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.VolumeMount;

import java.math.BigDecimal;
import java.util.List;

/**
 * Pod settings the Spark operator takes for both the driver and the executors.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SparkPodSpec {

  /**
   * CPU and memory are held as strings, the form they take in the spec; only the core limit is
   * converted on the way in.
   */
  private String coreRequest;
  private String coreLimit;
  private String memory;
  private String serviceAccount;
  private List<EnvVar> env;
  private List<VolumeMount> volumeMounts;
  private SecurityContext securityContext;
  /**
   * This is boxed, so an unset grace period is omitted rather than written as zero.
   */
  private Long terminationGracePeriodSeconds;
  private Affinity affinity;

  public void setCoreRequest(String coreRequest) {
    this.coreRequest = coreRequest;
  }

  /**
   * The limit arrives as a number and is stored with toPlainString, which never uses exponent
   * notation: 1E+1 becomes "10" and 0.5 stays "0.5". A null limit stays null and is left out.
   */
  public void setCoreLimit(BigDecimal coreLimit) {
    this.coreLimit = coreLimit == null ? null : coreLimit.toPlainString();
  }

  public void setMemory(String memory) {
    this.memory = memory;
  }

  public void setServiceAccount(String serviceAccount) {
    this.serviceAccount = serviceAccount;
  }

  public void setEnv(List<EnvVar> env) {
    this.env = env;
  }

  public void setVolumeMounts(List<VolumeMount> volumeMounts) {
    this.volumeMounts = volumeMounts;
  }

  public void setSecurityContext(SecurityContext securityContext) {
    this.securityContext = securityContext;
  }

  public void setTerminationGracePeriodSeconds(Long terminationGracePeriodSeconds) {
    this.terminationGracePeriodSeconds = terminationGracePeriodSeconds;
  }

  public void setAffinity(Affinity affinity) {
    this.affinity = affinity;
  }
}
