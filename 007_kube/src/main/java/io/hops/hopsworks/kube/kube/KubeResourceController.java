/*
 * Keeps the Kubernetes priority classes and node labels that Hopsworks offers, the subsets each
 * project may use, and reports cluster and namespace resource figures. Cluster-wide lists are
 * synced by diffing the stored rows against a requested list, while project and project-default
 * lists are merged row by row; a null project stands for the defaults, and a project with no rows
 * of its own reads the defaults. Cluster info joins pods, schedulable nodes and node metrics by
 * node name and sums each node into cluster totals. Namespace info turns each ResourceQuota into
 * an item, and queue calls go to the Kueue controller.
 */
package io.hops.hopsworks.kube.kube;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceQuota;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.ScopeSelector;
import io.fabric8.kubernetes.api.model.ScopedResourceSelectorRequirement;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.NodeMetrics;
import io.hops.hopsworks.common.kube.KubeClusterInfo;
import io.hops.hopsworks.common.kube.KubeClusterInfoItem;
import io.hops.hopsworks.common.kube.KubeNamespaceInfo;
import io.hops.hopsworks.common.kube.KubeNamespaceInfoItem;
import io.hops.hopsworks.common.kube.KubeNodeInfoItem;
import io.hops.hopsworks.common.kube.KubeResourceInfo;
import io.hops.hopsworks.common.kube.projectresource.KubeProjectLabelFacade;
import io.hops.hopsworks.common.kube.projectresource.KubeProjectLabels;
import io.hops.hopsworks.common.kube.projectresource.KubeProjectPriorityClassFacade;
import io.hops.hopsworks.common.kube.projectresource.KubeProjectPriorityClasses;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueProjectQueuesBase;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueQueueUtilization;
import io.hops.hopsworks.common.kube.resource.KubeLabelFacade;
import io.hops.hopsworks.common.kube.resource.KubePriorityClassFacade;
import io.hops.hopsworks.common.kube.resource.KubeResourceControllerI;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.kube.kube.kueue.KueueResourceController;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeLabel;
import io.hops.hopsworks.persistence.entity.kube.dto.KubePriorityClass;
import io.hops.hopsworks.persistence.entity.kube.projectresource.KubeProjectLabelDAO;
import io.hops.hopsworks.persistence.entity.kube.projectresource.KubeProjectPriorityClassDAO;
import io.hops.hopsworks.persistence.entity.kube.resource.KubeLabelDAO;
import io.hops.hopsworks.persistence.entity.kube.resource.KubePriorityClassDAO;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.javatuples.Pair;

/**
 * Under TransactionAttributeType.NEVER the container rejects a call made inside an active
 * transaction, and no transaction spans the steps of a method here, so each facade call stands on
 * its own.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeResourceController implements KubeResourceControllerI {
    private final static Logger LOGGER = Logger.getLogger(KubeResourceController.class.getName());
    @EJB
    private KubeClientService client;
    @EJB
    private KubePriorityClassFacade priorityClassFacade;
    @EJB
    private KubeLabelFacade labelFacade;
    @EJB
    private KubeProjectPriorityClassFacade projectPriorityClassFacade;
    @EJB
    private KubeProjectLabelFacade projectLabelFacade;
    /**
     * Every queue query is handed to this controller unchanged.
     */
    @EJB
    private KueueResourceController kueueResourceController;

    public KubeResourceController() {
    }

    /**
     * Only the client and the two project facades are set here; the other injected fields stay
     * null, so an instance built this way supports only methods that use those three.
     */
    @VisibleForTesting
    public KubeResourceController(KubeClientService client,
                                  KubeProjectLabelFacade kubeProjectLabelFacade,
                                  KubeProjectPriorityClassFacade kubeProjectPriorityClassFacade) {
        this.client = client;
        this.projectLabelFacade = kubeProjectLabelFacade;
        this.projectPriorityClassFacade = kubeProjectPriorityClassFacade;
    }

    /**
     * Reads the priority classes that exist in the cluster and keeps only their names, unlike
     * getHopsworksPriorityClasses, which reads the stored set.
     */
    @Override
    public List<KubePriorityClass> getClusterPriorityClasses() {
        return client.getPriorityClasses().stream()
                .map(p -> new KubePriorityClass(p.getMetadata().getName()))
                .collect(Collectors.toList());
    }

    @Override
    public void setHopsworksPriorityClasses(List<KubePriorityClass> priorityClasses) {
        setHopsworksPriorityClassesInt(priorityClasses);
    }

    @Override
    public List<KubePriorityClass> getHopsworksPriorityClasses() {
        return priorityClassFacade.findAll().stream()
                .map(KubePriorityClass::new)
                .collect(Collectors.toList());
    }

    /**
     * removeBatch is applied to the current default rows before the merge runs; the merge then
     * reads the defaults again through a null project.
     */
    @Override
    public void setDefaultProjectPriorityClasses(KubeProjectPriorityClasses priorityClasses) throws KubeException {
        projectPriorityClassFacade.removeBatch(projectPriorityClassFacade.findProjectDefault());
        setProjectPriorityClassesInt(null, priorityClasses);
    }

    @Override
    public KubeProjectPriorityClasses getDefaultProjectPriorityClasses() {
        return getProjectPriorityClassesInt(projectPriorityClassFacade.findProjectDefault());
    }

    @Override
    public void setProjectPriorityClasses(Project project, KubeProjectPriorityClasses priorityClasses)
            throws KubeException {
        projectPriorityClassFacade.removeBatch(projectPriorityClassFacade.findByProject(project.getId()));
        setProjectPriorityClassesInt(project, priorityClasses);
    }

    /**
     * A project with no rows of its own gets the project-default rows, so callers cannot tell a
     * project without entries from one that copies the defaults.
     */
    @Override
    public KubeProjectPriorityClasses getProjectPriorityClasses(Project project) {
        List<KubeProjectPriorityClassDAO> daos = projectPriorityClassFacade.findByProject(project.getId());
        if (daos.isEmpty()) {
            daos = projectPriorityClassFacade.findProjectDefault();
        }
        return getProjectPriorityClassesInt(daos);
    }

    /**
     * Clears the base flag on every row of the project and sets it on the one whose class name
     * matches; a null priorityClass leaves no base row. Each row is written back, even if its flag
     * did not change.
     */
    @Override

    public void setProjectBasePriorityClasses(Project project, KubePriorityClass priorityClass) {
        List<KubeProjectPriorityClassDAO> daos = projectPriorityClassFacade.findByProject(project.getId());
        for (KubeProjectPriorityClassDAO dao : daos) {
            dao.setBase(false);
            if (priorityClass != null && priorityClass.getName().equals(dao.getPriorityClass().getName())) {
                dao.setBase(true);
            }
            projectPriorityClassFacade.update(dao);
        }
    }

    /**
     * Same scheme as setProjectBasePriorityClasses but for labels, where several labels can be
     * base at once. The match uses KubeLabel equality on a label built from the stored name and
     * value, so a label in the list with no row for the project marks nothing.
     */
    @Override
    public void setProjectBaseLabels(Project project, List<KubeLabel> labels) {
        List<KubeProjectLabelDAO> daos = projectLabelFacade.findByProject(project.getId());
        for (KubeProjectLabelDAO dao : daos) {
            dao.setBase(false);
            if (labels.contains(new KubeLabel(dao.getLabel().getName(), dao.getLabel().getValue()))) {
                dao.setBase(true);
            }
            projectLabelFacade.update(dao);
        }
    }

    /**
     * Every row becomes an allowed class; if more than one row is flagged as base, the last
     * flagged row in list order becomes the base.
     */
    private KubeProjectPriorityClasses getProjectPriorityClassesInt(List<KubeProjectPriorityClassDAO> daos) {
        KubeProjectPriorityClasses priorityClasses = new KubeProjectPriorityClasses();
        List<KubePriorityClass> allowed = new ArrayList<>();
        priorityClasses.setAllowed(allowed);
        for (KubeProjectPriorityClassDAO dao : daos) {
            KubePriorityClass priorityClass = new KubePriorityClass(dao.getPriorityClass());
            if (dao.isBase()) {
                priorityClasses.setBase(priorityClass);
            }
            allowed.add(priorityClass);
        }
        return priorityClasses;
    }


    /**
     * Two passes: the first updates or removes rows already stored and returns the allowed classes
     * that had no row; the second creates rows for those. The returned list is the hand-off
     * between the passes.
     */
    private void setProjectPriorityClassesInt(Project project, KubeProjectPriorityClasses priorityClasses)
            throws KubeException {
        List<KubePriorityClass> toCheck = processExistingPriorityClasses(project, priorityClasses);
        processNewPriorityClasses(project, priorityClasses, toCheck);
    }

    private List<KubePriorityClass> processExistingPriorityClasses(Project project,
                                                                   KubeProjectPriorityClasses priorityClasses) {
        // Copy so that removing processed names does not change the caller's allowed list.
        List<KubePriorityClass> toCheck = new ArrayList<>(priorityClasses.getAllowed());

        List<KubeProjectPriorityClassDAO> existingDaos;
        if (project == null) {
            existingDaos = projectPriorityClassFacade.findProjectDefault();
        } else {
            existingDaos = projectPriorityClassFacade.findByProject(project.getId());
        }

        // For each stored row, the allowed list decides whether it stays and the base decides its
        // flag. Example: stored {low, high(base)}, requested allowed {high, mid} base mid: low is
        // removed, high loses base, and toCheck ends as {mid}.
        for (KubeProjectPriorityClassDAO existingDao : existingDaos) {
            KubePriorityClass existing = new KubePriorityClass(existingDao.getPriorityClass().getName());
            if (!priorityClasses.getAllowed().contains(existing)) {
                //remove allowed priority class no longer in list
                projectPriorityClassFacade.remove(existingDao);
            }
            // With a null base, existing base flags are left as they are; only new rows get no
            // flag.
            if (priorityClasses.getBase() != null) {
                //base priority class was added
                if (!existingDao.isBase() && priorityClasses.getBase().equals(existing)) {
                    existingDao.setBase(true);
                    projectPriorityClassFacade.update(existingDao);
                }
                //base priority class was removed
                if (existingDao.isBase() && !priorityClasses.getBase().equals(existing)) {
                    existingDao.setBase(false);
                    projectPriorityClassFacade.update(existingDao);
                }
            }
            // priority class processed remove from check list
            toCheck.remove(existing);
        }
        return toCheck;
    }

    /**
     * Each class in toCheck must already be a stored Hopsworks priority class; the first unknown
     * name throws KubeException, and rows saved for earlier names in the loop are not undone by
     * this method.
     */
    private void processNewPriorityClasses(Project project, KubeProjectPriorityClasses priorityClasses,
                                           List<KubePriorityClass> toCheck) throws KubeException {
        // priority classes to check should not contain any priority class which is not in the system
        for (KubePriorityClass priorityClass : toCheck) {
            Optional<KubePriorityClassDAO> dao = priorityClassFacade.findByName(priorityClass.getName());
            if (!dao.isPresent()) {
                throw new KubeException(RESTCodes.KubeErrorCode.INTERNAL_ERROR_MISSING, Level.INFO,
                        "hopsworks kube priority class:" + priorityClass.getName() + " missing");
            }
            KubeProjectPriorityClassDAO projectDAO = new KubeProjectPriorityClassDAO();
            // A null project makes the saved row a project-default row, matching what
            // findProjectDefault reads back.
            projectDAO.setProject(project);
            projectDAO.setPriorityClass(dao.get());
            // Base is matched by name only, so a base that is not also in the allowed list never
            // gets a row from this loop.
            if (priorityClasses.getBase() != null && priorityClass.getName().equals(priorityClasses.getBase().getName())) {
                projectDAO.setBase(true);
            }
            projectPriorityClassFacade.save(projectDAO);
        }
    }

    /**
     * Only labels found on nodes are returned, not labels of pods or other objects.
     */
    @Override
    public List<KubeLabel> getClusterLabels() {
        //only get node labels
        return client.getAllNodesLabels();
    }

    @Override
    public void setHopsworksLabels(List<KubeLabel> labels) {
        setHopsworksLabelsInt(labels);
    }

    @Override
    public List<KubeLabel> getHopsworksLabels() {
        return labelFacade.findAll().stream()
                .map(KubeLabel::new)
                .collect(Collectors.toList());
    }

    /**
     * Mirrors setDefaultProjectPriorityClasses: removeBatch runs on the current default label rows
     * before the merge with a null project.
     */
    @Override
    public void setDefaultProjectLabels(KubeProjectLabels labels) throws KubeException {
        projectLabelFacade.removeBatch(projectLabelFacade.findProjectDefault());
        setProjectLabelsInt(null, labels);
    }

    @Override
    public KubeProjectLabels getDefaultProjectLabels() {
        return getProjectLabelsInt(projectLabelFacade.findProjectDefault());
    }

    @Override
    public void setProjectLabels(Project project, KubeProjectLabels labels) throws KubeException {
        projectLabelFacade.removeBatch(projectLabelFacade.findByProject(project.getId()));
        setProjectLabelsInt(project, labels);
    }

    @Override
    public KubeProjectLabels getProjectLabels(Project project) {
        List<KubeProjectLabelDAO> daos = projectLabelFacade.findByProject(project.getId());
        if (daos.isEmpty()) {
            daos = projectLabelFacade.findProjectDefault();
        }
        return getProjectLabelsInt(daos);
    }

    /**
     * Unlike priority classes, base is a list here, and every row flagged as base is added to it
     * as well as to allowed.
     */
    private KubeProjectLabels getProjectLabelsInt(List<KubeProjectLabelDAO> daos) {
        KubeProjectLabels labels = new KubeProjectLabels();
        List<KubeLabel> allowed = new ArrayList<>();
        labels.setAllowed(allowed);
        List<KubeLabel> base = new ArrayList<>();
        labels.setBase(base);

        for (KubeProjectLabelDAO dao : daos) {
            KubeLabel label = new KubeLabel(dao.getLabel());
            if (dao.isBase()) {
                base.add(label);
            }
            allowed.add(label);
        }
        return labels;
    }

    private void setProjectLabelsInt(Project project, KubeProjectLabels labels) throws KubeException {
        List<KubeLabel> toCheck = processExistingLabels(project, labels);
        processNewLabels(project, labels, toCheck);
    }

    /**
     * Same two-pass merge as processExistingPriorityClasses, with labels keyed by name and value.
     * Example: stored {zone=a(base), gpu=t4}, allowed {gpu=t4}, base {gpu=t4}: zone=a is removed,
     * gpu=t4 becomes base, and toCheck ends empty.
     */
    private List<KubeLabel> processExistingLabels(Project project, KubeProjectLabels labels) {
        List<KubeLabel> toCheck = new ArrayList<>(labels.getAllowed());

        List<KubeProjectLabelDAO> existingDaos;
        if (project == null) {
            existingDaos = projectLabelFacade.findProjectDefault();
        } else {
            existingDaos = projectLabelFacade.findByProject(project.getId());
        }

        for (KubeProjectLabelDAO existingDao : existingDaos) {
            KubeLabel existing = new KubeLabel(existingDao.getLabel().getName(), existingDao.getLabel().getValue());
            if (!labels.getAllowed().contains(existing)) {
                //remove allowed label no longer in list
                projectLabelFacade.remove(existingDao);
            }
            if (labels.getBase() != null) {
                //base label was added
                if (!existingDao.isBase() && labels.getBase().contains(existing)) {
                    existingDao.setBase(true);
                    projectLabelFacade.update(existingDao);
                }
                //base label was removed
                if (existingDao.isBase() && !labels.getBase().contains(existing)) {
                    existingDao.setBase(false);
                    projectLabelFacade.update(existingDao);
                }
            }
            //label processed remove from check list
            toCheck.remove(existing);
        }
        return toCheck;
    }

    /**
     * A label is known only if a stored row has the same name and value; a name with a different
     * value counts as missing and throws.
     */
    private void processNewLabels(Project project, KubeProjectLabels labels, List<KubeLabel> toCheck)
            throws KubeException {
        // labels to check should not contain any label which is not in the system
        for (KubeLabel label : toCheck) {
            Optional<KubeLabelDAO> dao = labelFacade.findByNameValue(label.getName(), label.getValue());
            if (!dao.isPresent()) {
                throw new KubeException(RESTCodes.KubeErrorCode.INTERNAL_ERROR_MISSING, Level.INFO,
                        "hopsworks kube label:" + label.getName() + " value:" + label.getValue() + " missing");
            }
            KubeProjectLabelDAO projectDAO = new KubeProjectLabelDAO();
            projectDAO.setProject(project);
            projectDAO.setLabel(dao.get());
            if (labels.getBase() != null && labels.getBase().contains(label)) {
                projectDAO.setBase(true);
            }
            projectLabelFacade.save(projectDAO);
        }
    }

    /**
     * Name and value together form the key, so labels that differ only in value are different
     * entries in the sync maps.
     */
    private Pair<String, String> getLabelKey(KubeLabel label) {
        return Pair.with(label.getName(), label.getValue());
    }

    private Pair<String, String> getLabelDAOKey(KubeLabelDAO label) {
        return Pair.with(label.getName(), label.getValue());
    }

    /**
     * Syncs the stored label set to the given list by key. Example: stored {(zone,a),(zone,b)},
     * given {(zone,b),(gpu,t4)}: add {(gpu,t4)}, remove {(zone,a)}, update {(zone,b)}.
     * Collectors.toMap throws IllegalStateException if two labels in the given list share the same
     * name and value.
     */
    private void setHopsworksLabelsInt(List<KubeLabel> labels) {
        List<KubeLabelDAO> current = labelFacade.findAll();
        Map<Pair<String, String>, KubeLabelDAO> currentMap =
                current.stream().collect(Collectors.toMap(this::getLabelDAOKey, label -> label));
        Map<Pair<String, String>, KubeLabel> updateMap =
                labels.stream().collect(Collectors.toMap(this::getLabelKey, label -> label));

        Set<Pair<String, String>> add = Sets.difference(updateMap.keySet(), currentMap.keySet());
        Set<Pair<String, String>> remove = Sets.difference(currentMap.keySet(), updateMap.keySet());
        // Keys in both maps; subtracting remove does not change the result, since remove holds no
        // key of updateMap.
        Set<Pair<String, String>> update = Sets.difference(Sets.difference(updateMap.keySet(), add), remove);

        List<KubeLabelDAO> addDAO =
                labels.stream().filter(label -> add.contains(getLabelKey(label)))
                        .map(this::getKubeLabelDAO)
                        .collect(Collectors.toList());
        // Rows to update are the stored entities, not built from the given labels, so the given
        // label's id plays no part for a kept key.
        List<KubeLabelDAO> updateDAO =
                current.stream().filter(label -> update.contains(getLabelDAOKey(label)))
                        .collect(Collectors.toList());
        List<KubeLabelDAO> removeDAO =
                current.stream().filter(label -> remove.contains(getLabelDAOKey(label)))
                        .collect(Collectors.toList());

        // Order is add, then update, then remove; the three lists have no key in common.
        labelFacade.addAll(addDAO);
        labelFacade.updateAll(updateDAO);
        labelFacade.removeAll(removeDAO);
    }

    /**
     * Copies id, name and value into a new entity; for labels being added the id comes from the
     * caller's label.
     */
    public KubeLabelDAO getKubeLabelDAO(KubeLabel label) {
        KubeLabelDAO dao = new KubeLabelDAO();
        dao.setId(label.getId());
        dao.setName(label.getName());
        dao.setValue(label.getValue());
        return dao;
    }

    /**
     * Same sync as setHopsworksLabelsInt with the class name as the only key; duplicate names in
     * the given list make Collectors.toMap throw IllegalStateException.
     */
    private void setHopsworksPriorityClassesInt(List<KubePriorityClass> priorityClasses) {
        List<KubePriorityClassDAO> current = priorityClassFacade.findAll();
        Map<String, KubePriorityClassDAO> currentMap =
                current.stream().collect(Collectors.toMap(KubePriorityClassDAO::getName, pc -> pc));
        Map<String, KubePriorityClass> updateMap =
                priorityClasses.stream().collect(Collectors.toMap(KubePriorityClass::getName, pc -> pc));

        Set<String> add = Sets.difference(updateMap.keySet(), currentMap.keySet());
        Set<String> remove = Sets.difference(currentMap.keySet(), updateMap.keySet());
        Set<String> update = Sets.difference(Sets.difference(updateMap.keySet(), add), remove);

        List<KubePriorityClassDAO> addDAO =
                priorityClasses.stream().filter(pc -> add.contains(pc.getName()))
                        .map(this::getPriorityClassDAO)
                        .collect(Collectors.toList());
        List<KubePriorityClassDAO> updateDAO =
                current.stream().filter(pc -> update.contains(pc.getName()))
                        .collect(Collectors.toList());
        List<KubePriorityClassDAO> removeDAO =
                current.stream().filter(pc -> remove.contains(pc.getName()))
                        .collect(Collectors.toList());

        priorityClassFacade.addAll(addDAO);
        priorityClassFacade.updateAll(updateDAO);
        priorityClassFacade.removeAll(removeDAO);
    }

    /**
     * Copies id and name only; a priority class row holds nothing else set here.
     */
    public KubePriorityClassDAO getPriorityClassDAO(KubePriorityClass priorityClass) {
        KubePriorityClassDAO dao = new KubePriorityClassDAO();
        dao.setId(priorityClass.getId());
        dao.setName(priorityClass.getName());
        return dao;
    }


    /**
     * Builds per-node figures and cluster totals from three cluster reads: all pods, all nodes and
     * node metrics, all matched by node name.
     */
    @Override
    public KubeClusterInfo getClusterInfo(Project project) {
        KubeClusterInfo info = new KubeClusterInfo();
        info.setCluster(new KubeClusterInfoItem());
        List<KubeNodeInfoItem> nodesInfo = new LinkedList<>();
        List<Pod> podsList = client.getAllPods();

        // Pods with no node name have not been placed on a node and are left out of every node's
        // requests.
        Map<String, List<Pod>> podsMap = podsList.stream()
                .filter(pod -> pod.getSpec().getNodeName() != null)
                .collect(Collectors
                        .groupingBy(pod -> pod.getSpec().getNodeName()));

        List<Node> schedulableNodes = client.getAllNodes()
                .getItems()
                .stream()
                .filter(this::isNodeSchedulable) // Exclude unschedulable nodes
                .collect(Collectors.toList());

        // Collectors.toMap throws if two metrics entries share a node name.
        Map<String, NodeMetrics> nodeMetricsMap = client.getNodeMetrics().stream()
                .collect(Collectors.toMap(node -> node.getMetadata().getName(), Function.identity()));

        for (Node node : schedulableNodes) {

            // A node with no metrics entry is skipped, so it is absent from the node list and from
            // the cluster totals.
            NodeMetrics nodeMetrics = nodeMetricsMap.get(node.getMetadata().getName());
            if (nodeMetrics == null) {
                LOGGER.log(Level.WARNING, "Node: {0} has no  metrics", node.getMetadata().getName());
                continue;
            }

            // A node with no placed pods is also skipped, so an empty schedulable node adds
            // nothing to capacity or allocatable in the totals.
            List<Pod> pods = podsMap.get(node.getMetadata().getName());
            if (pods == null) {
                LOGGER.log(Level.WARNING, "Node: {0} has no pods", node.getMetadata().getName());
                continue; //There are no pods running on the node
            }

            // Requests are summed from running pods only, before the per-resource figures are
            // built.
            RequestedResources requestedResources = getRequestedResources(pods);

            KubeNodeInfoItem nodeInfo = new KubeNodeInfoItem();
            nodeInfo.setName(node.getMetadata().getName());
            nodeInfo.setCpu(getResourceInfo(node, nodeMetrics, requestedResources.cpu, "cpu"));
            nodeInfo.setMemory(getResourceInfo(node, nodeMetrics, requestedResources.memory, "memory"));
            // A GPU entry is added only for nodes labelled as having NVIDIA GPUs; other nodes keep
            // no GPU list.
            getNvidiaGPUInfo(node, nodeMetrics, requestedResources.gpu)
                    .ifPresent(gpuInfo -> nodeInfo.setGpus(Collections.singletonList(gpuInfo)));
            nodesInfo.add(nodeInfo);
            //Update cluster info to include node info
            addTo(info.getCluster(), nodeInfo);
        }
        // Labels shown are limited to those the project may use; see getNodeLabels.
        info.setNodeLabels(getNodeLabels(project));
        info.setNodes(nodesInfo);
        return info;
    }

    /**
     * A missing unschedulable flag counts as schedulable; only an explicit true excludes the node.
     */
    private boolean isNodeSchedulable(Node node) {
        return node.getSpec().getUnschedulable() == null || !node.getSpec().getUnschedulable();
    }

    /**
     * Adds a node's CPU and memory into the cluster item, and every GPU entry of the node into the
     * single cluster GPU figure, so nodes with different GPU products are summed together.
     */
    private void addTo(KubeClusterInfoItem source, KubeNodeInfoItem additional) {
        addTo(source.getCpu(), additional.getCpu());
        addTo(source.getMemory(), additional.getMemory());
        if (additional.getGpus() != null) {
            additional.getGpus().forEach(gpu -> addTo(source.getGpu(), gpu));
        }
    }

    /**
     * Each of the five fields is summed only when both sides hold a value; otherwise source keeps
     * its current value. Example: capacity 8 plus 4 gives 12, but a null requested on either side
     * leaves source's requested unchanged.
     */
    private void addTo(KubeResourceInfo source, KubeResourceInfo additional) {
        if (source.getCapacity() != null && additional.getCapacity() != null) {
            source.setCapacity(source.getCapacity().add(additional.getCapacity()));
        }
        if (source.getAllocatable() != null && additional.getAllocatable() != null) {
            source.setAllocatable(source.getAllocatable().add(additional.getAllocatable()));
        }
        if (source.getRequested() != null && additional.getRequested() != null) {
            source.setRequested(source.getRequested().add(additional.getRequested()));
        }
        if (source.getUtilization() != null && additional.getUtilization() != null) {
            source.setUtilization(source.getUtilization().add(additional.getUtilization()));
        }
        if(source.getScheduled() != null && additional.getScheduled() != null) {
            source.setScheduled(source.getScheduled().add(additional.getScheduled()));
        }
    }

    /**
     * Keeps, per node, only the labels in the project's allowed list, using the defaults when the
     * project has none. Example: node labels {zone=a, gpu=t4} with allowed {gpu=t4} gives
     * {gpu=t4}; a node with no match is left out of the map.
     */
    private Map<String, List<KubeLabel>> getNodeLabels(Project project) {
        Map<String, List<KubeLabel>> allNodeLabels = client.getNodeLabels();
        KubeProjectLabels projectLabels = getProjectLabels(project);

        Map<String, List<KubeLabel>> result = new HashMap<>();
        for (Map.Entry<String, List<KubeLabel>> nodeLabels : allNodeLabels.entrySet()) {
            // Create a copy of node labels to modify
            List<KubeLabel> filteredNodeLabels = new ArrayList<>(nodeLabels.getValue());
            // Retain only the labels that are in projectLabels.getAllowed()
            filteredNodeLabels.retainAll(projectLabels.getAllowed());
            if(!filteredNodeLabels.isEmpty()) {
                result.put(nodeLabels.getKey(), filteredNodeLabels);
            }
        }
        return result;
    }

    /**
     * Per-node totals of CPU, memory and NVIDIA GPU requests, in the numeric units of
     * Quantity.getNumericalAmount.
     */
    private static class RequestedResources {
        BigDecimal cpu;
        BigDecimal memory;
        BigDecimal gpu;

        RequestedResources(BigDecimal cpu, BigDecimal memory, BigDecimal gpu) {
            this.cpu = cpu;
            this.memory = memory;
            this.gpu = gpu;
        }
    }

    /**
     * Sums container requests of running pods; pods with no status or any other phase add nothing.
     * Example: two running pods requesting 500m and 1 CPU give 1.5, and a pending pod on the same
     * node adds 0.
     */
    private RequestedResources getRequestedResources(List<Pod> pods) {
        BigDecimal cpu = new BigDecimal(0);
        BigDecimal memory = new BigDecimal(0);
        BigDecimal gpu = new BigDecimal(0);

        for (Pod pod : pods) {
            //Only consider running pods, Completed and Error pods should not hold resources allocated
            if (pod.getStatus() == null || !("Running".equals(pod.getStatus().getPhase()))) {
                if (pod.getStatus() != null && "Succeeded".equals(pod.getStatus().getPhase())) {
                    //succeeded pods are not counted
                }
                continue;
            }
            // Only main containers are read, and a container with no requests map adds nothing for
            // any resource.
            for (Container container : pod.getSpec().getContainers()) {
                ResourceRequirements resources = container.getResources();
                if (resources.getRequests() != null) {
                    Quantity cpuRequest = resources.getRequests().get("cpu");
                    if (cpuRequest != null) {
                        cpu = cpu.add(cpuRequest.getNumericalAmount());
                    }

                    Quantity memoryRequest = resources.getRequests().get("memory");
                    if (memoryRequest != null) {
                        memory = memory.add(memoryRequest.getNumericalAmount());
                    }

                    // GPU requests are read under the NVIDIA resource name, so GPUs of other
                    // vendors are not counted.
                    Quantity gpuRequest = resources.getRequests().get("nvidia.com/gpu");
                    if (gpuRequest != null) {
                        gpu = gpu.add(gpuRequest.getNumericalAmount());
                    }
                }
            }

        }
        return new RequestedResources(cpu, memory, gpu);
    }

    /**
     * Any value of the presence label other than "false" counts as having GPUs; the product label,
     * which may be absent, becomes the entry's name.
     */
    private Optional<KubeResourceInfo> getNvidiaGPUInfo(Node node, NodeMetrics nodeMetrics, BigDecimal requested) {
        String gpuPresent = node.getMetadata().getLabels().get("nvidia.com/gpu.present");
        if (gpuPresent != null && !gpuPresent.equals("false")) {
            String gpuType = node.getMetadata().getLabels().get("nvidia.com/gpu.product");
            KubeResourceInfo info = getResourceInfo(node, nodeMetrics, requested, "nvidia.com/gpu");
            info.setName(gpuType);
            return Optional.of(info);
        } else {
            return Optional.empty();
        }

    }
    /**
     * Capacity and allocatable come from node status, utilization from metrics usage, and
     * scheduled is the larger of usage and requests. Example: usage 1.5 and requested 2 CPU gives
     * scheduled 2; with no usage figure scheduled equals requested.
     */
    private KubeResourceInfo getResourceInfo(Node node, NodeMetrics nodeMetrics, BigDecimal requested, String resource) {
        KubeResourceInfo resourceInfo = new KubeResourceInfo();
        // Available
        Quantity capacity = node.getStatus().getCapacity().get(resource);
        if(capacity != null) {
            resourceInfo.setCapacity(capacity.getNumericalAmount());
        }
        Quantity allocatable = node.getStatus().getAllocatable().get(resource);
        if(allocatable != null) {
            resourceInfo.setAllocatable(allocatable.getNumericalAmount());
        }
        // Utilized
        Quantity utilization = nodeMetrics.getUsage().get(resource);
        if(utilization != null) {
            resourceInfo.setUtilization(utilization.getNumericalAmount());
        }
        resourceInfo.setRequested(requested);
        if(utilization != null) {
            resourceInfo.setScheduled(utilization.getNumericalAmount().max(requested));
        } else {
            resourceInfo.setScheduled(requested);
        }
        return resourceInfo;
    }

    /**
     * Quota figures have no node split, so the hard limit fills both capacity and allocatable, and
     * the used amount fills requested, utilization and scheduled; a missing quantity leaves its
     * fields unset.
     */
    private KubeResourceInfo getResourceInfo(Quantity allocatable, Quantity utilized) {
        KubeResourceInfo info = new KubeResourceInfo();
        if(allocatable != null) {
            info.setCapacity(allocatable.getNumericalAmount());
            info.setAllocatable(allocatable.getNumericalAmount());
        }
        if(utilized != null) {
            info.setRequested(utilized.getNumericalAmount());
            info.setUtilization(utilized.getNumericalAmount());
            info.setScheduled(utilized.getNumericalAmount());
        }
        return info;
    }

    /**
     * Turns one quota into an item named after the quota, reading request limits for CPU, memory
     * and GPU plus the pod count, each as hard limit against used.
     */
    private Optional<KubeNamespaceInfoItem> getResourceQuotaInfo(ResourceQuota resourceQuota) {
        if (resourceQuota == null) {
            return Optional.empty();
        }
        KubeNamespaceInfoItem item = new KubeNamespaceInfoItem();
        item.setName(resourceQuota.getMetadata().getName());
        item.setCpu(getResourceInfo(
                resourceQuota.getSpec().getHard().get("requests.cpu"),
                resourceQuota.getStatus().getUsed().get("requests.cpu")));

        item.setMemory(getResourceInfo(
                resourceQuota.getSpec().getHard().get("requests.memory"),
                resourceQuota.getStatus().getUsed().get("requests.memory")));

        // The quota's GPU figure is read from the "requests.nvidia.com/gpu" key.
        item.setGpus(Collections.singletonList(getResourceInfo(
                resourceQuota.getSpec().getHard().get("requests.nvidia.com/gpu"),
                resourceQuota.getStatus().getUsed().get("requests.nvidia.com/gpu"))));

        item.setPods(getResourceInfo(
                resourceQuota.getSpec().getHard().get("pods"),
                resourceQuota.getStatus().getUsed().get("pods")));

        return Optional.of(item);
    }

    /**
     * Returns a class name only when the quota's scope selector has exactly one expression, with
     * operator In on scope PriorityClass; then the first listed value is taken, and any other
     * values are ignored.
     */
    @VisibleForTesting
    public Optional<String> getPriorityClass(ResourceQuota resourceQuota) {
        if (resourceQuota == null) {
            return Optional.empty();
        }

        ScopeSelector scopeSelector = resourceQuota.getSpec().getScopeSelector();
        if (scopeSelector == null) {
            return Optional.empty();
        }

        List<ScopedResourceSelectorRequirement> matchExpressions = scopeSelector.getMatchExpressions();
        if (matchExpressions == null || matchExpressions.size() != 1) {
            return Optional.empty();
        }

        ScopedResourceSelectorRequirement requirement = matchExpressions.get(0);
        if (requirement.getOperator().equals("In") && requirement.getScopeName().equals("PriorityClass")) {
            return Optional.of(requirement.getValues().get(0));
        }

        return Optional.empty();
    }

    /**
     * Returns an empty info list when the project has no quotas. Otherwise each quota adds an
     * item, and quotas scoped to a priority class are also recorded under their quota name.
     */
    @Override
    public KubeNamespaceInfo getNamespaceInfo(Project project) {
        KubeNamespaceInfo info = new KubeNamespaceInfo();
        List<KubeNamespaceInfoItem> items = new LinkedList<>();
        info.setInfo(items);
        List<ResourceQuota> resourceQuotas = client.getResourceQuotas(project);
        if (resourceQuotas == null || resourceQuotas.isEmpty()) {
            return info;
        }

        Map<String, KubePriorityClass> priorityClasses = new HashMap<>();

        for (ResourceQuota resourceQuota : resourceQuotas) {
            getResourceQuotaInfo(resourceQuota).ifPresent(items::add);
            getPriorityClass(resourceQuota).ifPresent(pc ->
                    priorityClasses.put(resourceQuota.getMetadata().getName(), new KubePriorityClass(pc)));
        }

        info.setPriorityClasses(priorityClasses);

        return info;
    }

    /**
     * Resets the job's class and node selector to the project's base values, creating a scheduling
     * config if none exists. The class is cleared first so that a project with no base class
     * leaves the job with none; the selector becomes the list of base labels, which may be empty.
     */
    public void setDefaultPriorityClassAndLabel(Project project, JobConfiguration jobConf) {
        if (jobConf.getSchedulingConfig() == null) {
            jobConf.setSchedulingConfig(new KubeSchedulingConfig());
        }
        jobConf.getSchedulingConfig().setKubePriorityClass(null);
        projectPriorityClassFacade.findBaseByProject(project)
                .ifPresent(kubeProjectPriorityClassDAO -> jobConf.getSchedulingConfig()
                        .setKubePriorityClass(new KubePriorityClass(kubeProjectPriorityClassDAO.getPriorityClass())));

        jobConf.getSchedulingConfig().setKubeNodeSelectorLabels(null);
        jobConf.getSchedulingConfig().setKubeNodeSelectorLabels(projectLabelFacade.findBaseByProject(project).stream()
                .map(KubeProjectLabelDAO::getLabel)
                .map(KubeLabel::new)
                .collect(Collectors.toList()));
    }

    /**
     * Queue data comes only from the Kueue controller; nothing here reads or changes it.
     */
    @Override
    public KueueProjectQueuesBase getProjectQueues(Project project) throws KubeException {
        return kueueResourceController.getProjectQueues(project);
    }

    @Override
    public List<KueueQueueUtilization> getProjectQueuesUtilization(Project project)
            throws KubeException {
        return kueueResourceController.getProjectQueuesUtilization(project);
    }
}
