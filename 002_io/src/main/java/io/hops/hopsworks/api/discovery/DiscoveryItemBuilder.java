/*
 * Turns feature groups, feature views and training datasets into discovery items, each pairing an
 * artifact summary with a provenance usage summary. There are two input paths. buildFGUsage,
 * buildFV and buildTD take usages whose summaries are already computed. The three search builders
 * take search hits, resolve each one to an entity through the facades, and query provenance for
 * each hit. Both paths share the private artifact overloads, which nest a registry summary, a
 * project summary and a creator built by UsersBuilder, plus hrefs built from the request's base
 * URI.
 */
package io.hops.hopsworks.api.discovery;

import io.hops.hopsworks.api.discovery.dto.ArtifactSummaryDTO;
import io.hops.hopsworks.api.discovery.dto.DiscoveryItemDTO;
import io.hops.hopsworks.api.discovery.dto.ProjectSummaryDTO;
import io.hops.hopsworks.api.discovery.dto.RegistrySummaryDTO;
import io.hops.hopsworks.api.opensearch.featurestore.OpenSearchFeaturestoreItemDTO;
import io.hops.hopsworks.api.provenance.explicit.dto.ProvUsageDTO;
import io.hops.hopsworks.api.user.UsersBuilder;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.featurestore.trainingdatasets.TrainingDatasetFacade;
import io.hops.hopsworks.common.featurestore.utils.FeaturestoreUtils;
import io.hops.hopsworks.common.provenance.explicit.ProvExplicitControllerIface;
import io.hops.hopsworks.common.provenance.explicit.ProvExplicitLink;
import io.hops.hopsworks.common.provenance.explicit.Usage;
import io.hops.hopsworks.common.provenance.explicit.UsageSummary;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * TransactionAttributeType.NEVER makes the container reject any call made while a transaction is
 * active, so callers must invoke these builders outside one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class DiscoveryItemBuilder {

  @EJB
  private UsersBuilder usersBuilder;
  @EJB
  private FeaturestoreUtils featurestoreUtils;
  @EJB
  private FeaturestoreFacade fsFacade;
  @EJB
  private FeaturegroupFacade fgFacade;
  @EJB
  private FeatureViewFacade fvFacade;
  @EJB
  private TrainingDatasetFacade tdFacade;
  @Inject
  private ProvExplicitControllerIface provCtrl;

  /**
   * path() mutates the builder it is given, so each URI method needs a fresh builder from
   * getBaseUriBuilder(); reusing one would stack segments. This yields base/<PROJECT name
   * unchanged>/<projectId>, while the feature store URIs below lowercase that first segment.
   */
  private URI projectSummaryURI(UriBuilder uriBuilder, Integer projectId) {
    return uriBuilder.path(ResourceRequest.Name.PROJECT.toString())
        .path(Integer.toString(projectId))
        .build();
  }

  /**
   * Points at the feature store collection of the owning project, base/<project
   * lowercased>/<projectId>/<FEATURESTORES>, with no store id at the end.
   */
  private URI fsSummaryURI(UriBuilder uriBuilder, Integer projectId) {
    return uriBuilder
        .path(ResourceRequest.Name.PROJECT.toString().toLowerCase())
        .path(Integer.toString(projectId))
        .path(ResourceRequest.Name.FEATURESTORES.toString())
        .build();
  }

  /**
   * Unlike fsSummaryURI, the link sits under the accessing project's id and ends with the store's
   * own id: project 3 viewing store 12 gives .../3/<FEATURESTORES>/12.
   */
  private URI sharedFSSummaryURI(UriBuilder uriBuilder, Project access, Featurestore fs) {
    return uriBuilder
        .path(ResourceRequest.Name.PROJECT.toString().toLowerCase())
        .path(Integer.toString(access.getId()))
        .path(ResourceRequest.Name.FEATURESTORES.toString())
        .path(Integer.toString(fs.getId()))
        .build();
  }

  private ProjectSummaryDTO projectSummary(UriInfo uriInfo, Project project) {
    ProjectSummaryDTO dto = new ProjectSummaryDTO(project);
    dto.setHref(projectSummaryURI(uriInfo.getBaseUriBuilder(), project.getId()));
    return dto;
  }

  /**
   * Both the nested project summary and the href come from fs.getProject(), so fs must have its
   * project set.
   */
  private RegistrySummaryDTO fsSummaryDTO(UriInfo uriInfo, Featurestore fs) {
    RegistrySummaryDTO dto = new RegistrySummaryDTO();

    dto.setId(fs.getId().toString());
    dto.setProject(projectSummary(uriInfo, fs.getProject()));

    dto.setHref(fsSummaryURI(uriInfo.getBaseUriBuilder(), fs.getProject().getId()));
    return dto;
  }

  /**
   * Used for a store seen through another project: the id is still the store's, but the project
   * summary and the href describe the accessing project, not the owner.
   */
  private RegistrySummaryDTO sharedFSSummaryDTO(UriInfo uriInfo, Project access, Featurestore fs) {
    RegistrySummaryDTO dto = new RegistrySummaryDTO();

    dto.setId(fs.getId().toString());
    dto.setProject(projectSummary(uriInfo, access));
    dto.setHref(sharedFSSummaryURI(uriInfo.getBaseUriBuilder(), access, fs));
    return dto;
  }

  /**
   * The three artifact overloads fill the same fields from their entity. The registry is always
   * the entity's own feature store, and FeaturestoreUtils builds the href against that store's
   * project, so the link points at the owner.
   */
  private ArtifactSummaryDTO artifact(UriInfo uriInfo, Featuregroup fg) {
    ArtifactSummaryDTO dto = new ArtifactSummaryDTO();
    dto.setRegistry(fsSummaryDTO(uriInfo, fg.getFeaturestore()));
    dto.setName(fg.getName());
    dto.setVersion(fg.getVersion());
    dto.setDescription(fg.getDescription());
    // Each call creates a new USERS ResourceRequest for the creator rather than reusing a request
    // from the caller.
    dto.setCreator(usersBuilder.build(uriInfo, new ResourceRequest(ResourceRequest.Name.USERS), fg.getCreator()));
    dto.setHref(featurestoreUtils.featureGroupByIdURI(uriInfo.getBaseUriBuilder(),
        fg.getFeaturestore().getProject(), fg).build());
    return dto;
  }

  private ArtifactSummaryDTO artifact(UriInfo uriInfo, FeatureView fv) {
    ArtifactSummaryDTO dto = new ArtifactSummaryDTO();
    dto.setRegistry(fsSummaryDTO(uriInfo, fv.getFeaturestore()));
    dto.setName(fv.getName());
    dto.setVersion(fv.getVersion());
    dto.setDescription(fv.getDescription());
    dto.setCreator(usersBuilder.build(uriInfo, new ResourceRequest(ResourceRequest.Name.USERS), fv.getCreator()));
    dto.setHref(featurestoreUtils.featureViewURI(uriInfo.getBaseUriBuilder(),
        fv.getFeaturestore().getProject(), fv).build());
    return dto;
  }

  private ArtifactSummaryDTO artifact(UriInfo uriInfo, TrainingDataset td) {
    ArtifactSummaryDTO dto = new ArtifactSummaryDTO();
    dto.setRegistry(fsSummaryDTO(uriInfo, td.getFeaturestore()));
    dto.setName(td.getName());
    dto.setVersion(td.getVersion());
    dto.setDescription(td.getDescription());
    dto.setCreator(usersBuilder.build(uriInfo, new ResourceRequest(ResourceRequest.Name.USERS), td.getCreator()));
    dto.setHref(featurestoreUtils.trainingDatasetURI(uriInfo.getBaseUriBuilder(),
        td.getFeaturestore().getProject(), td).build());
    return dto;
  }

  /**
   * Usage summaries arrive precomputed, so no lookups happen here; the output keeps the input
   * order, with one item per usage.
   */
  public List<DiscoveryItemDTO> buildFGUsage(UriInfo uriInfo, List<Usage<Featuregroup>> usages) {
    List<DiscoveryItemDTO> dtos = new ArrayList<>();
    for (Usage<Featuregroup> usage : usages) {
      DiscoveryItemDTO dto = new DiscoveryItemDTO();
      dto.setArtifact(artifact(uriInfo, usage.getArtifact()));
      dto.setUsage(new ProvUsageDTO(usage.getUsageSummary()));
      dtos.add(dto);
    }
    return dtos;
  }

  /**
   * Search hits carry only a store id, a name and a version, so each hit is resolved back to an
   * entity before it is summarised. Checked exceptions from these calls propagate and abort the
   * whole list, discarding items already built.
   */
  public List<DiscoveryItemDTO> buildFGSearch(UriInfo uriInfo, List<OpenSearchFeaturestoreItemDTO.Base> items)
      throws FeaturestoreException, GenericException, DatasetException {
    List<DiscoveryItemDTO> dtos = new ArrayList<>();
    for (OpenSearchFeaturestoreItemDTO.Base item : items) {
      DiscoveryItemDTO dto = new DiscoveryItemDTO();

      Featurestore fs = fsFacade.findById(item.getFeaturestoreId());

      Optional<Featuregroup> fg =fgFacade.findByNameVersionAndFeaturestore(item.getName(), item.getVersion(), fs);
      // A hit with no matching feature group is skipped without error, so the result can be
      // shorter than items.
      if (fg.isEmpty()) {
        continue;
      }

      dto.setArtifact(artifact(uriInfo, fg.get()));

      // Provenance links are fetched for each hit, with the arguments 0 and -1, and then reduced
      // to a summary, so cost grows with the number of hits.
      ProvExplicitLink<Featuregroup> prov = provCtrl.featureGroupLinks(fg.get().getFeaturestore().getProject(),
          fg.get(), 0, -1);
      UsageSummary usage = provCtrl.usageSummary(prov);
      dto.setUsage(new ProvUsageDTO(usage));
      dtos.add(dto);
    }
    return dtos;
  }

  /**
   * Follows the same flow as buildFGSearch but resolves hits as feature views: a store lookup,
   * then a name/version lookup, with unmatched hits skipped.
   */
  public List<DiscoveryItemDTO> buildFVSearch(UriInfo uriInfo, List<OpenSearchFeaturestoreItemDTO.Base> items)
      throws FeaturestoreException, GenericException, DatasetException {
    List<DiscoveryItemDTO> dtos = new ArrayList<>();
    for (OpenSearchFeaturestoreItemDTO.Base item : items) {
      DiscoveryItemDTO dto = new DiscoveryItemDTO();


      Featurestore fs = fsFacade.findById(item.getFeaturestoreId());

      Optional<FeatureView> fv =fvFacade.findByNameVersionAndFeaturestore(item.getName(), item.getVersion(), fs);
      if (fv.isEmpty()) {
        continue;
      }

      // The artifact is built before provenance is queried, but it is only added once the usage
      // summary succeeds.
      dto.setArtifact(artifact(uriInfo, fv.get()));

      ProvExplicitLink<FeatureView> prov = provCtrl.featureViewLinks(fv.get().getFeaturestore().getProject(),
          fv.get(), 0, -1);
      UsageSummary usage = provCtrl.usageSummary(prov);
      dto.setUsage(new ProvUsageDTO(usage));
      dtos.add(dto);
    }
    return dtos;
  }

  /**
   * Follows the same flow as buildFGSearch but resolves hits as training datasets, so unmatched
   * hits are dropped from the output.
   */
  public List<DiscoveryItemDTO> buildTDSearch(UriInfo uriInfo, List<OpenSearchFeaturestoreItemDTO.Base> items)
      throws FeaturestoreException, GenericException, DatasetException {
    List<DiscoveryItemDTO> dtos = new ArrayList<>();
    for (OpenSearchFeaturestoreItemDTO.Base item : items) {
      DiscoveryItemDTO dto = new DiscoveryItemDTO();

      Featurestore fs = fsFacade.findById(item.getFeaturestoreId());

      Optional<TrainingDataset> td =tdFacade.findByNameVersionAndFeaturestore(item.getName(), item.getVersion(), fs);
      if (td.isEmpty()) {
        continue;
      }
      dto.setArtifact(artifact(uriInfo, td.get()));

      ProvExplicitLink<TrainingDataset> prov = provCtrl.trainingDatasetLinks(td.get().getFeaturestore().getProject(),
          td.get(), 0, -1);
      UsageSummary usage = provCtrl.usageSummary(prov);
      dto.setUsage(new ProvUsageDTO(usage));
      dtos.add(dto);
    }
    return dtos;
  }

  /**
   * Mirrors buildFGUsage for feature views: one item per precomputed usage, in input order, with
   * no lookups.
   */
  public List<DiscoveryItemDTO> buildFV(UriInfo uriInfo, List<Usage<FeatureView>> usages) {
    List<DiscoveryItemDTO> dtos = new ArrayList<>();
    for (Usage<FeatureView> usage : usages) {
      DiscoveryItemDTO dto = new DiscoveryItemDTO();
      dto.setArtifact(artifact(uriInfo, usage.getArtifact()));
      dto.setUsage(new ProvUsageDTO(usage.getUsageSummary()));
      dtos.add(dto);
    }
    return dtos;
  }

  /**
   * Mirrors buildFGUsage for training datasets: one item per precomputed usage, in input order.
   */
  public List<DiscoveryItemDTO> buildTD(UriInfo uriInfo, List<Usage<TrainingDataset>> usages) {
    List<DiscoveryItemDTO> dtos = new ArrayList<>();
    for (Usage<TrainingDataset> usage : usages) {
      DiscoveryItemDTO dto = new DiscoveryItemDTO();
      dto.setArtifact(artifact(uriInfo, usage.getArtifact()));
      dto.setUsage(new ProvUsageDTO(usage.getUsageSummary()));
      dtos.add(dto);
    }
    return dtos;
  }
}
