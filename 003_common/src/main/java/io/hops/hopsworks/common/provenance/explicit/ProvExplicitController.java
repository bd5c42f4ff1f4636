package io.hops.hopsworks.common.provenance.explicit;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Explicit provenance read from the feature store's and the model registry's own rows: a feature
 * view is made from the feature groups its query joins and its features are read from, a training
 * dataset from its feature view, and a model version from the training dataset it was trained on.
 * Which feature groups were derived from which is not recorded, so a feature group has nothing
 * upstream. Every link is read as it is, whichever project asks.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class ProvExplicitController implements ProvExplicitControllerIface {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  @Override
  public ProvExplicitLink<Featuregroup> featureGroupLinks(Project accessProject, Featuregroup root) {
    // One level upstream and one downstream.
    return featureGroupLinks(accessProject, root, 1, 1);
  }

  @Override
  public ProvExplicitLink<Featuregroup> featureGroupLinks(Project accessProject, Featuregroup root,
    Integer upstreamLvls, Integer downstreamLvls) {
    return link(root, upstreamLvls, downstreamLvls);
  }

  @Override
  public ProvExplicitLink<FeatureView> featureViewLinks(Project accessProject, FeatureView root,
    Integer upstreamLvls, Integer downstreamLvls) {
    return link(root, upstreamLvls, downstreamLvls);
  }

  @Override
  public ProvExplicitLink<TrainingDataset> trainingDatasetLinks(Project accessProject, TrainingDataset root,
    Integer upstreamLvls, Integer downstreamLvls) {
    return link(root, upstreamLvls, downstreamLvls);
  }

  @Override
  public ProvExplicitLink<ModelVersion> modelLinks(Project accessProject, ModelVersion root,
    Integer upstreamLvls, Integer downstreamLvls) {
    return link(root, upstreamLvls, downstreamLvls);
  }

  /**
   * Counts the distinct feature views and training datasets anywhere downstream of the link.
   */
  @Override
  public UsageSummary usageSummary(ProvExplicitLink<?> link) {
    // A set, so a node reached by two paths counts once, as far as the entities' equals tells them
    // apart; e.g. one feature group read by two views, each with one dataset, gives 2 and 2.
    Set<Object> downstream = new HashSet<>();
    collectDownstream(link, downstream);
    int featureViews = 0;
    int trainingDatasets = 0;
    for (Object node : downstream) {
      if (node instanceof FeatureView) {
        featureViews++;
      } else if (node instanceof TrainingDataset) {
        trainingDatasets++;
      }
    }
    return new UsageSummary(featureViews, trainingDatasets);
  }

  private void collectDownstream(ProvExplicitLink<?> link, Set<Object> nodes) {
    // Terminates because the link tree is finite; its depth is bounded by the levels it was built
    // with.
    for (ProvExplicitLink<?> child : link.getDownstream()) {
      nodes.add(child.getNode());
      collectDownstream(child, nodes);
    }
  }

  /**
   * The node with its links, {@code up} levels upstream and {@code down} levels downstream; a
   * negative count has no bound, and a null one counts as 0. Upstream links only go further
   * upstream and downstream links only further downstream.
   */
  private <T> ProvExplicitLink<T> link(T node, Integer up, Integer down) {
    ProvExplicitLink<T> link = new ProvExplicitLink<>(node);
    // A negative count only gets more negative (-1, -2, ...) and never reaches 0, so the walk
    // stops only where a node has no parents. Every chain ends after at most three steps: model,
    // dataset, view, feature groups.
    if (up != null && up != 0) {
      for (Object parent : upstreamOf(node)) {
        // Passing 0 downstream keeps each parent from listing its other children again.
        link.getUpstream().add(link(parent, up - 1, 0));
      }
    }
    if (down != null && down != 0) {
      for (Object child : downstreamOf(node)) {
        // Passing 0 upstream keeps each child from listing its other parents.
        link.getDownstream().add(link(child, 0, down - 1));
      }
    }
    return link;
  }

  private List<?> upstreamOf(Object node) {
    if (node instanceof FeatureView) {
      // A feature group that is both joined and read from appears once; ordered by id so repeated
      // calls give the same order.
      return em.createQuery("SELECT fg FROM Featuregroup fg WHERE EXISTS (SELECT j FROM TrainingDatasetJoin j "
          + "WHERE j.featureGroup = fg AND j.featureView = :featureView) OR EXISTS (SELECT f FROM "
          + "TrainingDatasetFeature f WHERE f.featureGroup = fg AND f.featureView = :featureView) ORDER BY fg.id",
          Featuregroup.class)
        .setParameter("featureView", node)
        .getResultList();
    }
    // A training dataset without a feature view has nothing upstream.
    if (node instanceof TrainingDataset && ((TrainingDataset) node).getFeatureView() != null) {
      return List.of(((TrainingDataset) node).getFeatureView());
    }
    if (node instanceof ModelVersion && ((ModelVersion) node).getTrainingDataset() != null) {
      return List.of(((ModelVersion) node).getTrainingDataset());
    }
    // Feature groups and every other node have nothing upstream.
    return new ArrayList<>();
  }

  private List<?> downstreamOf(Object node) {
    if (node instanceof Featuregroup) {
      return em.createQuery("SELECT fv FROM FeatureView fv WHERE EXISTS (SELECT j FROM TrainingDatasetJoin j "
          + "WHERE j.featureView = fv AND j.featureGroup = :featureGroup) OR EXISTS (SELECT f FROM "
          + "TrainingDatasetFeature f WHERE f.featureView = fv AND f.featureGroup = :featureGroup) ORDER BY fv.id",
          FeatureView.class)
        .setParameter("featureGroup", node)
        .getResultList();
    }
    if (node instanceof FeatureView) {
      return em.createQuery("SELECT td FROM TrainingDataset td WHERE td.featureView = :featureView ORDER BY td.id",
          TrainingDataset.class)
        .setParameter("featureView", node)
        .getResultList();
    }
    if (node instanceof TrainingDataset) {
      return em.createQuery("SELECT mv FROM ModelVersion mv WHERE mv.trainingDataset = :trainingDataset "
          + "ORDER BY mv.id", ModelVersion.class)
        .setParameter("trainingDataset", node)
        .getResultList();
    }
    // A model version, or any other node, has nothing downstream.
    return new ArrayList<>();
  }
}
