/*
 * Lists the Spark sessions that are live in a user's Jupyter server. The server record for the
 * project and user comes from the database, and its stored Spark sessions are kept only when their
 * kernel id appears among the kernels the Jupyter manager reports as running. Each kept session is
 * returned with the server's Spark driver service domain and the HDFS user name, which all results
 * share. getRunningKernels turns the Jupyter sessions JSON into a map from kernel id to notebook
 * path.
 */
package io.hops.hopsworks.kube.jupyter;

import com.cronutils.utils.VisibleForTesting;

import io.hops.hopsworks.common.dao.jupyter.JupyterSparkSessionsFacade;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.jupyter.JupyterManager;
import io.hops.hopsworks.common.jupyter.JupyterSparkSessionController;
import io.hops.hopsworks.common.jupyter.SparkSession;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterSparkSession;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

@Stateless
@KubeStereotype
public class KubeSparkSessionController implements JupyterSparkSessionController {

  private final static Logger LOGGER = Logger.getLogger(KubeSparkSessionController.class.getName());

  @EJB
  private Settings settings;
  @EJB
  private JupyterFacade jupyterFacade;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private JupyterSparkSessionsFacade jupyterSparkSessionsFacade;
  @EJB
  private KubeJupyterUtils kubeJupyterUtils;
  @Inject
  private JupyterManager jupyterManager;

  /**
   * Replaces the injected JupyterManager, for example with a test double.
   */
  @VisibleForTesting
  public void setJupyterManager(JupyterManager jupyterManager) {
    this.jupyterManager = jupyterManager;
  }

  @Override
  public List<SparkSession.Session> getSparkSessionsForProjectUser(Project project, Users user) {

    Optional<JupyterProject> jupyterProjectOptional =
        jupyterFacade.findByProjectUser(project, user);

    // Without a Jupyter server record, neither the database nor Jupyter is queried for sessions.
    if (!jupyterProjectOptional.isPresent()) {
      return Collections.emptyList();
    }

    JupyterProject jupyterProject = jupyterProjectOptional.get();

    // Build the parts that will be common to all returned sessions

    String jupyterHeadlessService = kubeJupyterUtils.getJupyterSparkDriverServiceDomain(project, user);
    String hdfsUserName = hdfsUsersController.getHdfsUserName(project, user);

    // Get the Jupyter Spark Sessions for the Jupyter Project
    List<JupyterSparkSession> jupyterSparkSessions =
        jupyterSparkSessionsFacade.getSessionsForJupyterProject(jupyterProject);

    // Fetch running session details

    Map<String, String> jupyterKernels = getRunningKernels(jupyterProject);

    // A stored session whose kernel is no longer running is dropped. For example, with stored
    // kernels A and B but only A running, one session is returned. Each result is marked "Running"
    // with kind "pyspark", and its notebook path comes from the kernel map.
    List<SparkSession.Session> getSessionsResponse = jupyterSparkSessions.stream()
        // Select only Spark sessions with an associated running Jupyter kernel
        .filter(jupyterSpark -> jupyterKernels.containsKey(jupyterSpark.getKernelId()))
        // Append details about the session to the response
        .map(sparkSession ->
            new SparkSession.Session(sparkSession.getId(),
                sparkSession.getApplicationId(),
                "pyspark",
                hdfsUserName,
                "Running",
                hdfsUserName,
                sparkSession.getKernelId(),
                jupyterKernels.get(sparkSession.getKernelId()),
                sparkSession.getPort(),
                jupyterHeadlessService))
        .collect(Collectors.toList());

    return getSessionsResponse;
  }

  // Utility method to get the running Kernels for a given Jupyter project
  public Map<String, String> getRunningKernels(JupyterProject jp) {
    JSONArray sessions = jupyterManager.getJupyterSessions(jp);

    Map<String, String> kernels = new HashMap<>();
    for (int i = 0; i < sessions.length(); i++) {
      JSONObject s = (JSONObject) sessions.get(i);
      if ("notebook".equals(s.get("type"))) {
        JSONObject kern = (JSONObject) s.get("kernel");
        JSONObject notebook = (JSONObject) s.get("notebook");
        kernels.put(kern.getString("id"), notebook.getString("path"));
      }
    }

    return kernels;
  }
}
