/*
 * Groups the JSON request and response bodies of the login token flow as static nested classes
 * made only of fields, constructors, getters and setters, with no logic or shared state. Every
 * nested class is marked so Jackson leaves null properties out of serialized JSON, which means
 * optional values such as apiKeyName or code simply vanish from the output instead of appearing as
 * null. The request classes rely on the implicit default constructor plus setters for binding,
 * while the response classes add convenience constructors for building replies.
 */
package io.hops.hopsworks.common.user.security.tokenflow;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * DTOs for the Login Token Flow API.
 */
public class TokenFlowDTO {

  /**
   * Null fields are dropped on serialization, so a response built with a null code or webUrl
   * carries no such key at all.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class CreateResponse {
    private String flowId;
    private String waitSecret;
    private String webUrl;
    private String code;

    /**
     * Jackson needs this no-argument constructor to instantiate the class before calling the
     * setters; declaring the four-argument constructor removes Java's implicit one, so it must be
     * written out.
     */
    public CreateResponse() {
    }

    public CreateResponse(String flowId, String waitSecret, String webUrl, String code) {
      this.flowId = flowId;
      this.waitSecret = waitSecret;
      this.webUrl = webUrl;
      this.code = code;
    }

    public String getFlowId() {
      return flowId;
    }

    public void setFlowId(String flowId) {
      this.flowId = flowId;
    }

    public String getWaitSecret() {
      return waitSecret;
    }

    public void setWaitSecret(String waitSecret) {
      this.waitSecret = waitSecret;
    }

    public String getWebUrl() {
      return webUrl;
    }

    public void setWebUrl(String webUrl) {
      this.webUrl = webUrl;
    }

    public String getCode() {
      return code;
    }

    public void setCode(String code) {
      this.code = code;
    }
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class WaitResponse {
    private String apiKey;
    private String apiKeyName;
    private String workspaceUsername;
    /**
     * Primitive boolean is never null, so NON_NULL never drops it and the key always appears, as
     * false when unset.
     */
    private boolean timeout;

    public WaitResponse() {
    }

    /**
     * Delegates with a null apiKeyName, which NON_NULL then omits from the JSON.
     */
    public WaitResponse(String apiKey, String workspaceUsername, boolean timeout) {
      this(apiKey, null, workspaceUsername, timeout);
    }

    public WaitResponse(String apiKey, String apiKeyName, String workspaceUsername, boolean timeout) {
      this.apiKey = apiKey;
      this.apiKeyName = apiKeyName;
      this.workspaceUsername = workspaceUsername;
      this.timeout = timeout;
    }

    public String getApiKey() {
      return apiKey;
    }

    public void setApiKey(String apiKey) {
      this.apiKey = apiKey;
    }

    public String getApiKeyName() {
      return apiKeyName;
    }

    public void setApiKeyName(String apiKeyName) {
      this.apiKeyName = apiKeyName;
    }

    public String getWorkspaceUsername() {
      return workspaceUsername;
    }

    public void setWorkspaceUsername(String workspaceUsername) {
      this.workspaceUsername = workspaceUsername;
    }

    public boolean isTimeout() {
      return timeout;
    }

    public void setTimeout(boolean timeout) {
      this.timeout = timeout;
    }
  }

  /**
   * Request body for the wait endpoint, carrying the wait secret and an optional timeout.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class WaitRequest {
    private String waitSecret;
    /**
     * Boxed Integer, so a body without timeout binds to null rather than 0 and is omitted when
     * serialized.
     */
    private Integer timeout;

    public String getWaitSecret() {
      return waitSecret;
    }

    public void setWaitSecret(String waitSecret) {
      this.waitSecret = waitSecret;
    }

    public Integer getTimeout() {
      return timeout;
    }

    public void setTimeout(Integer timeout) {
      this.timeout = timeout;
    }
  }

  /**
   * Optional JSON body for the complete endpoint.
   * projectId or projectName selects the target project.
   *
   * If keyName is provided, use it as the API key name; otherwise fall back to
   * the suggested key name or "cli-&lt;timestamp&gt;".
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class CompleteRequest {
    /**
     * Both selectors are nullable and this class does no validation, so it accepts neither, one or
     * both being set.
     */
    private Integer projectId;
    private String projectName;
    private String keyName;

    public Integer getProjectId() {
      return projectId;
    }

    public void setProjectId(Integer projectId) {
      this.projectId = projectId;
    }

    public String getProjectName() {
      return projectName;
    }

    public void setProjectName(String projectName) {
      this.projectName = projectName;
    }

    public String getKeyName() {
      return keyName;
    }

    public void setKeyName(String keyName) {
      this.keyName = keyName;
    }
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class InfoResponse {
    private String suggestedKeyName;

    /**
     * Kept alongside the one-argument constructor so Jackson can still create an empty instance.
     */
    public InfoResponse() {
    }

    public InfoResponse(String suggestedKeyName) {
      this.suggestedKeyName = suggestedKeyName;
    }

    public String getSuggestedKeyName() {
      return suggestedKeyName;
    }

    public void setSuggestedKeyName(String suggestedKeyName) {
      this.suggestedKeyName = suggestedKeyName;
    }
  }
}
