package io.hops.hopsworks.common.dao.user.security.secrets;

import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.SecretId;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

@Stateless
public class SecretsFacade extends AbstractFacade<Secret> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public SecretsFacade() {
    super(Secret.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The secret of that owner and name, or null.
   */
  public Secret findById(SecretId id) {
    // A null id gives null without a lookup.
    return id == null ? null : find(id);
  }

  /**
   * Deletes the secret of that owner and name; nothing happens when there is none.
   */
  public void deleteSecret(SecretId id) {
    // Deleting a secret that is already gone does nothing, so repeating the call is harmless.
    Secret secret = findById(id);
    if (secret != null) {
      remove(secret);
    }
  }
}
