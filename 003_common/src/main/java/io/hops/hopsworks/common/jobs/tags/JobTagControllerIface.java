/*
 * Declares the tag operations of a job. It reads all tags, inserts or updates one tag by name,
 * deletes one by name, and turns a request's TagsDTO into a name-to-value map. Every operation
 * except reading can fail with FeatureStoreMetadataException.
 */
package io.hops.hopsworks.common.jobs.tags;

import io.hops.hopsworks.common.featurestore.metadata.AttachMetadataResult;
import io.hops.hopsworks.common.tags.TagsDTO;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.tags.JobTag;

import java.util.Map;

/**
 * The tags of jobs.
 */
public interface JobTagControllerIface {

  Map<String, JobTag> getTags(Jobs job);

  AttachMetadataResult<JobTag> upsertTag(Jobs job, String name, String value) throws FeatureStoreMetadataException;

  void deleteTag(Jobs job, String name) throws FeatureStoreMetadataException;

  /**
   * The tags of a request body, name to value.
   */
  Map<String, String> checkTagsParam(TagsDTO tags) throws FeatureStoreMetadataException;
}
