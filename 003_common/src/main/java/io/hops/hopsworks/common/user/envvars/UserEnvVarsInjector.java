/*
 * Turns the controller's runtime variable map into Kubernetes container environment entries built
 * with fabric8 EnvVar objects. Names already in the list are kept as they are, and only the
 * missing ones are added.
 */
package io.hops.hopsworks.common.user.envvars;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class UserEnvVarsInjector {

  @EJB
  private UserEnvVarsController userEnvVarsController;

  public void prependMissingAccountEnvVars(Users user, List<EnvVar> environment) {
    prependMissingAccountEnvVars(null, user, environment);
  }
  
  /**
   * Missing variables are inserted at the front, in map order, ahead of the existing entries. For
   * example, an environment of [A] and account variables {B, A, C} give [B, C, A].
   */
  public void prependMissingAccountEnvVars(Project project, Users user, List<EnvVar> environment) {
    if (user == null || environment == null) {
      return;
    }
    Map<String, String> accountVars = userEnvVarsController.getEnvVarsForRuntime(user, project);
    if (accountVars.isEmpty()) {
      return;
    }
    Set<String> existing = new HashSet<>();
    for (EnvVar e : environment) {
      existing.add(e.getName());
    }
    int idx = 0;
    for (Map.Entry<String, String> e : accountVars.entrySet()) {
      // Set.add returns false for a name already present. This skips duplicates, so the caller's
      // entries win.
      if (existing.add(e.getKey())) {
        environment.add(idx++, new EnvVarBuilder()
            .withName(e.getKey())
            .withValue(e.getValue())
            .build());
      }
    }
  }

  public Map<String, String> getAccountEnvVars(Users user) {
    return getAccountEnvVars(null, user);
  }
  
  /**
   * A null user gives an empty map; otherwise this returns the same merged map as
   * getEnvVarsForRuntime.
   */
  public Map<String, String> getAccountEnvVars(Project project, Users user) {
    if (user == null) {
      return Collections.emptyMap();
    }
    return userEnvVarsController.getEnvVarsForRuntime(user, project);
  }
}
