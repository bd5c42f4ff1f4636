/*
 * Handles Jupyter JWT tokens on Kubernetes by forwarding each read, write and delete call to an
 * injected JWTTokenWriter. Because of the NEVER transaction attribute, the container rejects any
 * call made while a transaction is active.
 */
package io.hops.hopsworks.kube.jupyter;

import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.jupyter.JupyterJWT;
import io.hops.hopsworks.common.jupyter.JupyterJWTTokenWriter;
import io.hops.hopsworks.common.jwt.JWTTokenWriter;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.IOException;

/**
 * Class for handling JWT related operations for Jupyter in a Kubernetes environment
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeJupyterJWTTokenWriter implements JupyterJWTTokenWriter {

  /**
   * Single delegate shared by all three methods; this class holds no other state.
   */
  @Inject
  private JWTTokenWriter kubeJWTTokenWriter;
  
  @Override
  public String readToken(Project project, Users user) throws IOException {
    return kubeJWTTokenWriter.readToken(project, user);
  }
  
  @Override
  public void writeToken(Settings settings, JupyterJWT jupyterJWT) throws IOException {
    // The settings argument is ignored; only the JWT is passed on.
    kubeJWTTokenWriter.writeToken(jupyterJWT);
  }
  
  @Override
  public void deleteToken(JupyterJWT jupyterJWT) throws KubernetesClientException {
    // Failures from the delegate propagate unchanged to the caller.
    kubeJWTTokenWriter.deleteToken(jupyterJWT);
  }
}
