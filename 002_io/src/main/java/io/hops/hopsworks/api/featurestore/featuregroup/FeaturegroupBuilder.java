/*
 * Maps a feature group entity to a new FeaturegroupDTO that holds only its id, its feature store's
 * id, its name and its version. The bean is stateless and marked NEVER, so the container refuses a
 * call made inside an active transaction.
 */
package io.hops.hopsworks.api.featurestore.featuregroup;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupDTO;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

/**
 * Builds the REST representation of a feature group.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeaturegroupBuilder {

  public FeaturegroupDTO build(Featuregroup featuregroup, Project project, Users user,
    ResourceRequest resourceRequest, UriInfo uriInfo) {
    FeaturegroupDTO dto = new FeaturegroupDTO();
    dto.setId(featuregroup.getId());
    // The entity's feature store must be set; a null one throws NullPointerException here.
    dto.setFeaturestoreId(featuregroup.getFeaturestore().getId());
    dto.setName(featuregroup.getName());
    dto.setVersion(featuregroup.getVersion());
    return dto;
  }
}
