package io.hops.hopsworks.common.user.security.tokenflow;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.security.utils.SecurityUtils;
import io.hops.hopsworks.common.user.security.apiKey.ApiKeyController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.hops.hopsworks.restutils.RESTException;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Controller for the Token Flow
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TokenFlowController {

    private static final Logger LOGGER = Logger.getLogger(TokenFlowController.class.getName());

    private static final int FLOW_TTL_MINUTES = 15;
    private static final Pattern KEY_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,45}$");

    @EJB
    private TokenFlowCache tokenFlowCache;
    @EJB
    private ApiKeyController apiKeyController;
    @EJB
    private SecurityUtils securityUtils;
    @EJB
    private Settings settings;
    @EJB
    private ProjectFacade projectFacade;
    @EJB
    private ProjectTeamFacade projectTeamFacade;

    /**
     * Create a new token flow
     *
     * @param localhostPort The localhost port for callback
     * @param utmSource The UTM source
     * @param suggestedKeyName The suggested key name
     * @param requestBaseUrl The requested base url
     * @return CreateResponse containing the flow_id and wait_secret
     */
    public TokenFlowDTO.CreateResponse createFlow(Integer localhostPort, String utmSource,
                                                   String suggestedKeyName, String requestBaseUrl)
        throws TokenFlowException {

        // Validation runs before anything is cached, so an invalid suggestion throws and leaves no
        // flow behind. A null or blank suggestion becomes null, and the key name is then settled
        // in completeFlow.
        String validatedSuggestion = validateKeyName(suggestedKeyName);
        // The flow id is "tf-" followed by 32 generated characters. It is both the cache key and
        // the last path segment of the web URL.
        String flowId = "tf-" + securityUtils.generateRandomString(32);
        // The wait secret is handed out only in this response. validateWaitRequest later compares
        // it with exact string equality.
        String waitSecret = securityUtils.generateSecureRandomString(32);

        // The flow lives for FLOW_TTL_MINUTES (15). Every read path checks isExpired itself
        // instead of relying on the entry being gone.
        TokenFlowState state = new TokenFlowState(flowId, waitSecret, localhostPort, FLOW_TTL_MINUTES, validatedSuggestion);

        tokenFlowCache.put(flowId, state);

        String webUrl = buildWebUrl(flowId, requestBaseUrl);

        if (utmSource != null && !utmSource.isEmpty()) {
            LOGGER.info("Created token flow: " + flowId + " (utm_source=" + utmSource + ")");
        } else {
            LOGGER.info("Created token flow: " + flowId);
        }

        return new TokenFlowDTO.CreateResponse(flowId, waitSecret, webUrl, null);
    }

    /**
     * Get token flow information
     *
     * @param flowId The flow ID
     * @return InfoResponse with flow info
     * @throws TokenFlowException if the flow is not found or expired
     */
    public TokenFlowDTO.InfoResponse getInfo(String flowId) throws TokenFlowException {

        TokenFlowState state = tokenFlowCache.get(flowId);
        if (state == null) {
            throw new TokenFlowException("Token flow not found or expired");
        }

        // An entry still present in the cache can already be past its TTL, so expiry is checked
        // separately from the null check.
        if (state.isExpired()) {
            throw new TokenFlowException("Token flow expired");
        }

        return new TokenFlowDTO.InfoResponse(state.getSuggestedKeyName());
    }

    /**
     * Validate wait request - check flow_id, wait_secret, and expiration
     *
     * @param flowId The flow ID
     * @param waitSecret The wait secret
     * @throws TokenFlowException if validation fails
     */
    public void validateWaitRequest(String flowId, String waitSecret) throws TokenFlowException {
        
        TokenFlowState state = tokenFlowCache.get(flowId);
        if (state == null) {
            throw new TokenFlowException("Token flow not found or expired");
        }

        // The equals call is made on the stored secret, so a null argument just fails the match
        // instead of throwing. The secret is checked before expiry, so a wrong secret is reported
        // as such even on an expired flow.
        if (!state.getWaitSecret().equals(waitSecret)) {
            throw new TokenFlowException("Invalid wait secret");
        }

        if (state.isExpired()) {
            throw new TokenFlowException("Token flow expired");
        }
    }

    /**
     * Poll for completion - non-blocking check
     *
     * @param flowId The flow ID
     * @return WaitResponse if completed, null if still pending
     * @throws TokenFlowException if flow expired or not found
     */
    public TokenFlowDTO.WaitResponse pollCompletion(String flowId) throws TokenFlowException {
        
        TokenFlowState state = tokenFlowCache.get(flowId);
        if (state == null) {
            throw new TokenFlowException("Token flow expired during wait");
        }

        // Returning null means still pending, and the caller is expected to poll again. This path
        // checks neither expiry nor the wait secret.
        if (!state.isCompleted()) {
            // Not completed yet
            return null;
        }

        // Completed!
        LOGGER.info("Token flow completed: " + flowId);
        // The response is built before the entry is removed. A second poll then gets "expired
        // during wait", so the key is handed out at most once.
        TokenFlowDTO.WaitResponse response = new TokenFlowDTO.WaitResponse(
            state.getApiKey(), state.getApiKeyName(), state.getWorkspaceUsername(), false);

        // Clean up cache
        tokenFlowCache.remove(flowId);

        return response;
    }

    /**
     * Complete the flow - generate API key and store in cache
     *
     * @param flowId The flow ID
     * @param user The authenticated user
     * @param projectId Optional project ID
     * @param projectName Optional project name
     * @param requestedKeyName Optional key name from request (takes precedence)
     * @throws TokenFlowException if completion fails
     */
    public void completeFlow(String flowId, Users user, Integer projectId, String projectName,
                             String requestedKeyName)
        throws TokenFlowException {
        
        TokenFlowState state = tokenFlowCache.get(flowId);
        if (state == null) {
            throw new TokenFlowException("Token flow not found or expired");
        }

        // The completed check comes before the expiry check, so a finished flow reports "already
        // completed" even after its TTL has passed.
        if (state.isCompleted()) {
            throw new TokenFlowException("Token flow already completed");
        }

        if (state.isExpired()) {
            throw new TokenFlowException("Token flow expired");
        }

        // Determine the project to use
        Project project = resolveProject(projectId, projectName);
        if (project == null) {
            throw new TokenFlowException("Project not found");
        }

        // Verify user is a member of the project
        String role = projectTeamFacade.findCurrentRole(project, user);
        // A null or empty role both count as not a member. This check runs before any key is
        // created, so non-members never get a key.
        if (role == null || role.isEmpty()) {
            throw new TokenFlowException("User is not a member of project: " + project.getName());
        }

        // Resolve key name: requested takes precedence, then suggested, then auto-generated fallback
        String keyName = resolveKeyName(requestedKeyName, state.getSuggestedKeyName());

        try {
            Set<ApiScope> scopes = getDefaultScopes();
            // Any exception from here on, including a RESTException from key creation, is turned
            // into a TokenFlowException below. If that happens before update, the cached flow
            // stays uncompleted.
            String apiKey = apiKeyController.createNewKey(user, keyName, scopes, false);

            // Store in cache for polling
            state.setApiKey(apiKey);
            state.setApiKeyName(keyName);
            state.setUserId(user.getUid());
            // The project name is returned to the client as the workspace username.
            state.setWorkspaceUsername(project.getName());
            // The completed flag is set after the key, name, user id and workspace username, so a
            // state marked completed carries all of them.
            state.setCompleted(true);

            // Writing the state back is what lets pollCompletion see completion.
            tokenFlowCache.update(flowId, state);

            LOGGER.info("Completed token flow: " + flowId + " for user: " + user.getUsername()
                         + " with key name: " + keyName + " in project: " + project.getName());

        } catch (Exception e) {
            // Surface the concrete cause rather than a generic message
            String reason = describe(e);
            LOGGER.severe("Failed to complete token flow: " + flowId + " - " + reason);
            throw new TokenFlowException("Failed to create API key: " + reason, e);
        }
    }

    /**
     * Extract a human-readable message from an exception. For a {@link RESTException}
     * the error code message and the optional user message are used, before falling
     * back to the raw Java exception message or the exception class name.
     */
    private static String describe(Exception e) {
        if (e instanceof RESTException rest) {
            // With error message "A" and user message "B" the result is "A: B". With only the user
            // message it is "B". With neither, the code falls through to the generic path.
            String reason = rest.getErrorCode() != null ? rest.getErrorCode().getMessage() : null;
            if (rest.getUsrMsg() != null && !rest.getUsrMsg().isEmpty()) {
                reason = reason == null ? rest.getUsrMsg() : reason + ": " + rest.getUsrMsg();
            }
            if (reason != null) {
                return reason;
            }
        }
        // Some exceptions have a null message, so the simple class name is the last resort.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * Resolve project from projectId or projectName
     */
    private Project resolveProject(Integer projectId, String projectName) {
        // A project id wins over a project name when both are given. With neither, null is
        // returned and completeFlow fails with "Project not found".
        if (projectId != null) {
            return projectFacade.find(projectId);
        } else if (projectName != null && !projectName.isEmpty()) {
            return projectFacade.findByName(projectName);
        }
        return null;
    }

    /**
     * Resolve key name: requested takes precedence, then suggested, then auto-generated fallback
     */
    private String resolveKeyName(String requestedKeyName, String suggestedKeyName)
        throws TokenFlowException {
        
        // An invalid requested name throws rather than falling back to the suggestion. Only null
        // or blank moves on to the next source.
        String validated = validateKeyName(requestedKeyName);
        if (validated != null) {
            return validated;
        }

        validated = validateKeyName(suggestedKeyName);
        if (validated != null) {
            return validated;
        }

        // Auto-generated fallback
        return "cli-" + System.currentTimeMillis();
    }

    /**
     * Validate key name - returns null for null or blank, throws for pattern mismatch on non-empty
     */
    private String validateKeyName(String keyName) throws TokenFlowException {
        
        if (keyName == null) {
            return null;
        }

        // Input is trimmed before matching, so "  my-key " is accepted and stored as "my-key".
        String trimmed = keyName.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        // The pattern allows 1–45 letters, digits, underscores or hyphens, so "my key" or "a.b"
        // throws.
        if (!KEY_NAME_PATTERN.matcher(trimmed).matches()) {
            throw new TokenFlowException(
                "Invalid key_name; allowed characters: a-z A-Z 0-9 _ -, length 1–45");
        }

        return trimmed;
    }

    /**
     * Build the web UI URL for the token flow.
     * <p>
     * Uses the {@code requestBaseUrl} when available. Falls back to the
     * {@code hopsworks_public_host} setting when no request base url is provided.
     */
    private String buildWebUrl(String flowId, String requestBaseUrl) {
        String base = null;

        // A base URL from the request takes precedence over the configured public host.
        if (requestBaseUrl != null && !requestBaseUrl.isEmpty()) {
            base = requestBaseUrl;
        } else {
            String publicHost = settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_PUBLIC_HOST);
            // Add https by default when the host has no scheme
            if (publicHost != null && !publicHost.isEmpty()) {
                base = (publicHost.startsWith("http://") || publicHost.startsWith("https://"))
                    ? publicHost
                    : "https://" + publicHost;
            }
        }

        if (base == null) {
            // With no usable base, a relative path "/token-flow/<flowId>" is returned.
            return "/token-flow/" + flowId;
        }

        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        return base + "/token-flow/" + flowId;
    }

    /**
     * Get default scopes for token flow Api Key
     */
    private Set<ApiScope> getDefaultScopes() {
        // A new EnumSet is built on each call, so callers cannot change a shared default.
        return EnumSet.of(
            ApiScope.FEATURESTORE,
            ApiScope.PROJECT,
            ApiScope.JOB,
            ApiScope.DATASET_VIEW,
            ApiScope.DATASET_CREATE,
            ApiScope.DATASET_DELETE,
            ApiScope.MODELREGISTRY,
            ApiScope.SERVING,
            ApiScope.USER,
            ApiScope.KAFKA,
            ApiScope.PYTHON_LIBRARIES,
            ApiScope.GIT,
            ApiScope.TRINO,
            ApiScope.SUPERSET,
            ApiScope.TERMINAL
        );
    }
}
