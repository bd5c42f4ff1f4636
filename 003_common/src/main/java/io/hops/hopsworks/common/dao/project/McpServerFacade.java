/*
 * Looks up a project's MCP server rows on top of the generic facade base, using named queries
 * defined on the entity: all servers, only the enabled ones, or one by name.
 */
package io.hops.hopsworks.common.dao.project;

import io.hops.hopsworks.persistence.entity.project.McpServer;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class McpServerFacade extends AbstractFacade<McpServer> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public McpServerFacade() {
    super(McpServer.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The project's MCP servers, by name.
   */
  public List<McpServer> findByProject(Project project) {
    return em.createNamedQuery("McpServer.findByProject", McpServer.class)
      .setParameter("project", project)
      .getResultList();
  }

  /**
   * The project's enabled MCP servers, by name.
   */
  public List<McpServer> findEnabledByProject(Project project) {
    return em.createNamedQuery("McpServer.findEnabledByProject", McpServer.class)
      .setParameter("project", project)
      .getResultList();
  }

  /**
   * A null project or name returns empty without querying. Otherwise the first row of the result
   * stream is taken, so a duplicate name raises no error, as getSingleResult would.
   */
  public Optional<McpServer> findByProjectAndName(Project project, String name) {
    if (project == null || name == null) {
      return Optional.empty();
    }
    return em.createNamedQuery("McpServer.findByProjectAndName", McpServer.class)
      .setParameter("project", project)
      .setParameter("name", name)
      .getResultStream()
      .findFirst();
  }
}
