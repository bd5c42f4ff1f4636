/*
 * Stores, validates and reads back per-user environment variables. Each variable holds either an
 * encrypted literal value or the name of a user secret, and it may be shared with one project.
 * Write paths first validate the user, the name and the value or secret, then resolve visibility
 * and project scope and check project membership, and finally persist or update the entity through
 * the facade. Read paths decrypt stored values with the master encryption password or fetch the
 * secret's plaintext. Runtime maps put the project's variables first and then the user's own, so
 * the user's own entry wins when two names are the same.
 */
package io.hops.hopsworks.common.user.envvars;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.dao.user.envvars.UserEnvVarPlaintext;
import io.hops.hopsworks.common.dao.user.envvars.UserEnvVarsFacade;
import io.hops.hopsworks.common.dao.user.security.secrets.SecretPlaintext;
import io.hops.hopsworks.common.security.CertificatesMgmService;
import io.hops.hopsworks.common.security.SymmetricEncryptionDescriptor;
import io.hops.hopsworks.common.security.SymmetricEncryptionService;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.util.DateUtils;
import io.hops.hopsworks.common.util.ReservedEnvVars;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.envvars.UserEnvVar;
import io.hops.hopsworks.persistence.entity.user.envvars.UserEnvVarId;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class UserEnvVarsController {

  /**
   * A name must start with a letter or underscore and may then contain only letters, digits and
   * underscores. For example, "MY_VAR1" matches, while "1VAR" and "MY-VAR" do not.
   */
  private static final Pattern ENV_VAR_NAME_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

  @EJB
  private UserEnvVarsFacade userEnvVarsFacade;
  @EJB
  private UserFacade userFacade;
  @EJB
  private SecretsController secretsController;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private SymmetricEncryptionService symmetricEncryptionService;
  @EJB
  private CertificatesMgmService certificatesMgmService;
  @EJB
  private Settings settings;


  /**
   * No visibility or scope is passed here. An existing variable therefore keeps its visibility and
   * scope, and a new variable becomes PRIVATE.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public UserEnvVar addOrUpdate(Users user, String name, String value)
      throws UserException, ProjectException {
    return addOrUpdate(user, name, value, null, null);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public UserEnvVar addOrUpdate(Users user, String name, String value,
    VisibilityType visibilityType, Integer projectIdScope) throws UserException, ProjectException {
    return addOrUpdateInternal(user, name, value, null, visibilityType, projectIdScope);
  }


  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public UserEnvVar addOrUpdateFromSecret(Users user, String name, String secretName)
      throws UserException, ProjectException {
    return addOrUpdateFromSecret(user, name, secretName, null, null);
  }


  /**
   * The secret must already exist before anything is stored. addOrUpdateInternal repeats the user
   * and name checks but skips value validation, because secretName is non-empty.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public UserEnvVar addOrUpdateFromSecret(Users user, String name, String secretName,
    VisibilityType visibilityType, Integer projectIdScope) throws UserException, ProjectException {
    checkUser(user);
    validateName(name);
    validateSecretName(secretName);
    secretsController.validateSecretExists(user, secretName);
    return addOrUpdateInternal(user, name, null, secretName, visibilityType, projectIdScope);
  }


  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public UserEnvVar updateFromSecret(Users user, String name, String secretName)
      throws UserException, ProjectException {
    return updateFromSecret(user, name, secretName, null, null);
  }


  /**
   * Unlike addOrUpdateFromSecret, this never creates a variable: the name must already exist, or
   * ENV_VAR_NOT_FOUND is thrown.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public UserEnvVar updateFromSecret(Users user, String name, String secretName, VisibilityType visibilityType,
    Integer projectIdScope) throws UserException, ProjectException {
    checkUser(user);
    validateName(name);
    validateSecretName(secretName);
    UserEnvVarId id = new UserEnvVarId(user.getUid(), name);
    UserEnvVar envVar = userEnvVarsFacade.findById(id);
    if (envVar == null) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_NOT_FOUND, Level.FINE,
          "Environment variable was not found",
          "Could not update environment variable " + name +
              " for user " + user.getUsername() + " — no such variable exists");
    }
    secretsController.validateSecretExists(user, secretName);
    // Traced example: with no requested visibility and projectIdScope 7, the result is PROJECT
    // with scope 7. With both null and an existing PROJECT variable scoped to 3, it stays PROJECT
    // with scope 3.
    VisibilityType effectiveVisibility = resolveVisibility(existingVisibility(envVar), visibilityType, projectIdScope);
    Integer effectiveProjectIdScope = resolveProjectIdScope(envVar, effectiveVisibility, projectIdScope);
    validateVisibilityScope(user, effectiveVisibility, effectiveProjectIdScope);
    Date now = DateUtils.localDateTime2Date(DateUtils.getNow());
    // The encrypted value is cleared, so only the secret reference remains as the variable's
    // source.
    envVar.setValue(null);
    envVar.setSecretName(secretName);
    envVar.setVisibilityType(effectiveVisibility);
    envVar.setProjectIdScope(effectiveProjectIdScope);
    envVar.setUpdatedOn(now);
    userEnvVarsFacade.update(envVar);
    return envVar;
  }

  /**
   * Every value is decrypted or fetched from its secret. A single unresolvable variable throws and
   * fails the whole list, whereas the runtime methods skip such a variable.
   */
  public List<UserEnvVarPlaintext> getAllForUser(Users user) throws UserException {
    checkUser(user);
    List<UserEnvVarPlaintext> out = new ArrayList<>();
    for (UserEnvVar envVar: userEnvVarsFacade.findAllForUser(user)) {
      out.add(toPlaintext(envVar));
    }
    return out;
  }

  /**
   * Returns metadata only (name/secret name/visibility/scope/created/updated) for a user's
   * env vars. Plaintext values are not loaded.
   */
  public List<UserEnvVarPlaintext> listMetadataForUser(Users user) throws UserException {
    checkUser(user);
    List<UserEnvVarPlaintext> out = new ArrayList<>();
    // Row layout: 0 is the name, 1 the secret name, 2 the visibility, 3 the project scope, 4 the
    // added date and 5 the updated date. The value slot is passed as null, and a null visibility
    // is reported as PRIVATE, as toPlaintext does.
    for (Object[] row : userEnvVarsFacade.findMetadataForUser(user)) {
      VisibilityType visibility = (VisibilityType) row[2];
      out.add(UserEnvVarPlaintext.newInstance(
        (String) row[0],
        null,
        (String) row[1],
        visibility != null ? visibility : VisibilityType.PRIVATE,
        (Integer) row[3],
        (Date) row[4],
        (Date) row[5]));
    }
    return out;
  }

  public UserEnvVar update(Users user, String name, String value)
      throws UserException, ProjectException {
    return update(user, name, value, null, null);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public UserEnvVar update(Users user, String name, String value,
    VisibilityType visibilityType, Integer projectIdScope) throws UserException, ProjectException {
    checkUser(user);
    validateName(name);
    // The new value is checked before the lookup. Storing it also drops any secret reference the
    // variable had before.
    validateValue(value);
    UserEnvVarId id = new UserEnvVarId(user.getUid(), name);
    UserEnvVar envVar = userEnvVarsFacade.findById(id);
    if (envVar == null) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_NOT_FOUND, Level.FINE,
          "Environment variable was not found",
          "Could not update environment variable " + name +
              " for user " + user.getUsername() + " — no such variable exists");
    }
    VisibilityType effectiveVisibility = resolveVisibility(existingVisibility(envVar), visibilityType, projectIdScope);
    Integer effectiveProjectIdScope = resolveProjectIdScope(envVar, effectiveVisibility, projectIdScope);
    validateVisibilityScope(user, effectiveVisibility, effectiveProjectIdScope);
    envVar.setValue(encrypt(value));
    envVar.setSecretName(null);
    envVar.setVisibilityType(effectiveVisibility);
    envVar.setProjectIdScope(effectiveProjectIdScope);
    envVar.setUpdatedOn(DateUtils.localDateTime2Date(DateUtils.getNow()));
    userEnvVarsFacade.update(envVar);
    return envVar;
  }


  /**
   * The returned value is the decrypted literal or the referenced secret's plaintext.
   */
  public UserEnvVarPlaintext get(Users user, String name) throws UserException {
    checkUser(user);
    validateName(name);
    UserEnvVar envVar = userEnvVarsFacade.findById(new UserEnvVarId(user.getUid(), name));
    if (envVar == null) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_NOT_FOUND, Level.FINE,
          "Environment variable was not found",
          "Could not find environment variable " + name +
              " for user " + user.getUsername());
    }
    return toPlaintext(envVar);
  }

  /**
   * The lookup comes first so that an unknown name reports ENV_VAR_NOT_FOUND before the delete is
   * attempted.
   */
  public void delete(Users user, String name) throws UserException {
    checkUser(user);
    validateName(name);
    UserEnvVarId id = new UserEnvVarId(user.getUid(), name);
    UserEnvVar envVar = userEnvVarsFacade.findById(id);
    if (envVar == null) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_NOT_FOUND, Level.FINE,
          "Environment variable was not found",
          "Could not find environment variable " + name +
              " for user " + user.getUsername());
    }
    userEnvVarsFacade.delete(id);
  }

  /**
   * No name validation is done here; every variable of the user goes through one facade call.
   */
  public void deleteAll(Users user) throws UserException {
    checkUser(user);
    userEnvVarsFacade.deleteAllForUser(user);
  }

  private UserEnvVar addOrUpdateInternal(Users user, String name, String value,
    String secretName, VisibilityType visibilityType, Integer projectIdScope) throws UserException, ProjectException {
    checkUser(user);
    validateName(name);
    // When a secret name is given, the value argument is ignored and not validated.
    if (Strings.isNullOrEmpty(secretName)) {
      validateValue(value);
    }
    UserEnvVarId id = new UserEnvVarId(user.getUid(), name);
    UserEnvVar envVar = userEnvVarsFacade.findById(id);

    // A new entity gets the same timestamp for both its added and updated dates.
    Date now = DateUtils.localDateTime2Date(DateUtils.getNow());
    VisibilityType effectiveVisibility = resolveVisibility(existingVisibility(envVar), visibilityType, projectIdScope);
    Integer effectiveProjectIdScope = resolveProjectIdScope(envVar, effectiveVisibility, projectIdScope);
    // The scope and membership check runs before the limit check, so a request for a bad project
    // fails without counting the user's variables.
    validateVisibilityScope(user, effectiveVisibility, effectiveProjectIdScope);
    if (envVar == null) {
      // The limit applies only to new names; updating an existing name never counts against it.
      // With a limit of 50 and 50 variables stored, a 51st name throws ENV_VAR_LIMIT_EXCEEDED.
      int limit = settings.getInt(Settings.HopsworksSettingKeys.MAX_ENV_VARS_PER_USER);
      if (userEnvVarsFacade.countForUser(user) >= limit) {
        throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_LIMIT_EXCEEDED, Level.FINE,
            "Environment variable limit exceeded",
            "User " + user.getUsername() + " exceeded the limit of " + limit + " env vars");
      }
      envVar = Strings.isNullOrEmpty(secretName) ?
          new UserEnvVar(id, encrypt(value), null, effectiveVisibility, effectiveProjectIdScope, now, now) :
          new UserEnvVar(id, null, secretName, effectiveVisibility, effectiveProjectIdScope, now, now);
      userEnvVarsFacade.persist(envVar);
    } else {
      // Exactly one of value and secretName is left set, so resolveValue has a single source to
      // read.
      if (Strings.isNullOrEmpty(secretName)) {
        envVar.setValue(encrypt(value));
        envVar.setSecretName(null);
      } else {
        envVar.setValue(null);
        envVar.setSecretName(secretName);
      }
      envVar.setVisibilityType(effectiveVisibility);
      envVar.setProjectIdScope(effectiveProjectIdScope);
      envVar.setUpdatedOn(now);
      userEnvVarsFacade.update(envVar);
    }
    return envVar;
  }

  public Map<String, String> getEnvVarsForRuntime(Users user) {
    return getEnvVarsForRuntime(user, null);
  }

  /**
   * A null user gives an empty immutable map.
   */
  public Map<String, String> getEnvVarsForRuntime(Users user, Project project) {
    if (user == null) {
      return Map.of();
    }
    Map<String, String> envVars = new LinkedHashMap<>();
    if (project != null) {
      // Project variables are inserted first. A user variable with the same name later replaces
      // the value, but the LinkedHashMap keeps that key at its first position.
      for (UserEnvVar envVar : userEnvVarsFacade.findAllForProject(project)) {
        // Each unresolvable variable is logged and skipped, so one broken variable does not block
        // the rest.
        try {
          envVars.put(envVar.getId().getName(), resolveValue(envVar));
        } catch (UserException e) {
          Logger.getLogger(UserEnvVarsController.class.getName()).log(Level.WARNING,
              "Skipping unresolvable project env var " + envVar.getId().getName() +
                  " for project " + project.getName(), e);
        }
      }
    }
    for (UserEnvVar envVar : userEnvVarsFacade.findAllForUser(user)) {
      try {
        envVars.put(envVar.getId().getName(), resolveValue(envVar));
      } catch (UserException e) {
        Logger.getLogger(UserEnvVarsController.class.getName()).log(Level.WARNING,
            "Skipping unresolvable env var " + envVar.getId().getName() +
                " for user " + user.getUsername(), e);
      }
    }
    return envVars;
  }

  /**
   * The merge order matches getEnvVarsForRuntime. The difference is that secret-backed entries
   * show a placeholder, while literal values are decrypted and shown in full.
   */
  public List<String> getRuntimeEnvVarPreviewLines(Users user, Project project) {
    Map<String, String> envVars = new LinkedHashMap<>();
    if (user == null) {
      return List.of();
    }
    if (project != null) {
      for (UserEnvVar envVar : userEnvVarsFacade.findAllForProject(project)) {
        try {
          envVars.put(envVar.getId().getName(), previewValue(envVar));
        } catch (UserException e) {
          Logger.getLogger(UserEnvVarsController.class.getName()).log(Level.WARNING,
              "Skipping unrenderable project env var " + envVar.getId().getName() +
                  " for project " + project.getName(), e);
        }
      }
    }
    for (UserEnvVar envVar : userEnvVarsFacade.findAllForUser(user)) {
      try {
        envVars.put(envVar.getId().getName(), previewValue(envVar));
      } catch (UserException e) {
        Logger.getLogger(UserEnvVarsController.class.getName()).log(Level.WARNING,
            "Skipping unrenderable env var " + envVar.getId().getName() +
                " for user " + user.getUsername(), e);
      }
    }
    List<String> result = new ArrayList<>(envVars.size());
    // Each line has the form name=value, for example "MODE=debug" or "TOKEN=<from secret tok>".
    envVars.forEach((name, value) -> result.add(name + "=" + value));
    return result;
  }

  private UserEnvVarPlaintext toPlaintext(UserEnvVar envVar) throws UserException {
    VisibilityType visibility = envVar.getVisibilityType() != null ? envVar.getVisibilityType() : VisibilityType.PRIVATE;
    return UserEnvVarPlaintext.newInstance(
      envVar.getId().getName(),
      resolveValue(envVar),
      envVar.getSecretName(),
      visibility,
      envVar.getProjectIdScope(),
      envVar.getAddedOn(),
      envVar.getUpdatedOn());
  }

  /**
   * A secret reference takes precedence over any stored value.
   */
  private String resolveValue(UserEnvVar envVar) throws UserException {
    if (!Strings.isNullOrEmpty(envVar.getSecretName())) {
      try {
        // The owner is found from the uid in the variable's id, not from the caller, so a
        // project-shared variable reads its owner's secret.
        Users owner = userFacade.find(envVar.getId().getUid());
        checkUser(owner);
        SecretPlaintext secret = secretsController.get(owner, envVar.getSecretName());
        return secret.getPlaintext();
      } catch (UserException e) {
        throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_ENCRYPTION_ERROR, Level.SEVERE,
            "Error resolving environment variable",
            "Could not resolve environment variable " + envVar.getId().getName() +
                " for user " + envVar.getId().getUid(), e);
      }
    }
    // A variable with neither a secret reference nor a stored value is reported as
    // ENV_VAR_INVALID_VALUE.
    if (envVar.getValue() == null) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_INVALID_VALUE, Level.FINE,
          "Environment variable value is invalid",
          "Environment variable " + envVar.getId().getName() + " has no value or secret reference");
    }
    try {
      return decrypt(envVar.getValue());
    } catch (IOException | GeneralSecurityException e) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_ENCRYPTION_ERROR, Level.SEVERE,
          "Error decrypting environment variable",
          "Could not decrypt environment variable " + envVar.getId().getName() +
              " for user " + envVar.getId().getUid(), e);
    }
  }

  /**
   * The secret's plaintext is never fetched here. Only literal values go through resolveValue and
   * decryption.
   */
  private String previewValue(UserEnvVar envVar) throws UserException {
    if (!Strings.isNullOrEmpty(envVar.getSecretName())) {
      return "<from secret " + envVar.getSecretName() + ">";
    }
    return resolveValue(envVar);
  }

  private void validateSecretName(String secretName) throws UserException {
    if (Strings.isNullOrEmpty(secretName)) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_INVALID_VALUE, Level.FINE,
          "Environment variable value or secret reference is invalid",
          "Environment variable secret reference must be provided");
    }
  }

  private VisibilityType existingVisibility(UserEnvVar envVar) {
    return envVar != null ? envVar.getVisibilityType() : null;
  }

  /**
   * Precedence is the requested visibility, then PROJECT if a scope is given, then the existing
   * visibility, then PRIVATE. Requesting PRIVATE together with scope 7 yields PRIVATE, and the
   * scope is dropped afterwards.
   */
  private VisibilityType resolveVisibility(VisibilityType existingVisibility, VisibilityType requestedVisibility,
    Integer projectIdScope) {
    if (requestedVisibility != null) {
      return requestedVisibility;
    }
    if (projectIdScope != null) {
      return VisibilityType.PROJECT;
    }
    if (existingVisibility != null) {
      return existingVisibility;
    }
    return VisibilityType.PRIVATE;
  }

  /**
   * A PRIVATE result always has a null scope. Otherwise the requested scope is used, else the
   * existing one, else null, which validateVisibilityScope then rejects.
   */
  private Integer resolveProjectIdScope(UserEnvVar existing, VisibilityType effectiveVisibility,
    Integer requestedProjectIdScope) {
    if (effectiveVisibility == null || effectiveVisibility.equals(VisibilityType.PRIVATE)) {
      return null;
    }
    if (requestedProjectIdScope != null) {
      return requestedProjectIdScope;
    }
    return existing != null ? existing.getProjectIdScope() : null;
  }

  /**
   * A non-private variable needs a non-null scope, a project with that ID and the user's
   * membership in it. These are checked in that order, and each failure throws ProjectException.
   */
  private void validateVisibilityScope(Users user, VisibilityType visibilityType, Integer projectIdScope)
    throws ProjectException {
    if (visibilityType == null || visibilityType.equals(VisibilityType.PRIVATE)) {
      return;
    }
    if (projectIdScope == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE,
        "Project scope for shared environment variable is null");
    }
    
    Project project = projectFacade.find(projectIdScope);
    if(project == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE,
        "Project with ID " + projectIdScope + " does not exist!",
        "User " + user.getUsername() + " requested shared env var but Project with ID " + projectIdScope + " does not exist");
    }

    // Check membership to the project
    if (!projectTeamFacade.isUserMemberOfProject(project, user)){
      throw  new ProjectException(RESTCodes.ProjectErrorCode.TEAM_MEMBER_NOT_FOUND, Level.FINE,
        "User not a member of project with ID " + projectIdScope + ".");
    }
  }

  private void checkUser(Users user) throws UserException {
    if (user == null) {
      throw new UserException(RESTCodes.UserErrorCode.USER_DOES_NOT_EXIST, Level.FINE);
    }
  }

  private void validateName(String name) throws UserException {
    // The maximum length comes from settings and is counted in chars. The pattern allows only
    // ASCII, so this equals the byte count.
    int maxNameLen = settings.getInt(Settings.HopsworksSettingKeys.MAX_ENV_VAR_NAME_LENGTH);
    if (Strings.isNullOrEmpty(name) || name.length() > maxNameLen ||
        !ENV_VAR_NAME_PATTERN.matcher(name).matches()) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_INVALID_NAME, Level.FINE,
          "Invalid environment variable name",
          "Environment variable names must match " + ENV_VAR_NAME_PATTERN.pattern());
    }
    // Reserved names are checked only after the name has passed the pattern and length checks.
    if (ReservedEnvVars.isReserved(name)) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_RESERVED_NAME, Level.FINE,
          "Reserved environment variable name",
          "Environment variable " + name + " is reserved by Hopsworks");
    }
  }

  /**
   * The limit is measured in UTF-8 bytes, not chars, and an empty string passes. With a limit of
   * 4, "éé" is 4 bytes and passes, while "ééé" is 6 bytes and fails.
   */
  private void validateValue(String value) throws UserException {
    int maxValueLen = settings.getInt(Settings.HopsworksSettingKeys.MAX_ENV_VAR_VALUE_LENGTH);
    if (value == null) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_INVALID_VALUE, Level.FINE,
          "Invalid environment variable value",
          "Environment variable value must be non-null");
    }
    int byteLen = value.getBytes(StandardCharsets.UTF_8).length;
    if (byteLen > maxValueLen) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_VALUE_TOO_LARGE, Level.FINE,
          "Invalid environment variable value",
          "Environment variable values must be at most " + maxValueLen +
              " bytes (UTF-8); got " + byteLen);
    }
  }

  /**
   * The value is encrypted with the master encryption password. Salt, IV and ciphertext are merged
   * into one byte array, which is what the entity stores.
   */
  private byte[] encrypt(String value) throws UserException {
    try {
      String password = certificatesMgmService.getMasterEncryptionPassword();
      SymmetricEncryptionDescriptor descriptor = new SymmetricEncryptionDescriptor.Builder()
          .setInput(value.getBytes(StandardCharsets.UTF_8))
          .setPassword(password)
          .build();
      descriptor = symmetricEncryptionService.encrypt(descriptor);
      return symmetricEncryptionService.mergePayloadWithCryptoPrimitives(
          descriptor.getSalt(),
          descriptor.getIv(),
          descriptor.getOutput());
    } catch (IOException | GeneralSecurityException e) {
      throw new UserException(RESTCodes.UserErrorCode.ENV_VAR_ENCRYPTION_ERROR, Level.SEVERE,
          "Error encrypting environment variable", e.getMessage(), e);
    }
  }

  /**
   * The payload is split back into salt, IV and ciphertext at indexes 0, 1 and 2. A
   * RuntimeException from a malformed payload becomes an IOException, which resolveValue reports
   * as ENV_VAR_ENCRYPTION_ERROR.
   */
  private String decrypt(byte[] value) throws IOException, GeneralSecurityException {
    if (value == null) {
      throw new IOException("Encrypted environment variable payload is null");
    }
    String password = certificatesMgmService.getMasterEncryptionPassword();
    try {
      byte[][] split = symmetricEncryptionService.splitPayloadFromCryptoPrimitives(value);
      SymmetricEncryptionDescriptor descriptor = new SymmetricEncryptionDescriptor.Builder()
          .setPassword(password)
          .setSalt(split[0])
          .setIV(split[1])
          .setInput(split[2])
          .build();
      descriptor = symmetricEncryptionService.decrypt(descriptor);
      return new String(descriptor.getOutput(), StandardCharsets.UTF_8);
    } catch (RuntimeException e) {
      throw new IOException("Encrypted environment variable payload is invalid", e);
    }
  }
}
