/*
 * Holds one instruction row of an AI provider, built through two factories that fix its source
 * type. An inline instruction carries content and no URL. A URL instruction carries the URL and
 * has no content until a fetch fills it through setContent and setLastFetched. The link to the
 * provider is set by the factories or by AiProvider.addInstruction, through a package-private
 * setter, so only code in this package can change it.
 */
package io.hops.hopsworks.persistence.entity.user;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * One instruction of an AI provider: text written inline, or the content fetched from an HTTPS
 * URL and kept here. Instructions are merged by ascending priority.
 */
@Entity
@Table(name = "ai_provider_instruction")
public class AiProviderInstruction implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Stored by name in a 16-character column, so the name of any new constant must fit in 16
   * characters.
   */
  public enum SourceType {
    INLINE,
    URL
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "provider_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private AiProvider provider;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "source_type", nullable = false, length = 16)
  private SourceType sourceType;
  @Column(name = "source_url", length = 1000)
  private String sourceUrl;
  @Lob
  @Column(name = "content")
  private String content;
  /**
   * A primitive int, so an instance built by the no-argument constructor holds 0 until the row's
   * value is loaded. Lower values come first when instructions are merged.
   */
  @Basic(optional = false)
  @Column(name = "priority", nullable = false)
  private int priority;
  /** When the content of a URL instruction was last fetched successfully. */
  @Column(name = "last_fetched")
  @Temporal(TemporalType.TIMESTAMP)
  private Date lastFetched;

  public AiProviderInstruction() {
  }

  /**
   * Private, so the two factories are the only way to build an instance besides the JPA
   * constructor. Each factory passes null for the field that does not apply to its source type.
   */
  private AiProviderInstruction(AiProvider provider, SourceType sourceType, String sourceUrl, String content,
    int priority) {
    this.provider = provider;
    this.sourceType = sourceType;
    this.sourceUrl = sourceUrl;
    this.content = content;
    this.priority = priority;
  }

  /** An instruction whose content is fetched from the URL; it has none until then. */
  public static AiProviderInstruction fromUrl(AiProvider provider, String sourceUrl, int priority) {
    return new AiProviderInstruction(provider, SourceType.URL, sourceUrl, null, priority);
  }

  /**
   * Content is set at once and sourceUrl stays null. lastFetched also stays null, since nothing is
   * fetched for an inline instruction.
   */
  public static AiProviderInstruction fromInline(AiProvider provider, String content, int priority) {
    return new AiProviderInstruction(provider, SourceType.INLINE, null, content, priority);
  }

  public Integer getId() {
    return id;
  }

  /**
   * Package-private and called by AiProvider.addInstruction, so code outside this package cannot
   * change which provider owns an instruction.
   */
  void setProvider(AiProvider provider) {
    this.provider = provider;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }

  public String getContent() {
    return content;
  }

  /**
   * Does not touch lastFetched, which is changed only through setLastFetched.
   */
  public void setContent(String content) {
    this.content = content;
  }

  public int getPriority() {
    return priority;
  }

  public Date getLastFetched() {
    return lastFetched;
  }

  public void setLastFetched(Date lastFetched) {
    this.lastFetched = lastFetched;
  }
}
