package io.hops.hopsworks.common.security.secrets;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.security.secrets.SecretPlaintext;
import io.hops.hopsworks.common.dao.user.security.secrets.SecretsFacade;
import io.hops.hopsworks.common.security.CertificatesMgmService;
import io.hops.hopsworks.common.security.SymmetricEncryptionDescriptor;
import io.hops.hopsworks.common.security.SymmetricEncryptionService;
import io.hops.hopsworks.common.security.utils.SecurityUtils;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.SecretId;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.Level;

/**
 * The users' secrets: values such as passwords and API keys, stored in the database encrypted with
 * the master encryption password (see {@link SymmetricEncryptionService} for the scheme). A secret
 * belongs to one user and is named uniquely per user. A PRIVATE secret is readable by its owner
 * only; a PROJECT secret also by the members of the project it is scoped to.
 */
@Stateless
public class SecretsController {

  /** The longest secret name, the length of its column. */
  private static final int MAX_NAME_LENGTH = 200;

  @EJB
  private SecretsFacade secretsFacade;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private CertificatesMgmService certificatesMgmService;
  @EJB
  private SymmetricEncryptionService symmetricEncryptionService;
  @EJB
  private SecurityUtils securityUtils;

  /**
   * Stores the secret under the user and name, replacing the value, visibility and scope of a
   * secret already stored there. A PRIVATE secret keeps no project scope; a PROJECT secret needs
   * one. A null visibility is PRIVATE.
   */
  public Secret addOrUpdate(Users user, String secretName, String secret, VisibilityType visibilityType,
    Integer projectIdScope) throws UserException {
    checkUser(user);
    checkName(secretName);
    checkValue(secretName, secret);
    VisibilityType visibility = visibilityType == null ? VisibilityType.PRIVATE : visibilityType;
    // A scope given with PRIVATE visibility is dropped, not rejected.
    Integer scope = visibility == VisibilityType.PRIVATE ? null : projectIdScope;
    // Checked before encrypting, so an invalid request never reads the master password.
    if (visibility == VisibilityType.PROJECT && scope == null) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_INVALID, Level.FINE,
        "A secret shared with a project needs the project", "Secret " + secretName + " of user "
        + user.getUsername() + " has PROJECT visibility but no project scope");
    }
    byte[] encrypted = encrypt(secretName, secret);
    SecretId id = new SecretId(user.getUid(), secretName);
    // Find-then-save is not atomic. Two concurrent first stores of the same name race on the
    // primary key.
    Secret stored = secretsFacade.findById(id);
    if (stored == null) {
      stored = new Secret(id, encrypted, new Date(), visibility, scope);
      secretsFacade.save(stored);
      return stored;
    }
    stored.setSecret(encrypted);
    // The date tells when the current value was stored.
    stored.setAddedOn(new Date());
    stored.setVisibilityType(visibility);
    // Changing a PROJECT secret to PRIVATE clears its scope, so project members lose access at
    // once.
    stored.setProjectIdScope(scope);
    return secretsFacade.update(stored);
  }

  /**
   * Creates a new secret of the user shared with the project, of which the user must be a member.
   *
   * @throws UserException SECRET_EXISTS when the user already has a secret of that name
   * @throws ProjectException when the project does not exist or the user is not in it
   */
  public Secret createSecretForProject(Users user, String secretName, String secret, Integer projectId)
    throws UserException, ProjectException {
    checkUser(user);
    checkName(secretName);
    checkValue(secretName, secret);
    Project project = findProject(projectId);
    // Membership is checked before the name, so a non-member learns nothing about which secret
    // names the user holds.
    if (!projectTeamFacade.isUserMemberOfProject(project, user)) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.TEAM_MEMBER_NOT_FOUND, Level.FINE,
        "Only a member of the project can share a secret with it",
        "User " + user.getUsername() + " is not a member of project " + project.getName());
    }
    SecretId id = new SecretId(user.getUid(), secretName);
    // Unlike addOrUpdate, this never replaces an existing secret.
    if (secretsFacade.findById(id) != null) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_EXISTS, Level.FINE,
        "Secret " + secretName + " already exists", "User " + user.getUsername() + " already has secret "
        + secretName);
    }
    Secret stored = new Secret(id, encrypt(secretName, secret), new Date(), VisibilityType.PROJECT,
      project.getId());
    secretsFacade.save(stored);
    return stored;
  }

  /**
   * The decrypted value of the user's own secret of that name.
   *
   * @throws UserException SECRET_NOT_FOUND when the user has no such secret
   */
  public SecretPlaintext get(Users user, String secretName) throws UserException {
    Secret secret = find(user, secretName);
    return SecretPlaintext.newInstance(secretName, decrypt(secret));
  }

  /**
   * The value of the user's secret of that name; when there is none, a random one of that length
   * is generated and stored as a PRIVATE secret first.
   */
  public String getOrCreateUserSecret(Users user, String secretName, int length) throws UserException {
    checkUser(user);
    checkName(secretName);
    // Finds the secret by owner and name only, so an existing secret of any visibility is returned
    // as is.
    Secret secret = secretsFacade.findById(new SecretId(user.getUid(), secretName));
    if (secret != null) {
      return decrypt(secret);
    }
    String value = securityUtils.generateSecureRandomString(length);
    // addOrUpdate rejects an empty value, so a generated value of length zero fails here with
    // SECRET_INVALID.
    addOrUpdate(user, secretName, value, VisibilityType.PRIVATE, null);
    return value;
  }

  /**
   * Deletes the user's secret of that name; nothing happens when there is none.
   */
  public void delete(Users user, String secretName) throws UserException {
    checkUser(user);
    checkName(secretName);
    secretsFacade.deleteSecret(new SecretId(user.getUid(), secretName));
  }

  /**
   * @throws UserException SECRET_NOT_FOUND when the user has no secret of that name
   */
  public void validateSecretExists(Users user, String secretName) throws UserException {
    find(user, secretName);
  }

  /**
   * Whether the user may use the secret: its owner always may, the members of the project a
   * PROJECT secret is scoped to may too.
   *
   * @throws UserException SECRET_ACCESS_DENIED when the user may not
   * @throws ProjectException when the project the secret is scoped to no longer exists
   */
  public void checkCanAccessSecret(Secret secret, Users user) throws UserException, ProjectException {
    checkUser(user);
    if (secret == null) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_NOT_FOUND, Level.FINE);
    }
    // Compared with equals, because the ids are Integer objects and == would compare references.
    if (user.getUid() != null && user.getUid().equals(secret.getId().getUid())) {
      return;
    }
    // A PROJECT secret without a scope falls through to denial, as does any PRIVATE secret of
    // another user.
    if (secret.getVisibilityType() == VisibilityType.PROJECT && secret.getProjectIdScope() != null) {
      // When the scoped project is gone, this throws PROJECT_NOT_FOUND rather than
      // SECRET_ACCESS_DENIED.
      Project project = findProject(secret.getProjectIdScope());
      if (projectTeamFacade.isUserMemberOfProject(project, user)) {
        return;
      }
    }
    throw new UserException(RESTCodes.UserErrorCode.SECRET_ACCESS_DENIED, Level.FINE,
      "You may not access secret " + secret.getId().getName(),
      "User " + user.getUsername() + " may not access secret " + secret.getId().getName() + " of user "
      + secret.getId().getUid());
  }

  /**
   * The encrypted form of the value, as stored in {@link Secret#getSecret()}: salt, IV and
   * ciphertext in one array.
   */
  public byte[] encryptSecret(String secret) throws IOException, GeneralSecurityException {
    if (secret == null) {
      throw new GeneralSecurityException("No value to encrypt");
    }
    SymmetricEncryptionDescriptor descriptor = symmetricEncryptionService.encrypt(
      new SymmetricEncryptionDescriptor.Builder()
        .setInput(secret.getBytes(StandardCharsets.UTF_8))
        .setPassword(certificatesMgmService.getMasterEncryptionPassword())
        .build());
    // The stored column holds salt, IV and ciphertext together, so one value is enough to decrypt.
    return symmetricEncryptionService.mergePayloadWithCryptoPrimitives(descriptor.getSalt(), descriptor.getIv(),
      descriptor.getOutput());
  }

  /**
   * The decrypted value of the secret.
   */
  public String decryptSecret(Secret secret) throws IOException, GeneralSecurityException {
    if (secret == null || secret.getSecret() == null) {
      throw new GeneralSecurityException("No secret value to decrypt");
    }
    byte[][] split;
    try {
      split = symmetricEncryptionService.splitPayloadFromCryptoPrimitives(secret.getSecret());
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("The stored value of secret " + secret.getId().getName()
        + " is malformed", e);
    }
    SymmetricEncryptionDescriptor descriptor = symmetricEncryptionService.decrypt(
      new SymmetricEncryptionDescriptor.Builder()
        .setPassword(certificatesMgmService.getMasterEncryptionPassword())
        .setSalt(split[0])
        .setIV(split[1])
        .setInput(split[2])
        .build());
    // The plaintext was encoded as UTF-8 by encryptSecret, so it decodes back to the same string.
    return new String(descriptor.getOutput(), StandardCharsets.UTF_8);
  }

  private Secret find(Users user, String secretName) throws UserException {
    checkUser(user);
    checkName(secretName);
    Secret secret = secretsFacade.findById(new SecretId(user.getUid(), secretName));
    if (secret == null) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_NOT_FOUND, Level.FINE,
        "Secret " + secretName + " not found", "User " + user.getUsername() + " has no secret " + secretName);
    }
    return secret;
  }

  private Project findProject(Integer projectId) throws ProjectException {
    Project project = projectId == null ? null : projectFacade.find(projectId);
    if (project == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE,
        "Project not found", "No project with id " + projectId);
    }
    return project;
  }

  private byte[] encrypt(String secretName, String secret) throws UserException {
    try {
      return encryptSecret(secret);
    } catch (IOException | GeneralSecurityException e) {
      // Also covers an IOException from reading or creating the master password file.
      throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
        "Error encrypting secret", "Could not encrypt secret " + secretName, e);
    }
  }

  private String decrypt(Secret secret) throws UserException {
    try {
      return decryptSecret(secret);
    } catch (IOException | GeneralSecurityException e) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
        "Error decrypting secret", "Could not decrypt secret " + secret.getId().getName() + " of user "
        + secret.getId().getUid(), e);
    }
  }

  private static void checkUser(Users user) throws UserException {
    if (user == null) {
      throw new UserException(RESTCodes.UserErrorCode.USER_DOES_NOT_EXIST, Level.FINE);
    }
  }

  private static void checkName(String secretName) throws UserException {
    // isBlank rejects names of whitespace only. The limit counts UTF-16 chars, not bytes.
    if (secretName == null || secretName.isBlank() || secretName.length() > MAX_NAME_LENGTH) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_INVALID, Level.FINE,
        "A secret name must be 1 to " + MAX_NAME_LENGTH + " characters long", "Invalid secret name " + secretName);
    }
  }

  private static void checkValue(String secretName, String secret) throws UserException {
    // Unlike a name, a value of only whitespace is accepted and stored as it is.
    if (secret == null || secret.isEmpty()) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_INVALID, Level.FINE,
        "The secret's value is empty", "Secret " + secretName + " has no value");
    }
  }
}
