package io.hops.hopsworks.common.python.environment;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.hops.hopsworks.common.util.ProcessResult;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.persistence.entity.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

/**
 * Builds, inspects, and manages the Docker images backing the Python
 * environments.
 */
public interface DockerImageController {

  /**
   * Build a docker image with the python libraries specified in the requirements
   * file.
   *
   * @param project                 the project where the image is built, used for
   *                                resource limits.
   * @param environmentName         the name of the environment we are building.
   *                                The name should already be tagged with the
   *                                conda channel.
   * @param pythonVersion           the python version for the base conda image.
   * @param dockerFileDirectory     the directory hosting the docker file and the
   *                                associated requirements.txt file.
   * @return the name of the base docker image for Jupyter or empty if build
   * failed.
   */
  String buildImage(Project project, String environmentName,
      String pythonVersion, File dockerFileDirectory)
      throws ServiceDiscoveryException, ServiceException, IOException;

  /**
   * Build a docker image with the provided python packages
   *
   * @param project                 the project where the image is built, used for
   *                                resource limits.
   * @param environmentName         the name of the environment we are building.
   *                                The name should already be tagged with the
   *                                conda channel.
   * @param pythonVersion           the python version for the base conda image.
   * @param dockerFileDirectory     the directory hosting the docker file and the
   *                                that will be mounted in the containers. This
   *                                is also the cwd of the docker process.
   * @param packages                the list of package=version to install in the
   *                                requirements.txt file.
   * @return the name of the base docker image for Jupyter or empty if build
   * failed.
   */
  String buildImage(Project project, String environmentName,
      String pythonVersion, File dockerFileDirectory,
      List<String> packages)
      throws ServiceException, ServiceDiscoveryException, IOException;

  /**
   * Overload that also carries a git API key name and token, so the build can reach private git
   * dependencies. Messages containing the token can be masked with redactGitToken using the same
   * key name.
   */
  String buildImage(Project project, String environmentName,
      String pythonVersion, File dockerFileDirectory,
      List<String> packages, String gitApiKeyName,
      String gitApiToken)
      throws ServiceDiscoveryException, ServiceException, IOException;

  /**
   * Widest overload, adding a map of extra build secrets. Check supportsBuildSecrets before
   * passing a non-empty map.
   */
  String buildImage(Project project, String environmentName,
      String pythonVersion, File dockerFileDirectory,
      List<String> packages, String gitApiKeyName,
      String gitApiToken, Map<String, String> buildSecrets)
      throws ServiceDiscoveryException, ServiceException, IOException;

  /**
   * Resolve the latest status message for a queued image build.
   *
   * @return the latest status line, or empty if none has been reported.
   */
  default Optional<String> buildProgress(Project project, String environmentName) {
    // With the default, a backend that does not report progress always answers empty, so callers
    // must treat empty as "no status yet" rather than as a failure.
    return Optional.empty();
  }

  /** Whether this backend wires git/docker secrets into image builds. */
  boolean supportsBuildSecrets();

  /**
   * Read the metadata of an environment for the given version.
   */
  EnvironmentMetadata readEnvironmentMetadata(Project project, String environmentName, Integer version);

  /**
   * Correct orphaned build contexts. Returns the number of corrections made.
   */
  int reconcileOrphanedContexts();

  /**
   * List libraries in the docker images based on the python environment.
   * @param project the project the python environment belongs to
   * @param environmentName the name of the python environment.
   * @return list of libraries in the library:version format.
   */
  String listLibraries(Project project, String environmentName) throws ServiceException;

  /**
   * Get the export image definition for an environment
   * @param project the project the python environment belongs to
   * @param environmentName the name of the python environment
   * @return list of libraries in the library:version format.
   */
  String exportImage(Project project, String environmentName) throws ServiceException;

  /**
   * Check an environment
   * @param project the project where the python environment belongs to
   * @param environmentName the name of the python environment
   * @return information about potential conflicts in the environment libraries.
   */
  String checkImage(Project project, String environmentName) throws PythonException, ServiceException;

  /**
   * Applies newTag to the image currently known as existingTag. The work runs asynchronously, and
   * the Future yields the process result once it has finished.
   */
  Future<ProcessResult> tag(Project project, String existingTag,
      String newTag) throws ServiceDiscoveryException,
      ServiceException, IOException;

  /**
   * Deletes every registry tag that starts with tagsPrefix and returns the tags that were matched.
   */
  List<String> deleteEnvironmentImageTagsOnRegistry(String tagsPrefix)
          throws ServiceDiscoveryException, IOException, ServiceException;

  void deleteImageTag(String tag) throws ServiceException, ServiceDiscoveryException;

  /**
   * Searches the given channel for libraryName within the project's context and returns one entry
   * per result.
   */
  String[] condaSearch(Project project, String libraryName, String channel) throws ServiceException;

  /**
   * Redact the git API token from a message, replacing it with a tag derived
   * from the supplied {@code gitApiKeyName}. Null/empty inputs are returned
   * unchanged.
   */
  static String redactGitToken(String message, String gitApiKeyName, String gitApiToken) {
    // A null or empty token returns the message as it is. Replacing an empty string would insert
    // the tag between every character.
    if (message == null || gitApiToken == null || gitApiToken.isEmpty()) {
      return message;
    }
    // Replaces every occurrence of the token. For example, key "gh" with token "abc" turns "url
    // abc" into "url gh_token". A null key name yields "null_token".
    return message.replace(gitApiToken, gitApiKeyName + "_token");
  }

  /**
   * Looks up the tag and answers whether it exists. No exception is declared for this check.
   */
  boolean checkImageExists(String imageTag);

}
