/*
 * Maps one row of brewer_chat, tying a chat to the project and user that own it and, optionally,
 * to a SelectedAgent. The named queries find a chat only when its id, project and user all match,
 * count a user's chats in a project, and clear in bulk every chat's reference to a given selection
 * so that no chat points at it afterwards. The serving field is not stored; it is filled in on the
 * loaded object.
 */
package io.hops.hopsworks.persistence.entity.brewer;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;

/**
 * A member's brewer chat in a project. Created and modified are epoch milliseconds; the messages
 * are kept in the project's brewer OpenSearch index, not here.
 */
@Entity
@Table(name = "brewer_chat")
@NamedQueries({
  // Project and user are part of the filter, so an id that belongs to another user's or project's
  // chat returns no row instead of that chat. The clearSelectedAgent update is a bulk JPQL update:
  // it bypasses the persistence context, so Chat objects already loaded keep the old selectedAgent
  // until they are refreshed.
  @NamedQuery(name = "Chat.findByIdAndUserInProject",
    query = "SELECT c FROM Chat c WHERE c.id = :id AND c.project = :project AND c.user = :user"),
  @NamedQuery(name = "Chat.countForUserInProject",
    query = "SELECT COUNT(c.id) FROM Chat c WHERE c.project = :project AND c.user = :user"),
  @NamedQuery(name = "Chat.clearSelectedAgent",
    query = "UPDATE Chat c SET c.selectedAgent = NULL WHERE c.selectedAgent = :selectedAgent")})
public class Chat implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "user_id", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  // Nullable: a chat may have no selection, and clearSelectedAgent sets it back to null.
  @JoinColumn(name = "selected_agent_id", referencedColumnName = "id")
  @ManyToOne
  private SelectedAgent selectedAgent;
  @Column(name = "title", length = 255)
  private String title;
  // Set from the JVM clock when the object is constructed; for a loaded row the stored value
  // replaces it.
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  private long created = System.currentTimeMillis();
  // Field initializers run in textual order, so modified starts equal to created, e.g. both
  // 1700000000000 for a new chat.
  @Basic(optional = false)
  @Column(name = "modified", nullable = false)
  private long modified = created;
  /** The brewer serving that answers the chat, set when the chat is read. */
  @Transient
  private Serving serving;

  // Required by JPA; id stays null until the IDENTITY column assigns it on insert.
  public Chat() {
  }

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public Users getUser() {
    return user;
  }

  public void setUser(Users user) {
    this.user = user;
  }

  public SelectedAgent getSelectedAgent() {
    return selectedAgent;
  }

  public void setSelectedAgent(SelectedAgent selectedAgent) {
    this.selectedAgent = selectedAgent;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public long getCreated() {
    return created;
  }

  public long getModified() {
    return modified;
  }

  // Nothing in the entity advances modified on its own, so callers that change the chat must set
  // it.
  public void setModified(long modified) {
    this.modified = modified;
  }

  public Serving getServing() {
    return serving;
  }

  public void setServing(Serving serving) {
    this.serving = serving;
  }
}
