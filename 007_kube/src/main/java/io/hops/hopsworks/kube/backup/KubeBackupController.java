/*
 * Reports on and triggers backups for a Hopsworks deployment on Kubernetes. RonDB and OpenSearch
 * backups come from CronJobs and from per-backup metadata ConfigMaps, HopsFS from a single
 * metadata ConfigMap, and cluster resources from Velero schedules. getBackups reads each source in
 * its own try block, so a failure adds an error to the returned DTO instead of aborting the call.
 * triggerBackup finds satellite namespaces by label and refuses or skips any namespace that still
 * has an unfinished manual Job. It then creates Jobs copied from the CronJob templates and Velero
 * Backups copied from the schedules, all named with one shared suffix. Reads hold the singleton's
 * read lock and triggers hold its write lock, each waiting up to 30 seconds.
 */
package io.hops.hopsworks.kube.backup;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.OwnerReferenceBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.CronJob;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobBuilder;
import io.hops.hopsworks.common.backup.BackupController;
import io.hops.hopsworks.common.backup.BackupDTO;
import io.hops.hopsworks.common.backup.BackupTarget;
import io.hops.hopsworks.common.backup.BackupTriggerResponseDTO;
import io.hops.hopsworks.common.backup.HopsFSBackupMetadataDTO;
import io.hops.hopsworks.common.backup.SatelliteBackupDTO;
import io.hops.hopsworks.common.backup.SatelliteTriggerResponseDTO;
import io.hops.hopsworks.common.backup.ServiceBackupDTO;
import io.hops.hopsworks.common.backup.ServiceBackupInfoDTO;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.backup.velero.VeleroBackup;
import io.hops.hopsworks.kube.backup.velero.VeleroBackupStorageLocation;
import io.hops.hopsworks.kube.backup.velero.VeleroSchedule;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeStereotype;

import jakarta.ejb.AccessTimeout;
import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * TransactionAttribute NEVER makes the container reject calls made inside an active transaction;
 * concurrency is governed by the per-method Lock annotations instead.
 */
@Singleton
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeBackupController implements BackupController {

  private static final Logger LOGGER = Logger.getLogger(KubeBackupController.class.getName());

  /**
   * Yields 14 UTC digits (year, month, day, hour, minute, second) with no separators; it is the
   * first half of every manual Job and Velero Backup name suffix.
   */
  private static final DateTimeFormatter VELERO_TIMESTAMP_FORMAT =
      DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

  /**
   * Only the presence of this key is matched, so a namespace with any value for it counts as a
   * satellite.
   */
  private static final String SATELLITE_NAMESPACE_LABEL = "hopsworks.ai/onlinefs-cluster";

  private static final String RONDB_CRONJOB_NAME = "create-rondb-backup";
  private static final String OPENSEARCH_CRONJOB_NAME = "opensearch-snapshot-default";
  /**
   * One day; set as ttlSecondsAfterFinished so Kubernetes deletes a finished manual Job a day
   * later, after which it no longer shows up in the busy check.
   */
  private static final int MANUAL_JOB_TTL_SECONDS = 86400;

  @EJB
  private Settings settings;
  @EJB
  private KubeClientService client;

  @Lock(LockType.READ)
  @AccessTimeout(value = 30, unit = TimeUnit.SECONDS)
  @Override
  public BackupDTO getBackups(Integer limit) {
    BackupDTO backupDTO = new BackupDTO();

    final String hopsworksNamespace = settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);

    try {
      // On any exception the section becomes a disabled DTO, so the response still carries a RonDB
      // entry alongside the error text.
      backupDTO.setRonDB(getServiceBackupInfo(hopsworksNamespace, RONDB_CRONJOB_NAME, "rondb", limit));
    } catch (Exception e) {
      backupDTO.setRonDB(new ServiceBackupDTO(false));
      LOGGER.log(Level.WARNING, "Failed to get RonDB backups: " + e.getMessage(), e);
      backupDTO.addError("Failed to get RonDB backups: " + e.getMessage());
    }

    try {
      backupDTO.setOpensearch(getServiceBackupInfo(hopsworksNamespace, OPENSEARCH_CRONJOB_NAME, "opensearch", limit));
    } catch (Exception e) {
      backupDTO.setOpensearch(new ServiceBackupDTO(false));
      LOGGER.log(Level.WARNING, "Failed to get OpenSearch backups: " + e.getMessage(), e);
      backupDTO.addError("Failed to get OpenSearch backups: " + e.getMessage());
    }

    // If the ConfigMap is absent, HopsFS is left unset rather than marked disabled; missing keys
    // fall back to "false" and "not set", and versioningEnabled is compared case-insensitively.
    try {
      ConfigMap hopsFSBackupsMetadata =
          client.getConfigMap(hopsworksNamespace, "hopsfs-backups-metadata");
      if (hopsFSBackupsMetadata != null) {
        backupDTO.setHopsFS(new HopsFSBackupMetadataDTO(
            hopsFSBackupsMetadata.getData().getOrDefault("versioningEnabled", "false").equalsIgnoreCase("true"),
            hopsFSBackupsMetadata.getData().getOrDefault("bucket", "not set")));
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to get HopsFS backup metadata: " + e.getMessage(), e);
      backupDTO.addError("Failed to get HopsFS backup metadata: " + e.getMessage());
    }
    // Kubernetes starts as disabled and stays so, with no error added, when the Velero namespace
    // setting is blank or any of the three Velero objects below is missing.
    backupDTO.setKubernetes(new ServiceBackupDTO(false));
    String veleroNamespace = settings.getString(Settings.HopsworksSettingKeys.VELERO_NAMESPACE);
    if (!Strings.isNullOrEmpty(veleroNamespace)) {
      try {
        VeleroBackupStorageLocation veleroBSL = client.handleClientOp(k8sClient -> k8sClient.resources(
                VeleroBackupStorageLocation.class)
            .inNamespace(veleroNamespace)
            .withName(settings.getString(Settings.HopsworksSettingKeys.VELERO_BACKUP_STORAGE_LOCATION_NAME))
            .get());
        VeleroSchedule usersResourcesBackup = client.handleClientOp(k8sClient -> k8sClient.resources(
                VeleroSchedule.class)
            .inNamespace(veleroNamespace)
            .withName(settings.getString(Settings.HopsworksSettingKeys.VELERO_BACKUP_USERS_SCHEDULE_NAME))
            .get());
        VeleroSchedule mainBackup = client.handleClientOp(k8sClient -> k8sClient.resources(VeleroSchedule.class)
            .inNamespace(veleroNamespace)
            .withName(settings.getString(Settings.HopsworksSettingKeys.VELERO_BACKUP_MAIN_SCHEDULE_NAME))
            .get());
        // The storage location is needed to build each backup's location string, and the main
        // schedule supplies the schedule and paused flag.
        if (usersResourcesBackup != null && mainBackup != null && veleroBSL != null) {
          backupDTO.getKubernetes().setEnabled(true);
          backupDTO.getKubernetes().setSchedule(mainBackup.getSpec().getSchedule());
          backupDTO.getKubernetes().setPaused(mainBackup.getSpec().isPaused());
          List<VeleroBackup> veleroBackups = client.handleClientOp(k8sClient -> k8sClient.resources(VeleroBackup.class)
              .inNamespace(veleroNamespace)
              .list()
              .getItems());
          // The total counts every Velero backup, while the list drops those without a start
          // timestamp and keeps only the newest `limit`; e.g. 12 backups, 2 without status, limit
          // 5 gives total 12 and five entries.
          backupDTO.getKubernetes().setTotalNumBackups(veleroBackups.size());
          List<ServiceBackupInfoDTO> filteredVeleroBackups = veleroBackups.stream()
              .filter(veleroBackup -> veleroBackup.getStatus() != null &&
                  veleroBackup.getStatus().getStartTimestamp() != null)
              .sorted(Comparator.comparing(
                  (VeleroBackup b) -> b.getStatus().getStartTimestamp())
                  .reversed())
              .limit(limit)
              .map(veleroBackup -> new ServiceBackupInfoDTO(veleroBackup.getMetadata().getName(),
                  veleroBackup.getStatus().getStartTimestamp(), veleroBackup.getStatus().getCompletionTimestamp(),
                  veleroBackup.getStatus().getPhase(), String.format("%s://%s/%s/backups/%s",
                      veleroBSL.getSpec().getProviderPathPrefix(), veleroBSL.getSpec().getObjectStorage().getBucket(),
                      veleroBSL.getSpec().getObjectStorage().getPrefix(), veleroBackup.getMetadata().getName())))
              .collect(Collectors.toList());
          backupDTO.getKubernetes().setBackups(filteredVeleroBackups);
        }
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to get Velero backups: " + e.getMessage(), e);
        backupDTO.addError("Failed to get Velero backups: " + e.getMessage());
      }
    }

    // Each satellite gets an entry even if both its lookups fail; if namespace discovery itself
    // fails, the list is returned empty with one error.
    List<SatelliteBackupDTO> satellites = new ArrayList<>();
    try {
      List<Namespace> satNamespaces = getOnlineFsNamespaces();
      for (Namespace ns : satNamespaces) {
        String satNs = ns.getMetadata().getName();
        SatelliteBackupDTO sat = new SatelliteBackupDTO();
        sat.setName(satNs);
        try {
          sat.setRonDB(getServiceBackupInfo(satNs, RONDB_CRONJOB_NAME, "rondb", limit));
        } catch (Exception e) {
          LOGGER.log(Level.WARNING,
              "Failed to get satellite RonDB backups for " + satNs + ": " + e.getMessage(), e);
          backupDTO.addError("Failed to get satellite RonDB backups for " + satNs + ": " + e.getMessage());
        }
        try {
          sat.setOpensearch(getServiceBackupInfo(satNs, OPENSEARCH_CRONJOB_NAME, "opensearch", limit));
        } catch (Exception e) {
          LOGGER.log(Level.WARNING,
              "Failed to get satellite OpenSearch backups for " + satNs + ": " + e.getMessage(), e);
          backupDTO.addError("Failed to get satellite OpenSearch backups for " + satNs + ": " + e.getMessage());
        }
        satellites.add(sat);
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to discover satellite namespaces: " + e.getMessage(), e);
      backupDTO.addError("Failed to discover satellite namespaces: " + e.getMessage());
    }
    backupDTO.setSatellites(satellites);

    return backupDTO;
  }

  /**
   * The write lock serializes triggers, so two concurrent calls cannot both pass the busy check
   * before either has created its Jobs.
   */
  @Lock(LockType.WRITE)
  @AccessTimeout(value = 30, unit = TimeUnit.SECONDS)
  @Override
  public BackupTriggerResponseDTO triggerBackup(BackupTarget target, String namespace) {

    // Satellite namespaces are fetched only when they are needed; a MAIN target ignores the
    // namespace argument entirely.
    List<Namespace> satNamespaces = (target == BackupTarget.SATELLITE || target == BackupTarget.ALL)
        ? getOnlineFsNamespaces() : Collections.emptyList();

    // Validate namespace for SATELLITE target
    if (target == BackupTarget.SATELLITE) {
      // Validation runs before anything is created; a namespace not carrying the satellite label
      // throws IllegalArgumentException.
      validateSatelliteNamespace(namespace, satNamespaces);
    }

    // Namespaces that already have an active manual backup job
    Set<String> busyNamespaces = getNamespacesWithActiveManualBackups(target, namespace, satNamespaces);

    BackupTriggerResponseDTO response = new BackupTriggerResponseDTO();
    // One suffix is shared by every Job and Velero Backup created in this call, which lets them be
    // correlated; e.g. "<14 digits>-3f9a1".
    String suffix = generateJobSuffix();

    // Trigger satellite backups
    if (target == BackupTarget.SATELLITE) {
      // For a single satellite, a busy namespace is an error rather than a skip.
      if (busyNamespaces.contains(namespace)) {
        throw new IllegalStateException(
            "Manual backup already in progress in namespace '" + namespace + "'");
      }
      List<SatelliteTriggerResponseDTO> satellites = new ArrayList<>();
      satellites.add(triggerSatelliteBackups(namespace, suffix, response));
      response.setSatellites(satellites);
    }

    // Trigger Hopsworks-side backups
    if (target == BackupTarget.MAIN || target == BackupTarget.ALL) {
      String mainNamespace = settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);
      // With ALL, this throw comes before the satellite loop, so a busy main namespace also
      // prevents every satellite backup.
      if (busyNamespaces.contains(mainNamespace)) {
        throw new IllegalStateException("Manual backup already in progress in main namespace");
      }
      // A null id means the CronJob was missing or creation failed; only the failure adds an error
      // to the response.
      response.setRonDBBackupId(
          triggerJobFromCronJob(mainNamespace, RONDB_CRONJOB_NAME, suffix, response));
      response.setOpensearchBackupId(
          triggerJobFromCronJob(mainNamespace, OPENSEARCH_CRONJOB_NAME, suffix, response));
      triggerVeleroBackups(response, suffix);
    }

    // Trigger all satellite backups
    if (target == BackupTarget.ALL) {
      List<SatelliteTriggerResponseDTO> satellites = new ArrayList<>();
      for (Namespace ns : satNamespaces) {
        String satNs = ns.getMetadata().getName();
        // Under ALL, a busy satellite is skipped with an error so the remaining satellites still
        // get backed up.
        if (busyNamespaces.contains(satNs)) {
          response.addError("Skipped satellite '" + satNs + "': manual backup already in progress");
          continue;
        }
        satellites.add(triggerSatelliteBackups(satNs, suffix, response));
      }
      response.setSatellites(satellites);
    }

    return response;
  }

  private void validateSatelliteNamespace(String namespace, List<Namespace> satNamespaces) {
    // The set is built from the same label query used for discovery, so only labelled namespaces
    // pass.
    Set<String> validNames = satNamespaces.stream()
        .map(ns -> ns.getMetadata().getName())
        .collect(java.util.stream.Collectors.toSet());
    if (!validNames.contains(namespace)) {
      throw new IllegalArgumentException(
          "Namespace '" + namespace + "' is not a satellite cluster namespace");
    }
  }

  /**
   * MAIN checks the main namespace, SATELLITE checks the given one, and ALL checks the main
   * namespace plus every satellite; a namespace is busy once one of its manual-labelled Jobs is
   * active.
   */
  private Set<String> getNamespacesWithActiveManualBackups(BackupTarget target, String namespace,
      List<Namespace> satNamespaces) {
    List<String> namespacesToCheck = new ArrayList<>();
    if (target == BackupTarget.MAIN || target == BackupTarget.ALL) {
      namespacesToCheck.add(settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE));
    }
    if (target == BackupTarget.SATELLITE) {
      namespacesToCheck.add(namespace);
    }
    if (target == BackupTarget.ALL) {
      for (Namespace ns : satNamespaces) {
        namespacesToCheck.add(ns.getMetadata().getName());
      }
    }
    // This label is set on every Job that triggerJobFromCronJob creates, so the check sees only
    // manually triggered runs.
    Map<String, String> manualLabel = Map.of("hopsworks.ai/trigger", "manual");
    Set<String> busyNamespaces = new HashSet<>();
    for (String ns : namespacesToCheck) {
      List<Job> jobs = client.getJobsWithLabels(ns, manualLabel);
      for (Job job : jobs) {
        if (isJobActive(job)) {
          busyNamespaces.add(ns);
          // One active Job is enough to mark the namespace, so the remaining Jobs are not
          // examined.
          break;
        }
      }
    }
    return busyNamespaces;
  }

  /**
   * A Job counts as finished only when a Complete or Failed condition has status "True"; an empty
   * conditions list, or a Complete condition with status "False", still counts as active.
   */
  private static boolean isJobActive(Job job) {
    if (job.getStatus() == null || job.getStatus().getConditions() == null) {
      return true; // No conditions yet = still running
    }
    return job.getStatus().getConditions().stream()
        .noneMatch(c -> ("Complete".equals(c.getType()) || "Failed".equals(c.getType()))
            && "True".equals(c.getStatus()));
  }

  private static String generateJobSuffix() {
    String timestamp = VELERO_TIMESTAMP_FORMAT.format(Instant.now());
    // The first five UUID characters are lowercase hex, so two calls within the same second still
    // get distinct names with high likelihood.
    String random = UUID.randomUUID().toString().substring(0, 5);
    return timestamp + "-" + random;
  }

  /**
   * Errors from either service go into the shared top-level response, not into the satellite
   * entry, whose ids are simply null.
   */
  private SatelliteTriggerResponseDTO triggerSatelliteBackups(String namespace, String suffix,
      BackupTriggerResponseDTO response) {
    SatelliteTriggerResponseDTO resp = new SatelliteTriggerResponseDTO();
    resp.setName(namespace);
    resp.setRonDBBackupId(
        triggerJobFromCronJob(namespace, RONDB_CRONJOB_NAME, suffix, response));
    resp.setOpensearchBackupId(
        triggerJobFromCronJob(namespace, OPENSEARCH_CRONJOB_NAME, suffix, response));
    return resp;
  }

  private String triggerJobFromCronJob(String namespace, String cronJobName, String suffix,
      BackupTriggerResponseDTO response) {
    try {
      CronJob cronJob = client.getCronJob(namespace, cronJobName);
      // A missing CronJob is treated as a service not deployed in that namespace: null id and no
      // error.
      if (cronJob == null) {
        return null;
      }
      // E.g. "create-rondb-backup-manual-<suffix>"; the suffix keeps names unique across repeated
      // triggers.
      String jobName = cronJobName + "-manual-" + suffix;
      // The Job runs the CronJob's own job template, with only the TTL overridden, so a manual run
      // behaves like a scheduled one; the labels are what the busy check and later lookups rely
      // on.
      Job job = new JobBuilder()
          .withMetadata(new ObjectMetaBuilder()
              .withName(jobName)
              .withNamespace(namespace)
              .addToLabels("app.kubernetes.io/managed-by", "hopsworks")
              .addToLabels("hopsworks.ai/cronjob-name", cronJobName)
              .addToLabels("hopsworks.ai/trigger", "manual")
              .build())
          .withSpec(cronJob.getSpec().getJobTemplate().getSpec())
          .editSpec()
          .withTtlSecondsAfterFinished(MANUAL_JOB_TTL_SECONDS)
          .endSpec()
          .build();
      client.createJob(namespace, job);
      LOGGER.log(Level.INFO, "Triggered manual backup in {0}: {1}", new Object[] { namespace, jobName });
      return jobName;
    } catch (Exception e) {
      String msg = "Failed to trigger " + cronJobName + " in " + namespace + ": " + e.getMessage();
      LOGGER.log(Level.WARNING, msg, e);
      response.addError(msg);
      return null;
    }
  }

  private void triggerVeleroBackups(BackupTriggerResponseDTO response, String suffix) {
    String veleroNamespace = settings.getString(Settings.HopsworksSettingKeys.VELERO_NAMESPACE);
    // With no Velero namespace configured, the method returns without setting kubernetesBackupIds
    // at all.
    if (Strings.isNullOrEmpty(veleroNamespace)) {
      return;
    }
    // Holds only the names actually created; the main and users schedules are tried independently,
    // so one can succeed while the other fails.
    List<String> backupIds = new ArrayList<>();
    // Main schedule
    try {
      VeleroSchedule mainSchedule = client.handleClientOp(k8sClient ->
          k8sClient.resources(VeleroSchedule.class)
              .inNamespace(veleroNamespace)
              .withName(settings.getString(Settings.HopsworksSettingKeys.VELERO_BACKUP_MAIN_SCHEDULE_NAME))
              .get());
      if (mainSchedule != null) {
        // E.g. schedule "x" gives backup "x-<suffix>".
        String backupName = mainSchedule.getMetadata().getName() + "-" + suffix;
        createVeleroBackup(veleroNamespace, backupName, mainSchedule);
        backupIds.add(backupName);
        LOGGER.log(Level.INFO, "Triggered manual Velero backup: {0}", backupName);
      }
    } catch (Exception e) {
      String msg = "Failed to trigger main Velero backup: " + e.getMessage();
      LOGGER.log(Level.WARNING, msg, e);
      response.addError(msg);
    }
    // Users schedule
    try {
      VeleroSchedule usersSchedule = client.handleClientOp(k8sClient ->
          k8sClient.resources(VeleroSchedule.class)
              .inNamespace(veleroNamespace)
              .withName(settings.getString(Settings.HopsworksSettingKeys.VELERO_BACKUP_USERS_SCHEDULE_NAME))
              .get());
      if (usersSchedule != null) {
        String backupName = usersSchedule.getMetadata().getName() + "-" + suffix;
        createVeleroBackup(veleroNamespace, backupName, usersSchedule);
        backupIds.add(backupName);
        LOGGER.log(Level.INFO, "Triggered manual Velero backup: {0}", backupName);
      }
    } catch (Exception e) {
      String msg = "Failed to trigger users Velero backup: " + e.getMessage();
      LOGGER.log(Level.WARNING, msg, e);
      response.addError(msg);
    }
    response.setKubernetesBackupIds(backupIds);
  }

  /**
   * Builds a Velero Backup that mirrors what the schedule itself would create, then submits it in
   * the Velero namespace; any exception propagates to triggerVeleroBackups.
   */
  private void createVeleroBackup(String namespace, String backupName, VeleroSchedule schedule) {
    String scheduleName = schedule.getMetadata().getName();
    Map<String, String> labels;
    // Labels come from the schedule's backup template, else from the schedule's own labels, else
    // start empty; the copy keeps the put below from touching the schedule's map.
    if (schedule.getSpec().getTemplate() != null && schedule.getSpec().getTemplate().getMetadata() != null
        && schedule.getSpec().getTemplate().getMetadata().getLabels() != null) {
      labels = new HashMap<>(schedule.getSpec().getTemplate().getMetadata().getLabels());
    } else if (schedule.getMetadata().getLabels() != null) {
      labels = new HashMap<>(schedule.getMetadata().getLabels());
    } else {
      labels = new HashMap<>();
    }
    // The schedule-name label ties the manual backup to its schedule, the same key Velero uses for
    // scheduled backups.
    labels.put("velero.io/schedule-name", scheduleName);
    ObjectMetaBuilder metaBuilder = new ObjectMetaBuilder()
        .withName(backupName)
        .withNamespace(namespace)
        .withLabels(labels);
    if (schedule.getSpec().getTemplate() != null && schedule.getSpec().getTemplate().getMetadata() != null
        && schedule.getSpec().getTemplate().getMetadata().getAnnotations() != null) {
      metaBuilder.withAnnotations(schedule.getSpec().getTemplate().getMetadata().getAnnotations());
    }
    // When the schedule asks for owner references, the schedule becomes the backup's controlling
    // owner, so Kubernetes garbage collection removes the backup when the schedule is deleted.
    if (Boolean.TRUE.equals(schedule.getSpec().getUseOwnerReferencesInBackup())) {
      metaBuilder.withOwnerReferences(Collections.singletonList(
          new OwnerReferenceBuilder()
              .withApiVersion("velero.io/v1")
              .withKind("Schedule")
              .withName(scheduleName)
              .withUid(schedule.getMetadata().getUid())
              .withController(true)
              .build()));
    }
    VeleroBackup backup = new VeleroBackup();
    backup.setMetadata(metaBuilder.build());
    // The backup spec is the schedule's template, so it covers the same resources and storage
    // location as scheduled runs.
    backup.setSpec(schedule.getSpec().getTemplate());
    client.handleClientOp(k8sClient -> k8sClient.resources(VeleroBackup.class)
        .inNamespace(namespace)
        .resource(backup)
        .create());
  }

  /**
   * Enabled reflects only whether the CronJob exists; backups are listed either way, so history
   * still shows after the CronJob is removed. Exceptions propagate to getBackups, which records
   * them per service.
   */
  private ServiceBackupDTO getServiceBackupInfo(String namespace, String cronJobName, String service, int limit) {
    ServiceBackupDTO dto = new ServiceBackupDTO(false);
    CronJob cronJob = client.getCronJob(namespace, cronJobName);
    dto.setEnabled(cronJob != null);
    if (cronJob != null) {
      dto.setSchedule(cronJob.getSpec().getSchedule());
      dto.setPaused(cronJob.getSpec().getSuspend());
    }
    List<ServiceBackupInfoDTO> backups = listBackups(namespace, service);
    dto.setTotalNumBackups(backups.size());
    dto.setBackups(sortAndKeepLast(backups, limit));
    return dto;
  }

  /**
   * Collects backups from ConfigMaps labelled app=backups-metadata and service=<service>; each
   * data entry is one backup, with the key as its id and the value as JSON. Entries from several
   * ConfigMaps are merged, and equal keys in different ConfigMaps are both kept.
   */
  private List<ServiceBackupInfoDTO> listBackups(String namespace, String service) {
    Map<String, String> labels = new HashMap<String, String>() {
      {
        put("app", "backups-metadata");
        put("service", service);
      }
    };
    List<ConfigMap> backupConfigMaps = client.getConfigMapsWithLabels(namespace, labels);

    List<ServiceBackupInfoDTO> backups = new ArrayList<>();
    Gson gson = new Gson();
    for (ConfigMap cm : backupConfigMaps) {
      for (Map.Entry<String, String> e : cm.getData().entrySet()) {
        ServiceBackupInfoDTO backup = gson.fromJson(e.getValue(), ServiceBackupInfoDTO.class);
        backup.setId(e.getKey());
        backups.add(backup);
      }
    }
    return backups;
  }

  /**
   * Newest first by start time, keeping at most `limit`; e.g. 10 backups with limit 3 returns the
   * three latest. An entry without a start time makes the comparator throw, and that surfaces as
   * the service's error.
   */
  private List<ServiceBackupInfoDTO> sortAndKeepLast(List<ServiceBackupInfoDTO> backups, Integer limit) {
    return backups.stream()
        .sorted(Comparator.comparing(ServiceBackupInfoDTO::getStartTime).reversed())
        .limit(limit)
        .collect(Collectors.toList());
  }
  
  /**
   * Shared by both getBackups and triggerBackup; the key-only selector returns every namespace
   * carrying the satellite label, whatever its value.
   */
  @Override
  public List<Namespace> getOnlineFsNamespaces() {
    return client.handleClientOp(k8sClient -> k8sClient.namespaces()
      .withLabel(SATELLITE_NAMESPACE_LABEL)
      .list()
      .getItems());
  }
}
