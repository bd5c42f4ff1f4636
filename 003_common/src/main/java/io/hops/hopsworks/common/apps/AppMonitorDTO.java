/*
 * Holds the REST form of Python app jobs, with no logic of its own: Lombok generates a getter and
 * setter for every field. Because it extends RestDTO of its own type, a list response is one
 * instance whose items are further instances, one per app, with the count of the whole collection.
 */
package io.hops.hopsworks.common.apps;

import io.hops.hopsworks.common.api.RestDTO;
import io.hops.hopsworks.common.kube.monitoring.KubeMonitorDTO;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringConfig;
import lombok.Getter;
import lombok.Setter;

import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * A project's Python apps, or one of them: its configuration, its latest execution and, while it
 * runs, its Kubernetes monitor and URL.
 */
@XmlRootElement
@Getter
@Setter
public class AppMonitorDTO extends RestDTO<AppMonitorDTO> {
  private Integer jobId;
  private String name;
  private Long creationTime;
  private String creator;
  private String creatorFirstname;
  private String creatorLastname;
  private String description;
  private String environmentName;
  private String appPath;
  private String appKind;
  private Integer appPort;
  private String entrypointCommand;
  private String gitUrl;
  private String gitProvider;
  private String gitBranch;
  /**
   * A boxed Boolean, so Lombok names its getter getGitAutoRedeploy rather than isGitAutoRedeploy,
   * and null stays distinct from false; the same holds for publicAccess and serving.
   */
  private Boolean gitAutoRedeploy;
  private String entrypointScript;
  private PythonAppMonitoringConfig monitoringConfig;
  private String appBasePath;
  private String proxyPathMode;
  private String readinessProbePath;
  private String latestCommit;
  private String latestBranch;
  private List<String> envVars;
  private Boolean publicAccess;
  private String publicToken;
  private String cpuRequested;
  private String memoryRequested;
  private Integer executionId;
  private String state;
  private String finalStatus;
  private Long executionStart;
  private String stdoutPath;
  private String stderrPath;
  private String kibanaUrl;
  private KubeMonitorDTO kubeMonitor;
  private String appUrl;
  private Boolean serving;
}
