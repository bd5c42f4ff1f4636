package io.hops.hopsworks.common.git;

import io.hops.hopsworks.api.auth.UserUtilities;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.GitOpException;
import io.hops.hopsworks.jwt.JWTController;
import io.hops.hopsworks.jwt.SignatureAlgorithm;
import io.hops.hopsworks.jwt.exception.JWTException;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The token a git command container calls the platform with, valid for the git token lifetime.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class GitJWTManager {

  /**
   * The file name a token is written under inside a token folder; getTokenFullPath joins the two,
   * so "/tmp/t" gives "/tmp/t/token.jwt".
   */
  private static final String TOKEN_FILE_NAME = "token.jwt";

  @EJB
  private JWTController jwtController;
  @EJB
  private UserUtilities userUtilities;
  @EJB
  private Settings settings;

  /**
   * A token for the user with the audience "git", valid from now for settings.getGitJwtExpMs() and
   * not renewable. The class is NEVER, so the container rejects a call made inside a transaction.
   */
  public String createGitContainerJWT(Users user) throws GitOpException {
    Date now = new Date();
    Map<String, Object> claims = new HashMap<>(3);
    claims.put("renewable", false);
    claims.put("expLeeway", settings.getInt(Settings.HopsworksSettingKeys.JWT_EXP_LEEWAY_SEC));
    claims.put("roles", userUtilities.getUserRoles(user).toArray(new String[0]));
    try {
      // An algorithm name in the settings that SignatureAlgorithm does not define throws
      // IllegalArgumentException from valueOf, which this catch does not turn into a
      // GitOpException.
      return jwtController.createToken(settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNING_KEY_NAME),
        false, settings.getString(Settings.HopsworksSettingKeys.JWT_ISSUER_KEY), new String[]{"git"},
        new Date(now.getTime() + settings.getGitJwtExpMs()), now, user.getUsername(), claims,
        SignatureAlgorithm.valueOf(settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNATURE_ALGORITHM)));
    } catch (NoSuchAlgorithmException | JWTException e) {
      throw new GitOpException(RESTCodes.GitOpErrorCode.GIT_OPERATION_ERROR, Level.SEVERE,
        "Could not create the git token of " + user.getUsername());
    }
  }

  public Path getTokenFullPath(String tokenPath) {
    return Paths.get(tokenPath, TOKEN_FILE_NAME);
  }
}
