package io.hops.hopsworks.common.brewer.message;

/**
 * A message of a brewer chat as it is stored in the project's brewer OpenSearch index: who wrote it
 * (the member or the assistant), when (epoch milliseconds, which is also its id) and what.
 */
public class ChatMessage {
  /**
   * Set by the writer to the creation time. Nothing in this class keeps it equal to created.
   */
  private Long id;
  private Integer chatId;
  private String author;
  private Long created;
  private String content;

  public ChatMessage() {
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Integer getChatId() {
    return chatId;
  }

  public void setChatId(Integer chatId) {
    this.chatId = chatId;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
