package io.hops.hopsworks.common.dao.terminal;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.terminal.TerminalType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

@Stateless
public class TerminalSessionFacade extends AbstractFacade<TerminalSession> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public TerminalSessionFacade() {
    super(TerminalSession.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The session of that id, if there is one; a null id gives none.
   */
  public Optional<TerminalSession> findById(Integer id) {
    // A null id answers empty without a lookup, and a missing row also gives empty.
    return id == null ? Optional.empty() : Optional.ofNullable(find(id));
  }

  /**
   * The terminal session of the user in the project, if there is one.
   */
  public Optional<TerminalSession> findByProjectUser(Project project, Users user) {
    if (project == null || user == null) {
      return Optional.empty();
    }
    // At most one row is fetched. No session gives empty rather than an exception, and several
    // sessions give the first in query order.
    return em.createNamedQuery("TerminalSession.findByProjectUser", TerminalSession.class)
      .setParameter("project", project)
      .setParameter("user", user)
      .setMaxResults(1)
      .getResultStream()
      .findFirst();
  }

  public List<TerminalSession> findByProject(Project project) {
    return em.createNamedQuery("TerminalSession.findByProject", TerminalSession.class)
      .setParameter("project", project)
      .getResultList();
  }

  /**
   * The sessions whose expiry has passed.
   */
  public List<TerminalSession> findExpired() {
    return em.createNamedQuery("TerminalSession.findExpiredBefore", TerminalSession.class)
      .setParameter("now", new Date())
      .getResultList();
  }

  /**
   * The sessions that have not expired yet.
   */
  public List<TerminalSession> findActive() {
    return em.createNamedQuery("TerminalSession.findActiveAt", TerminalSession.class)
      .setParameter("now", new Date())
      .getResultList();
  }

  /**
   * Stores a new session, created now, and returns it with its id.
   *
   * @param resourceConfig the cores, memory (MB) and GPUs the terminal was started with; null when
   *   it runs with the defaults, which are then not recorded
   * @param terminalType null stands for PYTHON
   */
  public TerminalSession save(Project project, Users user, String secret, String host, int port, String token,
    String cid, Date expires, DockerResourcesConfiguration resourceConfig, TerminalType terminalType) {
    // The creation time is taken here, not from the caller. The three resource columns are null
    // together when no configuration is given.
    TerminalSession session = new TerminalSession(project, user, secret, host, port, token, cid, new Date(),
      expires,
      resourceConfig == null ? null : toBigDecimal(resourceConfig.getCores()),
      resourceConfig == null ? null : resourceConfig.getMemory(),
      resourceConfig == null ? null : resourceConfig.getGpus(),
      terminalType);
    em.persist(session);
    // Flushing inserts the row now, so the returned session carries its generated id and a failed
    // insert throws here rather than at commit.
    em.flush();
    return session;
  }

  /**
   * Goes through the decimal text so the value keeps its written digits: a double 0.1 becomes 0.1,
   * where new BigDecimal(0.1) gives 0.1000000000000000055511151231257827. Null stays null.
   */
  private static BigDecimal toBigDecimal(Object number) {
    return number == null ? null : new BigDecimal(number.toString());
  }
}
