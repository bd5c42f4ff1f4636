package io.hops.hopsworks.common.jupyter;

import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;

import org.json.JSONArray;

/**
 * Reaches the users' Jupyter servers; each way of running them (Kubernetes, ...) implements it.
 */
public interface JupyterManager {

  /**
   * The host the platform reaches the Jupyter servers at, each on its own port: the host a Jupyter
   * proxy URL that names only a port goes to.
   */
  String getJupyterHost();

  /**
   * The sessions the Jupyter server reports (its {@code /api/sessions} answer: objects with
   * {@code id}, {@code type}, {@code kernel.id}, {@code notebook.path}...); empty when the server
   * cannot be reached or answers with an error.
   */
  JSONArray getJupyterSessions(JupyterProject jupyterProject);
}
