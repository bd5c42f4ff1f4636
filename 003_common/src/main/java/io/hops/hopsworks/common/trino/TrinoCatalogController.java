package io.hops.hopsworks.common.trino;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.hops.hopsworks.common.async.service.HandlerStatus;
import io.hops.hopsworks.common.dao.service.OperationLogFacade;
import io.hops.hopsworks.common.dao.trino.TrinoCatalogFacade;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.common.trino.exception.TrinoAuthException;
import io.hops.hopsworks.common.trino.exception.TrinoException;
import io.hops.hopsworks.exceptions.MountableSecretException;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.kube.client.DeploymentRollout;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogOperation;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogStatus;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.ConcurrentAccessException;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade over the Trino catalog lifecycle: lists, tests, creates, updates and removes catalogs.
 * <p>
 * Syncing, reconciling, quarantining and restarting are delegated to {@link TrinoCatalogMutations}; this class
 * validates requests and quotas and reports a concurrent operation as a conflict.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoCatalogController {
  
  private static final Logger LOGGER = Logger.getLogger(TrinoCatalogController.class.getName());
  
  @EJB
  private TrinoCatalogFacade trinoCatalogFacade;
  @EJB
  private KubeClient kubeClient;
  @EJB
  private KubeSettings kubeSettings;
  @EJB
  private SecretsController secretsController;
  @EJB
  private TrinoClient trinoClient;
  @EJB
  private TrinoCatalogDefinitions trinoCatalogDefinitions;
  @EJB
  private TrinoFilesStore trinoFilesStore;
  @EJB
  private TrinoCatalogMutations trinoCatalogMutations;
  @EJB
  private TrinoCoordinatorStatus trinoCoordinatorStatus;
  @EJB
  private OperationLogFacade operationLogFacade;
  
  private String defaultsConfigmapName() {
    return kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_CATALOGS_CONFIGMAP);
  }
  
  /**
   * Every catalog a project owns, in any lifecycle state.
   *
   * @param project the owning project
   * @return the project's catalogs, pending changes included
   */
  public List<TrinoCatalog> getCatalogs(Project project) {
    return trinoCatalogFacade.findByProject(project);
  }
  
  /**
   * One catalog by project and name, with any pending change included.
   *
   * @return the catalog; throws {@link TrinoRestException} when it does not exist in the project
   */
  public TrinoCatalog getCatalog(Project project, String name) throws TrinoRestException {
    TrinoCatalog catalog = trinoCatalogFacade.findByProjectAndName(project, name);
    if (catalog == null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_NOT_FOUND, Level.FINE,
        "Catalog " + name + " not found in project " + project.getName() + ".");
    }
    return catalog;
  }
  
  /**
   * The catalog's stored properties with every value passed through the definition's masking, for the
   * details panel.
   */
  public java.util.Map<String, String> getMaskedProperties(TrinoCatalog catalog) {
    // A TreeMap so the properties are listed sorted by key.
    java.util.Map<String, String> masked = new java.util.TreeMap<>();
    for (java.util.Map.Entry<String, String> e
        : trinoCatalogDefinitions.parseStoredProperties(catalog.getCatalogProperties()).entrySet()) {
      masked.put(e.getKey(), trinoCatalogDefinitions.maskValue(e.getKey(), e.getValue()));
    }
    return masked;
  }
  
  /**
   * The names of the connectors a catalog can be created with.
   */
  public List<String> getAvailableConnectors() {
    return trinoCatalogDefinitions.availableConnectors();
  }
  
  /**
   * Every default catalog as {@code name -> connector.name}, read off the defaults {@literal ConfigMap}.
   */
  public SortedMap<String, String> getDefaultCatalogs() throws TrinoRestException {
    SortedMap<String, String> defaults = new TreeMap<>();
    for (Map.Entry<String, String> entry : configMapData(defaultsConfigmapName()).entrySet()) {
      String key = entry.getKey();
      if (!key.endsWith(".properties")) {
        continue;
      }
      // For example, "sales.properties" gives the catalog name "sales".
      String name = key.substring(0, key.length() - ".properties".length());
      // Skipped names never appear in the returned map, even though their entries are read from
      // the same ConfigMap.
      if (name.contains("__")) {
        // Names with a double underscore are not listed as defaults.
        continue;
      }
      defaults.put(name, trinoCatalogDefinitions.parseConnectorName(entry.getValue()));
    }
    return defaults;
  }
  
  /**
   * User catalogs with unsynced state: {@code PENDING_SYNC} waits for a sync, {@code PENDING_RESTART}
   * is synced but not yet loaded.
   */
  public List<TrinoCatalog> getPendingCatalogs() {
    // PENDING_SYNC catalogs come first in the list, followed by PENDING_RESTART ones.
    List<TrinoCatalog> pending = new ArrayList<>(trinoCatalogFacade.findByStatus(TrinoCatalogStatus.PENDING_SYNC));
    pending.addAll(trinoCatalogFacade.findByStatus(TrinoCatalogStatus.PENDING_RESTART));
    return pending;
  }
  
  /**
   * Commit pending catalogs in one shot.
   *
   * @param names the catalogs to sync
   * @throws TrinoRestException when another catalog operation is in progress on this instance
   */
  public void syncCatalogs(List<String> names) throws TrinoRestException {
    try {
      trinoCatalogMutations.syncCatalogs(names);
    } catch (ConcurrentAccessException e) {
      throw operationInProgress(e);
    }
  }
  
  /**
   * "Another catalog operation is in progress": the operation is rejected instead of queued, so the client
   * tries again later.
   */
  private TrinoRestException operationInProgress(ConcurrentAccessException e) {
    return new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_OPERATION_IN_PROGRESS, Level.FINE,
      "Another catalog operation is in progress on this instance; try again shortly.", e.getMessage(), e);
  }
  
  /**
   * Remove legacy catalog shard secrets; see {@link TrinoCatalogMutations#dropLegacyCatalogShardSecrets}.
   */
  public void dropLegacyCatalogShardSecrets() {
    trinoCatalogMutations.dropLegacyCatalogShardSecrets();
  }
  
  /**
   * Repair the catalog files so they match the database.
   *
   * @throws TrinoRestException when another catalog operation is in progress on this instance
   */
  public TrinoCatalogReconcileReport reconcileCatalogs() throws TrinoRestException {
    try {
      return trinoCatalogMutations.reconcileCatalogs();
    } catch (ConcurrentAccessException e) {
      throw operationInProgress(e);
    }
  }
  
  /**
   * Repair the catalog files only when they disagree with the database.
   * <p>
   * Both directions are compared: a file expected by the database but missing, and a file present that no
   * catalog row claims.
   */
  public TrinoCatalogReconcileReport reconcileCatalogsIfDrifted() throws TrinoRestException {
    Set<String> present = trinoFilesStore.listCatalogNames();
    Set<String> expected = new HashSet<>();
    Set<String> pending = new HashSet<>();
    for (TrinoCatalog c : trinoCatalogFacade.findAll()) {
      String file = trinoCatalogDefinitions.fileName(c.getName());
      if (c.getStatus() == TrinoCatalogStatus.PENDING_SYNC) {
        // A change whose file has not been written yet: its absence or presence is not drift.
        pending.add(file);
      } else if (c.getStatus() != TrinoCatalogStatus.FAILED
          && c.getOperation() != TrinoCatalogOperation.REMOVE) {
        expected.add(file);
      }
    }
    // A catalog is drift only one way per file: an expected file that is absent, or a properties
    // file that is neither expected nor pending. FAILED rows and rows marked REMOVE are excluded
    // from expected, so their files may be present or absent without counting as missing.
    boolean missing = !present.containsAll(expected);
    // Only names ending in .properties count as unclaimed, so other entries in the store never
    // trigger a repair.
    boolean unclaimed = present.stream()
      .anyMatch(f -> f.endsWith(".properties")
        && !expected.contains(f) && !pending.contains(f));
    if (!missing && !unclaimed) {
      LOGGER.log(Level.FINE, "Trino user-catalog files cover every expected catalog; no repair run.");
      return TrinoCatalogReconcileReport.empty();
    }
    LOGGER.log(Level.INFO, "Trino user-catalog files disagree with the database "
      + "(missing={0}, unclaimed={1}); repairing.", new Object[] { missing, unclaimed });
    return reconcileCatalogs();
  }
  
  /**
   * Validate all fields and test the connection before adding a catalog.
   */
  public void testConnection(Project project, Users user, String name, String connectorType,
    Map<String, String> properties) throws TrinoRestException, MountableSecretException {
    trinoCatalogDefinitions.validateName(project, name);
    
    // When the catalog already exists, masked values are resolved from its stored definition and
    // placeholders are resolved as its creator.
    java.util.Map<String, String> effective = properties;
    Users owner = user;
    // Looked up within the project, as in updateCatalog, so only the project's own catalog supplies
    // stored values.
    TrinoCatalog existing = trinoCatalogFacade.findByProjectAndName(project, name);
    if (existing != null) {
      effective = trinoCatalogDefinitions.resolveMaskedSecrets(properties, existing);
      owner = existing.getCreator();
    }
    trinoCatalogDefinitions.validateConfig(connectorType, effective);
    trinoCatalogDefinitions.validateMountReferences(project, effective);
    // The connector needs real values, not placeholders, so resolve them before probing.
    java.util.Map<String, String> resolved =
      trinoCatalogDefinitions.resolvePlaceholders(effective, project, owner);
    try {
      trinoClient.testCatalogConnection(connectorType, resolved);
    } catch (TrinoException | UserException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_VALIDATION_FAILED, Level.FINE,
        "Connection test failed for catalog " + name + ": " + e.getMessage(), e.getMessage(), e);
    }
  }
  
  /**
   * The reasons an add must be refused before the fields are even read: a pending project delete, an
   * invalid or taken name, and the per-project and cluster-wide catalog limits.
   */
  public void validateNewCatalogRequest(Project project, String name) throws TrinoRestException {
    requireNoPendingProjectDelete(project);
    trinoCatalogDefinitions.validateName(project, name);
    // Uniqueness is checked by bare name across all projects, not within the project.
    if (trinoCatalogFacade.findByName(name) != null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_ALREADY_EXISTS, Level.FINE,
        "Catalog " + name + " already exists.");
    }
    // Counts every row of the project, pending and failed ones included.
    int existing = trinoCatalogFacade.findByProject(project).size();
    int maxPerProject = trinoCatalogDefinitions.maxCatalogsForProject(project);
    // The per-project limit is checked before the cluster-wide one; both use >=, so with a limit
    // of 5 the sixth catalog is refused.
    if (existing >= maxPerProject) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_LIMIT_EXCEEDED, Level.FINE,
        "Project " + project.getName() + " already has " + existing + " Trino catalogs and its limit is "
          + maxPerProject + ". Delete one first, or ask an administrator to raise this project's catalog "
          + "quota on its configuration page.");
    }
    // Counts every catalog row in the cluster, in any state.
    long total = trinoCatalogFacade.countAll();
    int maxTotal = trinoCatalogDefinitions.maxCatalogsTotal();
    if (total >= maxTotal) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_LIMIT_EXCEEDED, Level.FINE,
        "The cluster already has " + total + " Trino catalogs and its limit is " + maxTotal
          + ": each catalog is a file the query engine loads at startup, and the deployment is sized for at"
          + " most " + maxTotal + ". Delete an unused catalog, or ask an administrator to raise the limit on"
          + " the query engine page.");
    }
  }
  
  /**
   * Add a catalog. The row is stored as {@code PENDING_SYNC} with a {@code CREATE} operation.
   */
  public TrinoCatalog createCatalog(Project project, Users user, String name, String connectorType,
    Map<String, String> properties) throws TrinoRestException, MountableSecretException {
    validateNewCatalogRequest(project, name);
    trinoCatalogDefinitions.validateConfig(connectorType, properties);
    // Secret references are checked against the caller now, so an unreadable one fails here with a message.
    trinoCatalogDefinitions.validateSecretReferences(user, properties);
    // Mount references are checked against the project.
    trinoCatalogDefinitions.validateMountReferences(project, properties);
    String content = trinoCatalogDefinitions.renderProperties(connectorType, properties);
    trinoCatalogDefinitions.validateStorable(content);
    // Size is checked after placeholders are resolved, since the resolved text, not the stored
    // one, is what ends up in the catalog file; the stored content itself keeps the references
    // unresolved.
    trinoCatalogDefinitions.validateResolvedSize(name,
      trinoCatalogDefinitions.resolvePlaceholders(content, project, user));
    
    TrinoCatalog catalog = new TrinoCatalog();
    catalog.setName(name);
    catalog.setProject(project);
    catalog.setConnectorType(connectorType);
    // The rendered definition with its references unresolved.
    catalog.setCatalogProperties(content);
    catalog.setStatus(TrinoCatalogStatus.PENDING_SYNC);
    catalog.setOperation(TrinoCatalogOperation.CREATE);
    catalog.setCreator(user);
    catalog.setCreated(new Date());
    // The catalog and its secret links are stored together.
    trinoCatalogFacade.createWithSecretLinks(catalog, user,
      trinoCatalogDefinitions.referencedSecretNames(properties));
    LOGGER.log(Level.INFO, "Created Trino catalog {0} (pending sync) in project {1}",
      new Object[] { name, project.getName() });
    return catalog;
  }
  
  /**
   * Update a catalog's definition (see {@link #createCatalog}).
   * <p>
   * A catalog whose operation is still {@code CREATE} keeps it; any other becomes an {@code UPDATE}.
   */
  public TrinoCatalog updateCatalog(Project project, String name, String connectorType,
    Map<String, String> properties) throws TrinoRestException, MountableSecretException {
    requireNoPendingProjectDelete(project);
    TrinoCatalog catalog = lookupCatalog(project, name);
    // Masked values sent back unchanged are replaced with the stored ones.
    java.util.Map<String, String> resolved = trinoCatalogDefinitions.resolveMaskedSecrets(properties, catalog);
    trinoCatalogDefinitions.validateConfig(connectorType, resolved);
    // Secret references are checked against the catalog's creator.
    trinoCatalogDefinitions.validateSecretReferences(catalog.getCreator(), resolved);
    // Against the project, as in create.
    trinoCatalogDefinitions.validateMountReferences(catalog.getProject(), resolved);
    String content = trinoCatalogDefinitions.renderProperties(connectorType, resolved);
    trinoCatalogDefinitions.validateStorable(content);
    // Placeholders are resolved as the catalog's creator and project, not as the caller, matching
    // the secret-reference check above.
    trinoCatalogDefinitions.validateResolvedSize(name, trinoCatalogDefinitions.resolvePlaceholders(
      content, catalog.getProject(), catalog.getCreator()));
    // Keeping CREATE means a catalog that was never synced is still created on the next sync, not
    // updated.
    TrinoCatalogOperation operation = catalog.getOperation() == TrinoCatalogOperation.CREATE
        ? TrinoCatalogOperation.CREATE : TrinoCatalogOperation.UPDATE;
    // Conditional on the definition and operation read above; null means the row changed meanwhile.
    TrinoCatalog updated = trinoCatalogFacade.applyDefinition(catalog.getId(),
      catalog.getCatalogProperties(), catalog.getOperation(),
      connectorType, content, operation, catalog.getCreator(),
      trinoCatalogDefinitions.referencedSecretNames(resolved));
    if (updated == null) {
      throw concurrentChange(name);
    }
    LOGGER.log(Level.INFO, "Updated Trino catalog {0} (pending sync) in project {1}",
      new Object[] { name, project.getName() });
    return updated;
  }
  
  /**
   * Mark a catalog for removal; the removal is applied on the next sync.
   */
  public void deleteCatalog(Project project, String name) throws TrinoRestException {
    TrinoCatalog catalog = lookupCatalog(project, name);
    // The same conditional write as in update: the removal only applies if the definition and
    // operation are still those that were read.
    if (trinoCatalogFacade.markForRemoval(catalog.getId(), catalog.getCatalogProperties(),
        catalog.getOperation()) == null) {
      throw concurrentChange(name);
    }
    LOGGER.log(Level.INFO, "Marked Trino catalog {0} for removal (pending sync)", name);
  }
  
  /**
   * Mark any catalog for removal by bare name, across projects. The controller does no access check,
   * so the caller must restrict this to administrators.
   */
  public void deleteCatalogAsAdmin(String name) throws TrinoRestException {
    // Looked up by name alone, so a catalog in any project can be removed.
    TrinoCatalog catalog = trinoCatalogFacade.findByName(name);
    if (catalog == null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_NOT_FOUND, Level.FINE,
        "Catalog " + name + " not found.");
    }
    if (trinoCatalogFacade.markForRemoval(catalog.getId(), catalog.getCatalogProperties(),
        catalog.getOperation()) == null) {
      throw concurrentChange(name);
    }
    LOGGER.log(Level.INFO, "Marked Trino catalog {0} for removal (admin, pending sync)", name);
  }
  
  /**
   * Refuse changes while a previous project with the same name is still being deleted: its cleanup matches
   * catalog files by project name, so a catalog created now would be removed with them.
   */
  private void requireNoPendingProjectDelete(Project project) throws TrinoRestException {
    // The check takes the project's id too, so the current project with this name is told apart
    // from the earlier one being deleted.
    if (operationLogFacade.hasPendingProjectDelete(project.getName(), project.getId())) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_PROJECT_NOT_READY, Level.FINE,
        "A previous project named " + project.getName() + " is still being deleted, and its Trino catalogs need "
          + "to be removed first: the cleanup matches catalog files by project name, so one created now would "
          + "be removed with them. This clears when the delete finishes; an administrator can check the "
          + "operation log if it does not.");
    }
  }
  
  /**
   * The row changed between the read that validated the edit and the conditional update that writes it.
   */
  private TrinoRestException concurrentChange(String name) {
    return new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_OPERATION_IN_PROGRESS, Level.FINE,
      "Catalog " + name + " changed while this request was being processed; try again.");
  }
  
  /** The catalog in the project, which may still be pending. */
  private TrinoCatalog lookupCatalog(Project project, String name) throws TrinoRestException {
    TrinoCatalog catalog = trinoCatalogFacade.findByProjectAndName(project, name);
    if (catalog == null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_NOT_FOUND, Level.FINE,
        "Catalog " + name + " not found in project " + project.getName() + ".");
    }
    return catalog;
  }
  
  
  /**
   * Remove a deleted project's catalog files.
   * <p>
   * Any failure is logged and reported as a failed handler status instead of being thrown.
   */
  public HandlerStatus cleanupProjectCatalogs(String projectName) {
    // Every exception, runtime ones included, is turned into a failed status so the caller can
    // retry instead of aborting.
    try {
      trinoCatalogMutations.cleanupProjectCatalogs(projectName);
      return HandlerStatus.success("Removed the Trino catalog files of project " + projectName + ".");
    } catch (Exception e) {
      LOGGER.log(Level.WARNING,
        "Could not remove the Trino catalog files of deleted project " + projectName + "; will retry", e);
      return HandlerStatus.failure(
        "Could not remove the Trino catalog files of project " + projectName + ": " + e.getMessage());
    }
  }
  
  /**
   * Quarantine every FAILED catalog. See {@link TrinoCatalogMutations#quarantineFailedCatalogs}.
   *
   * @throws TrinoRestException when another catalog operation is in progress on this instance
   */
  public Set<String> quarantineFailedCatalogs() throws TrinoRestException {
    try {
      return trinoCatalogMutations.quarantineFailedCatalogs();
    } catch (ConcurrentAccessException e) {
      throw operationInProgress(e);
    }
  }
  
  /**
   * Restart Trino for the given loaded catalogs. See {@link TrinoCatalogMutations#restartTrino}.
   *
   * @throws TrinoRestException when another catalog operation is in progress on this instance
   */
  public boolean restartTrino(Set<String> loaded) throws TrinoRestException {
    try {
      return trinoCatalogMutations.restartTrino(loaded);
    } catch (ConcurrentAccessException e) {
      throw operationInProgress(e);
    }
  }
  
  /**
   * A full sync followed by a restart.
   *
   * @return what was done, for the caller to report
   */
  public TrinoRestartResult syncAndRestart() throws TrinoRestException {
    // An empty list is passed for a full sync of all pending catalogs.
    syncCatalogs(List.of());
    return restartTrinoNow();
  }
  
  /**
   * Read the loaded catalogs and restart Trino.
   * <p>
   * When the coordinator cannot be reached or is already restarting, FAILED catalogs are quarantined
   * instead and reported; without any to quarantine, the condition is reported as an error.
   */
  public TrinoRestartResult restartTrinoNow() throws TrinoRestException {
    Exception unreachable = null;
    Set<String> loaded = null;
    try {
      // Only authentication failures abort at once; other client errors are treated as the
      // coordinator being unreachable.
      loaded = trinoClient.getLoadedCatalogs();
    } catch (TrinoAuthException e) {
      // A credential problem would not be fixed by a restart.
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException | UserException e) {
      unreachable = e;
    }
    // An unreachable coordinator is checked before the restart state: FAILED catalogs are
    // quarantined first, and only when none were quarantined is the error reported, as
    // TRINO_RESTARTING when a rollout is under way and as CONNECTION_ERROR otherwise.
    if (unreachable != null) {
      Set<String> quarantined = quarantineFailedCatalogs();
      if (!quarantined.isEmpty()) {
        return TrinoRestartResult.quarantined(quarantined);
      }
      // A coordinator that is already rolling explains its own unreachability.
      if (isCoordinatorRestarting()) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.TRINO_RESTARTING, Level.FINE,
          "A Trino restart is already in progress; try again once it completes.");
      }
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.INFO, unreachable.getMessage(),
        unreachable.getMessage(), unreachable);
    }
    // The coordinator answered but is already rolling, so a second restart is not started;
    // quarantining FAILED catalogs is the only action left, and with none to quarantine the
    // request is refused.
    if (isCoordinatorRestarting()) {
      Set<String> quarantined = quarantineFailedCatalogs();
      if (!quarantined.isEmpty()) {
        return TrinoRestartResult.quarantined(quarantined);
      }
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.TRINO_RESTARTING, Level.FINE,
        "A Trino restart is already in progress; try again once it completes.");
    }
    // Reached only when the loaded catalogs were read and no rollout is in progress, so loaded is
    // never null here.
    return TrinoRestartResult.restarted(restartTrino(loaded));
  }
  
  /**
   * Whether the Trino coordinator is currently being restarted.
   */
  public boolean isCoordinatorRestarting() {
    return trinoCoordinatorStatus.isRestarting();
  }
  
  /**
   * Rollout state of the Trino deployments.
   */
  public List<DeploymentRollout> getRollout() {
    return trinoCoordinatorStatus.rollout();
  }
  
  /** The data of a catalog {@literal ConfigMap}, or an empty map when it or its data is absent. */
  private Map<String, String> configMapData(String name) throws TrinoRestException {
    ConfigMap current;
    try {
      // Any failure reading the ConfigMap is reported as a storage error with WARNING level.
      current = kubeClient.getConfigMap(name);
    } catch (Exception e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
        "Failed to read the Trino catalogs ConfigMap.", e.getMessage(), e);
    }
    // A missing ConfigMap or one with no data yields an empty map, so getDefaultCatalogs returns
    // an empty map rather than failing.
    return current != null && current.getData() != null ? current.getData() : Map.of();
  }
}
