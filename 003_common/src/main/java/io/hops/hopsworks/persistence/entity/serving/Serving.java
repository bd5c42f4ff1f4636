package io.hops.hopsworks.persistence.entity.serving;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A model deployment of a project, named uniquely within it: one artifact version of one version of
 * a registered model, served by a model server through a serving tool on Kubernetes. While it is
 * started, {@link #getDeployed()} holds when it was started and {@link #getDeployedBy()} who started
 * it; both are null once it is stopped. Each start takes a new revision, which the deployment's
 * resources carry in a label, so that resources of an earlier start can be told apart.
 */
@Entity
@Table(name = "serving",
  uniqueConstraints = {@UniqueConstraint(name = "serving_project_name", columnNames = {"project_id", "name"})})
public class Serving implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Where, under a model version's directory, its artifact versions are kept. */
  private static final String ARTIFACTS_DIR = "Artifacts";

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 255)
  private String name;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "creator", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users creator;
  // Model name, path, version and artifact version are all required, so getArtifactVersionPath
  // never sees a null version.
  @Basic(optional = false)
  @Column(name = "model_name", nullable = false, length = 255)
  private String modelName;
  /** The model's directory on the file system, e.g. "/Projects/demo/Models/m". */
  @Basic(optional = false)
  @Column(name = "model_path", nullable = false, length = 255)
  private String modelPath;
  @Basic(optional = false)
  @Column(name = "model_version", nullable = false)
  private Integer modelVersion;
  // A value of 0 means a predictor script without a packaged artifact, as
  // Deployment.hasModelArtifact reads it.
  @Basic(optional = false)
  @Column(name = "artifact_version", nullable = false)
  private Integer artifactVersion;
  // Framework, server and tool are all stored by constant name in 32-character columns. Renaming a
  // constant breaks existing rows.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "model_framework", nullable = false, length = 32)
  private ModelFramework modelFramework;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "model_server", nullable = false, length = 32)
  private ModelServer modelServer;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "serving_tool", nullable = false, length = 32)
  private ServingTool servingTool;
  /** The number of replicas asked for. */
  @Basic(optional = false)
  @Column(name = "instances", nullable = false)
  private Integer instances;
  /** The file-system path of a configuration file for the model server; null when there is none. */
  @Column(name = "config_file", length = 1000)
  private String configFile;
  /** The name of the cluster serving runtime the containers come from, for runtime-based servings. */
  @Column(name = "serving_runtime", length = 255)
  private String servingRuntime;
  // Kept as JSON text in a LONGTEXT column through SchedulingConfigConverter. A null config stores
  // a null column.
  @Convert(converter = Serving.SchedulingConfigConverter.class)
  @Column(name = "scheduling_config", columnDefinition = "LONGTEXT")
  private KubeSchedulingConfig schedulingConfig;
  // At most 8 characters, so every new revision value must fit.
  @Column(name = "revision", length = 8)
  private String revision;
  // Set together with deployedBy when the deployment starts and cleared together when it stops.
  @Column(name = "deployed")
  @Temporal(TemporalType.TIMESTAMP)
  private Date deployed;
  // A nullable join, unlike creator, because a stopped deployment has no deployer.
  @JoinColumn(name = "deployed_by", referencedColumnName = "uid")
  @ManyToOne
  private Users deployedBy;
  // May load as null when both price columns are null.
  @Embedded
  private DeploymentTracingConfig tracingConfig;

  public Serving() {
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Project getProject() {
    return project;
  }

  public Users getCreator() {
    return creator;
  }

  public String getModelName() {
    return modelName;
  }

  public Integer getModelVersion() {
    return modelVersion;
  }

  public Integer getArtifactVersion() {
    return artifactVersion;
  }

  /**
   * The directory of the deployed artifact version: {@code <model path>/<model version>/Artifacts/
   * <artifact version>}, e.g. "/Projects/demo/Models/m/1/Artifacts/2".
   */
  public String getArtifactVersionPath() {
    // modelPath is used as stored, so it must not end with a slash. "/Projects/demo/Models/m/"
    // would give "m//1".
    return modelPath + "/" + modelVersion + "/" + ARTIFACTS_DIR + "/" + artifactVersion;
  }

  public ModelFramework getModelFramework() {
    return modelFramework;
  }

  public ModelServer getModelServer() {
    return modelServer;
  }

  public ServingTool getServingTool() {
    return servingTool;
  }

  public Integer getInstances() {
    return instances;
  }

  public String getConfigFile() {
    return configFile;
  }

  public String getServingRuntime() {
    return servingRuntime;
  }

  /** Where and how the deployment's pods are scheduled; null for the platform defaults. */
  public KubeSchedulingConfig getSchedulingConfig() {
    return schedulingConfig;
  }

  /** The revision of the latest start; null when the deployment was never started. */
  public String getRevision() {
    return revision;
  }

  // Each start takes a new revision, which the deployment's resources carry in a label.
  public void setRevision(String revision) {
    this.revision = revision;
  }

  // Call together with setDeployedBy: both are non-null while started and both are null once
  // stopped.
  public void setDeployed(Date deployed) {
    this.deployed = deployed;
  }

  public void setDeployedBy(Users deployedBy) {
    this.deployedBy = deployedBy;
  }

  /** When the deployment was started; null while it is stopped. */
  public Date getDeployed() {
    return deployed;
  }

  /** Who started the deployment; null while it is stopped. */
  public Users getDeployedBy() {
    return deployedBy;
  }

  /** The token prices this deployment sets for its traces; null when it sets none. */
  public DeploymentTracingConfig getTracingConfig() {
    return tracingConfig;
  }

  // A new view on every call, reading this serving's current fields.
  public Deployment getDeployment() {
    return new Deployment(this);
  }

  // Identity is the generated id alone, so an unsaved serving equals only itself.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Serving)) {
      return false;
    }
    Serving other = (Serving) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // The hash changes when the id is assigned, so don't keep unsaved servings in hash sets.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Prints only id and name.
    return "Serving[id=" + id + ", name=" + name + "]";
  }

  /**
   * Stores the scheduling configuration as the JSON text of one column. Null fields are left out,
   * and properties the class no longer has are skipped when reading.
   */
  @Converter
  public static class SchedulingConfigConverter implements AttributeConverter<KubeSchedulingConfig, String> {

    /**
     * Shared by every conversion. It is configured once at class initialization and never changed
     * afterwards, which is what lets threads share one ObjectMapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
      .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public String convertToDatabaseColumn(KubeSchedulingConfig config) {
      // Keeps a null config as a null column rather than the text "null".
      if (config == null) {
        return null;
      }
      try {
        return MAPPER.writeValueAsString(config);
      } catch (JsonProcessingException e) {
        // AttributeConverter methods cannot throw checked exceptions, so the failure is rethrown
        // unchecked and fails the write.
        throw new IllegalArgumentException("Could not write the scheduling configuration as JSON", e);
      }
    }

    @Override
    public KubeSchedulingConfig convertToEntityAttribute(String json) {
      // A null column and blank text such as "" or "  " both read as no configuration.
      if (json == null || json.isBlank()) {
        return null;
      }
      try {
        // Unknown properties are ignored, so rows written with fields the class has since dropped
        // still load.
        return MAPPER.readValue(json, KubeSchedulingConfig.class);
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException("Could not read the scheduling configuration JSON", e);
      }
    }
  }
}
