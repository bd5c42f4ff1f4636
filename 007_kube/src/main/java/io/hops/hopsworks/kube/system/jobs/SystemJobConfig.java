/*
 * Holds the settings for one containerized system job run in a project for a user: image,
 * commands, environment, volumes, security context, resource requests, pod policies and how long
 * to wait for it. Values are collected by the nested Builder and fixed by build(), since the
 * config has no setters. Getters fill in defaults when a field was left unset, so callers always
 * get non-null collections, a security context, resource requests and policy strings. The
 * privileged flag and an explicit security context are alternatives, and the builder refuses to
 * set the flag once a context is present.
 */
package io.hops.hopsworks.kube.system.jobs;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.LocalObjectReference;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.ResourceRequirementsBuilder;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collections and Kubernetes model objects given to the builder are stored by reference, so a
 * caller that later changes a list it passed in also changes what this config returns.
 */
public class SystemJobConfig {
  private final Project project;
  private final Users user;
  private final String jobName ;
  private final String jobType ;
  private final String image ;
  private final List<LocalObjectReference> imagePullSecrets ;
  private final List<String> commands ;
  private final List<String> args ;
  private final Map<String, String> envs ;
  private final List<Volume> volumes ;
  private final List<VolumeMount> volumeMounts ;
  private final SecurityContext securityContext ;
  private final ResourceRequirements resourceRequirements ;
  private final String workingDirectory ;
  private final String pullPolicy ;
  private final String restartPolicy ;
  private final boolean privileged ;

  private final int backoffLimit ;
  private final long waitTimeout ;
  private final boolean waitForCompletion ;
  private final String serviceAccountName ;

  /**
   * Private so instances come only from Builder.build(), which passes every builder field through
   * unchanged.
   */
  private SystemJobConfig(Project project, Users user, String jobName, String jobType, String image,
      List<LocalObjectReference> imagePullSecrets, List<String> commands,
      List<String> args, Map<String, String> envs,
      List<Volume> volumes, List<VolumeMount> volumeMounts, SecurityContext securityContext,
      ResourceRequirements resourceRequirements, String workingDirectory, String pullPolicy, String restartPolicy,
      boolean privileged, int backoffLimit, long waitTimeout, boolean waitForCompletion, String serviceAccountName) {
    this.project = project;
    this.user = user;
    this.jobName = jobName;
    this.jobType = jobType;
    this.image = image;
    this.imagePullSecrets = imagePullSecrets;
    this.commands = commands;
    this.args = args;
    this.envs = envs;
    this.volumes = volumes;
    this.volumeMounts = volumeMounts;
    this.securityContext = securityContext;
    this.resourceRequirements = resourceRequirements;
    this.workingDirectory = workingDirectory;
    this.pullPolicy = pullPolicy;
    this.restartPolicy = restartPolicy;
    this.privileged = privileged;
    this.backoffLimit = backoffLimit;
    this.waitTimeout = waitTimeout;
    this.waitForCompletion = waitForCompletion;
    this.serviceAccountName = serviceAccountName;
  }

  public Project getProject() {
    return project;
  }

  public Users getUser() {
    return user;
  }

  public String getJobName() {
    return jobName;
  }

  public String getJobType() {
    return jobType;
  }

  public String getImage() {
    return image;
  }

  /**
   * An unset list yields a fresh empty list on each call, so items added to that result are not
   * kept; a set list is returned as the stored instance. The other collection getters below follow
   * the same rule.
   */
  public List<LocalObjectReference> getImagePullSecrets() {
    if (imagePullSecrets == null) {
      return new ArrayList<>();
    }
    return imagePullSecrets;
  }

  public List<String> getCommands() {
    if (commands == null) {
      return new ArrayList<>();
    }
    return commands;
  }

  public List<String> getArgs() {
    if (args == null) {
      return new ArrayList<>();
    }
    return args;
  }

  public Map<String, String> getEnvs() {
    if (envs == null) {
      return new HashMap<>();
    }
    return envs;
  }

  public List<Volume> getVolumes() {
    if (volumes == null) {
      return new ArrayList<>();
    }
    return volumes;
  }

  public List<VolumeMount> getVolumeMounts() {
    if (volumeMounts == null) {
      return new ArrayList<>();
    }
    return volumeMounts;
  }

  /**
   * Without an explicit context, a new one is built on every call carrying only the privileged
   * flag, e.g. withPrivileged(true) alone gives a context with privileged set to true. An explicit
   * context is returned as given and the privileged field is then ignored.
   */
  public SecurityContext getSecurityContext() {
    if (this.securityContext == null){
      SecurityContext securityContext = new SecurityContext();
      securityContext.setPrivileged(this.isPrivileged());
      return securityContext;
    }
    return this.securityContext;
  }

  /**
   * The default sets requests only and no limits: half a CPU core ("500m") and 512 MiB of memory,
   * rebuilt on each call when nothing was supplied.
   */
  public ResourceRequirements getResourceRequirements() {
    if (resourceRequirements == null) {
      Map<String, Quantity> reqMap = new HashMap<>();
      reqMap.put("cpu", new Quantity("500m"));
      reqMap.put("memory", new Quantity("512Mi"));

      return new ResourceRequirementsBuilder().withRequests(reqMap).build();
    }
    return resourceRequirements;
  }

  public String getWorkingDirectory() {
    // Null and empty both map to the empty string, so callers never see null here.
    if (Strings.isNullOrEmpty(workingDirectory)){
      return "";
    }
    return workingDirectory;
  }

  public String getPullPolicy() {
    // Both null and empty fall back to the Kubernetes pull policy that fetches the image only when
    // the node lacks it.
    if (Strings.isNullOrEmpty(pullPolicy)) {
      return "IfNotPresent";
    }
    return pullPolicy;
  }

  public String getRestartPolicy() {
    // Null or empty falls back to "Never", so a failed container is not restarted in place unless
    // a policy is given.
    if (Strings.isNullOrEmpty(restartPolicy)) {
      return "Never";
    }
    return restartPolicy;
  }

  public boolean isPrivileged() {
    return privileged;
  }

  /**
   * Left unset, this is 0, as are waitTimeout and waitForCompletion (false); no default is
   * substituted for these primitives.
   */
  public int getBackoffLimit() {
    return backoffLimit;
  }

  public long getWaitTimeout() {
    return waitTimeout;
  }

  public boolean getWaitForCompletion() {
    return waitForCompletion;
  }

  public String getServiceAccountName() {
    // The builder already turns null or empty into "default", so this check gives the same result
    // for any value that reaches the field.
    if (Strings.isNullOrEmpty(serviceAccountName)) {
      return "default";
    }
    return serviceAccountName;
  }

  /**
   * Every with-method stores its value and returns this builder for chaining; fields never set
   * stay null, 0 or false and the outer getters supply defaults at read time.
   */
  public static class Builder {
    private Project project;
    private Users user;
    private String jobName;
    private String jobType;
    private String image;
    private List<LocalObjectReference> imagePullSecrets;
    private List<String> commands;
    private List<String> args;
    private Map<String, String> envs;
    private List<Volume> volumes;
    private List<VolumeMount> volumeMounts;
    private SecurityContext securityContext;
    private ResourceRequirements resourceRequirements;
    private String workingDirectory;
    private String pullPolicy;
    private String restartPolicy ;
    private boolean privileged ;
    private int backoffLimit ;
    private long waitTimeout;
    private boolean waitForCompletion ;
    /**
     * Starts as "default" so a config built without withServiceAccountName still names that
     * account.
     */
    private String serviceAccountName = "default";

    public Builder withProject(Project project) {
      this.project = project;
      return this;
    }

    public Builder withUser(Users user) {
      this.user = user;
      return this;
    }

    public Builder withJobName(String jobName) {
      this.jobName = jobName;
      return this;
    }

    public Builder withJobType(String jobType) {
      this.jobType = jobType;
      return this;
    }

    public Builder withImage(String image) {
      this.image = image;
      return this;
    }

    public Builder withImagePullSecrets(List<LocalObjectReference> imagePullSecrets) {
      this.imagePullSecrets = imagePullSecrets;
      return this;
    }

    public Builder withCommands(List<String> commands) {
      this.commands = commands;
      return this;
    }

    public Builder withArgs(List<String> args) {
      this.args = args;
      return this;
    }

    public Builder withEnvs(Map<String, String> envs) {
      this.envs = envs;
      return this;
    }

    public Builder withVolumes(List<Volume> volumes) {
      this.volumes = volumes;
      return this;
    }

    public Builder withVolumeMounts(List<VolumeMount> volumeMounts) {
      this.volumeMounts = volumeMounts;
      return this;
    }

    public Builder withSecurityContext(SecurityContext securityContext) {
      this.securityContext = securityContext;
      return this;
    }

    public Builder withResourceRequirements(ResourceRequirements resourceRequirements) {
      this.resourceRequirements = resourceRequirements;
      return this;
    }

    public Builder withWorkingDirectory(String workingDirectory) {
      this.workingDirectory = workingDirectory;
      return this;
    }

    public Builder withPullPolicy(String pullPolicy) {
      this.pullPolicy = pullPolicy;
      return this;
    }

    public Builder withRestartPolicy(String restartPolicy) {
      this.restartPolicy = restartPolicy;
      return this;
    }

    /**
     * Call order matters: this throws only if withSecurityContext was already called. Calling
     * withPrivileged first and withSecurityContext afterwards succeeds, and getSecurityContext
     * then returns the explicit context without this flag.
     */
    public Builder withPrivileged(boolean privileged) {
      if (this.securityContext != null) {
        throw new IllegalArgumentException("Can't set privileged when securityContext is set. Use securityContext to" +
            " set privileged.");
      }
      this.privileged = privileged;
      return this;
    }

    public Builder withBackoffLimit(int backoffLimit) {
      this.backoffLimit = backoffLimit;
      return this;
    }

    public Builder withWaitTimeout(long waitTimeout) {
      this.waitTimeout = waitTimeout;
      return this;
    }

    public Builder withWaitForCompletion(boolean waitForCompletion) {
      this.waitForCompletion = waitForCompletion;
      return this;
    }

    public Builder withServiceAccountName(String serviceAccountName) {
      // Null and empty are normalised to "default" here, so the stored name is never null or
      // empty.
      if (Strings.isNullOrEmpty(serviceAccountName)) {
        this.serviceAccountName = "default";
      } else {
        this.serviceAccountName = serviceAccountName;
      }
      return this;
    }

    /**
     * No field is checked for presence; the builder can be reused, and each call makes a new
     * config sharing the same collection and model references.
     */
    public SystemJobConfig build() {
      return new SystemJobConfig(project, user,
          jobName, jobType, image, imagePullSecrets,
          commands, args, envs, volumes, volumeMounts, securityContext, resourceRequirements, workingDirectory,
          pullPolicy, restartPolicy, privileged, backoffLimit, waitTimeout, waitForCompletion, serviceAccountName);
    }
  }
}
