package io.hops.hopsworks.common.featurestore.trainingdatasets;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class TrainingDatasetFacade extends AbstractFacade<TrainingDataset> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public TrainingDatasetFacade() {
    super(TrainingDataset.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public Optional<TrainingDataset> findByNameVersionAndFeaturestore(String name, Integer version,
                                                                   Featurestore featurestore) {
    return em.createNamedQuery("TrainingDataset.findByFeaturestoreAndNameVersion", TrainingDataset.class)
      .setParameter("featurestore", featurestore)
      .setParameter("name", name)
      .setParameter("version", version)
      .getResultList().stream().findFirst();
  }

  /**
   * The training datasets of a feature store, ordered by id.
   */
  public List<TrainingDataset> findByFeaturestore(Featurestore featurestore) {
    return em.createNamedQuery("TrainingDataset.findByFeaturestore", TrainingDataset.class)
      .setParameter("featurestore", featurestore)
      .getResultList();
  }
}
