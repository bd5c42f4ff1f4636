/*
 * Manages schema-validated tags attached to jobs, with all persistence delegated to JobTagFacade.
 * Every name-based call first resolves the tag name to a TagSchemas through findSchema, and write
 * paths then check the value against that schema and the length cap before any facade write.
 * Upserts load the job's current tag map, pass it through the write, and return it with a created
 * flag in AttachMetadataResult. Methods run outside a container transaction because of the
 * class-level NOT_SUPPORTED attribute.
 */
package io.hops.hopsworks.tags;

import io.hops.hopsworks.common.dao.featurestore.metadata.TagSchemasFacade;
import io.hops.hopsworks.common.dao.jobs.tags.JobTagFacade;
import io.hops.hopsworks.common.featurestore.metadata.AttachMetadataResult;
import io.hops.hopsworks.common.integrations.EnterpriseStereotype;
import io.hops.hopsworks.common.jobs.tags.JobTagControllerIface;
import io.hops.hopsworks.common.tags.TagSchemasControllerIface;
import io.hops.hopsworks.common.tags.TagsDTO;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.tags.JobTag;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

@Stateless
@EnterpriseStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class JobTagEEController implements JobTagControllerIface {
  /**
   * Cap on a tag value's character length, checked in both upsert paths; for example, a
   * 29001-character value is rejected.
   */
  private static final int MAX_VALUE_LENGTH = 29000;
  @EJB
  private TagSchemasFacade tagSchemasFacade;
  @EJB
  private JobTagFacade tagFacade;

  @Inject
  private TagSchemasControllerIface tagSchemasController;

  /**
   * An unknown schema name throws before any tag lookup, so an empty Optional means the schema
   * exists but this job has no tag for it.
   */
  public Optional<JobTag> getTag(Jobs job, String name) throws FeatureStoreMetadataException {
    return tagFacade.findBySchema(job, findSchema(name));
  }

  public Map<String, JobTag> getTags(Jobs job) {
    return tagFacade.findAll(job);
  }

  /**
   * Regroups the facade's per-key lists into per-key maps by tag name; Collectors.toMap throws
   * IllegalStateException if one group holds two tags with the same name.
   */
  public Map<Integer, Map<String, JobTag>> getTags(List<Jobs> jobs) {
    return tagFacade.findAllByJobs(jobs).entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
            .collect(Collectors.toMap(JobTag::getName, t -> t))));
  }

  public AttachMetadataResult<JobTag> upsertTag(Jobs job, String name, String value) throws
      FeatureStoreMetadataException {
    // upsertTagInt adds a newly created tag to this same map, so the returned result includes the
    // insert.
    Map<String, JobTag> tags = tagFacade.findAll(job);
    
    boolean created = upsertTagInt(job, tags, name, value);
    return new AttachMetadataResult<>(tags, created);
  }

  public AttachMetadataResult<JobTag> upsertTags(Jobs job, Map<String, String> newTags) 
    throws FeatureStoreMetadataException {
    Map<String, JobTag> tags = tagFacade.findAll(job);

    // Every entry is validated before the facade writes anything, so one bad name or value rejects
    // the whole batch.
    Map<TagSchemas, String> bySchema = validated(newTags);
    
    boolean created = tagFacade.upsertAllWithReindex(job, tags, bySchema);
    return new AttachMetadataResult<>(tags, created);
  }
  
  /**
   * Resolves and validates each entry and returns them in a LinkedHashMap sorted by ascending
   * schema id; for example, schemas with ids 7 and 3 come out as 3, then 7.
   */
  private Map<TagSchemas, String> validated(Map<String, String> newTags) throws FeatureStoreMetadataException {
    List<Map.Entry<TagSchemas, String>> entries = new ArrayList<>();
    for(Map.Entry<String, String> newTag : newTags.entrySet()) {
      TagSchemas schema = findSchema(newTag.getKey());
      SchematizedTagHelper.validateTag(schema.getSchema(), newTag.getValue());
      // Runs after schema validation, so a value that fails both reports the schema error.
      if (newTag.getValue().length() > MAX_VALUE_LENGTH) {
        throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
          "tag value is too long - max allowed value:" + MAX_VALUE_LENGTH);
      }
      entries.add(new AbstractMap.SimpleEntry<>(schema, newTag.getValue()));
    }
    // keep the tags ordered by schema id
    entries.sort(Comparator.comparing(e -> e.getKey().getId()));
    Map<TagSchemas, String> ordered = new LinkedHashMap<>();
    for(Map.Entry<TagSchemas, String> e : entries) {
      ordered.put(e.getKey(), e.getValue());
    }
    return ordered;
  }
  
  public void deleteTag(Jobs job, String name) throws FeatureStoreMetadataException {
    tagFacade.deleteBySchemaWithReindex(job, findSchema(name));
  }
  
  public void deleteTags(Jobs job) {
    tagFacade.deleteAllWithReindex(job);
  }

  /**
   * Accepts either one tag or a container of items; null input yields an empty map, and a repeated
   * name keeps its last value.
   */
  @Override
  public Map<String, String> checkTagsParam(TagsDTO tags) throws FeatureStoreMetadataException {
    List<TagsDTO> tagList = new LinkedList<>();
    if (tags != null) {
      // When items are present, the container's own name and value are ignored.
      if (tags.getItems() != null && !tags.getItems().isEmpty()) {
        tagList = tags.getItems();
      } else {
        // With no items, the DTO itself is treated as the single tag.
        tagList.add(tags);
      }
    }

    Map<String, String> result = new HashMap<>();
    for (TagsDTO tag : tagList) {
      if (tag.getName() == null) {
        throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_NAME, Level.FINE,
            "Tag name cannot be null");
      }
      if (tag.getValue() == null) {
        throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
            "Tag value cannot be null for tag: " + tag.getName());
      }
      result.put(tag.getName(), tag.getValue());
    }
    return result;
  }

  /**
   * Inserts when the job has no tag under this name and returns true; otherwise updates the
   * existing entity and returns false.
   */
  private boolean upsertTagInt(Jobs job, Map<String, JobTag> tags, String name, String value) throws FeatureStoreMetadataException {
    TagSchemas schema = findSchema(name);
    SchematizedTagHelper.validateTag(schema.getSchema(), value);
    if (value.length() > MAX_VALUE_LENGTH) {
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
          "tag value is too long - max allowed value:" + MAX_VALUE_LENGTH);
    }
    JobTag tag = tags.get(name);
    if (tag == null) {
      tag = new JobTag(schema, value);
      tag.setJob(job);
      tagFacade.insertNewAttachmentWithReindex(tag);
      // Keeps the caller's map in step with the insert.
      tags.put(name, tag);
      return true;
    } else {
      // Mutates the already-loaded entity rather than creating a new one.
      tag.setValue(value);
      tagFacade.updateWithReindex(tag);
      return false;
    }
  }
  
  /**
   * Turns a missing schema into a schemaNotDefined exception, so callers never receive a null
   * schema.
   */
  private TagSchemas findSchema(String name) throws FeatureStoreMetadataException {
    TagSchemas schema = tagSchemasFacade.findByName(name);
    if (schema == null) {
      throw FeatureStoreMetadataException.schemaNotDefined(name, Level.FINE);
    }
    return schema;
  }
}
