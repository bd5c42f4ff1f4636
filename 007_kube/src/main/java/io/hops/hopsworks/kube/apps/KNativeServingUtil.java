/*
 * Assembles Knative Service resources for a serving and derives its runtime status. buildResource
 * goes through buildSpec, buildTemplate and buildTemplateSpec. The template metadata carries the
 * Hopsworks serving labels and Knative autoscaling annotations. The pod spec either wraps
 * containers the caller passes in or comes from the AppSpecController chosen by serving name.
 * getInternalStatus fetches the service and the pods labelled with the serving's id and revision,
 * and maps them to a status and condition. It adds a replica count from the latest revision's
 * deployment and a hostname taken from the service URL.
 */
package io.hops.hopsworks.kube.apps;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.hops.common.Pair;
import io.hops.hopsworks.common.serving.ServingStatusCondition;
import io.hops.hopsworks.common.serving.ServingStatusEnum;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.serving.KubeServingInternalStatus;
import io.hops.hopsworks.kube.serving.utils.KubeServingUtils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KNativeServingUtil {
  @EJB
  private Settings settings;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KubeServingUtils kubeServingUtils;
  @EJB
  private KubeKNativeServingClient kubeKnativeServingClient;
  @EJB
  private BrewerSpecController brewerSpecController;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  private static final String HOPSFS="hopsfs";
  /**
   * Prefix for the Knative autoscaling annotations; for example, MIN_SCALE becomes
   * "autoscaling.knative.dev/min-scale".
   */
  private static final String AUTOSCALING_KNATIVE_DEV= "autoscaling.knative.dev/";
  private static final String MIN_SCALE = AUTOSCALING_KNATIVE_DEV + "min-scale";
  private static final String MAX_SCALE = AUTOSCALING_KNATIVE_DEV + "max-scale";

  /**
   * Creates a Knative service resource for the serving instance.
   *
   * @param project
   * @param serving
   * @return Knative service resource
   */
  public KNativeServiceResource buildResource(Project project, Users user, Serving serving)
          throws ApiKeyException, ServiceDiscoveryException, PythonException, ServingException {
    // A null container list makes buildTemplateSpec fall back to the app-specific controller.
    return buildResource(project, user, serving, null);
  }

  /**
   * Creates a Knative service resource for the serving instance.
   *
   * @param project
   * @param serving
   * @param containers
   * @return Knative service resource
   */
  public KNativeServiceResource buildResource(Project project, Users user, Serving serving, List<Container> containers)
      throws ApiKeyException, ServiceDiscoveryException, PythonException, ServingException {
    ServiceSpec spec = buildSpec(project, user, serving, containers);

    KNativeServiceResource kNativeServiceResource = new KNativeServiceResource();
    kNativeServiceResource.setSpec(spec);
    // The service is named after the serving and placed in the project's namespace. It gets the
    // same serving labels that buildTemplate puts on the revision template.
    kNativeServiceResource.setMetadata(new ObjectMetaBuilder()
            .withName(serving.getName())
            .withNamespace(project.getNamespace())
            .withLabels(kubeServingUtils.getHopsworksServingLabels(project, serving))
            .build());
    return kNativeServiceResource;
  }

  /**
   * Looks for a Deployment named after the latest created revision plus "-deployment". For
   * example, revision "brewer-00003" gives "brewer-00003-deployment". Returns that deployment's
   * desired (spec) replica count, not its ready count. Returns 0 when the service, its status, the
   * revision name or the deployment is absent.
   */
  private int getReplicas(Project project, KNativeServiceResource kNativeServiceResource) {
    // Get deployment for latest revision
    String latestRevision = getLatestRevision(kNativeServiceResource);
    if (latestRevision == null) {
      return 0;
    }
    String deploymentName = latestRevision + "-deployment";
    Deployment deployment = kubeClientService.getDeployment(project, deploymentName);
    return deployment != null ? deployment.getSpec().getReplicas() : 0;
  }

  private String getLatestRevision(KNativeServiceResource kNativeServiceResource) {
    if (kNativeServiceResource == null) {
      return null;
    }
    ServiceStatus status = kNativeServiceResource.getStatus();
    return status != null ? status.getLatestCreatedRevisionName() : null;
  }

  /**
   * Get main internal serving status
   * @param project
   * @param serving
   * @return
   */
  public KubeServingInternalStatus getInternalStatus(Project project, Serving serving) throws ServingException {
    KNativeServiceResource kNativeServiceResource = kubeKnativeServingClient.getService(project, serving);

    // Pods are matched on both the serving id and the serving's current revision, so pods of other
    // revisions are not passed to the status logic.
    Map<String, String> labels = new HashMap<String, String>()
    {{
        put("serving.hops.works/id", String.valueOf(serving.getId()));
        put("serving.hops.works/revision", serving.getRevision());
      }};

    List<Pod> pods = kubeClientService.getPods(project, labels);
    Pair<ServingStatusEnum, ServingStatusCondition> statusAndCondition
            = getServingStatusAndCondition(serving, kNativeServiceResource, pods);

    // The outer methods are qualified with KNativeServingUtil.this so they cannot resolve to
    // members of the anonymous KubeServingInternalStatus subclass. "Available" means only that the
    // Knative service exists, not that it is ready.
    return new KubeServingInternalStatus() {
      {
        setServingStatus(statusAndCondition.getL());
        setAvailable(kNativeServiceResource != null);
        setAvailableReplicas(KNativeServingUtil.this.getReplicas(project, kNativeServiceResource));
        setCondition(statusAndCondition.getR());
        setServiceHostname(KNativeServingUtil.this.getServingHostname(kNativeServiceResource));
      }
    };
  }

  /**
   * Computes the Serving status and condition
   * @param serving
   * @param serviceResource
   * @param pods
   * @return
   */
  public Pair<ServingStatusEnum, ServingStatusCondition> getServingStatusAndCondition(Serving serving,
                                 KNativeServiceResource serviceResource,
                                 List<Pod> pods) {
    // If serving is not started yet
    if (serving.getDeployed() == null) {
      // A null deployed value means the serving is stopped or was never started. If neither the
      // service nor any pod is found, a null revision gives CREATED and a set revision gives
      // STOPPED. If the service or any pod remains, the result is STOPPING. In every case the
      // condition is computed from the pods.
      ServingStatusCondition condition =
          kubeServingUtils.getDeploymentCondition(serving.getDeployed(), true, pods);

      // If KNative service and pods are not found
      if (serviceResource == null && pods.isEmpty()) {
        // Check if serving is never used or status is stopped
        ServingStatusEnum status = serving.getRevision() == null ? ServingStatusEnum.CREATED :
            ServingStatusEnum.STOPPED;
        return new Pair(status, condition);
      }
      // KNative service and pods are still running
      return new Pair(ServingStatusEnum.STOPPING, condition);
    }

    // Serving has been (or probably will be) deployed
    if (serviceResource != null && serviceResource.getStatus() != null &&
        serviceResource.getStatus().getConditions() != null) {
      ServiceStatus serviceStatus = serviceResource.getStatus();
      // Only the first condition whose type is "Ready" (in any case) is used. A missing one is
      // treated as readiness "False" and falls through to the failure check.
      Condition readyCondition = serviceStatus.getConditions()
          .stream()
          .filter(c -> c.getType().equalsIgnoreCase("Ready"))
          .findFirst().orElse(null);
      String readyStatus = readyCondition != null ? readyCondition.getStatus() : "False";

      // Step 1 - Ready: True
      if (readyCondition != null && readyStatus.equalsIgnoreCase("True")) {
        // Step 1.1 - Pods does not exist. Idle (scaled to 0)
        if (pods.isEmpty()) {
          // Ready with no matching pods is read as scaled to zero: IDLE, with a success condition
          // that warns about slower first predictions.
          return new Pair(ServingStatusEnum.IDLE, ServingStatusCondition.getReadySuccessCondition(
              "Deployment is ready, but idle. Higher latencies are expected in the first predictions"));
        }
        return new Pair(ServingStatusEnum.RUNNING, ServingStatusCondition.getReadySuccessCondition());
      }

      // Step 2 - Ready: False, Failing
      ServingStatusCondition condition =
          kubeServingUtils.getDeploymentCondition(serving.getDeployed(), true, pods);
      // Only an explicit false status counts as failure; a null status continues to the update
      // check.
      if (condition.getStatus() != null && condition.getStatus() == false) {
        return new Pair(ServingStatusEnum.FAILED, condition);
      }

      // Step 3 - Ready: Unknown, Updating
      String gen = serviceResource.getMetadata().getLabels().get("generation");
      // The result is UPDATING when a "generation" label exists and either it is not "1" or the
      // service's revision label differs from the serving's revision. For example, generation "2"
      // gives UPDATING. Generation "1" with a matching revision, or no generation label at all,
      // gives STARTING.
      String revision = serviceResource.getMetadata().getLabels().get("serving.hops.works/revision");
      if (gen != null
          && (!gen.equals("1") || !revision.equals(serving.getRevision()))) {
        return new Pair(ServingStatusEnum.UPDATING, condition);
      }

      // Step 4 - Ready: Unknown, Starting
      return new Pair(ServingStatusEnum.STARTING, condition);
    }

    // Step 5 - KNative Service not available yet
    return new Pair(ServingStatusEnum.STARTING, ServingStatusCondition.getScheduledInProgressCondition());
  }

  private Map<String,String> getAnnotations(Serving serving) {
    // The (min, max) pair from getNumReplicasRange becomes the min-scale and max-scale values. A
    // range of (1, 3), for instance, yields "1" and "3". The class annotation selects the Knative
    // Pod Autoscaler.
    Pair<Integer, Integer> numReplicas = kubeClientService.getNumReplicasRange(serving.getInstances());
    return new HashMap<String, String>()
    {{
        put(MIN_SCALE, String.valueOf(numReplicas.getL()));
        put(MAX_SCALE, String.valueOf(numReplicas.getR()));
        put(AUTOSCALING_KNATIVE_DEV + "class", "kpa.autoscaling.knative.dev");
      }};
  }

  private ServiceSpec buildSpec(Project project, Users user, Serving serving, List<Container> containers)
      throws ApiKeyException, ServingException, ServiceDiscoveryException, PythonException {
    return new ServiceSpec.Builder().withTemplate(buildTemplate(project, user, serving, containers)).build();
  }

  private Template buildTemplate(Project project, Users user, Serving serving, List<Container> containers)
      throws ApiKeyException, ServingException, ServiceDiscoveryException, PythonException {
    TemplateMetadata metadata = new TemplateMetadata.Builder()
        .withLabels(kubeServingUtils.getHopsworksServingLabels(project, serving))
        .withAnnotations(getAnnotations(serving))
        .build();
    Template.Builder builder = new Template.Builder();
    builder.withMetadata(metadata).withSpec(buildTemplateSpec(project, user, serving, containers));

    return builder.build();
  }

  private TemplateSpec buildTemplateSpec(Project project, Users user, Serving serving, List<Container> containers)
      throws ServingException, ApiKeyException, ServiceDiscoveryException, PythonException {
    // A non-empty caller list bypasses the app controller. The pod gets exactly those containers
    // and the project/user volumes, without the hopsfs emptyDir that the brewer path adds. A null
    // or empty list goes to getAppSpecController.
    if (containers != null && !containers.isEmpty()) {
      return buildTemplateSpec(serving, containers, kubeServingUtils.buildVolumes(project, user));
    }

    AppSpecController appSpecController = getAppSpecController(serving);
    return appSpecController.buildTemplateSpec(project, user, serving);
  }

  /**
   * Build Knative service template spec for the serving instance with the containers provided.
   * @param serving
   * @param containers
   * @param volumes
   */
  private TemplateSpec buildTemplateSpec(Serving serving, List<Container> containers, List<Volume> volumes) {

    TemplateSpec spec = new TemplateSpec.Builder()
        .withContainers(containers)
        .withVolumes(volumes)
        .build();

    // Both branches end with the same affinity, priority class and image pull secret settings.
    AppSpecController.addCommonSpecs(settings, kubeSchedulingUtils, spec, serving);

    return spec;
  }

  private AppSpecController getAppSpecController(Serving serving) throws ServingException {
    // Only the configured brewer serving name has a controller. Any other name raises
    // UNSUPPORTED_MODELLESS_SERVING_TYPE, which createInstance and updateInstance rewrap as a
    // lifecycle error.
    if (serving.getName().equals(settings.getString(Settings.HopsworksSettingKeys.BREWER_SERVING_NAME))) {
      return brewerSpecController;
    } else {
      throw new ServingException(RESTCodes.ServingErrorCode.UNSUPPORTED_MODELLESS_SERVING_TYPE, Level.FINE,
          "Unsupported application type");
    }
  }

  /**
   * Returns only the host part of the service's status URL, dropping scheme, port and path.
   * Returns null when the resource, its status or its URL is missing, or when the URL cannot be
   * parsed.
   */
  public String getServingHostname(KNativeServiceResource kNativeServiceResource) {
    if (kNativeServiceResource != null && kNativeServiceResource.getStatus() != null &&
        kNativeServiceResource.getStatus().getUrl() != null) {
      try {
        URL url=new URL(kNativeServiceResource.getStatus().getUrl());
        return url.getHost();
      } catch (Exception e) {
        // Invalid URL, no hostname available
      }
    }
    return null;
  }
}
