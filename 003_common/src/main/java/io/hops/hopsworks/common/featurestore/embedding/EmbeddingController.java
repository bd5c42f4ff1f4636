package io.hops.hopsworks.common.featurestore.embedding;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Collection;
import java.util.Set;

/**
 * Access of other projects' members to the vector index of an embedding feature group. Only an
 * embedding feature group has such an index, and the feature group model here holds no embedding
 * (no index, no vector columns): no feature group is an embedding feature group, so sharing or
 * unsharing one has nothing to grant or revoke in a vector index.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class EmbeddingController {

  /**
   * Gives the members read access to the vector index of an embedding feature group (the features,
   * when given, limit what is shared); no feature group here has one.
   */
  public void shareEmbeddingFeatureGroup(Featuregroup featuregroup, Collection<ProjectTeam> members,
                                         Set<String> features) {
  }

  /**
   * Takes back what {@link #shareEmbeddingFeatureGroup} gives; no feature group here has a vector index.
   */
  public void unshareEmbeddingFeatureGroup(Featuregroup featuregroup, Collection<ProjectTeam> members) {
  }
}
