package io.hops.hopsworks.common.backup;

import io.fabric8.kubernetes.api.model.Namespace;

import java.util.List;

/**
 * The platform's backups: RonDB, OpenSearch, the file system and the cluster's Kubernetes
 * resources, of the main cluster and of the satellite online feature store clusters.
 */
public interface BackupController {

  BackupDTO getBackups(Integer limit);

  BackupTriggerResponseDTO triggerBackup(BackupTarget target, String namespace);

  /**
   * The satellite clusters' namespaces, whose names label them in backup results.
   */
  List<Namespace> getOnlineFsNamespaces();
}
