package io.hops.stubs;

import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.hops.stubs.airflow.AirflowStandIn;
import io.hops.stubs.discovery.ClusterDns;
import io.hops.stubs.discovery.ServiceRegistry;
import io.hops.stubs.github.RawContentStandIn;
import io.hops.stubs.hdfs.HdfsStandIn;
import io.hops.stubs.kube.KubernetesStandIn;
import io.hops.stubs.llm.ChatCompletionsStandIn;
import io.hops.stubs.npm.NpmRegistryStandIn;
import io.hops.stubs.opensearch.OpenSearchStandIn;
import io.hops.stubs.registry.ImageRegistryStandIn;
import io.hops.stubs.rondb.ManagementServerStandIn;
import io.hops.stubs.rondb.TtlPurgeNodeStandIn;
import io.hops.stubs.rondb.TtlPurgeNodeStandIn.Purge;
import io.hops.stubs.superset.SupersetStandIn;
import io.hops.stubs.terminal.McpRuntimeStandIn;
import io.hops.stubs.trino.CoordinatorTls;
import io.hops.stubs.trino.TrinoInstallation;
import io.hops.stubs.trino.TrinoStandIn;
import io.hops.stubs.upstream.EchoUpstream;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.SSLContext;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Starts the stand-ins for the outside servers the application talks to, all on localhost, and
 * registers them for service discovery and in the cluster DNS hosts file; {@code main} keeps them
 * running until the process is stopped. Usage: {@code Launcher [data folder]} (default
 * target/stand-ins).
 */
public class Launcher {

  private static final Logger LOGGER = Logger.getLogger(Launcher.class.getName());
  private static final String LOCALHOST = "localhost";
  private static final int APPLICATION_PORT = 8080;
  private static final int KAFKA_PORT = 18503;
  private static final int MARIADB_PORT = 3306;
  /** The port of the upstream web application stand-in: the seeded python app and dashboards. */
  public static final int UPSTREAM_PORT = 18501;
  /** The port of a Spark driver's UI; the upstream stand-in serves it too. */
  private static final int SPARK_UI_PORT = 4040;
  /** The driver UI service of the seeded Spark execution "etl-2" of project "demo". */
  private static final String SEEDED_SPARK_UI_SERVICE = "etl-2-ui-svc.demo.svc.cluster.local";
  /** The Kubernetes service of the seeded python app "dashboard" of project "demo". */
  public static final String SEEDED_APP_SERVICE = "pythonapp-dashboard.demo.svc.cluster.local";
  private static final String SUPERSET_NAMESPACE = "default";
  /** The region name under which the secondary region's RonDB management server is registered. */
  public static final String SECONDARY_REGION = "secondary";
  /** The seeded project's online feature store database. */
  private static final String ONLINE_DATABASE = "demo";

  public static void main(String[] args) throws Exception {
    startAll(new File(args.length > 0 ? args[0] : "target/stand-ins"));
    LOGGER.info("stand-ins ready");
    new CountDownLatch(1).await();
  }

  /**
   * Starts every stand-in, their data and the cluster DNS hosts file under the folder. The data
   * starts empty: files an earlier run left could disagree with the database, which outlives the
   * stand-ins (such as Trino password lines written for secrets the database no longer holds).
   */
  public static void startAll(File folder) throws Exception {
    if (folder.exists()) {
      try (Stream<Path> files = Files.walk(folder.toPath())) {
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    ClusterDns.init(folder);
    // the application itself, as the start serves it, for the workloads that call it back
    ServiceRegistry.register("hopsworks.glassfish", LOCALHOST, APPLICATION_PORT);
    // the image registry the environments' images are built into, holding the demo project's
    // environment image
    new ImageRegistryStandIn(ImageRegistryStandIn.PORT).start().push("demo", "python-1").push("demo", "python-2");
    ServiceRegistry.register("registry", LOCALHOST, ImageRegistryStandIn.PORT);
    // the Kafka brokers jobs are told of; only named in Spark properties so far
    ServiceRegistry.register("broker.kafka", LOCALHOST, KAFKA_PORT);
    // the online feature store's database: the MariaDB of the start
    ServiceRegistry.register("onlinefs.mysql", LOCALHOST, MARIADB_PORT);
    HdfsStandIn hdfs = new HdfsStandIn(HdfsStandIn.PORT, new File(folder, "hdfs")).start();
    ServiceRegistry.register("rpc.namenode", LOCALHOST, HdfsStandIn.PORT);
    // the seeded project's folder and its brewer dataset, as the project's creation leaves them
    hdfs.mkdir("/Projects/demo", "demo__alice", "demo", 0770);
    hdfs.mkdir("/Projects/demo/Brewer", "demo__alice", "demo", 0770);
    LOGGER.info("HDFS stand-in on localhost:" + HdfsStandIn.PORT);
    KubernetesStandIn kube = new KubernetesStandIn(KubernetesStandIn.PORT).start();
    LOGGER.info("Kubernetes API stand-in on localhost:" + KubernetesStandIn.PORT);
    File trino = new File(folder, "trino");
    new TrinoInstallation(trino, kube.client(), hdfs.getUri()).start();
    ServiceRegistry.register("coordinator.trino", LOCALHOST, TrinoStandIn.PORT);
    ServiceRegistry.register("test-coordinator.trino", LOCALHOST, TrinoStandIn.TEST_PORT);
    LOGGER.info("Trino coordinator stand-ins on localhost:" + TrinoStandIn.PORT + " and " + TrinoStandIn.TEST_PORT);
    new AirflowStandIn(AirflowStandIn.PORT).start();
    LOGGER.info("Airflow stand-in on localhost:" + AirflowStandIn.PORT);
    OpenSearchStandIn openSearch = new OpenSearchStandIn(OpenSearchStandIn.PORT).start();
    // the feature store search index's template, which the cluster's installation puts
    openSearch.putTemplate("featurestore", new JSONObject().put("index_patterns", new JSONArray().put("featurestore")));
    ServiceRegistry.register("rest.opensearch", LOCALHOST, OpenSearchStandIn.PORT);
    LOGGER.info("OpenSearch stand-in on localhost:" + OpenSearchStandIn.PORT);
    SupersetStandIn superset = new SupersetStandIn(SupersetStandIn.PORT).start();
    kube.client().secrets().inNamespace(SUPERSET_NAMESPACE).resource(new SecretBuilder().withNewMetadata()
      .withName(SupersetStandIn.ADMIN_SECRET).endMetadata().addToData("username", base64(SupersetStandIn.ADMIN_USER))
      .addToData("password", base64(superset.adminPassword())).build()).createOr(existing -> existing.update());
    ServiceRegistry.register("superset", LOCALHOST, SupersetStandIn.PORT);
    LOGGER.info("Superset stand-in on localhost:" + SupersetStandIn.PORT);
    new EchoUpstream(UPSTREAM_PORT, SPARK_UI_PORT).start();
    ClusterDns.register(folder, SEEDED_APP_SERVICE);
    ClusterDns.register(folder, SEEDED_SPARK_UI_SERVICE);
    LOGGER.info("Upstream web application stand-in on localhost:" + UPSTREAM_PORT + " and :" + SPARK_UI_PORT);
    new McpRuntimeStandIn(McpRuntimeStandIn.PORT).start();
    LOGGER.info("Terminal MCP runtime stand-in on localhost:" + McpRuntimeStandIn.PORT);
    // the code host's raw content under its own name, its certificate in the trust store the
    // application is given (the Trino stand-in's)
    RawContentStandIn rawContent = new RawContentStandIn(RawContentStandIn.PORT, new File(folder, "raw-content"))
      .start();
    CoordinatorTls.trust(trino, RawContentStandIn.HOST, rawContent.certificate());
    ClusterDns.register(folder, RawContentStandIn.HOST);
    LOGGER.info("Raw content stand-in on https://" + RawContentStandIn.HOST + ":" + RawContentStandIn.PORT);
    // the RonDB REST servers of two RonDB nodes with their ttl-purge workers, which have found the
    // demo project's online feature groups and purged rows; served with the stand-ins' certificate
    // for localhost, which the application trusts
    SSLContext tls = CoordinatorTls.serverContext(trino);
    new TtlPurgeNodeStandIn(TtlPurgeNodeStandIn.PORT, tls).start()
      .configure(true, 100, 10000, 1000, 60L, null)
      .track(ONLINE_DATABASE, "transactions_1", 1001, 86400, 3, 4)
      .track(ONLINE_DATABASE, "clicks_1", 1002, 3600, 2, 4)
      .purgeRound(420, new Purge(ONLINE_DATABASE, "transactions_1", 1500), new Purge(ONLINE_DATABASE, "clicks_1", 30));
    new TtlPurgeNodeStandIn(TtlPurgeNodeStandIn.SECOND_PORT, tls).start()
      .configure(true, 100, 10000, 1000, 60L, "01:00-05:00")
      .track(ONLINE_DATABASE, "transactions_1", 1001, 86400, 3, 4)
      .purgeRound(380, new Purge(ONLINE_DATABASE, "transactions_1", 900));
    ServiceRegistry.registerInstances("rdrs", LOCALHOST, TtlPurgeNodeStandIn.PORT, TtlPurgeNodeStandIn.SECOND_PORT);
    LOGGER.info("RonDB REST server (ttl-purge) stand-ins on https://localhost:" + TtlPurgeNodeStandIn.PORT + " and "
      + TtlPurgeNodeStandIn.SECOND_PORT);
    // the RonDB management servers of this region and of the secondary one, both holding the demo
    // project's online database
    new ManagementServerStandIn(ManagementServerStandIn.PORT).start().addDatabase(ONLINE_DATABASE);
    ServiceRegistry.register("rondb-mgmd", LOCALHOST, ManagementServerStandIn.PORT);
    new ManagementServerStandIn(ManagementServerStandIn.SECONDARY_PORT).start().addDatabase(ONLINE_DATABASE);
    ServiceRegistry.register("rondb-mgmd." + SECONDARY_REGION, LOCALHOST, ManagementServerStandIn.SECONDARY_PORT);
    LOGGER.info("RonDB management server stand-ins on localhost:" + ManagementServerStandIn.PORT + " and "
      + ManagementServerStandIn.SECONDARY_PORT + " (region " + SECONDARY_REGION + ")");
    new ChatCompletionsStandIn(ChatCompletionsStandIn.PORT).start();
    new NpmRegistryStandIn(NpmRegistryStandIn.PORT).start()
      .publish("left-pad", "String left pad", "1.0.0").publish("left-pad", "String left pad", "1.3.0")
      .publish("@demo/charts", "Charts for the demo dashboards", "1.2.0")
      .publish("@demo/charts", "Charts for the demo dashboards", "2.0.0-rc.1")
      .publish("@demo/charts", "Charts for the demo dashboards", "2.0.0");
    LOGGER.info("Image registry stand-in on localhost:" + ImageRegistryStandIn.PORT + ", npm registry stand-in on "
      + "localhost:" + NpmRegistryStandIn.PORT);
    LOGGER.info("OpenAI-compatible model API stand-in on localhost:" + ChatCompletionsStandIn.PORT);
  }

  private static String base64(String value) {
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }
}
