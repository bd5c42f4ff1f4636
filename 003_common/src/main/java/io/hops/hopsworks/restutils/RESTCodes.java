/*
 * Defines the REST API's error codes as enums, one per area, each implementing RESTErrorCode with
 * a number, a client message and an HTTP status. Each constant's number is its enum's RANGE plus
 * the offset in its declaration, computed once in the constructor; declaration order plays no
 * part. Ranges run from 100000 to 290000 in steps of 10000, and every offset shown is below 100,
 * so no two constants anywhere share a number. Callers hand a constant around and read all three
 * values through the interface, without needing to know which enum it belongs to.
 */
package io.hops.hopsworks.restutils;

import jakarta.ws.rs.core.Response;

/**
 * The error codes of the REST API. Each enum has its own numeric range (the range plus the
 * constant's offset), so a code is unique across the application.
 */
public final class RESTCodes {

  /**
   * Private, so the class only holds the nested types and is never instantiated.
   */
  private RESTCodes() {
  }

  /**
   * An error code: its number, the message shown to the client and the HTTP status it answers with.
   */
  public interface RESTErrorCode {

    /**
     * The full number, range plus offset: UserErrorCode.SECRET_EXISTS, with offset 10, gives
     * 120010.
     */
    Integer getCode();

    /**
     * Fixed text per constant, the same each time that error occurs.
     */
    String getMessage();

    /**
     * A JAX-RS status type; Response.Status.NOT_FOUND, for one, reports 404 through
     * getStatusCode().
     */
    Response.StatusType getRespStatus();
  }

  /**
   * Service errors use range 100000, so offsets 0 to 16 give codes 100000 to 100016.
   */
  public enum ServiceErrorCode implements RESTErrorCode {
    /**
     * Offset 0 makes the code equal the range itself, 100000; every enum here gives offset 0 to
     * its first constant.
     */
    SERVICE_GENERIC_ERROR(0, "A service error occurred.", Response.Status.INTERNAL_SERVER_ERROR),
    SERVICE_NOT_FOUND(1, "Service not found.", Response.Status.NOT_FOUND),
    LOCAL_FILESYSTEM_ERROR(2, "An error occurred on the local file system.", Response.Status.INTERNAL_SERVER_ERROR),
    KUBE_CLIENT_ERROR(3, "The Kubernetes request failed.", Response.Status.INTERNAL_SERVER_ERROR),
    ANACONDA_LIST_LIB_ERROR(4, "Could not list the libraries of the Python environment.",
        Response.Status.INTERNAL_SERVER_ERROR),
    ANACONDA_LIST_LIB_NOT_FOUND(5, "The library was not found.", Response.Status.NOT_FOUND),
    IPYTHON_CONVERT_ERROR(6, "Could not convert the notebook.", Response.Status.INTERNAL_SERVER_ERROR),
    JUPYTER_SERVERS_NOT_FOUND(7, "No Jupyter server is running.", Response.Status.NOT_FOUND),
    JUPYTER_START_ERROR(8, "Could not start Jupyter.", Response.Status.INTERNAL_SERVER_ERROR),
    KERNEL_NOT_FOUND(9, "Kernel not found.", Response.Status.NOT_FOUND),
    NPM_PACKAGE_NOT_FOUND(10, "The npm package was not found.", Response.Status.NOT_FOUND),
    /**
     * Three constants of this enum answer 503 rather than 500: NPM_REGISTRY_UNAVAILABLE,
     * RDRS_UNAVAILABLE and WEBSOCKET_POOL_FULL.
     */
    NPM_REGISTRY_UNAVAILABLE(11, "The npm registry is not available.", Response.Status.SERVICE_UNAVAILABLE),
    RDRS_UNAVAILABLE(12, "The RonDB REST server is not available.", Response.Status.SERVICE_UNAVAILABLE),
    TTL_PURGE_TABLE_NOT_FOUND(13, "The TTL purge worker does not track this table.", Response.Status.NOT_FOUND),
    TERMINAL_ERROR(14, "A terminal error occurred.", Response.Status.INTERNAL_SERVER_ERROR),
    TERMINAL_INVALID_HOURS(15, "Invalid number of hours for the terminal session.", Response.Status.BAD_REQUEST),
    /**
     * Code 100016 with 503; the message tells the client to retry later.
     */
    WEBSOCKET_POOL_FULL(16, "No WebSocket connection is available right now; try again later.",
        Response.Status.SERVICE_UNAVAILABLE);

    /**
     * Each enum keeps its own RANGE; a new enum needs a multiple of 10000 that no other enum uses,
     * or its codes collide.
     */
    private static final int RANGE = 100000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    /**
     * Adds the offset to RANGE once. RANGE is a compile-time constant, which is why an enum
     * constructor may read it; Java rejects reads of other static fields of the enum here.
     */
    ServiceErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      // Returns the stored int boxed as Integer. The number does not depend on the ordinal, so
      // reordering or inserting constants keeps every code.
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Project errors use range 110000; offsets 0 to 4 give 110000 to 110004.
   */
  public enum ProjectErrorCode implements RESTErrorCode {
    PROJECT_NOT_FOUND(0, "Project not found.", Response.Status.NOT_FOUND),
    TEAM_MEMBER_NOT_FOUND(1, "The user is not a member of the project.", Response.Status.NOT_FOUND),
    MCP_SERVER_INVALID(3, "Invalid MCP server configuration.", Response.Status.BAD_REQUEST),
    /**
     * PROJECT_EXISTS is 110004 with 409 CONFLICT, the status these enums give to a name or state
     * that clashes with one that exists.
     */
    PROJECT_EXISTS(4, "A project with this name exists already.", Response.Status.CONFLICT),
    /**
     * Declared last but given offset 2, so it is 110002, while MCP_SERVER_INVALID above is 110003:
     * the offset sets the number, not the position.
     */
    MCP_SERVER_NOT_FOUND(2, "MCP server not found.", Response.Status.NOT_FOUND);

    private static final int RANGE = 110000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    /**
     * code = 110000 + offset, so TEAM_MEMBER_NOT_FOUND becomes 110001.
     */
    ProjectErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * User errors use range 120000 with offsets 0 to 15, declared out of numeric order: the SECRET_
   * constants take 1 and 9 to 12, the ENV_VAR_ ones 2 to 8, and the API_KEY_ ones 13 to 15.
   */
  public enum UserErrorCode implements RESTErrorCode {
    USER_DOES_NOT_EXIST(0, "User does not exist.", Response.Status.NOT_FOUND),
    /**
     * 120001 with 500, since a failed encryption or decryption is a server failure rather than bad
     * input.
     */
    SECRET_ENCRYPTION_ERROR(1, "Could not encrypt or decrypt the secret.", Response.Status.INTERNAL_SERVER_ERROR),
    SECRET_NOT_FOUND(9, "Secret not found.", Response.Status.NOT_FOUND),
    SECRET_EXISTS(10, "A secret with this name already exists.", Response.Status.CONFLICT),
    SECRET_INVALID(11, "The secret's name or value is missing or invalid.", Response.Status.BAD_REQUEST),
    /**
     * 120012 with 403: the secret exists but the caller may not read it, unlike SECRET_NOT_FOUND,
     * which is 120009 with 404.
     */
    SECRET_ACCESS_DENIED(12, "The user may not access this secret.", Response.Status.FORBIDDEN),
    ENV_VAR_NOT_FOUND(2, "Environment variable not found.", Response.Status.NOT_FOUND),
    ENV_VAR_INVALID_NAME(3, "Invalid environment variable name.", Response.Status.BAD_REQUEST),
    ENV_VAR_RESERVED_NAME(4, "The environment variable name is reserved.", Response.Status.BAD_REQUEST),
    ENV_VAR_INVALID_VALUE(5, "Invalid environment variable value.", Response.Status.BAD_REQUEST),
    ENV_VAR_VALUE_TOO_LARGE(6, "The environment variable value is too large.", Response.Status.BAD_REQUEST),
    /**
     * 120007 with 400, like every ENV_VAR_ input check from offset 3 to 7.
     */
    ENV_VAR_LIMIT_EXCEEDED(7, "The environment variable limit was exceeded.", Response.Status.BAD_REQUEST),
    API_KEY_NOT_FOUND(13, "API key not found.", Response.Status.NOT_FOUND),
    API_KEY_NAME_EXISTS(14, "An API key with this name already exists.", Response.Status.CONFLICT),
    API_KEY_NAME_INVALID(15, "The API key name is missing or invalid.", Response.Status.BAD_REQUEST),
    /**
     * Declared last but offset 8, so it is 120008, between ENV_VAR_LIMIT_EXCEEDED (120007) and
     * SECRET_NOT_FOUND (120009).
     */
    ENV_VAR_ENCRYPTION_ERROR(8, "Could not encrypt or decrypt the environment variable.",
        Response.Status.INTERNAL_SERVER_ERROR);

    private static final int RANGE = 120000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    UserErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Job errors use range 130000; the 33 constants take offsets 0 to 32 in declaration order.
   */
  public enum JobErrorCode implements RESTErrorCode {
    JOB_START_FAILED(0, "Could not start the job.", Response.Status.INTERNAL_SERVER_ERROR),
    JOB_STOP_FAILED(1, "Could not stop the job.", Response.Status.INTERNAL_SERVER_ERROR),
    JOB_CREATION_ERROR(2, "Could not create the job.", Response.Status.INTERNAL_SERVER_ERROR),
    JOB_EXECUTION_NOT_FOUND(3, "Execution not found.", Response.Status.NOT_FOUND),
    JOB_EXECUTION_INVALID_STATE(4, "The execution is not in a state that allows this action.",
        Response.Status.CONFLICT),
    JOB_ACTION_UNSUPPORTED(5, "This action is not supported for this job.", Response.Status.BAD_REQUEST),
    JOB_DEPENDENCY_NOT_FOUND(6, "A file the job depends on was not found.", Response.Status.NOT_FOUND),
    JOB_DEPENDENCY_INSPECTION_ERROR(7, "Could not inspect the job's dependencies.",
        Response.Status.INTERNAL_SERVER_ERROR),
    AGENT_INVALID_CONFIGURATION(8, "Invalid agent job configuration.", Response.Status.BAD_REQUEST),
    GIT_COMMIT_NOT_VALID(9, "Invalid git commit.", Response.Status.BAD_REQUEST),
    GIT_SYNC_NOT_ENABLED(10, "Git auto-redeploy is not enabled.", Response.Status.BAD_REQUEST),
    PYTHON_APP_ALREADY_RUNNING(11, "The Python app is already running.", Response.Status.CONFLICT),
    /**
     * The message is a single string literal split across lines only for width; the escaped quotes
     * reach the client as plain quotes around / and ...
     */
    PYTHON_APP_BASE_PATH_INVALID(12,
        "Invalid app base path: it must be a URL path that starts with \"/\" and has no \"..\".",
        Response.Status.BAD_REQUEST),
    PYTHON_APP_READINESS_PROBE_INVALID(13,
        "Invalid readiness probe path: it must be a URL path that starts with \"/\".",
        Response.Status.BAD_REQUEST),
    /**
     * The DLT_JOB_ codes run from 130014 to 130032. Two about a running execution answer 409,
     * three about clearing or creating answer 500, three _NOT_FOUND ones answer 404, and the other
     * eleven answer 400.
     */
    DLT_JOB_ALREADY_RUNNING(14, "An execution of this ingestion job is already running.", Response.Status.CONFLICT),
    DLT_JOB_CLEAR_FEATUREGROUP_FAILED(15, "Could not clear the feature group before the full load.",
        Response.Status.INTERNAL_SERVER_ERROR),
    DLT_JOB_CONFIGS_CREATION_ERROR(16, "Could not create the configuration of the ingestion job.",
        Response.Status.INTERNAL_SERVER_ERROR),
    DLT_JOB_STATE_DIR_CREATION_FAILED(17, "Could not create the state directory of the ingestion job.",
        Response.Status.INTERNAL_SERVER_ERROR),
    DLT_JOB_NO_TARGETS(18, "The ingestion job has no targets.", Response.Status.BAD_REQUEST),
    DLT_JOB_NO_ENABLED_TARGETS(19, "The ingestion job has no enabled targets.", Response.Status.BAD_REQUEST),
    DLT_JOB_DUPLICATE_FEATURE_GROUP(20, "A feature group is listed more than once in the ingestion job targets.",
        Response.Status.BAD_REQUEST),
    DLT_JOB_MIXED_CONNECTORS(21, "All targets of an ingestion job must use the same connector.",
        Response.Status.BAD_REQUEST),
    /**
     * 130022: with three targets, a parallelism of 0 or 4 falls outside 1 to 3 and gets this code.
     */
    DLT_JOB_INVALID_TABLE_PARALLELISM(22, "Table parallelism must be between 1 and the number of targets.",
        Response.Status.BAD_REQUEST),
    DLT_JOB_FEATURE_STORE_ID_MISMATCH(23, "The feature store of an ingestion job cannot be changed.",
        Response.Status.BAD_REQUEST),
    DLT_JOB_FEATURE_GROUP_ID_MISMATCH(24, "The feature groups of an ingestion job cannot be changed.",
        Response.Status.BAD_REQUEST),
    DLT_JOB_FEATURE_STORE_NOT_FOUND(25, "Feature store of the ingestion job not found.", Response.Status.NOT_FOUND),
    DLT_JOB_FEATURE_STORE_PROJECT_MISMATCH(26, "The feature store does not belong to the project of the ingestion job.",
        Response.Status.BAD_REQUEST),
    DLT_JOB_FEATURE_GROUP_NOT_FOUND(27, "Feature group of the ingestion job not found.", Response.Status.NOT_FOUND),
    DLT_JOB_FEATURE_GROUP_NO_DATA_SOURCE(28, "The feature group has no data source.", Response.Status.BAD_REQUEST),
    DLT_JOB_FEATURE_GROUP_NO_STORAGE_CONNECTOR(29, "The feature group has no storage connector.",
        Response.Status.BAD_REQUEST),
    DLT_JOB_FEATURESTORE_CONNECTOR_NOT_FOUND(30, "Storage connector of the ingestion job not found.",
        Response.Status.NOT_FOUND),
    DLT_JOB_UNSUPPORTED_CONNECTOR(31, "The connector is not supported by ingestion jobs.", Response.Status.BAD_REQUEST),
    /**
     * 130032, the highest job code, with 409 because the execution's state conflicts with the
     * request.
     */
    DLT_JOB_TABLE_NOT_RUNNING(32, "The table is not running in this execution.", Response.Status.CONFLICT);

    private static final int RANGE = 130000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    JobErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Featurestore errors use range 140000. Offsets 0 to 27 are all taken, and
   * FEATURE_MONITORING_CONFIG_NOT_FOUND uses 40, giving 140040.
   */
  public enum FeaturestoreErrorCode implements RESTErrorCode {
    FEATURESTORE_NOT_FOUND(0, "Feature store not found.", Response.Status.NOT_FOUND),
    FEATURESTORE_ID_NOT_PROVIDED(1, "Feature store id was not provided.", Response.Status.BAD_REQUEST),
    /**
     * 140002 with 503: the request may be valid, but the service lacks the setting it needs.
     */
    DEFAULT_FEATURESTORE_NOT_CONFIGURED(2, "The default feature store is not configured.",
        Response.Status.SERVICE_UNAVAILABLE),
    FEATURE_STORE_ALREADY_SHARED(3, "The feature store is already shared with this project.", Response.Status.CONFLICT),
    FEATURE_STORE_NOT_SHARED(4, "The feature store is not shared with this project.", Response.Status.BAD_REQUEST),
    COULD_NOT_SHARE_FEATURE_STORE(5, "Could not share the feature store.", Response.Status.INTERNAL_SERVER_ERROR),
    FEATUREGROUP_NOT_FOUND(6, "Feature group not found.", Response.Status.NOT_FOUND),
    COULD_NOT_CREATE_ONLINE_FEATUREGROUP(7, "Could not create the online feature group.",
        Response.Status.INTERNAL_SERVER_ERROR),
    ERROR_ONLINE_GENERIC(8, "An error occurred in the online feature store.", Response.Status.INTERNAL_SERVER_ERROR),
    EVENT_TIME_FEATURE_NOT_FOUND(9, "The event time feature was not found in the feature group.",
        Response.Status.BAD_REQUEST),
    FEATURE_MONITORING_INPUT_VALIDATION(10, "Invalid feature monitoring input.", Response.Status.BAD_REQUEST),
    ILLEGAL_STORAGE_CONNECTOR_ARG(11, "Illegal storage connector argument.", Response.Status.BAD_REQUEST),
    STORAGE_CONNECTOR_GET_ERROR(12, "Could not read the storage connector.", Response.Status.BAD_REQUEST),
    CONNECTION_CHECKER_ERROR(13, "Could not run the connection check.", Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * The ASOF_SPINE_ codes take offsets 14 to 24, 140014 to 140024, and all answer 400.
     */
    ASOF_SPINE_NOT_SUPPORTED(14, "This query cannot be read with an inference spine.", Response.Status.BAD_REQUEST),
    ASOF_SPINE_NO_FEATURE_VIEW(15, "The inference spine does not name an existing feature view.",
        Response.Status.BAD_REQUEST),
    ASOF_SPINE_BAD_NAME(16, "Invalid name in the inference spine.", Response.Status.BAD_REQUEST),
    ASOF_SPINE_EMPTY(17, "The inference spine is empty.", Response.Status.BAD_REQUEST),
    ASOF_SPINE_TOO_LARGE(18, "The inference spine is too large.", Response.Status.BAD_REQUEST),
    ASOF_SPINE_FILE_UNREADABLE(19, "The inference spine file cannot be read.", Response.Status.BAD_REQUEST),
    ASOF_SPINE_TIME_SOURCE(20, "The inference spine does not carry a usable event time.", Response.Status.BAD_REQUEST),
    ASOF_SPINE_UNKNOWN_COLUMN(21, "The inference spine has a column the feature view cannot bind.",
        Response.Status.BAD_REQUEST),
    ASOF_SPINE_TYPE_MISMATCH(22, "A column type of the inference spine does not match.", Response.Status.BAD_REQUEST),
    ASOF_SPINE_NO_BINDABLE_COLUMN(23, "The inference spine has no column that binds to the feature view.",
        Response.Status.BAD_REQUEST),
    FEATURE_VIEW_NOT_FOUND(25, "Feature view not found.", Response.Status.NOT_FOUND),
    STORAGE_CONNECTOR_NOT_FOUND(26, "Storage connector not found.", Response.Status.NOT_FOUND),
    STORAGE_CONNECTOR_EXISTS(27, "A storage connector with this name already exists.", Response.Status.CONFLICT),
    /**
     * Declared after offsets 25 to 27 but given 24, so it is 140024, right after
     * ASOF_SPINE_NO_BINDABLE_COLUMN at 140023.
     */
    ASOF_SPINE_FILTER_ON_SPINE_COLUMN(24, "A filter cannot reference a column supplied by the inference spine.",
        Response.Status.BAD_REQUEST),
    /**
     * 140040, the highest featurestore code, with 404.
     */
    FEATURE_MONITORING_CONFIG_NOT_FOUND(40, "Feature monitoring configuration not found.", Response.Status.NOT_FOUND);

    private static final int RANGE = 140000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    FeaturestoreErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Serving errors use range 150000; offsets 0 to 5 give 150000 to 150005.
   */
  public enum ServingErrorCode implements RESTErrorCode {
    INSTANCE_NOT_FOUND(0, "Serving instance not found.", Response.Status.NOT_FOUND),
    CREATE_ERROR(1, "Could not create the serving.", Response.Status.INTERNAL_SERVER_ERROR),
    LIFECYCLE_ERROR_INT(2, "Could not start or stop the serving.", Response.Status.INTERNAL_SERVER_ERROR),
    SCHEDULING_CONFIG_ERROR(3, "Invalid scheduling configuration for the serving.", Response.Status.BAD_REQUEST),
    /**
     * 150004 with 503, since the logs cannot be served at the moment.
     */
    SERVER_LOGS_NOT_AVAILABLE(4, "Serving logs are not available.", Response.Status.SERVICE_UNAVAILABLE),
    UNSUPPORTED_MODELLESS_SERVING_TYPE(5, "Unsupported serving type for a serving without a model.",
        Response.Status.BAD_REQUEST);

    private static final int RANGE = 150000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    ServingErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Python errors use range 160000; offsets 0 to 3.
   */
  public enum PythonErrorCode implements RESTErrorCode {
    ENVIRONMENT_NOT_FOUND(0, "Python environment not found.", Response.Status.NOT_FOUND),
    INSTALL_TYPE_NOT_SUPPORTED(1, "The install type is not supported.", Response.Status.BAD_REQUEST),
    INVALID_BUILD_CACHE(2, "Invalid build cache.", Response.Status.BAD_REQUEST),
    /**
     * 160003. The npm codes in ServiceErrorCode are 100010 and 100011; the enum a constant sits in
     * decides its range, not the subject.
     */
    NPM_INSTALL_INVALID(3, "Invalid npm install request.", Response.Status.BAD_REQUEST);

    private static final int RANGE = 160000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    PythonErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Kubernetes scheduling errors use range 170000; offsets 0 to 5.
   */
  public enum KubeErrorCode implements RESTErrorCode {
    INTERNAL_ERROR_MISSING(0, "A Kubernetes resource the platform needs is missing.",
        Response.Status.INTERNAL_SERVER_ERROR),
    INVALID_INPUT(1, "Invalid Kubernetes scheduling input.", Response.Status.BAD_REQUEST),
    ERROR_FETCHING_QUEUE(2, "Could not fetch the Kueue queue.", Response.Status.INTERNAL_SERVER_ERROR),
    /**
     * 170003 with 409, as the queue to create exists already.
     */
    LOCAL_QUEUE_ALREADY_EXISTS(3, "The local queue already exists.", Response.Status.CONFLICT),
    LOCAL_QUEUE_CREATION_FAILED(4, "Could not create the local queue.", Response.Status.INTERNAL_SERVER_ERROR),
    DRA_CLAIM_TEMPLATE_CREATION_FAILED(5, "Could not create the GPU resource claim template.",
        Response.Status.INTERNAL_SERVER_ERROR);

    private static final int RANGE = 170000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    KubeErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Tag schema errors use range 180000; the three INVALID_ constants, 180001 to 180003, all answer
   * 400.
   */
  public enum SchematizedTagErrorCode implements RESTErrorCode {
    TAG_NOT_FOUND(0, "Tag schema not found.", Response.Status.NOT_FOUND),
    INVALID_TAG_NAME(1, "Invalid tag name.", Response.Status.BAD_REQUEST),
    INVALID_TAG_VALUE(2, "Invalid tag value.", Response.Status.BAD_REQUEST),
    INVALID_MANDATORY_TAG(3, "Invalid mandatory tag.", Response.Status.BAD_REQUEST);

    private static final int RANGE = 180000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    SchematizedTagErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Range 190000 with two constants: 190000 with 404 and 190001 with 500.
   */
  public enum OpenSearchErrorCode implements RESTErrorCode {
    OPENSEARCH_INDEX_NOT_FOUND(0, "OpenSearch index not found.", Response.Status.NOT_FOUND),
    OPENSEARCH_QUERY_ERROR(1, "OpenSearch request failed.", Response.Status.INTERNAL_SERVER_ERROR);

    private static final int RANGE = 190000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    OpenSearchErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * A single constant, 200000. CommandErrorCode.ILLEGAL_ARGUMENT below is 210000, so a constant
   * name alone does not identify an error; the enum does.
   */
  public enum AlertErrorCode implements RESTErrorCode {
    ILLEGAL_ARGUMENT(0, "Illegal alert argument.", Response.Status.BAD_REQUEST);

    private static final int RANGE = 200000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    AlertErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * A single constant, 210000; TrinoErrorCode and MountableSecretErrorCode have ILLEGAL_ARGUMENT
   * constants of their own, at 230004 and 260010.
   */
  public enum CommandErrorCode implements RESTErrorCode {
    ILLEGAL_ARGUMENT(0, "Illegal command argument.", Response.Status.BAD_REQUEST);

    private static final int RANGE = 210000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    CommandErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * A single constant, 220000 with 500, that stands for any failed git operation.
   */
  public enum GitOpErrorCode implements RESTErrorCode {
    GIT_OPERATION_ERROR(0, "The git operation failed.", Response.Status.INTERNAL_SERVER_ERROR);

    private static final int RANGE = 220000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    GitOpErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Range 230000; the 20 constants take offsets 0 to 19 in declaration order, and the CATALOG_
   * ones run from 230006 to 230018.
   */
  public enum TrinoErrorCode implements RESTErrorCode {
    TRINO_NOT_ENABLED(0, "Trino is not enabled.", Response.Status.SERVICE_UNAVAILABLE),
    TRINO_RESTARTING(1, "Trino is restarting.", Response.Status.SERVICE_UNAVAILABLE),
    /**
     * 230002 with 401; SupersetErrorCode.AUTHENTICATION_ERROR has the same name but is 240001.
     */
    AUTHENTICATION_ERROR(2, "Could not authenticate to Trino.", Response.Status.UNAUTHORIZED),
    CONNECTION_ERROR(3, "Could not connect to Trino.", Response.Status.SERVICE_UNAVAILABLE),
    ILLEGAL_ARGUMENT(4, "Illegal Trino argument.", Response.Status.BAD_REQUEST),
    TRINO_FILE_NOT_FOUND(5, "Trino file not found.", Response.Status.NOT_FOUND),
    CATALOG_NOT_FOUND(6, "Trino catalog not found.", Response.Status.NOT_FOUND),
    CATALOG_ALREADY_EXISTS(7, "The Trino catalog already exists.", Response.Status.CONFLICT),
    CATALOG_INVALID_NAME(8, "Invalid Trino catalog name.", Response.Status.BAD_REQUEST),
    CATALOG_INVALID_CONFIG(9, "Invalid Trino catalog configuration.", Response.Status.BAD_REQUEST),
    CATALOG_LIMIT_EXCEEDED(10, "The Trino catalog limit was exceeded.", Response.Status.BAD_REQUEST),
    /**
     * 230011 with 409, since another operation is running, while CATALOG_LIMIT_EXCEEDED just above
     * is 230010 with 400.
     */
    CATALOG_OPERATION_IN_PROGRESS(11, "Another Trino catalog operation is in progress.", Response.Status.CONFLICT),
    CATALOG_PROJECT_NOT_READY(12, "The project is not ready for Trino catalogs.", Response.Status.CONFLICT),
    CATALOG_SECRET_ERROR(13, "Could not resolve a secret of the Trino catalog.", Response.Status.BAD_REQUEST),
    CATALOG_STORAGE_ERROR(14, "Could not access the Trino catalog files.", Response.Status.INTERNAL_SERVER_ERROR),
    CATALOG_RESTART_ERROR(15, "Could not restart Trino to apply the catalog change.",
        Response.Status.INTERNAL_SERVER_ERROR),
    CATALOG_MOUNT_UNAVAILABLE(16, "Mountable secrets are not available to Trino catalogs.",
        Response.Status.SERVICE_UNAVAILABLE),
    CATALOG_TEST_UNAVAILABLE(17, "Trino catalog connection tests are not available.",
        Response.Status.SERVICE_UNAVAILABLE),
    CATALOG_VALIDATION_FAILED(18, "The Trino catalog connection test failed.", Response.Status.BAD_REQUEST),
    /**
     * 230019, the last Trino code, with 400.
     */
    DATASOURCE_NOT_MAPPABLE(19, "The data source cannot be mapped to a Trino catalog.", Response.Status.BAD_REQUEST);

    private static final int RANGE = 230000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    TrinoErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Superset errors use range 240000; FORBIDDEN is 240004 and answers 403.
   */
  public enum SupersetErrorCode implements RESTErrorCode {
    SUPERSET_DISABLED(0, "Superset is not enabled.", Response.Status.SERVICE_UNAVAILABLE),
    AUTHENTICATION_ERROR(1, "Could not authenticate to Superset.", Response.Status.UNAUTHORIZED),
    CONNECTION_ERROR(2, "Could not connect to Superset.", Response.Status.SERVICE_UNAVAILABLE),
    API_REQUEST_ERROR(3, "The Superset request failed.", Response.Status.INTERNAL_SERVER_ERROR),
    FORBIDDEN(4, "Not allowed in Superset.", Response.Status.FORBIDDEN),
    INVALID_PARAMETER(5, "Invalid Superset parameter.", Response.Status.BAD_REQUEST);

    private static final int RANGE = 240000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    SupersetErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Range 250000; offsets 0 to 6, with FAILED_TO_SAVE_AGENT at 250006 the only one answering 500.
   */
  public enum BrewerErrorCode implements RESTErrorCode {
    BREWER_NOT_ENABLED(0, "Brewer is not enabled.", Response.Status.SERVICE_UNAVAILABLE),
    BREWER_WORKER_NOT_FOUND(1, "Brewer worker not found.", Response.Status.NOT_FOUND),
    CHAT_NOT_FOUND(2, "Chat not found.", Response.Status.NOT_FOUND),
    INVALID_CHAT_MESSAGE(3, "Invalid chat message.", Response.Status.BAD_REQUEST),
    AGENT_NOT_FOUND(4, "Agent not found.", Response.Status.NOT_FOUND),
    INVALID_AGENT(5, "Invalid agent.", Response.Status.BAD_REQUEST),
    FAILED_TO_SAVE_AGENT(6, "Could not save the agent.", Response.Status.INTERNAL_SERVER_ERROR);

    private static final int RANGE = 250000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    BrewerErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Mountable secret errors use range 260000; offsets 0 to 10 give 260000 to 260010.
   */
  public enum MountableSecretErrorCode implements RESTErrorCode {
    MOUNTABLE_SECRETS_NOT_ENABLED(0, "Mountable secrets are not enabled.", Response.Status.SERVICE_UNAVAILABLE),
    MOUNTABLE_SECRETS_STORE_MISSING(1, "The mountable secret store is missing or misconfigured.",
        Response.Status.INTERNAL_SERVER_ERROR),
    MOUNTABLE_SECRET_NOT_FOUND(2, "Mountable secret not found.", Response.Status.NOT_FOUND),
    MOUNTABLE_SECRET_FILE_NOT_FOUND(3, "Mountable secret file not found.", Response.Status.NOT_FOUND),
    MOUNTABLE_SECRET_ALREADY_EXISTS(4, "The mountable secret already exists.", Response.Status.CONFLICT),
    MOUNTABLE_SECRET_INVALID_NAME(5, "Invalid mountable secret name.", Response.Status.BAD_REQUEST),
    MOUNTABLE_SECRET_INVALID_ARCHIVE(6, "Invalid mountable secret archive.", Response.Status.BAD_REQUEST),
    MOUNTABLE_SECRET_LIMIT_EXCEEDED(7, "The mountable secret limit was exceeded.", Response.Status.BAD_REQUEST),
    /**
     * 260008 with 410 GONE, the only GONE status among these enums, since the project the secret
     * belonged to no longer exists.
     */
    MOUNTABLE_SECRET_PROJECT_DELETED(8, "The project of the mountable secret no longer exists.", Response.Status.GONE),
    MOUNTABLE_SECRET_STORAGE_ERROR(9, "Could not access the mountable secret storage.",
        Response.Status.INTERNAL_SERVER_ERROR),
    ILLEGAL_ARGUMENT(10, "Illegal mountable secret argument.", Response.Status.BAD_REQUEST);

    private static final int RANGE = 260000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    MountableSecretErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Range 270000: PROXY_UNAUTHORIZED (270000) answers 401 when the caller is not authenticated,
   * and PROXY_FORBIDDEN (270001) answers 403 when the caller is authenticated but denied.
   */
  public enum ProxyErrorCode implements RESTErrorCode {
    PROXY_UNAUTHORIZED(0, "Not authenticated for the proxied service.", Response.Status.UNAUTHORIZED),
    PROXY_FORBIDDEN(1, "Access to the proxied service is denied.", Response.Status.FORBIDDEN),
    PROXY_UPSTREAM_NOT_FOUND(2, "The proxied service was not found.", Response.Status.NOT_FOUND);

    private static final int RANGE = 270000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    ProxyErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Range 280000; LLM_NOT_CONFIGURED is 280000 with 503, and the three failures, 280001 to 280003,
   * answer 500.
   */
  public enum PlatformIntelligenceErrorCode implements RESTErrorCode {
    LLM_NOT_CONFIGURED(0, "The language model is not configured.", Response.Status.SERVICE_UNAVAILABLE),
    METADATA_INFERENCE_FAILED(1, "Metadata inference failed.", Response.Status.INTERNAL_SERVER_ERROR),
    DEPLOYMENT_GENERATION_FAILED(2, "Deployment generation failed.", Response.Status.INTERNAL_SERVER_ERROR),
    VLLM_CONFIG_GENERATION_FAILED(3, "vLLM config generation failed.", Response.Status.INTERNAL_SERVER_ERROR);

    private static final int RANGE = 280000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    PlatformIntelligenceErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      return respStatus;
    }
  }

  /**
   * Range 290000, the highest one used here; offsets 0 to 2 give 290000 to 290002.
   */
  public enum AiProviderErrorCode implements RESTErrorCode {
    NOT_FOUND(0, "AI provider not found.", Response.Status.NOT_FOUND),
    VALIDATION(1, "Invalid AI provider.", Response.Status.BAD_REQUEST),
    SECRET_ERROR(2, "Could not access the API key of the AI provider.", Response.Status.INTERNAL_SERVER_ERROR);

    private static final int RANGE = 290000;
    private final int code;
    private final String message;
    private final Response.StatusType respStatus;

    AiProviderErrorCode(int offset, String message, Response.StatusType respStatus) {
      this.code = RANGE + offset;
      this.message = message;
      this.respStatus = respStatus;
    }

    @Override
    public Integer getCode() {
      return code;
    }

    @Override
    public String getMessage() {
      return message;
    }

    @Override
    public Response.StatusType getRespStatus() {
      // The status is fixed for each constant, so a given error code always answers with the same
      // HTTP status.
      return respStatus;
    }
  }
}
