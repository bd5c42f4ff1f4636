/*
 * Turns chat entities into ChatDTOs for the brewer REST API, either for one chat or for a paged
 * list of the user's chats in a project. Every DTO gets an href under the project's brewer chats
 * path, and the remaining fields are filled only when the request names CHATS. Each chat is paired
 * with a deployment id taken from its own serving or, when it has none, from the project's brewer
 * serving fetched through ChatController. The list path pulls a page from ChatFacade and reuses
 * the single-chat builder for each item.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.hops.hopsworks.api.brewer.selected_agent.SelectedAgentBuilder;
import io.hops.hopsworks.api.user.UsersBuilder;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.brewer.chats.ChatController;
import io.hops.hopsworks.common.dao.brewer.ChatFacade;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.persistence.entity.brewer.Chat;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ChatBuilder {
  @EJB
  private UsersBuilder usersBuilder;
  @EJB
  private ChatFacade chatFacade;
  @EJB
  private ChatController chatController;
  @EJB
  private SelectedAgentBuilder selectedAgentBuilder;

  /**
   * Page size used when the request carries no limit.
   */
  private final Integer DEFAULT_LIMIT = 20;

  private URI uri(UriInfo uriInfo, Project project) {
    return uriInfo.getBaseUriBuilder()
      .path(ResourceRequest.Name.PROJECT.toString())
      .path(Integer.toString(project.getId()))
      .path(ResourceRequest.Name.BREWER.toString())
      .path(ResourceRequest.Name.CHATS.toString())
      .build();
  }

  /**
   * Same path as the collection URI, with the chat id appended as the last segment.
   */
  private URI uri(UriInfo uriInfo, Project project, Integer chatId) {
    return uriInfo.getBaseUriBuilder()
      .path(ResourceRequest.Name.PROJECT.toString())
      .path(Integer.toString(project.getId()))
      .path(ResourceRequest.Name.BREWER.toString())
      .path(ResourceRequest.Name.CHATS.toString())
        .path(chatId.toString())
      .build();
  }

  /**
   * A null request counts as not expanded, so the DTO then carries only its href.
   */
  public boolean expand(ResourceRequest resourceRequest){
    return resourceRequest != null && resourceRequest.contains(ResourceRequest.Name.CHATS);
  }

  public ChatDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Chat chat) throws BrewerException {
    // Resolves the deployment id before building, and this lookup runs even when the request is
    // not expanded.
    Integer servingId = chat.getServing() == null ? chatController.getProjectBrewerServing(chat.getProject()).getId()
      : chat.getServing().getId();
    return build(uriInfo, resourceRequest, chat, servingId);
  }

  public ChatDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Chat chat, Integer servingId) throws BrewerException {
    ChatDTO chatDTO = new ChatDTO();
    chatDTO.setHref(uri(uriInfo, chat.getProject(), chat.getId()));
    chatDTO.setExpand(expand(resourceRequest));

    if(chatDTO.isExpand()) {
      chatDTO.setId(chat.getId());
      // The creator is built from the CREATOR child of the caller's request, so its expansion
      // follows what the caller asked for.
      chatDTO.setCreator(usersBuilder.build(uriInfo, resourceRequest.get(ResourceRequest.Name.CREATOR),
        chat.getUser()));
      if (chat.getSelectedAgent() != null) {
        // The agent is built with a fresh AGENTS request, independent of the caller's expansions,
        // and only when the chat has one.
        chatDTO.setSelectedAgent(selectedAgentBuilder.build(uriInfo, new ResourceRequest(ResourceRequest.Name.AGENTS),
          chat.getProject(), chat.getUser(), chat.getSelectedAgent()));
      }
      chatDTO.setCreated(chat.getCreated());
      chatDTO.setModified(chat.getModified());
      chatDTO.setTitle(chat.getTitle());
      chatDTO.setWorkingDirectory(chatController.getChatWorkingDirectory(chat).toString());
      chatDTO.setOpenSearchIndex(chat.getProject().getBrewerOpenSearchIndex());
      chatDTO.setDeploymentId(servingId);
    }
    return chatDTO;
  }

  public ChatDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Project project, Users user, Integer chatId)
    throws BrewerException {
    Chat chat = chatController.getUserChat(project, user, chatId);
    // A chat whose serving is null falls back to the project serving.
    return build(uriInfo, resourceRequest, chat);
  }

  public ChatDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Project project, Users user)
    throws BrewerException {
    ChatDTO chatDTO = new ChatDTO();
    chatDTO.setHref(uri(uriInfo, project));
    chatDTO.setExpand(expand(resourceRequest));
    if (chatDTO.isExpand()) {
      // Missing paging values default to 20 items from offset 0; for example, a request with only
      // offset 40 asks the facade for 20 items starting at 40.
      Integer limit = resourceRequest.getLimit() == null ? DEFAULT_LIMIT : resourceRequest.getLimit();
      Integer offset = resourceRequest.getOffset() == null ? 0 : resourceRequest.getOffset();
      AbstractFacade.CollectionInfo<Chat> chats =
          chatFacade.findAllForUserInProject(project, user,
            resourceRequest.getSort(), limit,
            offset);
      // The project serving is looked up once and applied to every listed chat without a
      // serving of its own.
      Serving serving = chatController.getProjectBrewerServing(project);
      List<ChatDTO> dtos = new java.util.ArrayList<>();
      // Each item is built with the same resource request, so per-item expansion matches the
      // list's.
      for (Chat chat : chats.getItems()) {
        dtos.add(build(uriInfo, resourceRequest, chat,
          chat.getServing() == null ? serving.getId() : chat.getServing().getId()));
      }
      chatDTO.setItems(dtos);
      // The count is taken from the facade's collection info rather than counted from dtos.
      chatDTO.setCount(chats.getCount());
    }
    return chatDTO;
  }
}
