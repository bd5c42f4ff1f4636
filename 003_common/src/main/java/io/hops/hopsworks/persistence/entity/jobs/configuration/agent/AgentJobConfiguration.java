package io.hops.hopsworks.persistence.entity.jobs.configuration.agent;

import io.hops.hopsworks.persistence.entity.jobs.configuration.DockerJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;

import java.util.List;

/**
 * The configuration of an agent job: a coding agent CLI that runs one prompt in a container with
 * the project mounted, and writes its results to an output path.
 */
public class AgentJobConfiguration extends DockerJobConfiguration {

  /** The task given to the agent; the arguments of an execution replace it. */
  private String prompt;
  /** The agent CLI: "claude" (the default when null), "codex" or "copilot". */
  private String provider;
  /** The model the agent uses; the platform default for claude when null. */
  private String model;
  /** The most turns the agent may take; the platform default when null. */
  private Integer maxTurns;
  /** The path of the agent CLI in the image, when it is not the one on the PATH. */
  private String cliPath;
  /** Extra arguments for the codex or copilot CLI. */
  private String cliArgs;
  /** Tool permissions in the provider's grammar; when empty the preset applies. */
  private List<String> permissions;
  /** The name of an {@link AgentPermissionPreset}. */
  private String permissionPreset;
  /** Where the agent writes its output; under the job's folder in Resources when null. */
  private String outputPath;
  /** A markdown file of skills for the agent, relative to the project. */
  private String skillsRef;
  /**
   * The platform artifacts given to the agent as context.
   */
  private List<AgentRef> refs;
  /**
   * Commands run on events of the agent's session.
   */
  private List<AgentHook> hooks;
  /** The most the agent may spend on its model, in US dollars (claude only). */
  private Double maxBudgetUsd;
  /** Environment variables of the agent, as "NAME=value" entries. */
  private List<String> envVars;

  /**
   * With no setters, Jackson fills the private fields under the property names of their getters.
   * Removing a getter drops that field from the stored JSON.
   */
  public AgentJobConfiguration() {
  }

  /**
   * Its logs go under Logs/Agent/<job name>/<execution id>, and its pods get the job-type label
   * "agent".
   */
  @Override
  public JobType getJobType() {
    return JobType.AGENT;
  }

  public String getPrompt() {
    return prompt;
  }

  public String getProvider() {
    return provider;
  }

  public String getModel() {
    return model;
  }

  public Integer getMaxTurns() {
    return maxTurns;
  }

  public String getCliPath() {
    return cliPath;
  }

  public String getCliArgs() {
    return cliArgs;
  }

  public List<String> getPermissions() {
    return permissions;
  }

  public String getPermissionPreset() {
    return permissionPreset;
  }

  public String getOutputPath() {
    return outputPath;
  }

  public String getSkillsRef() {
    return skillsRef;
  }

  public List<AgentRef> getRefs() {
    return refs;
  }

  public List<AgentHook> getHooks() {
    return hooks;
  }

  public Double getMaxBudgetUsd() {
    return maxBudgetUsd;
  }

  public List<String> getEnvVars() {
    return envVars;
  }
}
