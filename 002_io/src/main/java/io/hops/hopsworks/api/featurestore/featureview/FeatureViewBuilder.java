/*
 * Maps a feature view entity to a new FeatureViewDTO with its id, feature store id, name and
 * version, in the same way as the feature group builder. As a stateless bean marked NEVER, it
 * cannot be called inside an active transaction.
 */
package io.hops.hopsworks.api.featurestore.featureview;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewDTO;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

/**
 * Builds the REST representation of a feature view.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureViewBuilder {

  /**
   * The resource request is the second parameter here, while the feature group builder takes it
   * fourth.
   */
  public FeatureViewDTO build(FeatureView featureView, ResourceRequest resourceRequest, Project project,
    Users user, UriInfo uriInfo) {
    FeatureViewDTO dto = new FeatureViewDTO();
    dto.setId(featureView.getId());
    dto.setFeaturestoreId(featureView.getFeaturestore().getId());
    dto.setName(featureView.getName());
    dto.setVersion(featureView.getVersion());
    return dto;
  }
}
