package io.hops.hopsworks.kube.backup.velero;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.fabric8.kubernetes.api.model.Namespaced;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Kind;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Version;

import lombok.Getter;
import lombok.Setter;

/**
 * Velero BackupStorageLocation (velero.io/v1): the object store bucket and prefix backups go to.
 */
@Group("velero.io")
@Version("v1")
@Kind("BackupStorageLocation")
@Plural("backupstoragelocations")
public class VeleroBackupStorageLocation extends CustomResource<VeleroBackupStorageLocation.Spec, Void>
  implements Namespaced {

  /**
   * The status type is Void, so nothing of the location's status is read.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @Getter
  @Setter
  public static class Spec {
    private String provider;
    private ObjectStorage objectStorage;

    /** The URL scheme of the provider's object store: s3 for aws, gs for gcp, else the provider. */
    @JsonIgnore
    public String getProviderPathPrefix() {
      // For example, "aws" gives "s3", "gcp" gives "gs", "azure" stays "azure", and a null
      // provider gives null. @JsonIgnore keeps this derived value out of the serialized spec.
      return "aws".equals(provider) ? "s3" : "gcp".equals(provider) ? "gs" : provider;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @Getter
  @Setter
  public static class ObjectStorage {
    private String bucket;
    /**
     * The path under the bucket; null when the status has none.
     */
    private String prefix;
  }
}
