/*
 * Base for project sub-resources that also carry a chat id, with audit logging turned off on the
 * id's getter and setter.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.audit.logger.LogLevel;
import io.hops.hopsworks.audit.logger.annotation.Logged;

public abstract class ChatSubResource extends ProjectSubResource {

  private Integer chatId;

  @Logged(logLevel = LogLevel.OFF)
  public Integer getChatId() {
    return chatId;
  }

  @Logged(logLevel = LogLevel.OFF)
  public void setChatId(Integer chatId) {
    this.chatId = chatId;
  }
}
