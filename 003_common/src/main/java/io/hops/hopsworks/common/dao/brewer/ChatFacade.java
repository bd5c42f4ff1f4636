package io.hops.hopsworks.common.dao.brewer;

import io.hops.hopsworks.persistence.entity.brewer.Chat;
import io.hops.hopsworks.persistence.entity.brewer.SelectedAgent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;
import java.util.Set;

@Stateless
public class ChatFacade extends AbstractFacade<Chat> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ChatFacade() {
    super(Chat.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Stores the chat and flushes, so a new chat has its generated id on return.
   */
  public Chat merge(Chat chat) {
    Chat merged = em.merge(chat);
    em.flush();
    return merged;
  }

  public Chat updateChat(Chat chat) {
    // Unlike merge, this does not flush, so the change is written when the transaction commits.
    return em.merge(chat);
  }

  public void delete(Chat chat) {
    // remove needs a managed instance, so a detached chat is merged first.
    em.remove(em.contains(chat) ? chat : em.merge(chat));
  }

  public Optional<Chat> findByIdAndUserInProject(Project project, Users user, Integer id) {
    List<Chat> chats = em.createNamedQuery("Chat.findByIdAndUserInProject", Chat.class)
      .setParameter("id", id).setParameter("project", project).setParameter("user", user).getResultList();
    // If more than one chat matches, only the first is returned.
    return chats.isEmpty() ? Optional.empty() : Optional.of(chats.get(0));
  }

  /**
   * One page of the member's chats in the project, in the given order, and the count of all of them.
   */
  public CollectionInfo<Chat> findAllForUserInProject(Project project, Users user, Set<? extends SortBy> sorts,
    Integer limit, Integer offset) {
    // Only sorts apply, never filters, and the project and user condition is always added.
    TypedQuery<Chat> query = em.createQuery(buildQuery("SELECT c FROM Chat c", null, sorts,
      "c.project = :project AND c.user = :user"), Chat.class)
      .setParameter("project", project).setParameter("user", user);
    setOffsetAndLim(offset, limit, query);
    // The count ignores offset and limit, so it is the total over all pages.
    Long count = em.createNamedQuery("Chat.countForUserInProject", Long.class)
      .setParameter("project", project).setParameter("user", user).getSingleResult();
    return new CollectionInfo<>(count, query.getResultList());
  }

  /**
   * Chats of a selection that goes away fall back to their member's default selection.
   */
  public void clearSelectedAgent(SelectedAgent selectedAgent) {
    // A bulk update bypasses the persistence context, so chats already loaded in it keep their old
    // selection.
    em.createNamedQuery("Chat.clearSelectedAgent").setParameter("selectedAgent", selectedAgent).executeUpdate();
  }
}
