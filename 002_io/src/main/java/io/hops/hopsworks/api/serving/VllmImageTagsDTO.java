/*
 * Carries the vLLM runtime image tags for the serving API. An outer list holds one
 * VariantImageTags entry per variant, and each entry pairs a variant with its tag list and its
 * default tag. Both levels are plain beans, with no-arg constructors and setters for JAXB and JSON
 * binding. The constructors store the given lists as they are, without copying or checking them.
 */
package io.hops.hopsworks.api.serving;

import io.hops.hopsworks.persistence.entity.serving.VllmVariant;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
@Schema(description = "The vLLM runtime image tags a cluster administrator advertises, one entry per vLLM variant")
public class VllmImageTagsDTO {

  /**
   * Stays null under the no-arg constructor until set. Its schema says it lists every variant,
   * even those whose tags list is empty.
   */
  private List<VariantImageTags> items;

  public VllmImageTagsDTO() {
  }

  public VllmImageTagsDTO(List<VariantImageTags> items) {
    this.items = items;
  }

  @Schema(description = "One entry per vLLM variant, including variants with no advertised tags",
      readOnly = true)
  public List<VariantImageTags> getItems() {
    return items;
  }

  public void setItems(List<VariantImageTags> items) {
    this.items = items;
  }

  @XmlRootElement
  @Schema(description = "The image tags advertised for a single vLLM variant")
  public static class VariantImageTags {

    private VllmVariant variant;
    private List<String> tags;
    private String defaultTag;

    public VariantImageTags() {
    }

    /**
     * Nothing here derives defaultTag from tags. To match the schema, a caller must pass the first
     * tag itself, or null when tags is empty.
     */
    public VariantImageTags(VllmVariant variant, List<String> tags, String defaultTag) {
      this.variant = variant;
      this.tags = tags;
      this.defaultTag = defaultTag;
    }

    @Schema(description = "The vLLM variant these tags apply to", readOnly = true)
    public VllmVariant getVariant() {
      return variant;
    }

    public void setVariant(VllmVariant variant) {
      this.variant = variant;
    }

    @Schema(description = "Advertised image tags, newest first. Empty when the variant advertises nothing",
        readOnly = true)
    public List<String> getTags() {
      return tags;
    }

    public void setTags(List<String> tags) {
      this.tags = tags;
    }

    @Schema(description = "The tag a new deployment of this variant gets when none is given, i.e. the first element of "
        + "tags. Null when the variant advertises nothing",
        readOnly = true, nullable = true)
    public String getDefaultTag() {
      return defaultTag;
    }

    public void setDefaultTag(String defaultTag) {
      this.defaultTag = defaultTag;
    }
  }
}
