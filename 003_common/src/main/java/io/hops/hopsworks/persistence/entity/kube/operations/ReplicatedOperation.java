package io.hops.hopsworks.persistence.entity.kube.operations;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A Kubernetes operation done in the primary region, recorded so the secondary region replays it:
 * the verb on a resource of a kind in a namespace, the resource as JSON.
 */
@Entity
@Table(name = "replicated_kube_operation")
@Getter
@Setter
public class ReplicatedOperation implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum Kind { Namespace, ConfigMap, Secret, Role, RoleBinding, ServiceAccount }

  public enum Verb { Create, Delete, CreateOrReplace, Patch }

  /** A High operation that fails stops the replay until it succeeds; a Low one is marked Failed. */
  public enum Criticality { High, Low }

  public enum Status { New, Failed }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;
  @Column(name = "created_at", nullable = false)
  private LocalDateTime createdAt;
  /**
   * Nullable, since cluster-scoped kinds such as Namespace live in no namespace.
   */
  @Column(name = "namespace")
  private String namespace;
  /**
   * These enums are stored by name, so renaming a constant leaves existing rows unreadable. Column
   * lengths cap names at 32 or 16 characters.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "kind", nullable = false, length = 32)
  private Kind kind;
  @Enumerated(EnumType.STRING)
  @Column(name = "verb", nullable = false, length = 32)
  private Verb verb;
  @Enumerated(EnumType.STRING)
  @Column(name = "criticality", nullable = false, length = 16)
  private Criticality criticality;
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 16)
  private Status status = Status.New;
  @Lob
  @Column(name = "resource", nullable = false, columnDefinition = "LONGTEXT")
  private String resource;
}
