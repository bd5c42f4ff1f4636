/*
 * Fills in Kueue scheduling defaults on a job configuration, changing it in place and reading the
 * Kueue settings anew on each call.
 */
package io.hops.hopsworks.common.kube;

import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeQueueBase;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

@Stateless
public class KubeSchedulingValidator {

  @EJB
  private Settings settings;

  /**
   * With Kueue installed, a configuration naming no queue gets the project's default queue.
   */
  public void setDefaultQueueIfMissing(JobConfiguration jobConfiguration) {
    // Without Kueue installed the configuration is left as it is, even when its scheduling config
    // is null.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED)) {
      return;
    }
    // The scheduling config must exist before its queue is read, or the next check would fail on
    // null.
    if (jobConfiguration.getSchedulingConfig() == null) {
      jobConfiguration.setSchedulingConfig(new KubeSchedulingConfig());
    }
    // A queue already chosen is kept; only a missing one gets the default cluster and local
    // queues.
    if (jobConfiguration.getSchedulingConfig().getKubeQueue() == null) {
      jobConfiguration.getSchedulingConfig().setKubeQueue(new KubeQueueBase(
        settings.getString(Settings.HopsworksSettingKeys.KUEUE_PROJECT_DEFAULT_CLUSTER_QUEUE),
        settings.getString(Settings.HopsworksSettingKeys.KUEUE_PROJECT_DEFAULT_LOCAL_QUEUE)));
    }
  }
}
