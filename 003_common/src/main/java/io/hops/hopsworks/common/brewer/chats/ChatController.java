/*
 * Manages chats owned by one user within a project: creating them with a working directory under
 * the project's Brewer dataset, renaming, deleting, and appending messages stored in the project's
 * OpenSearch index. Most operations go through getUserChat, which loads the chat for that project
 * and user, attaches the project's Brewer serving and, when no agent is selected, assigns and
 * persists the user's default selected agent. The serving lookup acts as a precondition: creating
 * or fetching a chat fails with BREWER_WORKER_NOT_FOUND when the project has no serving with the
 * name given by the BREWER_SERVING_NAME setting.
 */
package io.hops.hopsworks.common.brewer.chats;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.hops.hopsworks.common.brewer.message.ChatMessage;
import io.hops.hopsworks.common.brewer.message.ChatMessageDTO;
import io.hops.hopsworks.common.brewer.selected_agent.SelectedAgentController;
import io.hops.hopsworks.common.dao.brewer.ChatFacade;
import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.models.ModelFacade;
import io.hops.hopsworks.common.models.version.ModelVersionFacade;
import io.hops.hopsworks.common.opensearch.OpenSearchController;
import io.hops.hopsworks.common.serving.ServingController;
import io.hops.hopsworks.common.serving.util.ServingUtil;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.exceptions.OpenSearchException;
import io.hops.hopsworks.persistence.entity.brewer.Chat;
import io.hops.hopsworks.persistence.entity.brewer.SelectedAgent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ChatController {

  private static final Logger LOGGER = Logger.getLogger(ChatController.class.getName());

  @EJB
  private ChatFacade chatFacade;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private OpenSearchController openSearchController;
  @Inject
  private ServingController servingController;
  @EJB
  private ModelFacade modelFacade;
  @EJB
  private ServingFacade servingFacade;
  @EJB
  private Settings settings;
  @EJB
  private ServingUtil servingUtil;
  @EJB
  private ModelVersionFacade modelVersionFacade;
  @EJB
  private SelectedAgentController selectedAgentController;
  /**
   * One mapper is shared by every call on this bean instance; addChatMessage sets NON_NULL on it
   * before each conversion, so null fields are left out of the stored message map.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * REQUIRES_NEW overrides the class-level NEVER, so chat creation always runs in its own new
   * transaction.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public Chat createChat(Project project, Users user, SelectedAgent selectedAgent) throws BrewerException, IOException {
    // Called only for its check, so a project without a Brewer serving fails before anything is
    // persisted.
    getProjectBrewerServing(project);
    Chat chat = new Chat();
    chat.setProject(project);
    chat.setUser(user);
    chat.setSelectedAgent(selectedAgent);
    // The instance returned by merge is kept because the working directory path is built from
    // chat.getId().
    chat = chatFacade.merge(chat);
    createChatWorkingDirectory(chat);
    //Return chat with initialized selected agent
    return getUserChat(project, user, chat.getId());
  }

  public Chat updateChatTitle(Project project, Users user, Integer chatId, String title) throws BrewerException {
    // getUserChat raises CHAT_NOT_FOUND unless the chat belongs to this user and project; the
    // title itself is stored as given, without validation.
    Chat chat = getUserChat(project, user, chatId);
    chat.setTitle(title);
    return chatFacade.updateChat(chat);
  }

  private void createChatWorkingDirectory(Chat chat) throws IOException {
    // udfso starts as null so the finally block still runs closeDfsClient when getDfsOps throws;
    // the client is closed whether or not mkdirs succeeds.
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(chat.getProject(), chat.getUser());
      Path workingDir = getChatWorkingDirectory(chat);
      udfso.mkdirs(workingDir, FsPermission.getDefault());
    } catch (IOException e) {
      throw new IOException("Failed to create working directory for chat: " + chat.getId(), e);
    } finally {
      dfs.closeDfsClient(udfso);
    }
  }

  private void deleteWorkingDirectory(Project project, Users user, Path workingDir, Integer chatId) throws IOException {
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      // The recursive delete removes the chat directory together with everything in it.
      udfso.rm(workingDir, true);
    } catch (IOException e) {
      // The error is logged and rethrown, so deleteChat stops before the OpenSearch messages and
      // the database row are removed.
      LOGGER.log(Level.WARNING, "Failed to delete working directory for chat: " + chatId, e);
      throw e;
    } finally {
      dfs.closeDfsClient(udfso);
    }
  }

  public Path getChatWorkingDirectory(Chat chat) {
    // The chat directory is the project path joined with the Brewer dataset name, with the chat id
    // as the last component, so chat 42 gets a directory named 42 there.
    String llmUserAssistantDir = Utils.getProjectPath(chat.getProject().getName()) +
        PlatformConstants.ServiceDataset.BREWER.getName();
    return new Path(llmUserAssistantDir, chat.getId().toString());
  }

  public void deleteChat(Project project, Users user, Integer chatId) throws BrewerException, IOException,
      OpenSearchException {
    // Steps run in order: ownership check, working directory, indexed messages, then the database
    // row; a failure at any step leaves the later resources in place.
    Chat chat = getUserChat(project, user, chatId);
    Path workingDir = getChatWorkingDirectory(chat);
    deleteWorkingDirectory(project, user, workingDir, chatId);
    openSearchController.deleteBrewerChatMessages(project.getBrewerOpenSearchIndex(), chatId);
    chatFacade.delete(chat);
  }

  public ChatMessageDTO addChatMessage(Project project, Users user, ChatMessage chatMessage,
                                       Integer chatId) throws BrewerException, OpenSearchException {
    Chat chat = getUserChat(project, user, chatId);
    // Ownership is checked first, so an unknown chat reports CHAT_NOT_FOUND even when the message
    // is also invalid.
    validateChatMessage(chatMessage);
    // One millisecond timestamp serves as creation time, message id and the chat's modified time.
    Long ts = System.currentTimeMillis();
    chatMessage.setCreated(ts);
    chatMessage.setId(ts);
    chatMessage.setChatId(chatId);
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    Map<String, Object> message = objectMapper.convertValue(chatMessage, Map.class);
    openSearchController.addBrewerChatMessage(message, project.getBrewerOpenSearchIndex());
    chat.setModified(ts);
    chatFacade.updateChat(chat);
    // The returned DTO carries only id, author, created time and content, not the chat id.
    return new ChatMessageDTO(chatMessage.getId(), chatMessage.getAuthor(), chatMessage.getCreated(),
        chatMessage.getContent());
  }

  public Chat getUserChat(Project project, Users user, Integer chatId) throws BrewerException {
    //Get chat based on project and user
    Chat chat = chatFacade.findByIdAndUserInProject(project, user, chatId)
      .orElseThrow(() -> new BrewerException(RESTCodes.BrewerErrorCode.CHAT_NOT_FOUND, Level.FINE,
          "Chat with id: " + chatId + " not found for user: " + user.getEmail()));
    // The serving is resolved again on every fetch, so chats cannot be read once the project's
    // Brewer serving is gone.
    chat.setServing(getProjectBrewerServing(project));
    //If chat has no agent selected, use the default selected agent of the user
    if(chat.getSelectedAgent() == null) {
      // The default agent is saved on the chat, so later reads find it already set and skip this
      // branch.
      SelectedAgent selectedAgent = selectedAgentController.getOrCreateDefaultSelectedAgent(project, user);
      chat.setSelectedAgent(selectedAgent);
      chatFacade.updateChat(chat);
    }
    return chat;
  }

  public void validateChatMessage(ChatMessage chatMessage) throws BrewerException {
    if (chatMessage.getAuthor() == null) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.INVALID_CHAT_MESSAGE, Level.FINE,
          "Chat message author is required");
    }
    // An empty string is rejected, but whitespace-only content passes.
    if (chatMessage.getContent() == null || chatMessage.getContent().isEmpty()) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.INVALID_CHAT_MESSAGE, Level.FINE,
          "Chat message content is required");
    }
  }

  public Serving getProjectBrewerServing(Project project) throws BrewerException {
    // The serving name comes from a single cluster-wide setting, so each project's Brewer serving
    // must use that same name.
    Serving serving = servingFacade.findByProjectAndName(project,
        settings.getString(Settings.HopsworksSettingKeys.BREWER_SERVING_NAME));
    if(serving == null){
      throw new BrewerException(RESTCodes.BrewerErrorCode.BREWER_WORKER_NOT_FOUND, Level.FINE,
          "Serving for LLM Assistant in " + project.getName() + " not found");
    }
    return serving;
  }

  public void checkBrewerEnabled() throws BrewerException {
    // Nothing in this class calls this check; callers must run it themselves before using the
    // other methods.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.BREWER_ENABLED)) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.BREWER_NOT_ENABLED, Level.FINE,
          "Brewer is not enabled in this cluster");
    }
  }
}
