/*
 * A Velero Schedule custom resource, mapped by the fabric8 annotations. Its status type is Void,
 * so no status is read, and its spec nests a Backup spec that serves as the template for each
 * backup.
 */
package io.hops.hopsworks.kube.backup.velero;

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
 * Velero Schedule (velero.io/v1): takes a Backup from its template on a cron schedule.
 */
@Group("velero.io")
@Version("v1")
@Kind("Schedule")
@Plural("schedules")
public class VeleroSchedule extends CustomResource<VeleroSchedule.Spec, Void> implements Namespaced {

  @JsonIgnoreProperties(ignoreUnknown = true)
  @Getter
  @Setter
  public static class Spec {
    /**
     * The cron expression that times the backups.
     */
    private String schedule;
    /**
     * Primitive, so it defaults to false when absent.
     */
    private boolean paused;
    /**
     * Boxed, unlike paused, so an unset value stays null instead of becoming false.
     */
    private Boolean useOwnerReferencesInBackup;
    private VeleroBackup.Spec template;
  }
}
