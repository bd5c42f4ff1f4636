/*
 * Carries an AI provider and its instructions between the client and the server. All fields are
 * object types, so each of them can be null. On input, null has a meaning: a missing apiKey or
 * instructions keeps what is stored, as the getters note, and a missing enabled or priority is
 * left to whatever code reads the DTO. The nested InstructionDTO holds one instruction, either as
 * a URL or as inline content, together with its priority and a last-fetched time.
 */
package io.hops.hopsworks.common.user;

import io.hops.hopsworks.persistence.entity.user.AiProviderType;

import java.util.Date;
import java.util.List;

/**
 * An AI provider as the client sends and reads it. The API key is only ever sent: a response
 * carries hasApiKey instead.
 */
public class AiProviderDTO {

  /**
   * Boxed, so a body without an id, such as one for a provider not yet stored, reads as null
   * rather than 0.
   */
  private Integer id;
  private AiProviderType providerType;
  private String name;
  private String apiKey;
  private Boolean hasApiKey;
  private String endpoint;
  /**
   * Boxed, so a request that leaves enabled out gives null rather than false, and the reader of
   * the DTO decides what that null means.
   */
  private Boolean enabled;
  private Date createdAt;
  private Date updatedAt;
  private List<InstructionDTO> instructions;

  public AiProviderDTO() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public AiProviderType getProviderType() {
    return providerType;
  }

  public void setProviderType(AiProviderType providerType) {
    this.providerType = providerType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The new API key; null or empty keeps the stored one. */
  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public Boolean getHasApiKey() {
    return hasApiKey;
  }

  public void setHasApiKey(Boolean hasApiKey) {
    this.hasApiKey = hasApiKey;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

  /** The instructions; null keeps the stored ones, an empty list removes them. */
  public List<InstructionDTO> getInstructions() {
    return instructions;
  }

  public void setInstructions(List<InstructionDTO> instructions) {
    this.instructions = instructions;
  }

  /**
   * One instruction: sourceType "URL" with a sourceUrl, or "INLINE" with its content.
   */
  public static class InstructionDTO {

    /**
     * Boxed like the provider id, so an instruction sent without an id reads as null.
     */
    private Integer id;
    /**
     * A plain string rather than an enum, so whatever tells URL from INLINE happens where the DTO
     * is used, not when the body is read.
     */
    private String sourceType;
    private String sourceUrl;
    private String content;
    /**
     * As an example of the ordering, priorities 2, null and -1 come out as -1, then null (counted
     * as 0), then 2.
     */
    private Integer priority;
    private Date lastFetched;

    public InstructionDTO() {
    }

    public Integer getId() {
      return id;
    }

    public void setId(Integer id) {
      this.id = id;
    }

    public String getSourceType() {
      return sourceType;
    }

    public void setSourceType(String sourceType) {
      this.sourceType = sourceType;
    }

    public String getSourceUrl() {
      return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
      this.sourceUrl = sourceUrl;
    }

    public String getContent() {
      return content;
    }

    public void setContent(String content) {
      this.content = content;
    }

    /** Lower comes first; null is 0. */
    public Integer getPriority() {
      return priority;
    }

    public void setPriority(Integer priority) {
      this.priority = priority;
    }

    public Date getLastFetched() {
      return lastFetched;
    }

    public void setLastFetched(Date lastFetched) {
      this.lastFetched = lastFetched;
    }
  }
}
