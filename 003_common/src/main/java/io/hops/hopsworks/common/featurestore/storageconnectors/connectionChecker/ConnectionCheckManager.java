package io.hops.hopsworks.common.featurestore.storageconnectors.connectionChecker;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

/**
 * Contract for checking storage connectors. copyKeyFile prepares connectors whose credentials come
 * from a key file: the checker side can read the file only after it has been copied.
 */
public interface ConnectionCheckManager {
  /**
   * Checks if a storage connector can be connected to
   * @param user user
   * @param project originated from project
   * @param featurestore featurestore to be connected to
   * @param featurestoreStorageConnector connector to be checked
   * @return the result of the connection check
   * @throws FeaturestoreException
   */
  ConnectionCheckerDTO checkConnection(Users user, Project project, Featurestore featurestore,
                                       FeaturestoreStorageConnectorDTO featurestoreStorageConnector)
      throws FeaturestoreException;
  
  /**
   * Copy the key file from the user side to the runtime system side so that it can be accessed during the
   * credentials validation
   *
   * @param project     project
   * @param user        user
   * @param keyFilePath path of the key file to copy
   * @throws FeaturestoreException
   */
  void copyKeyFile(Project project, Users user, String keyFilePath) throws FeaturestoreException;
}
