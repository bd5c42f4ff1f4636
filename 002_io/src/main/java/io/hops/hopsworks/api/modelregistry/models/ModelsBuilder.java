/*
 * Maps a model version entity to the DTO clients receive by reading the parent model's name and
 * the version number. The bean may not run inside a caller's transaction.
 */
package io.hops.hopsworks.api.modelregistry.models;

import io.hops.hopsworks.api.modelregistry.models.dto.ModelDTO;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

/**
 * Builds the REST representation of a model version.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ModelsBuilder {

  public ModelDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Users user, Project userProject,
    ModelVersion modelVersion) {
    ModelDTO dto = new ModelDTO();
    // For model "fraud" at version 3 the id is "fraud_3". A null version would give "fraud_null"
    // through string concatenation.
    dto.setId(modelVersion.getModel().getName() + "_" + modelVersion.getVersion());
    dto.setName(modelVersion.getModel().getName());
    dto.setVersion(modelVersion.getVersion());
    return dto;
  }
}
