/*
 * Creates and removes Kubernetes Dynamic Resource Allocation (DRA) objects that reserve GPUs for
 * workloads. When DRA is enabled in settings and a resource configuration asks for at least one
 * GPU, setGpuResourceClaims derives a template name from the workload name. It builds a
 * ResourceClaimTemplate with one exact-count device request, persists it through the shared
 * Kubernetes client service, and adds a pod-level claim pointing at that template. The pod claim
 * and the device request both carry the fixed name "gpu". Templates are later deleted by label
 * match rather than by name.
 */
package io.hops.hopsworks.kube.kube.dra;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.PodResourceClaim;
import io.fabric8.kubernetes.api.model.PodResourceClaimBuilder;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.resource.v1.CELDeviceSelectorBuilder;
import io.fabric8.kubernetes.api.model.resource.v1.DeviceClaimBuilder;
import io.fabric8.kubernetes.api.model.resource.v1.DeviceRequest;
import io.fabric8.kubernetes.api.model.resource.v1.DeviceRequestBuilder;
import io.fabric8.kubernetes.api.model.resource.v1.DeviceSelector;
import io.fabric8.kubernetes.api.model.resource.v1.DeviceSelectorBuilder;
import io.fabric8.kubernetes.api.model.resource.v1.ExactDeviceRequestBuilder;
import io.fabric8.kubernetes.api.model.resource.v1.ResourceClaimTemplate;
import io.fabric8.kubernetes.api.model.resource.v1.ResourceClaimTemplateBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.serving.DeviceRequestConfiguration;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * With TransactionAttributeType.NEVER, the container rejects calls made while a transaction is
 * active.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeDraUtils {

  private static final Logger LOGGER = Logger.getLogger(KubeDraUtils.class.getName());

  public static final String GPU_CLAIM_NAME = "gpu";
  public static final String GPU_DEVICE_REQUEST_NAME = "gpu";

  /**
   * Appended to the workload name to form the template name.
   */
  private static final String CLAIM_TEMPLATE_SUFFIX = "-gpu";

  // Characters allowed in an embedded-quoted CEL string. GPU type only -> no need to allow quotes
  private static final Pattern SAFE_DEVICE_TYPE = Pattern.compile("[A-Za-z0-9 ._-]+");

  @EJB
  private Settings settings;
  @EJB
  private KubeClientService kubeClientService;

  /**
   * True when DRA is enabled.
   */
  public boolean isDraEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.DRA_ENABLED);
  }

  /**
   * Returns false for a null configuration or a GPU count of zero or less, even when DRA is
   * enabled.
   */
  public boolean usesDraGpus(DockerResourcesConfiguration resourceConfig) {
    return isDraEnabled() && resourceConfig != null && resourceConfig.getGpus() > 0;
  }

  /**
   * Name of the ResourceClaimTemplate owned by a workload.
   */
  public String claimTemplateName(String workloadName) {
    return workloadName + CLAIM_TEMPLATE_SUFFIX;
  }

  /**
   * Name of the ResourceClaimTemplate for a serving predictor/transformer deployment.
   */
  public String servingClaimTemplateName(Integer servingId, String component) {
    // For servingId 7 and component "predictor", this yields "serving-7-predictor-gpu".
    return claimTemplateName("serving-" + servingId + "-" + component);
  }

  /**
   * Create/replace the workload's ResourceClaimTemplate and reference it from the pod spec's
   * {@code resourceClaims} field.
   */
  public void setGpuResourceClaims(PodSpecBuilder podSpecBuilder, String namespace, String workloadName,
      Map<String, String> labels, DockerResourcesConfiguration resourceConfig) throws KubeException {
    // Without DRA GPUs, neither the cluster nor the pod spec is touched.
    if (!usesDraGpus(resourceConfig)) {
      return;
    }
    String templateName = claimTemplateName(workloadName);
    // The template is persisted before the pod spec refers to it, so a failure here throws before
    // any claim is added to the pod spec.
    createOrReplaceClaimTemplate(buildClaimTemplate(namespace, templateName, labels, resourceConfig.getGpus(),
      resourceConfig.getDeviceRequest()));
    podSpecBuilder.addToResourceClaims(podResourceClaim(templateName));
  }

  /**
   * The claim inside the pod is always named GPU_CLAIM_NAME, while the template it points to
   * varies per workload.
   */
  public PodResourceClaim podResourceClaim(String templateName) {
    return new PodResourceClaimBuilder()
      .withName(GPU_CLAIM_NAME)
      .withResourceClaimTemplateName(templateName)
      .build();
  }

  /**
   * Build (without persisting) a ResourceClaimTemplate reserving `gpus` devices from the device class, optionally
   * constrained by a GPU-type CEL selector. Labels are stamped on the template metadata.
   */
  public ResourceClaimTemplate buildClaimTemplate(
      String namespace,
      String templateName,
      Map<String, String> labels,
      int gpus,
      DeviceRequestConfiguration deviceRequest) throws KubeException {
    // A device class on the request wins only if it is non-empty; otherwise the configured default
    // class is used.
    String deviceClass = deviceRequest != null && !Strings.isNullOrEmpty(deviceRequest.getDeviceClass())
        ? deviceRequest.getDeviceClass()
        : settings.getString(Settings.HopsworksSettingKeys.DRA_DEFAULT_DEVICE_CLASS);

    List<DeviceSelector> selectors = new ArrayList<>();
    // With no device type, the selector list stays empty and the request is limited only by the
    // device class.
    if (deviceRequest != null && !Strings.isNullOrEmpty(deviceRequest.getDeviceType())) {
      selectors.add(deviceTypeSelector(deviceClass, deviceRequest.getDeviceType()));
    }

    // The outer withNewSpec is the template's spec and the inner one is the ResourceClaim spec it
    // stamps out. The count is cast to long unchecked, so callers other than setGpuResourceClaims
    // must ensure a positive value themselves.
    return new ResourceClaimTemplateBuilder()
      .withMetadata(new ObjectMetaBuilder()
        .withName(templateName)
        .withNamespace(namespace)
        .withLabels(labels == null ? Collections.emptyMap() : labels)
        .build())
      .withNewSpec()
        .withNewSpec()
          .withDevices(new DeviceClaimBuilder()
            .withRequests(new DeviceRequest[] {
              new DeviceRequestBuilder()
                .withName(GPU_DEVICE_REQUEST_NAME)
                .withExactly(new ExactDeviceRequestBuilder()
                  .withDeviceClassName(deviceClass)
                  .withAllocationMode("ExactCount")
                  .withCount((long) gpus)
                  .withSelectors(selectors)
                  .build())
                .build()
            })
            .build())
          .endSpec()
        .endSpec()
      .build();
  }

  private DeviceSelector deviceTypeSelector(String deviceClass, String deviceType) throws KubeException {
    // Only letters, digits, space, dot, underscore and hyphen are accepted, so quotes or
    // backslashes cannot end the CEL string literal early. Empty input never reaches here because
    // the caller checks for it.
    if (!SAFE_DEVICE_TYPE.matcher(deviceType).matches()) {
      throw new KubeException(RESTCodes.KubeErrorCode.DRA_CLAIM_TEMPLATE_CREATION_FAILED, Level.FINE,
          "Invalid GPU device type", "Device type contains unsupported characters: " + deviceType);
    }
    String attribute = settings.getString(Settings.HopsworksSettingKeys.DRA_DEVICE_TYPE_ATTRIBUTE);
    // The device class is used as the attribute domain. For example, class "gpu-class", attribute
    // "model" and type "x1" give: device.attributes["gpu-class"].model == "x1".
    String expression = String.format("device.attributes[\"%s\"].%s == \"%s\"", deviceClass, attribute, deviceType);
    return new DeviceSelectorBuilder()
      .withCel(new CELDeviceSelectorBuilder().withExpression(expression).build())
      .build();
  }

  /**
   * Persist (create-or-replace) the ResourceClaimTemplate in its target namespace.
   */
  public void createOrReplaceClaimTemplate(ResourceClaimTemplate template) throws KubeException {
    try {
      // createOrReplace overwrites an existing template of the same name, so redeploying a
      // workload with the same name replaces its template instead of failing.
      kubeClientService.handleClientOp(kubeClient -> kubeClient.resources(ResourceClaimTemplate.class)
        .inNamespace(template.getMetadata().getNamespace())
        .resource(template)
        .createOrReplace());
    } catch (KubernetesClientException e) {
      // Client failures are rethrown as a KubeException logged at SEVERE, carrying the client
      // message as detail.
      throw new KubeException(RESTCodes.KubeErrorCode.DRA_CLAIM_TEMPLATE_CREATION_FAILED, Level.SEVERE,
          "Failed to create GPU resource claim template", e.getMessage(), e);
    }
  }

  /**
   * Delete ResourceClaimTemplates by label
   */
  public void deleteClaimTemplatesWithLabels(String namespace, Map<String, String> labelsToDelete) {
    try {
      // Deletes every template in the namespace whose labels include all the given pairs.
      kubeClientService.handleClientOp(client -> client.resources(ResourceClaimTemplate.class)
        .inNamespace(namespace)
        .withLabels(labelsToDelete)
        .delete());
    } catch (KubernetesClientException e) {
      // Failures are only logged, so a failed cleanup does not abort the caller.
      LOGGER.log(Level.WARNING, "Could not delete GPU claim templates in " + namespace, e);
    }
  }

  /**
   * Component names passed as the component argument of servingClaimTemplateName.
   */
  public static final String PREDICTOR_COMPONENT = "predictor";
  public static final String TRANSFORMER_COMPONENT = "transformer";
}
