/*
 * Turns mandatory tag entities into MandatoryTagDTO responses, either as a single item or as a
 * collection with an href and a count. Both collection builders go through mergeByTag, which
 * groups entities by tag name and ORs their five entity-type flags, so a tag configured in several
 * rows appears once. Each item's schema link comes from the injected TagSchemasBuilder. Collection
 * hrefs come from uriByCluster or uriByProject, both built on the request's base URI.
 */
package io.hops.hopsworks.api.tags;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.tags.MandatoryTagDTO;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.tags.MandatoryTag;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class MandatoryTagsBuilder {
  
  @EJB
  private TagSchemasBuilder tagSchemasBuilder;
  
  /**
   * Cluster-wide collection link: the base URI followed by the MANDATORYTAGS resource segment.
   */
  public URI uriByCluster(UriInfo uriInfo) {
    return uriInfo.getBaseUriBuilder()
      .path(ResourceRequest.Name.MANDATORYTAGS.toString())
      .build();
  }
  
  /**
   * Project collection link: the base URI, the PROJECT segment, the numeric project id, then
   * MANDATORYTAGS. The project must be non-null and have an id.
   */
  public URI uriByProject(UriInfo uriInfo, Project project) {
    return uriInfo.getBaseUriBuilder()
      .path(ResourceRequest.Name.PROJECT.toString())
      .path(Integer.toString(project.getId()))
      .path(ResourceRequest.Name.MANDATORYTAGS.toString())
      .build();
  }
  
  /**
   * Copies the flags of this one entity and links to the schema of its tag. The merge step reuses
   * this method to create the first item for each tag name.
   */
  public MandatoryTagDTO build(UriInfo uriInfo, MandatoryTag mandatoryTag) {
    MandatoryTagDTO dto = new MandatoryTagDTO();
    dto.setName(mandatoryTag.getTag().getName());
    dto.setFgSpecific(mandatoryTag.isFgSpecific());
    dto.setFvSpecific(mandatoryTag.isFvSpecific());
    dto.setTdSpecific(mandatoryTag.isTdSpecific());
    dto.setModelSpecific(mandatoryTag.isModelSpecific());
    dto.setDeploymentSpecific(mandatoryTag.isDeploymentSpecific());
    dto.setTagSchemaHref(tagSchemasBuilder.uriTagSchema(uriInfo, mandatoryTag.getTag()).toString());
    return dto;
  }
  
  /**
   * The count is taken from the merged items, so rows that share a tag name count once. An empty
   * input gives no items and a count of 0.
   */
  public MandatoryTagDTO build(UriInfo uriInfo, List<? extends MandatoryTag> mandatoryTags) {
    MandatoryTagDTO dto = new MandatoryTagDTO();
    dto.setHref(uriByCluster(uriInfo));
    dto.setItems(mergeByTag(uriInfo, mandatoryTags));
    dto.setCount((long) dto.getItems().size());
    return dto;
  }
  
  public MandatoryTagDTO build(UriInfo uriInfo, Project project,
                               List<? extends MandatoryTag> mandatoryTags) {
    MandatoryTagDTO dto = new MandatoryTagDTO();
    dto.setHref(uriByProject(uriInfo, project));
    dto.setItems(mergeByTag(uriInfo, mandatoryTags));
    dto.setCount((long) dto.getItems().size());
    return dto;
  }
  
  /**
   * Example: rows (owner, fg=true), (owner, td=true) and (team, model=true) give two items: owner
   * with fg and td set, and team with model set.
   */
  private List<MandatoryTagDTO> mergeByTag(UriInfo uriInfo, List<? extends MandatoryTag> mandatoryTags) {
    Map<String, MandatoryTagDTO> byName = new LinkedHashMap<>();
    for (MandatoryTag mandatoryTag : mandatoryTags) {
      // The first row seen for a name builds the item, including its schema href. Later rows with
      // that name only add flags. LinkedHashMap keeps the items in first-seen order.
      MandatoryTagDTO merged = byName.computeIfAbsent(mandatoryTag.getTag().getName(),
        name -> build(uriInfo, mandatoryTag));
      merged.setFgSpecific(merged.isFgSpecific() || mandatoryTag.isFgSpecific());
      merged.setFvSpecific(merged.isFvSpecific() || mandatoryTag.isFvSpecific());
      merged.setTdSpecific(merged.isTdSpecific() || mandatoryTag.isTdSpecific());
      merged.setModelSpecific(merged.isModelSpecific() || mandatoryTag.isModelSpecific());
      merged.setDeploymentSpecific(merged.isDeploymentSpecific() || mandatoryTag.isDeploymentSpecific());
    }
    return new ArrayList<>(byName.values());
  }
}
