/*
 * Carries a stored chat message to REST clients as read-only values: they are set only through the
 * four-argument constructor, as the class has getters but no setters.
 */
package io.hops.hopsworks.common.brewer.message;

import io.hops.hopsworks.common.api.RestDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A stored chat message.
 */
@XmlRootElement
public class ChatMessageDTO extends RestDTO<ChatMessageDTO> {
  private Long id;
  private String author;
  private Long created;
  private String content;

  /**
   * JAXB needs this no-argument constructor.
   */
  public ChatMessageDTO() {
  }

  public ChatMessageDTO(Long id, String author, Long created, String content) {
    this.id = id;
    this.author = author;
    this.created = created;
    this.content = content;
  }

  public Long getId() {
    return id;
  }

  public String getAuthor() {
    return author;
  }

  public Long getCreated() {
    return created;
  }

  public String getContent() {
    return content;
  }
}
