/*
 * Handles a POST that appends a message to one brewer chat and returns the stored message as JSON.
 * The project and chat id come from ChatSubResource, which gets the project controller from this
 * class, and the caller comes from the security context. Access needs the data owner or data
 * scientist role in the project. The method declares both a JWT rule for api tokens and an API key
 * rule with the BREWER scope, each for the three platform roles.
 */
package io.hops.hopsworks.api.brewer.chat.messages;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.brewer.chat.ChatSubResource;
import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.brewer.chats.ChatController;
import io.hops.hopsworks.common.brewer.message.ChatMessage;
import io.hops.hopsworks.common.brewer.message.ChatMessageDTO;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.exceptions.OpenSearchException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

/**
 * The messages of one of the caller's brewer chats, {@code project/{id}/brewer/chats/{chatId}/messages}.
 */
@Logged
@RequestScoped
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ChatMessagesResource extends ChatSubResource {
  @EJB
  private ProjectController projectController;
  @EJB
  private ChatController chatController;
  @EJB
  private JWTHelper jWTHelper;

  /**
   * The parent class calls this hook; here it returns the injected controller.
   */
  @Override
  protected ProjectController getProjectController() {
    return projectController;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.BREWER}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
    "HOPS_SERVICE_USER"})
  public Response addChatMessage(ChatMessage chatMessage, @Context SecurityContext sc)
    throws ProjectException, BrewerException, OpenSearchException {
    // Runs first, so if brewer is off and this throws, no project is resolved and no message is
    // added.
    chatController.checkBrewerEnabled();
    // The 200 response wraps whatever DTO the controller returns.
    ChatMessageDTO dto = chatController.addChatMessage(getProject(), jWTHelper.getUserPrincipal(sc),
      chatMessage, getChatId());
    return Response.ok(dto).build();
  }
}
