/*
 * Assembles a top-K usage response from precomputed usage lists of feature groups, feature views
 * and training datasets. Both build overloads hand each list to DiscoveryItemBuilder and differ
 * only in the href, which either carries a project id or does not.
 */
package io.hops.hopsworks.api.discovery;

import io.hops.hopsworks.api.discovery.dto.TopKUsageDTO;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.provenance.explicit.Usage;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.List;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TopKUsageBuilder {

  @EJB
  private DiscoveryItemBuilder discoveryItemBuilder;

  /**
   * Builds the href for a project: base/<PROJECT>/<projectId>/<PROVENANCE>/<USAGE>, so project 5
   * puts 5 in the second segment.
   */
  private URI uri(UriInfo uriInfo, Project project) {
    return uriInfo.getBaseUriBuilder()
        .path(ResourceRequest.Name.PROJECT.toString())
        .path(Integer.toString(project.getId()))
        .path(ResourceRequest.Name.PROVENANCE.toString())
        .path(ResourceRequest.Name.USAGE.toString())
        .build();
  }

  /**
   * The same path without the project id segment, used by the build overload that takes no
   * project.
   */
  private URI uri(UriInfo uriInfo) {
    return uriInfo.getBaseUriBuilder()
        .path(ResourceRequest.Name.PROJECT.toString())
        .path(ResourceRequest.Name.PROVENANCE.toString())
        .path(ResourceRequest.Name.USAGE.toString())
        .build();
  }

  /**
   * Each list is converted independently, so the three sections keep the order and sizes of the
   * given lists. Nothing here sorts or trims, so the lists must already be ranked and cut to K.
   */
  public TopKUsageDTO build(UriInfo uriInfo, List<Usage<Featuregroup>> fgs,
                            List<Usage<FeatureView>> fvs,
                            List<Usage<TrainingDataset>> tds) {
    TopKUsageDTO dto = new TopKUsageDTO();

    dto.setHref(uri(uriInfo));
    dto.setFgs(discoveryItemBuilder.buildFGUsage(uriInfo, fgs));
    dto.setFvs(discoveryItemBuilder.buildFV(uriInfo, fvs));
    dto.setTds(discoveryItemBuilder.buildTD(uriInfo, tds));
    return dto;
  }

  /**
   * Only the href differs from the overload above; the project is not used to filter the lists.
   */
  public TopKUsageDTO build(UriInfo uriInfo,
                            Project project,
                            List<Usage<Featuregroup>> fgs,
                            List<Usage<FeatureView>> fvs,
                            List<Usage<TrainingDataset>> tds) {
    TopKUsageDTO dto = new TopKUsageDTO();

    dto.setHref(uri(uriInfo, project));
    dto.setFgs(discoveryItemBuilder.buildFGUsage(uriInfo, fgs));
    dto.setFvs(discoveryItemBuilder.buildFV(uriInfo, fvs));
    dto.setTds(discoveryItemBuilder.buildTD(uriInfo, tds));
    return dto;
  }
}
