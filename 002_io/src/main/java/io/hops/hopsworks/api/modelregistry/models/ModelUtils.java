package io.hops.hopsworks.api.modelregistry.models;

import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

/**
 * Where the model registry keeps a model version's files: the folder
 * /Projects/&lt;project&gt;/Models/&lt;model&gt;/&lt;version&gt; of the project's "Models" dataset.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ModelUtils {

  /**
   * The path is built from names, so a renamed project or model gives another folder.
   */
  public String getModelFullPath(ModelVersion modelVersion) {
    // For project "demo", model "mnist" and version 3 this gives "/Projects/demo/Models/mnist/3".
    // Names are joined as given, not encoded.
    return "/Projects/" + modelVersion.getModel().getProject().getName() + "/Models/"
      + modelVersion.getModel().getName() + "/" + modelVersion.getVersion();
  }
}
