// Stand-in for Trino as it is installed on the cluster: the coordinator and the test coordinator
// (TrinoStandIn), their Deployments and admin credentials Secret in the Kubernetes stand-in, and the
// catalog files they load from the distributed file system when the coordinator Deployment is
// rolled out again.
package io.hops.stubs.trino;

import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.informers.ResourceEventHandler;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs the Trino stand-in: both coordinators, and in the install namespace the Deployments
 * "trino-coordinator" and "trino-worker" (one ready replica each) and the Secret
 * "trino-admin-credentials", and, as the chart's seeder does, the files tree /apps/trino with the
 * admin user in auth/password.db. The coordinators check passwords against that file. A change of
 * the coordinator's pod template (a rollout restart) restarts both coordinators, which then load the
 * catalogs whose files are in /apps/trino/catalogs.
 */
public class TrinoInstallation {

  private static final Logger LOGGER = Logger.getLogger(TrinoInstallation.class.getName());
  public static final String NAMESPACE = "default";
  public static final String COORDINATOR_DEPLOYMENT = "trino-coordinator";
  public static final String WORKER_DEPLOYMENT = "trino-worker";
  public static final String ADMIN_SECRET = "trino-admin-credentials";
  public static final String ADMIN_USER = "trino-admin";
  private static final String ROOT = "/apps/trino";
  private static final String CATALOGS_DIR = ROOT + "/catalogs";
  private static final String PASSWORD_DB = ROOT + "/auth/password.db";
  private static final String GROUP_DB = ROOT + "/auth/group.db";
  private static final String ADMIN_PASSWORD = "stand-in";
  private static final String PROPERTIES = ".properties";

  private final TrinoStandIn coordinator;
  private final TrinoStandIn testCoordinator;
  private final KubernetesClient kube;
  private final String fileSystemUri;

  public TrinoInstallation(File folder, KubernetesClient kube, String fileSystemUri) throws IOException {
    this.coordinator = new TrinoStandIn(TrinoStandIn.PORT, folder);
    this.testCoordinator = new TrinoStandIn(TrinoStandIn.TEST_PORT, folder);
    this.kube = kube;
    this.fileSystemUri = fileSystemUri;
  }

  public TrinoInstallation start() throws IOException, GeneralSecurityException {
    seedFiles();
    coordinator.setAuthenticator(PasswordDb.authenticator(this::passwordDb));
    testCoordinator.setAuthenticator(PasswordDb.authenticator(this::passwordDb));
    coordinator.setCatalogSource(this::publishedCatalogs);
    coordinator.start();
    testCoordinator.start();
    kube.secrets().inNamespace(NAMESPACE).resource(new SecretBuilder().withNewMetadata().withName(ADMIN_SECRET)
      .endMetadata().addToData("username", base64(ADMIN_USER)).addToData("password", base64(ADMIN_PASSWORD))
      .build()).createOr(existing -> existing.update());
    deployment(COORDINATOR_DEPLOYMENT);
    deployment(WORKER_DEPLOYMENT);
    for (String name : new String[]{COORDINATOR_DEPLOYMENT, WORKER_DEPLOYMENT}) {
      kube.apps().deployments().inNamespace(NAMESPACE).withName(name).inform(new ResourceEventHandler<Deployment>() {
        @Override
        public void onAdd(Deployment deployment) {
        }

        @Override
        public void onUpdate(Deployment before, Deployment after) {
          if (!Objects.equals(before.getSpec().getTemplate(), after.getSpec().getTemplate())) {
            rolledOut(after);
          }
        }

        // Deleting a Deployment does nothing here, and both coordinators keep serving; on a
        // cluster the Deployment's pods go away with it.
        @Override
        public void onDelete(Deployment deployment, boolean deletedFinalStateUnknown) {
        }
      });
    }
    return this;
  }

  public TrinoStandIn getCoordinator() {
    return coordinator;
  }

  /**
   * A rollout of a new pod template: the coordinator's restarts both coordinators, and each
   * Deployment then reports its new replica ready, as its controller would.
   */
  private void rolledOut(Deployment deployment) {
    if (COORDINATOR_DEPLOYMENT.equals(deployment.getMetadata().getName())) {
      LOGGER.info("Trino rolled out again: restarting the coordinators");
      coordinator.restart();
      testCoordinator.restart();
    }
    ready(deployment);
  }

  /** The Deployment with one ready replica, as after a finished rollout. */
  private void deployment(String name) {
    Deployment deployment = new DeploymentBuilder().withNewMetadata().withName(name).addToLabels("app", name)
      .endMetadata().withNewSpec().withReplicas(1).withNewSelector().addToMatchLabels("app", name).endSelector()
      .withNewTemplate().withNewMetadata().addToLabels("app", name).endMetadata().withNewSpec().addNewContainer()
      .withName("trino").withImage("trino").endContainer().endSpec().endTemplate().endSpec().build();
    ready(kube.apps().deployments().inNamespace(NAMESPACE).resource(deployment).createOr(existing -> existing.update()));
  }

  /**
   * This stub writes the ready status at once, before any pod could have started; on a cluster the
   * Deployment controller writes it only once the new pods are ready.
   */
  private void ready(Deployment deployment) {
    kube.apps().deployments().inNamespace(NAMESPACE).resource(new DeploymentBuilder(deployment).withNewStatus()
      .withObservedGeneration(deployment.getMetadata().getGeneration()).withReplicas(1).withUpdatedReplicas(1)
      .withReadyReplicas(1).withAvailableReplicas(1).endStatus().build()).updateStatus();
  }

  private void seedFiles() throws IOException, GeneralSecurityException {
    try (FileSystem fs = FileSystem.newInstance(URI.create(fileSystemUri), new Configuration())) {
      for (String dir : new String[]{CATALOGS_DIR, ROOT + "/auth", ROOT + "/access-control"}) {
        fs.mkdirs(new Path(dir));
      }
      if (!fs.exists(new Path(PASSWORD_DB))) {
        try (FSDataOutputStream out = fs.create(new Path(PASSWORD_DB))) {
          out.write((PasswordDb.line(ADMIN_USER, ADMIN_PASSWORD) + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
      if (!fs.exists(new Path(GROUP_DB))) {
        fs.create(new Path(GROUP_DB)).close();
      }
    }
  }

  private String passwordDb() {
    try (FileSystem fs = FileSystem.newInstance(URI.create(fileSystemUri), new Configuration());
         FSDataInputStream in = fs.open(new Path(PASSWORD_DB))) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + PASSWORD_DB, e);
    }
  }

  /** The names of the catalogs whose files are published, as Trino loads them at start. */
  private List<String> publishedCatalogs() {
    List<String> names = new ArrayList<>();
    try (FileSystem fs = FileSystem.newInstance(URI.create(fileSystemUri), new Configuration())) {
      Path dir = new Path(CATALOGS_DIR);
      if (fs.exists(dir)) {
        for (FileStatus file : fs.listStatus(dir)) {
          String name = file.getPath().getName();
          if (file.isFile() && name.endsWith(PROPERTIES)) {
            names.add(name.substring(0, name.length() - PROPERTIES.length()));
          }
        }
      }
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Could not read the published Trino catalogs", e);
    }
    return names;
  }

  private static String base64(String value) {
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }
}
