/*
 * Declares a notification hook and a way to read and replace the master encryption password; both
 * password calls can fail with IOException.
 */
package io.hops.hopsworks.kube.client.integrations;

import java.io.IOException;

public interface HopsworksSecretManager {

  void notify(String message);

  String getMasterEncryptionPassword() throws IOException;

  void updateMasterEncryptionPassword(String masterPassword) throws IOException;
}
