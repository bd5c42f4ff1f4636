/*
 * Carries seven strings for a Dockerfile's custom commands block, set through chained setters that
 * each return the same instance. build() hands back that same object rather than a copy, so later
 * setter calls still change what was built. Five fields start as empty strings, so a part never
 * set renders as nothing, while commandScript and buildArtifacts start as null and stay null
 * unless set.
 */
package io.hops.hopsworks.common.util.templates.python;

/**
 * The values of the custom commands block of an environment's Dockerfile
 * ({@code custom_docker_commands_template}).
 */
public class DockerCustomCommandsTemplateBuilder {

  private String commandScript;
  /**
   * Starts empty rather than null, like the next four fields, so the getter never returns null
   * unless null is set explicitly.
   */
  private String envVarCommands = "";
  private String packageAuthCaSetup = "";
  private String packageAuthEnvDirectives = "";
  private String packageAuthRunMounts = "";
  private String secretExports = "";
  /**
   * No default here, unlike the empty-string fields above; the getter returns null until the
   * setter is called.
   */
  private String buildArtifacts;

  /**
   * Private, so instances come only from newBuilder().
   */
  private DockerCustomCommandsTemplateBuilder() {
  }

  public static DockerCustomCommandsTemplateBuilder newBuilder() {
    return new DockerCustomCommandsTemplateBuilder();
  }

  public DockerCustomCommandsTemplateBuilder setCommandScript(String commandScript) {
    this.commandScript = commandScript;
    return this;
  }

  public DockerCustomCommandsTemplateBuilder setEnvVarCommands(String envVarCommands) {
    this.envVarCommands = envVarCommands;
    return this;
  }

  public DockerCustomCommandsTemplateBuilder setPackageAuthCaSetup(String packageAuthCaSetup) {
    this.packageAuthCaSetup = packageAuthCaSetup;
    return this;
  }

  public DockerCustomCommandsTemplateBuilder setPackageAuthEnvDirectives(String packageAuthEnvDirectives) {
    this.packageAuthEnvDirectives = packageAuthEnvDirectives;
    return this;
  }

  public DockerCustomCommandsTemplateBuilder setPackageAuthRunMounts(String packageAuthRunMounts) {
    this.packageAuthRunMounts = packageAuthRunMounts;
    return this;
  }

  public DockerCustomCommandsTemplateBuilder setSecretExports(String secretExports) {
    this.secretExports = secretExports;
    return this;
  }

  public DockerCustomCommandsTemplateBuilder setBuildArtifacts(String buildArtifacts) {
    this.buildArtifacts = buildArtifacts;
    return this;
  }

  /**
   * No validation and no copy: the result is this builder, so any field left unset keeps its
   * default.
   */
  public DockerCustomCommandsTemplateBuilder build() {
    return this;
  }

  public String getCommandScript() {
    return commandScript;
  }

  public String getEnvVarCommands() {
    return envVarCommands;
  }

  public String getPackageAuthCaSetup() {
    return packageAuthCaSetup;
  }

  public String getPackageAuthEnvDirectives() {
    return packageAuthEnvDirectives;
  }

  public String getPackageAuthRunMounts() {
    return packageAuthRunMounts;
  }

  public String getSecretExports() {
    return secretExports;
  }

  public String getBuildArtifacts() {
    return buildArtifacts;
  }
}
