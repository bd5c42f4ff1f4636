/*
 * Stores one user's AI provider row, which owns its list of instructions. The four-argument
 * constructor stamps createdAt and updatedAt with the same instant. Nothing here refreshes
 * updatedAt later; only setUpdatedAt changes it. Instructions are linked through addInstruction,
 * which sets the back reference before adding to the list. Cascade and orphan removal then
 * persist, update and delete them along with the provider.
 */
package io.hops.hopsworks.persistence.entity.user;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An AI model provider a user configured for the coding agents: its kind, an optional custom
 * endpoint, the name of the user secret holding its API key, and instructions handed to the agents.
 * A user's providers have unique names.
 */
@Entity
@Table(name = "ai_provider",
  uniqueConstraints = @UniqueConstraint(name = "ai_provider_user_name", columnNames = {"uid", "name"}))
@NamedQueries({
  // findByUser and findEnabledByUser both sort by name. findByUserAndName matches at most one row
  // because of the unique constraint on (uid, name).
  @NamedQuery(name = "AiProvider.findByUser",
    query = "SELECT p FROM AiProvider p WHERE p.user = :user ORDER BY p.name"),
  @NamedQuery(name = "AiProvider.findEnabledByUser",
    query = "SELECT p FROM AiProvider p WHERE p.user = :user AND p.enabled = TRUE ORDER BY p.name"),
  @NamedQuery(name = "AiProvider.findByUserAndName",
    query = "SELECT p FROM AiProvider p WHERE p.user = :user AND p.name = :name")})
public class AiProvider implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // The join uses the users table's uid column. This same uid column is half of the (uid, name)
  // unique constraint, so two providers of one user cannot share a name.
  @JoinColumn(name = "uid", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  // Stored by constant name, so renaming a constant in AiProviderType leaves existing rows holding
  // a name that no longer loads.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "provider_type", nullable = false, length = 32)
  private AiProviderType providerType;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 100)
  private String name;
  // Holds only the name of the secret; the key itself is never stored on this row.
  @Basic(optional = false)
  @Column(name = "api_key_secret_name", nullable = false, length = 200)
  private String apiKeySecretName;
  @Column(name = "endpoint", length = 1000)
  private String endpoint;
  // New instances start enabled, and findEnabledByUser filters on this flag. The column is NOT
  // NULL, so a null passed to setEnabled fails when the row is flushed.
  @Basic(optional = false)
  @Column(name = "enabled", nullable = false)
  private Boolean enabled = true;
  @Basic(optional = false)
  @Column(name = "created_at", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date createdAt;
  @Basic(optional = false)
  @Column(name = "updated_at", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date updatedAt;
  // mappedBy means AiProviderInstruction.provider owns the foreign key, so adding to this list
  // alone writes no provider_id; addInstruction sets both sides. Taking an element out of the list
  // deletes its row through orphanRemoval. On load, the list is ordered by id, which is insertion
  // order, not by priority.
  @OneToMany(mappedBy = "provider", cascade = CascadeType.ALL, orphanRemoval = true)
  @OrderBy("id ASC")
  private List<AiProviderInstruction> instructions = new ArrayList<>();

  // Used by JPA when loading rows. enabled still starts as true, while both timestamps stay null
  // until the row's values are loaded.
  public AiProvider() {
  }

  // createdAt and updatedAt share one Date object. Changing that object in place would change
  // both, so setUpdatedAt should be given a fresh Date.
  public AiProvider(Users user, AiProviderType providerType, String name, String apiKeySecretName) {
    this.user = user;
    this.providerType = providerType;
    this.name = name;
    this.apiKeySecretName = apiKeySecretName;
    this.createdAt = new Date();
    this.updatedAt = this.createdAt;
  }

  public Integer getId() {
    return id;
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

  /** The name of the user secret holding the API key; it is fixed when the provider is created. */
  public String getApiKeySecretName() {
    return apiKeySecretName;
  }

  /** The custom endpoint, or null for the provider's own. */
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

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

  /** The instructions in the order they were added; they are saved and removed with the provider. */
  public List<AiProviderInstruction> getInstructions() {
    return instructions;
  }

  // Sets the owning side first, so the cascade persists the instruction with provider_id filled
  // in. Adding the same instance twice puts it in the list twice.
  public void addInstruction(AiProviderInstruction instruction) {
    instruction.setProvider(this);
    instructions.add(instruction);
  }
}
