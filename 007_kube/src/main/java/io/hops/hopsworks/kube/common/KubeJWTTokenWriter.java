/*
 * Keeps a user's service token in a Kubernetes Secret through KubeClientService: writeToken stores
 * it, readToken decodes it back and deleteToken removes the Secret. All three build the Secret
 * name the same way, so they address the same object.
 */
package io.hops.hopsworks.kube.common;

import io.fabric8.kubernetes.api.model.Secret;
import io.hops.hopsworks.common.jwt.JWTTokenWriter;
import io.hops.hopsworks.common.jwt.ServiceJWT;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Keeps a user's service token in the Secret "<project>-<user>-jwt" of the project's namespace, file
 * token.jwt, which the user's workloads mount at /srv/hops/jwt.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeJWTTokenWriter implements JWTTokenWriter {

  private static final String SECRET_SUFFIX = "-jwt";
  private static final String TOKEN_FILE = "token.jwt";

  @EJB
  private KubeClientService kubeClientService;

  @Override
  public String readToken(Project project, Users user) {
    Secret secret = kubeClientService.getSecret(project.getNamespace(), secretName(project, user));
    // A missing Secret, missing data or missing entry all give null, so callers cannot tell these
    // cases apart.
    if (secret == null || secret.getData() == null || !secret.getData().containsKey(TOKEN_FILE)) {
      return null;
    }
    // Kubernetes returns Secret data as base64 text. Decoding it and reading it as UTF-8 undoes
    // the bytes that writeToken stores.
    return new String(Base64.getDecoder().decode(secret.getData().get(TOKEN_FILE)), StandardCharsets.UTF_8);
  }

  @Override
  public void writeToken(ServiceJWT serviceJWT) {
    kubeClientService.createOrUpdateSecret(serviceJWT.project.getNamespace(),
      secretName(serviceJWT.project, serviceJWT.user),
      Map.of(TOKEN_FILE, serviceJWT.token.getBytes(StandardCharsets.UTF_8)), null);
  }

  @Override
  public void deleteToken(ServiceJWT serviceJWT) {
    kubeClientService.deleteSecret(serviceJWT.project.getNamespace(), secretName(serviceJWT.project,
      serviceJWT.user));
  }

  private String secretName(Project project, Users user) {
    // The name follows getKubeDeploymentName, so a change there makes tokens written under the old
    // name unreachable.
    return kubeClientService.getKubeDeploymentName(project, user) + SECRET_SUFFIX;
  }
}
