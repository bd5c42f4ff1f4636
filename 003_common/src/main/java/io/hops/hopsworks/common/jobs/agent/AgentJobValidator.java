/*
 * Checks an agent job configuration before it is accepted and throws a JobException for the first
 * rule it breaks. validateJobConfiguration first requires a configuration, the agent jobs setting
 * turned on and a non-empty prompt, then runs the field checks in a fixed order: provider, refs,
 * CLI path, permission preset, hooks and budget. Optional fields that are null or empty pass
 * unchecked. The hooks and budget checks read a null provider as claude, so both settings need
 * either no provider or claude.
 */
package io.hops.hopsworks.common.jobs.agent;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentHook;
import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentPermissionPreset;
import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentRef;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Set;
import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class AgentJobValidator {

  private static final Set<String> VALID_REF_TYPES =
      Set.of("feature_group", "feature_view", "model", "deployment", "job");
  /**
   * A ref of one of these types must also carry a version; the other valid types may leave it
   * null.
   */
  private static final Set<String> VERSIONED_REF_TYPES = Set.of("feature_group", "feature_view", "model");
  private static final Set<String> VALID_HOOK_EVENTS = Set.of("PreToolUse", "PostToolUse", "Stop");
  private static final Set<String> VALID_PROVIDERS = Set.of("claude", "codex", "copilot");

  @EJB
  private Settings settings;

  /**
   * Lets a caller supply the settings directly when the container does not inject them.
   */
  @VisibleForTesting
  public void setSettings(Settings settings) {
    this.settings = settings;
  }

  public void validateJobConfiguration(Project project, Users user, AgentJobConfiguration jobConf, boolean isJob)
      throws JobException {

    // A missing configuration gives an IllegalArgumentException, not a JobException.
    if (jobConf == null) {
      throw new IllegalArgumentException("JobConfiguration is not provided");
    }

    // When agent jobs are turned off, every configuration is refused with JOB_ACTION_UNSUPPORTED,
    // whatever its content.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.AGENT_JOBS_ENABLED)) {
      throw new JobException(
          RESTCodes.JobErrorCode.JOB_ACTION_UNSUPPORTED, 
          Level.FINE,
          "Agent jobs are not enabled in this cluster");
    }

    if (Strings.isNullOrEmpty(jobConf.getPrompt())) {
      throw new JobException(
          RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION, 
          Level.FINE,
          "Agent job requires a prompt");
    }

    // Each check throws on its first failure, so only the earliest broken rule in this order is
    // reported.
    validateProvider(jobConf);
    validateRefs(jobConf);
    validateCliPath(jobConf);
    validatePermissionPreset(jobConf);
    validateHooks(jobConf);
    validateBudget(jobConf);
  }

  private void validateProvider(AgentJobConfiguration jobConf) throws JobException {
    String provider = jobConf.getProvider();
    // A null or empty provider passes here; the later checks treat only null as claude, so an
    // empty provider with hooks or a budget is still refused.
    if (Strings.isNullOrEmpty(provider)) {
      return;
    }

    if (!VALID_PROVIDERS.contains(provider)) {
      throw new JobException(
          RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
          Level.FINE,
          "Invalid provider: " + provider + ". Valid values: " + VALID_PROVIDERS);
    }
  }

  private void validateRefs(AgentJobConfiguration jobConf) throws JobException {
    if (jobConf.getRefs() != null) {
      for (AgentRef ref : jobConf.getRefs()) {
        // The null check comes first because a set built by Set.of throws NullPointerException on
        // contains(null).
        if (ref.getType() == null || !VALID_REF_TYPES.contains(ref.getType())) {
          throw new JobException(
              RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
              Level.FINE,
              "Invalid agent ref type: " + ref.getType() + ". Valid types: " + VALID_REF_TYPES);
        }
        if (Strings.isNullOrEmpty(ref.getName())) {
          throw new JobException(
              RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
              Level.FINE,
              "Agent ref requires a name");
        }
        // For example, a deployment ref with no version passes, while a model ref with no version
        // is refused.
        if (ref.getVersion() == null && VERSIONED_REF_TYPES.contains(ref.getType())) {
          throw new JobException(
              RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
              Level.FINE,
              "Agent ref type '" + ref.getType() + "' requires a version");
        }
      }
    }

    if (!Strings.isNullOrEmpty(jobConf.getSkillsRef())) {
      // For example, "Resources/my-skills.md" passes, while "/Resources/my-skills.md" and
      // "Resources/notes.txt" are refused.
      if (jobConf.getSkillsRef().startsWith("/") || !jobConf.getSkillsRef().endsWith(".md")) {
        throw new JobException(
            RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            Level.FINE,
            "skillsRef must be a project-relative path ending with .md (e.g. Resources/my-skills.md)");
      }
    }
  }

  private void validateCliPath(AgentJobConfiguration jobConf) throws JobException {
    String cliPath = jobConf.getCliPath();
    if (!Strings.isNullOrEmpty(cliPath)) {
      // (?s) lets the dot match line breaks, so one of ; | & ` $ ( ) { } [ ] placed after a
      // newline is still found.
      if (cliPath.matches("(?s).*[;|&`$(){}\\[\\]].*")) {
        throw new JobException(
            RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            Level.FINE,
            "cliPath contains illegal characters");
      }
    }
  }

  private void validatePermissionPreset(AgentJobConfiguration jobConf) throws JobException {
    String preset = jobConf.getPermissionPreset();
    if (!Strings.isNullOrEmpty(preset)) {
      try {
        // The enum lookup is case sensitive, so "read_only" is refused even though "READ_ONLY" is
        // accepted.
        AgentPermissionPreset.valueOf(preset);
      } catch (IllegalArgumentException e) {
        throw new JobException(
            RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            Level.FINE,
            "Invalid permissionPreset: " + preset + ". Valid values: READ_ONLY, OPERATOR, FULL");
      }
    }
  }

  private void validateHooks(AgentJobConfiguration jobConf) throws JobException {
    if (jobConf.getHooks() == null || jobConf.getHooks().isEmpty()) {
      return;
    }

    // Hooks are checked only when the list is non-empty, and only with the claude provider.
    String provider = jobConf.getProvider() != null ? jobConf.getProvider() : "claude";
    if (!"claude".equals(provider)) {
      throw new JobException(
          RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
          Level.FINE,
          "Hooks are only supported with the claude provider");
    }

    for (AgentHook hook : jobConf.getHooks()) {
      if (Strings.isNullOrEmpty(hook.getEvent())) {
        throw new JobException(
            RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            Level.FINE,
            "Hook requires an event");
      }
      // Event names must match one of the set's entries exactly, so "pretooluse" is refused.
      if (!VALID_HOOK_EVENTS.contains(hook.getEvent())) {
        throw new JobException(
            RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            Level.FINE,
            "Invalid hook event: " + hook.getEvent() + ". Valid events: " + VALID_HOOK_EVENTS);
      }
      // A null command stops here, so the pattern match below never runs on null.
      if (Strings.isNullOrEmpty(hook.getCommand())) {
        throw new JobException(
            RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            Level.FINE,
            "Hook requires a command");
      }
      // Hook commands are held to the same character rule as cliPath.
      if (hook.getCommand().matches("(?s).*[;|&`$(){}\\[\\]].*")) {
        throw new JobException(
            RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            Level.FINE,
            "Hook command contains illegal characters");
      }
    }
  }

  private void validateBudget(AgentJobConfiguration jobConf) throws JobException {
    Double budget = jobConf.getMaxBudgetUsd();
    if (budget == null) {
      return;
    }

    // Like the hooks check, a null provider counts as claude.
    String provider = jobConf.getProvider() != null ? jobConf.getProvider() : "claude";
    if (!"claude".equals(provider)) {
      throw new JobException(
          RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
          Level.FINE,
          "maxBudgetUsd is only supported with the claude provider");
    }
    // Zero and negative budgets are refused; the smallest accepted value is any amount above 0.
    if (budget <= 0) {
      throw new JobException(
          RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
          Level.FINE,
          "maxBudgetUsd must be greater than 0");
    }
    // The upper bound is inclusive: 100.0 passes, 100.01 is refused.
    if (budget > 100.0) {
      throw new JobException(
          RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
          Level.FINE,
          "maxBudgetUsd cannot exceed 100.0");
    }
  }
}
