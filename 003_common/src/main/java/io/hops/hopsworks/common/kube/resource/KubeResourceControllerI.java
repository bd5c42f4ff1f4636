/*
 * Each tier of priority classes and labels has a getter and, apart from the cluster tier, a
 * setter. The setters of the allowed project and default sets declare KubeException, while the
 * base setters do not. Cluster, namespace and queue views are read per project, and only the queue
 * reads declare KubeException.
 */
package io.hops.hopsworks.common.kube.resource;

import io.hops.hopsworks.common.kube.KubeClusterInfo;
import io.hops.hopsworks.common.kube.KubeNamespaceInfo;
import io.hops.hopsworks.common.kube.projectresource.KubeProjectLabels;
import io.hops.hopsworks.common.kube.projectresource.KubeProjectPriorityClasses;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueProjectQueuesBase;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueQueueUtilization;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeLabel;
import io.hops.hopsworks.persistence.entity.kube.dto.KubePriorityClass;
import io.hops.hopsworks.persistence.entity.project.Project;

import java.util.List;

/**
 * The Kubernetes resources workloads may use: the priority classes and node labels of the cluster,
 * those the administrators allow, per project or as project default, and the project's Kueue queues.
 */
public interface KubeResourceControllerI {

  /**
   * Read only: the cluster tier has no setter.
   */
  List<KubePriorityClass> getClusterPriorityClasses();

  void setHopsworksPriorityClasses(List<KubePriorityClass> priorityClasses);

  List<KubePriorityClass> getHopsworksPriorityClasses();

  /**
   * Takes both the allowed list and the base in one object.
   */
  void setDefaultProjectPriorityClasses(KubeProjectPriorityClasses priorityClasses) throws KubeException;

  KubeProjectPriorityClasses getDefaultProjectPriorityClasses();

  void setProjectPriorityClasses(Project project, KubeProjectPriorityClasses priorityClasses) throws KubeException;

  KubeProjectPriorityClasses getProjectPriorityClasses(Project project);

  /**
   * Sets one base priority class for a project, whereas labels take a list of base labels.
   */
  void setProjectBasePriorityClasses(Project project, KubePriorityClass priorityClass);

  void setProjectBaseLabels(Project project, List<KubeLabel> labels);

  List<KubeLabel> getClusterLabels();

  void setHopsworksLabels(List<KubeLabel> labels);

  List<KubeLabel> getHopsworksLabels();

  void setDefaultProjectLabels(KubeProjectLabels labels) throws KubeException;

  KubeProjectLabels getDefaultProjectLabels();

  void setProjectLabels(Project project, KubeProjectLabels labels) throws KubeException;

  KubeProjectLabels getProjectLabels(Project project);

  /**
   * Cluster and namespace info come back without a checked exception, unlike the Kueue queue reads
   * below.
   */
  KubeClusterInfo getClusterInfo(Project project);

  KubeNamespaceInfo getNamespaceInfo(Project project);

  KueueProjectQueuesBase getProjectQueues(Project project) throws KubeException;

  List<KueueQueueUtilization> getProjectQueuesUtilization(Project project) throws KubeException;
}
