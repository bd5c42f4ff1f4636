package io.hops.hopsworks.common.util;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.python.Environment;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.Collection;

/**
 * Project helpers: the project's team and the names of the Docker images its workloads run.
 */
@Stateless
public class ProjectUtils {

  /**
   * Service name of the Docker registry in service discovery.
   */
  private static final String DOCKER_REGISTRY_SERVICE = "registry";
  /**
   * Separates an environment's prefix from the rest of an image tag on a managed registry.
   */
  private static final String TAG_PREFIX_SEPARATOR = "__";

  @EJB
  private Settings settings;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private ProjectTeamFacade projectTeamFacade;

  /**
   * Address ({@code host:port}, no scheme, no trailing slash) of the Docker registry of the
   * region, found through service discovery; a null region is the local one. Image references are
   * built as this address, "/" and the repository.
   */
  public static String getRegistryURL(Settings settings, ServiceDiscoveryController serviceDiscoveryController,
    String region) throws ServiceDiscoveryException {
    // A null region uses the lookup that takes no region.
    Service registry = region == null
      ? serviceDiscoveryController.getAnyAddressOfServiceWithDNS(DOCKER_REGISTRY_SERVICE)
      : serviceDiscoveryController.getAnyAddressOfServiceWithDNS(DOCKER_REGISTRY_SERVICE, region);
    // "host" plus ":" plus the port, for example "host:5000".
    return registry.getName() + ":" + registry.getPort();
  }

  /**
   * Address of the local Docker registry, see {@link #getRegistryURL(Settings, ServiceDiscoveryController, String)}.
   */
  public String getRegistryURL() throws ServiceDiscoveryException {
    return getRegistryURL(settings, serviceDiscoveryController, null);
  }

  /**
   * Address of the Docker registry of the region.
   */
  public String getRegistryURL(String region) throws ServiceDiscoveryException {
    return getRegistryURL(settings, serviceDiscoveryController, region);
  }

  /**
   * The image in the local registry: its address, "/" and the image name.
   */
  public String getFullDockerImageName(String imageName) throws ServiceDiscoveryException {
    return getRegistryURL() + "/" + imageName;
  }

  /**
   * The image a workload runs, with the local registry's address: the environment's image, or the
   * base image of that name (as {@link Settings#constructBaseImageFormat(String)} names it) when
   * {@code useBaseImage} is set or there is no environment.
   */
  public static String getFullDockerImageName(Environment environment, String baseImageName,
    ServiceDiscoveryController serviceDiscoveryController, Settings settings, boolean useBaseImage)
    throws ServiceDiscoveryException {
    // The base image is used when useBaseImage is set or there is no environment. Otherwise the
    // environment's own image is used.
    String image = useBaseImage || environment == null
      ? settings.constructBaseImageFormat(baseImageName)
      : environment.getDockerImage();
    // Always the local registry, whatever region the workload runs in.
    return getRegistryURL(settings, serviceDiscoveryController, null) + "/" + image;
  }

  /**
   * See {@link #getFullDockerImageName(Environment, String, ServiceDiscoveryController, Settings, boolean)}.
   */
  public String getFullDockerImageName(Environment environment, String baseImageName, boolean useBaseImage)
    throws ServiceDiscoveryException {
    return getFullDockerImageName(environment, baseImageName, serviceDiscoveryController, settings, useBaseImage);
  }

  /**
   * On a managed registry all environments share one repository and are told apart by tag: the
   * environment's prefix, "__", then the rest. This gives the prefix of the image's tag (the part
   * after its last ':'), or the whole tag if it has no "__".
   */
  public String getManagedRegistryEnvironmentTagPrefix(String dockerImage) {
    // Everything after the last ':'. With no ':' the index is 0 and the whole string is the tag.
    // "reg:5000/repo:proj__1.0" gives "proj__1.0".
    String tag = dockerImage.substring(dockerImage.lastIndexOf(':') + 1);
    int separator = tag.indexOf(TAG_PREFIX_SEPARATOR);
    // Cut at the first "__". "proj__1.0" gives "proj", and "a__b__c" gives "a".
    return separator < 0 ? tag : tag.substring(0, separator);
  }

  /**
   * True if the tag is the tag of one of the base images the platform ships, which are never to
   * be deleted.
   */
  public boolean dockerImageIsPreinstalled(String tag) {
    Settings.HopsworksSettingKeys[] baseImages = {
      Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON,
      Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_SPARK,
      Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_RAY,
      Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_DLTHUB,
      Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON_APP};
    for (Settings.HopsworksSettingKeys key : baseImages) {
      String name = settings.getString(key);
      // A base image setting with no value is not preinstalled and is skipped.
      if (name == null || name.isEmpty()) {
        continue;
      }
      String image = settings.constructBaseImageFormat(name);
      // Only the tags are compared. Off a managed registry each base image is tagged with the
      // platform version, so with HOPSWORKS_VERSION "1.0.0" any tag "1.0.0" matches. On a managed
      // cloud registry the tag is, for example, "python_1.0.0".
      if (image.substring(image.lastIndexOf(':') + 1).equals(tag)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every member of the project's team.
   */
  public Collection<ProjectTeam> getProjectTeamCollection(Project project) {
    return projectTeamFacade.findMembersByProject(project);
  }
}
