/*
 * Attaches schema-checked tags to model versions. A tag name must match a stored tag schema, and
 * its value must validate against that schema and stay within a length cap. The version's existing
 * tags are then loaded and handed, with the new schema-value pair, to the tag facade, which writes
 * them and reindexes. The bean does not run in a container transaction, so it starts none of its
 * own around the lookups and the write.
 */
package io.hops.hopsworks.featurestore.metadata;

import io.hops.hopsworks.common.dao.featurestore.metadata.TagSchemasFacade;
import io.hops.hopsworks.common.models.tags.ModelRegistryTagFacade;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.tags.SchematizedTagHelper;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Map;
import java.util.logging.Level;

/**
 * The tags of model versions.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ModelRegistryTagEEController {
  /**
   * Values longer than this many characters are rejected even when they follow the schema.
   */
  private static final int MAX_VALUE_LENGTH = 29000;

  @EJB
  private TagSchemasFacade tagSchemasFacade;
  @EJB
  private ModelRegistryTagFacade tagFacade;

  /**
   * Attaches the tag to the model version, or replaces its value; returns whether it was new.
   */
  public boolean upsertTag(ModelVersion modelVersion, String name, String value)
      throws FeatureStoreMetadataException {
    TagSchemas schema = tagSchemasFacade.findByName(name);
    if (schema == null) {
      // Unknown names fail at FINE level before the value is looked at.
      throw FeatureStoreMetadataException.schemaNotDefined(name, Level.FINE);
    }
    // Schema validation comes first; the length check runs only if this call returns.
    SchematizedTagHelper.validateTag(schema.getSchema(), value);
    // Counts Java chars: a value of 29000 chars passes, one of 29001 is rejected with
    // INVALID_TAG_VALUE.
    if (value.length() > MAX_VALUE_LENGTH) {
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
        "tag value is too long - max allowed value:" + MAX_VALUE_LENGTH);
    }
    // The current tags go to the facade together with the single new pair, and the facade's
    // boolean is returned as is.
    Map<String, ModelRegistryTag> tags = tagFacade.findAll(modelVersion);
    return tagFacade.upsertAllWithReindex(modelVersion, tags, Map.of(schema, value));
  }
}
