/*
 * Supports one-time migrations of git provider secrets. It finds secrets saved before a cutoff
 * under GitHub, GitLab or Bitbucket token and username names, and tracks finished migrations in
 * the one_time_migrations table. rewriteSecret records a migration name and updates the secret in
 * one transaction, so a name recorded once blocks later rewrites under that name.
 */
package io.hops.hopsworks.common.dao.migration;

import io.hops.hopsworks.persistence.entity.migration.OneTimeMigration;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.SecretId;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.Date;
import java.util.List;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class OneTimeMigrationFacade {
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager entityManager;

  /**
   * In these LIKE patterns ! is the escape character, so !_ is a literal underscore and % any
   * suffix; this one matches names starting with github_token_.
   */
  private static final String GITHUB_TOKEN = "github!_token!_%";
  private static final String GITHUB_USERNAME = "github!_username!_%";
  private static final String GITLAB_TOKEN = "gitlab!_token!_%";
  private static final String GITLAB_USERNAME = "gitlab!_username!_%";
  private static final String BITBUCKET_TOKEN = "bitbucket!_token!_%";
  private static final String BITBUCKET_USERNAME = "bitbucket!_username!_%";

  public List<Secret> findGitProviderSecretsAddedBefore(Date cutoff) {
    return entityManager
      .createQuery(
        "SELECT s FROM Secret s WHERE s.addedOn < :cutoff AND " +
          "(s.id.name LIKE :githubToken ESCAPE '!' OR s.id.name LIKE :githubUsername ESCAPE '!' OR " +
          "s.id.name LIKE :gitlabToken ESCAPE '!' OR s.id.name LIKE :gitlabUsername ESCAPE '!' OR " +
          "s.id.name LIKE :bitbucketToken ESCAPE '!' OR s.id.name LIKE :bitbucketUsername ESCAPE '!')",
        Secret.class)
      .setParameter("cutoff", cutoff)
      .setParameter("githubToken", GITHUB_TOKEN)
      .setParameter("githubUsername", GITHUB_USERNAME)
      .setParameter("gitlabToken", GITLAB_TOKEN)
      .setParameter("gitlabUsername", GITLAB_USERNAME)
      .setParameter("bitbucketToken", BITBUCKET_TOKEN)
      .setParameter("bitbucketUsername", BITBUCKET_USERNAME)
      .getResultList();
  }

  /**
   * Returns null when no migration with this name was recorded.
   */
  public Date recordedOn(String name) {
    OneTimeMigration migration = find(name);
    return migration == null ? null : migration.getRecordedOn();
  }

  public boolean rewriteSecret(String name, SecretId id, byte[] value) {
    // INSERT IGNORE turns a rejected insert into a no-op instead of an error, and executeUpdate
    // then reports 0 rows.
    int recorded = entityManager.
      createNativeQuery("INSERT IGNORE INTO hopsworks.one_time_migrations (name) VALUES (?)")
      .setParameter(1, name)
      .executeUpdate();
    if (recorded == 0) {
      //Migration was already recorded.
      return false;
    }
    Secret secret = entityManager.find(Secret.class, id);
    // Returns false if the secret is gone; the name inserted above stays part of the transaction.
    if (secret == null) {
      return false;
    }
    secret.setSecret(value);
    entityManager.merge(secret);
    return true;
  }

  /**
   * Same insert as in rewriteSecret without touching any secret; calling it again with the same
   * name does not fail.
   */
  public void record(String name) {
    entityManager.
      createNativeQuery("INSERT IGNORE INTO hopsworks.one_time_migrations (name) VALUES (?)")
      .setParameter(1, name)
      .executeUpdate();
  }
  
  /**
   * Uses a named query declared on the entity; no match yields null.
   */
  private OneTimeMigration find(String name) {
    try {
      return entityManager.createNamedQuery("OneTimeMigration.findByName", OneTimeMigration.class)
        .setParameter("name", name)
        .getSingleResult();
    } catch (NoResultException ex) {
      return null;
    }
  }
}
