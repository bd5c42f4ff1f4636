/*
 * Calls the storage connector controllers and the persistence bean inside the container on the
 * seeded demo project, its feature store and users alice, bob and dave, then checks the rows,
 * secrets and activity entries they leave. Each test begins and ends with removeWhatTheTestsMade,
 * which deletes the connectors in NAMES, the secrets and activity rows matching the conn_it names,
 * the /conn_it directory and three variables some tests set, so tests do not depend on their
 * order. Updates go through inTransaction with the injected UserTransaction; creates and reads run
 * outside one. Refusals are checked through assertIllegal for FeaturestoreException codes and
 * through assertCause for unchecked exceptions wrapped in EJBException.
 */
package io.hops.hopsworks.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.dao.user.security.secrets.SecretsFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreConnectorFacade;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreConnectorPersistence;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMGoogleAnalyticsConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMHubspotConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMSalesforceConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.saphana.FeatureStoreSapHanaConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.saphana.FeatureStoreSapHanaConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog.FeaturestoreUnityCatalogConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog.FeaturestoreUnityCatalogConnectorDTO;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.saphana.FeatureStoreSapHanaConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.AuthMethod;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.FeatureStoreUnityCatalogConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.OAuthEndpoint;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.SecretId;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.transaction.UserTransaction;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The storage connector beans no first-commit file calls, in the container, on the seeded demo
 * project (owner alice) and its feature store: CRM connectors (credentials-only JSON in one project
 * secret), SAP HANA and Databricks Unity Catalog connectors (their verify rules and secrets), and
 * the storing of a connector with its activity row. Updates run in the caller's transaction, as the
 * storage connector controller calls them.
 */
public class ConnectorsIT extends DeployedTest {

  /**
   * Connector names used by the tests. Each starts with conn_it_, so the cleanup's LIKE patterns
   * find their secrets and activity rows, and NAMES lists them all for connector removal.
   */
  private static final String CRM = "conn_it_crm";
  private static final String GA = "conn_it_ga";
  private static final String HANA = "conn_it_hana";
  private static final String UC = "conn_it_uc";
  private static final String PLAIN = "conn_it_plain";
  private static final List<String> NAMES = List.of(CRM, GA, HANA, UC, PLAIN);
  /**
   * Directory for the key files of the analytics test; cleanup removes it recursively.
   */
  private static final Path KEYS = new Path("/conn_it");
  /**
   * Activity text that, followed by a connector name, forms the row the persistence bean writes,
   * as matched in activities().
   */
  private static final String ADDED = " added a storage connector for the featurestore with name: ";
  /**
   * A workspace URL that passes the URL checks; tests compare other URLs with it to decide whether
   * new credentials are required.
   */
  private static final String WORKSPACE = "https://dbc-a1b2c3d4-e5f6.cloud.databricks.com";
  /**
   * An account id in UUID form, accepted where the account endpoint requires a UUID.
   */
  private static final String ACCOUNT_ID = "0d26daa6-5e44-4c97-a497-ef015f91254a";

  @Inject
  private FeaturestoreCRMConnectorController crm;
  @Inject
  private FeatureStoreSapHanaConnectorController sapHana;
  @Inject
  private FeaturestoreUnityCatalogConnectorController unityCatalog;
  @Inject
  private FeaturestoreConnectorPersistence persistence;
  @Inject
  private FeaturestoreConnectorFacade connectorFacade;
  @Inject
  private SecretsController secretsController;
  @Inject
  private SecretsFacade secretsFacade;
  @Inject
  private FeaturestoreFacade featurestoreFacade;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private DistributedFsService dfs;
  /**
   * Lets inTransaction run updates in a transaction the test owns, as a caller of the controllers
   * would.
   */
  @Inject
  private UserTransaction transaction;

  private Project demo;
  private Users alice;
  private Featurestore featurestore;

  @BeforeEach
  public void nothingMadeYet() throws Exception {
    demo = projectFacade.findById(1).orElseThrow();
    alice = userFacade.findByUsername("alice");
    // The query yields the demo project's feature store id, narrowed to int for the facade lookup.
    featurestore = featurestoreFacade.findById((int) count("SELECT id FROM feature_store WHERE project_id = 1"));
    // Cleaning before each test as well as after removes what an earlier interrupted run left
    // behind.
    removeWhatTheTestsMade();
  }

  @AfterEach
  public void leaveNothing() throws Exception {
    removeWhatTheTestsMade();
  }

  private void removeWhatTheTestsMade() throws Exception {
    for (String name : NAMES) {
      // Connectors go first; ifPresent skips names a test did not create.
      connectorFacade.findByFeaturestoreName(featurestore, name).ifPresent(connectorFacade::remove);
    }
    List<SecretId> secrets = new ArrayList<>();
    try (Connection db = Seed.connect();
         PreparedStatement st = db.prepareStatement("SELECT uid, secret_name FROM secrets WHERE secret_name LIKE ?")) {
      // The escaped underscores are literal in LIKE, so a name such as
      // fs_5_crm_conn_it_crm_hubspot matches while names merely containing other characters in
      // those places do not.
      st.setString(1, "fs\\_%\\_conn\\_it\\_%");
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          secrets.add(new SecretId(rs.getInt(1), rs.getString(2)));
        }
      }
    }
    // Secrets are deleted through the facade after the result set and connection are closed, by
    // uid and name.
    secrets.forEach(secretsFacade::deleteSecret);
    try (Connection db = Seed.connect();
         PreparedStatement st = db.prepareStatement("DELETE FROM activity WHERE activity LIKE ?")) {
      // Removes the activity rows of every connector whose name starts with conn_it_.
      st.setString(1, ADDED + "conn\\_it\\_%");
      st.executeUpdate();
    }
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      // Recursive removal of the key directory; the DFS client is closed even when rm throws.
      su.rm(KEYS, true);
    } finally {
      dfs.closeDfsClient(su);
    }
    // Undoes the variables that some tests set, so a later test does not inherit them.
    Seed.setVariable("unity_catalog_oauth_m2m_enabled", null);
    Seed.setVariable("databricks_oauth_allow_private_ranges", null);
    Seed.setVariable("databricks_account_host_allowlist", null);
  }

  // --- FeaturestoreConnectorPersistence ---

  @Test
  public void aConnectorIsStoredWithAnActivityRowOfTheProject() throws Exception {
    // persistConnectorWithActivity returns the stored instance with its generated id and writes
    // one activity row for the given user and project.
    FeaturestoreConnector stored = persistence.persistConnectorWithActivity(plainHana(), demo, alice);

    assertNotNull(stored.getId(), "the caller gets the stored instance");
    assertEquals(stored.getId(), connectorFacade.findByFeaturestoreName(featurestore, PLAIN).orElseThrow().getId());
    assertEquals(1, activities(PLAIN));
  }

  @Test
  public void aConnectorThatCanNotBeStoredLeavesNoActivityRow() throws Exception {
    persistence.persistConnectorWithActivity(plainHana(), demo, alice);

    // A second connector with the same name in the same feature store cannot be stored; the
    // failure reaches the caller as EJBException from the container.
    assertThrows(EJBException.class, () -> persistence.persistConnectorWithActivity(plainHana(), demo, alice),
      "the name is taken in the feature store");
    // Counts rows directly in the table rather than through the facade, to see what was really
    // committed.
    assertEquals(1, count("SELECT COUNT(*) FROM feature_store_connector WHERE name = '" + PLAIN + "'"));
    assertEquals(1, activities(PLAIN), "the activity row is rolled back with the connector");
  }

  // --- FeaturestoreCRMConnectorController ---

  @Test
  public void aCrmConnectorKeepsOnlyItsCredentialsInAProjectSecretAndReadsThemBack() throws Exception {
    // The DTO carries both credentials and connector metadata; create puts only the credentials
    // and extra properties into a secret, while the connector row is stored afterwards by the
    // persistence bean.
    FeaturestoreCRMHubspotConnectorDTO dto = hubspot("pat-na1-first");
    dto.setDescription("HubSpot of the sales team");
    dto.setOtherProperty("start_date", "2024-01-01");
    FeaturestoreConnector connector = connector(CRM, FeaturestoreConnectorType.CRM);
    connector.setDescription(dto.getDescription());
    connector.setCrmConnector(crm.createFeaturestoreCRMConnector(demo, alice, featurestore, dto));
    int id = persistence.persistConnectorWithActivity(connector, demo, alice).getId();

    // secret() looks up by alice's uid, so the secret is owned by its creator and shared with the
    // demo project.
    Secret secret = secret(crmSecretName());
    assertEquals(VisibilityType.PROJECT, secret.getVisibilityType());
    assertEquals(demo.getId(), secret.getProjectIdScope());
    // The secret holds JSON: the API key and any other property, here start_date.
    JsonNode stored = new ObjectMapper().readTree(secretsController.decryptSecret(secret));
    assertEquals("pat-na1-first", stored.get("apiKey").asText());
    assertEquals("2024-01-01", stored.get("start_date").asText());
    for (String metadata : List.of("id", "name", "description", "featurestoreId", "storageConnectorType", "type")) {
      assertFalse(stored.has(metadata), metadata + " stays out of the secret: " + stored);
    }

    // getCRMConnectorDTO returns the typed subclass for the stored CRM type and joins the
    // connector's name and description with the decrypted fields.
    FeaturestoreCRMConnectorDTO read = crm.getCRMConnectorDTO(connectorFacade.findById(id).orElseThrow());
    assertTrue(read instanceof FeaturestoreCRMHubspotConnectorDTO, read.getClass().getName());
    assertEquals(CRM, read.getName());
    assertEquals("HubSpot of the sales team", read.getDescription());
    assertEquals("HUBSPOT", read.getCrmType());
    assertEquals("pat-na1-first", read.getApiKey());
    assertEquals("2024-01-01", read.getOtherProperties().get("start_date"));

    // bob is a member of the project but not the owner of the secret; his update runs in a
    // transaction as the storage connector controller would call it.
    inTransaction(() -> crm.updateFeaturestoreCRMConnector(demo, user("bob"),
      connectorFacade.findById(id).orElseThrow().getCrmConnector(), hubspot("pat-na1-second")));
    read = crm.getCRMConnectorDTO(connectorFacade.findById(id).orElseThrow());
    assertEquals("pat-na1-second", read.getApiKey(), "a member of the project may change it");
    assertFalse(read.getOtherProperties().containsKey("start_date"), "the update replaces the whole JSON");
    // secretsNamed counts across all users, so a count of one shows bob's update rewrote alice's
    // secret instead of making his own.
    assertEquals(1, secretsNamed(crmSecretName()), "the same secret, encrypted again");
  }

  @Test
  public void invalidCrmInputIsRejectedBeforeASecretIsMade() throws Exception {
    // Each invalid input raises ILLEGAL_STORAGE_CONNECTOR_ARG: missing key, an unknown CRM type
    // and a missing type each have their own message.
    assertIllegal("Api key not provided", () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore,
      hubspot(null)));
    FeaturestoreCRMHubspotConnectorDTO unknown = hubspot("key");
    unknown.setCrmType("zendesk");
    assertIllegal("Invalid CRM connector type", () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore,
      unknown));
    FeaturestoreCRMHubspotConnectorDTO untyped = hubspot("key");
    untyped.setCrmType(null);
    assertIllegal("Connector type not provided", () -> crm.createFeaturestoreCRMConnector(demo, alice,
      featurestore, untyped));
    // A salesforce DTO with a username and no password fails in the per-type check, which throws
    // IllegalArgumentException, so the test looks for it among the causes.
    FeaturestoreCRMSalesforceConnectorDTO salesforce = new FeaturestoreCRMSalesforceConnectorDTO();
    salesforce.setName(CRM);
    salesforce.setStorageConnectorType(FeaturestoreConnectorType.CRM);
    salesforce.setCrmType("salesforce");
    salesforce.setApiKey("security-token");
    salesforce.setUsername("sales@example.com");
    assertCause(IllegalArgumentException.class, "username and password",
      () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore, salesforce));
    // None of the refused calls created a secret under the CRM connector's name.
    assertEquals(0, count("SELECT COUNT(*) FROM secrets WHERE secret_name LIKE 'fs\\_%\\_conn\\_it\\_crm%'"));
  }

  @Test
  public void aCrmSecretIsChangedOnlyByMembersWithValidInput() throws Exception {
    FeaturestoreConnector connector = connector(CRM, FeaturestoreConnectorType.CRM);
    connector.setCrmConnector(crm.createFeaturestoreCRMConnector(demo, alice, featurestore, hubspot("pat-first")));
    int id = persistence.persistConnectorWithActivity(connector, demo, alice).getId();
    // Encrypted bytes kept to show, at the end, that none of the refused calls changed the secret.
    byte[] before = secret(crmSecretName()).getSecret();

    // A second create with the same connector name collides on the secret name.
    UserException second = assertThrows(UserException.class,
      () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore, hubspot("pat-other")));
    assertEquals(RESTCodes.UserErrorCode.SECRET_EXISTS, second.getErrorCode(), "the name is taken");
    // dave is refused with SECRET_ACCESS_DENIED; inTransaction rolls the transaction back before
    // the exception reaches assertThrows.
    UserException outsider = assertThrows(UserException.class, () -> inTransaction(() ->
      crm.updateFeaturestoreCRMConnector(demo, user("dave"), connectorFacade.findById(id).orElseThrow()
        .getCrmConnector(), hubspot("pat-dave"))));
    assertEquals(RESTCodes.UserErrorCode.SECRET_ACCESS_DENIED, outsider.getErrorCode());
    // An empty key is refused on update just as a missing one is on create.
    assertIllegal("Api key not provided", () -> inTransaction(() -> crm.updateFeaturestoreCRMConnector(demo, alice,
      connectorFacade.findById(id).orElseThrow().getCrmConnector(), hubspot(""))));

    // The stored bytes are identical, so neither the outsider nor the empty key re-encrypted the
    // secret.
    assertArrayEquals(before, secret(crmSecretName()).getSecret());
    assertEquals("pat-first", crm.getCRMConnectorDTO(connectorFacade.findById(id).orElseThrow()).getApiKey());
  }

  @Test
  public void aGoogleAnalyticsConnectorNeedsAKeyFileTheUserCanRead() throws Exception {
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      // setPermission repeats the mode because mkdirs may apply a umask; 0755 lets every user list
      // the directory.
      su.mkdirs(KEYS, FsPermission.createImmutable((short) 0755));
      su.setPermission(KEYS, FsPermission.createImmutable((short) 0755));
      // Each key file is 0600 and owned by a different project user, so only alice can read
      // alice.json and only bob can read bob.json.
      keyFile(su, "alice.json", "demo__alice");
      keyFile(su, "bob.json", "demo__bob");
    } finally {
      dfs.closeDfsClient(su);
    }

    // The path checks run as the calling user: a missing file, a file only bob can read, and a
    // directory each give their own message.
    assertIllegal("does not exist", () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore,
      analytics("/conn_it/missing.json", "123456")));
    assertIllegal("is not readable", () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore,
      analytics("/conn_it/bob.json", "123456")));
    assertIllegal("is a directory", () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore,
      analytics("/conn_it", "123456")));
    // A missing property id is caught by the per-type check, which throws unchecked and reaches
    // the test wrapped.
    assertCause(IllegalArgumentException.class, "Property ID",
      () -> crm.createFeaturestoreCRMConnector(demo, alice, featurestore, analytics("/conn_it/alice.json", null)));
    // The failed creates left no secret under the analytics connector's name.
    assertEquals(0, count("SELECT COUNT(*) FROM secrets WHERE secret_name LIKE 'fs\\_%\\_conn\\_it\\_ga%'"));

    crm.createFeaturestoreCRMConnector(demo, alice, featurestore, analytics("/conn_it/alice.json", "123456"));
    // The analytics secret name adds the CRM type after the connector name; with feature store id
    // 5 it is fs_5_crm_conn_it_ga_google_analytics.
    JsonNode stored = new ObjectMapper().readTree(secretsController.decryptSecret(
      secret("fs_" + featurestore.getId() + "_crm_" + GA + "_google_analytics")));
    assertEquals("/conn_it/alice.json", stored.get("keyPath").asText());
    assertEquals("123456", stored.get("propertyId").asText());
    // The analytics connector stores the key path and property id, and no API key.
    assertFalse(stored.has("apiKey"), "no API key is needed");
  }

  // --- FeatureStoreSapHanaConnectorController ---

  @Test
  public void aSapHanaConnectorKeepsItsPasswordInAProjectSecret() throws Exception {
    FeaturestoreConnector connector = connector(HANA, FeaturestoreConnectorType.SAP_HANA);
    // The hana DTO sets no port, so the read below shows the default port applied on create.
    connector.setSapHanaConnector(sapHana.createConnector(alice, featurestore, hana("Manager1")));
    int id = persistence.persistConnectorWithActivity(connector, demo, alice).getId();

    FeatureStoreSapHanaConnectorDTO read = sapHana.getConnector(connectorFacade.findById(id).orElseThrow());
    assertEquals("hana.example.com", read.getHost());
    assertEquals(39015, read.getPort(), "the default port");
    assertEquals("HXE", read.getDatabase());
    assertEquals("SYSTEM", read.getUser());
    assertEquals("Manager1", read.getPassword());
    assertEquals(List.of(new OptionDTO("encrypt", "true")), read.getArguments());
    // The password is kept in a secret of alice shared with the demo project.
    Secret secret = secret(hanaSecretName());
    assertEquals(VisibilityType.PROJECT, secret.getVisibilityType());
    assertEquals(demo.getId(), secret.getProjectIdScope());

    // An update without password or database and with a new port: every field is taken from the
    // DTO except the password, which stays in the untouched secret.
    FeatureStoreSapHanaConnectorDTO noPassword = hana(null);
    noPassword.setDatabase(null);
    noPassword.setPort(30015);
    inTransaction(() -> sapHana.updateConnector(alice, featurestore, noPassword,
      connectorFacade.findById(id).orElseThrow().getSapHanaConnector()));
    read = sapHana.getConnector(connectorFacade.findById(id).orElseThrow());
    assertEquals("Manager1", read.getPassword(), "no password keeps the stored one");
    // The bytes match those read before the update, so the secret was not re-encrypted.
    assertArrayEquals(secret.getSecret(), secret(hanaSecretName()).getSecret());
    assertNull(read.getDatabase(), "a field left out is cleared");
    assertEquals(30015, read.getPort());

    // bob, a member, sets a new password; the same secret is rewritten.
    inTransaction(() -> sapHana.updateConnector(user("bob"), featurestore, hana("Manager2"),
      connectorFacade.findById(id).orElseThrow().getSapHanaConnector()));
    assertEquals("Manager2", sapHana.getConnector(connectorFacade.findById(id).orElseThrow()).getPassword());
    assertEquals(1, secretsNamed(hanaSecretName()), "the same secret, encrypted again");
  }

  @Test
  public void sapHanaInputIsVerifiedAndOnlyMembersChangeThePassword() throws Exception {
    // The second argument makes a password required: a blank password fails with true and passes
    // with false below.
    assertIllegal("Null input data", () -> sapHana.verifyConnectorDTO(null, true));
    FeatureStoreSapHanaConnectorDTO dto = hana("Manager1");
    dto.setHost(" ");
    assertIllegal("Host can not be empty", () -> sapHana.verifyConnectorDTO(dto, true));
    dto.setHost("hana.example.com");
    // Ports 0 and 65536 are refused; 65535 is then accepted, since the later checks do not fail on
    // the port.
    for (int port : new int[]{0, 65536}) {
      dto.setPort(port);
      assertIllegal("Port must be between 1 and 65535", () -> sapHana.verifyConnectorDTO(dto, true));
    }
    dto.setPort(65535);
    dto.setUser("");
    assertIllegal("User can not be empty", () -> sapHana.verifyConnectorDTO(dto, true));
    dto.setUser("SYSTEM");
    dto.setPassword("  ");
    assertIllegal("Password can not be empty", () -> sapHana.verifyConnectorDTO(dto, true));
    sapHana.verifyConnectorDTO(dto, false);
    // Application names of 51 characters are refused and 50 are accepted.
    dto.setApplication("a".repeat(51));
    assertIllegal("at most 50 characters", () -> sapHana.verifyConnectorDTO(dto, false));
    dto.setApplication("a".repeat(50));
    // The argument value alone has 8000 characters, so together with its key the arguments exceed
    // the column limit.
    dto.setArguments(List.of(new OptionDTO("options", "x".repeat(8000))));
    assertIllegal("the column accepts at most 8000", () -> sapHana.verifyConnectorDTO(dto, false));
    dto.setPassword("Manager1");
    // createConnector runs the same check before making a secret, as the count after it shows.
    assertIllegal("the column accepts at most 8000", () -> sapHana.createConnector(alice, featurestore, dto));
    assertEquals(0, secretsNamed(hanaSecretName()), "rejected input leaves no secret");

    // An update without a password on a connector that has no stored secret has no password to
    // keep, so it is refused.
    FeatureStoreSapHanaConnector withoutSecret = new FeatureStoreSapHanaConnector();
    assertIllegal("Password can not be empty", () -> sapHana.updateConnector(alice, featurestore, hana(null),
      withoutSecret));

    FeaturestoreConnector connector = connector(HANA, FeaturestoreConnectorType.SAP_HANA);
    connector.setSapHanaConnector(sapHana.createConnector(alice, featurestore, hana("Manager1")));
    int id = persistence.persistConnectorWithActivity(connector, demo, alice).getId();
    // dave is refused and the stored password stays unchanged.
    UserException outsider = assertThrows(UserException.class, () -> inTransaction(() ->
      sapHana.updateConnector(user("dave"), featurestore, hana("Dave1"),
        connectorFacade.findById(id).orElseThrow().getSapHanaConnector())));
    assertEquals(RESTCodes.UserErrorCode.SECRET_ACCESS_DENIED, outsider.getErrorCode());
    assertEquals("Manager1", sapHana.getConnector(connectorFacade.findById(id).orElseThrow()).getPassword());
  }

  // --- FeaturestoreUnityCatalogConnectorController ---

  @Test
  public void aUnityCatalogConnectorKeepsItsTokenOrClientSecretInAProjectSecret() throws Exception {
    FeaturestoreConnector connector = connector(UC, FeaturestoreConnectorType.UNITY_CATALOG);
    // Created with PAT credentials; pat() leaves the auth method unset and the read below returns
    // PAT.
    connector.setUnityCatalogConnector(unityCatalog.createUnityCatalogConnector(alice, featurestore,
      pat(WORKSPACE, "dapi-first")));
    int id = persistence.persistConnectorWithActivity(connector, demo, alice).getId();

    FeaturestoreUnityCatalogConnectorDTO read = unityCatalog.getUnityCatalogConnectorDTO(
      connectorFacade.findById(id).orElseThrow());
    assertEquals(WORKSPACE, read.getWorkspaceUrl());
    assertEquals(AuthMethod.PAT, read.getAuthMethod());
    assertEquals("main", read.getDefaultCatalog());
    assertEquals(List.of(new OptionDTO("http_path", "/sql/1.0/warehouses/abc")), read.getArguments());
    assertNull(read.getAccessToken(), "the DTO never carries the token");
    // The secret holds the token itself as its plain value, not JSON.
    assertEquals("dapi-first", secretsController.decryptSecret(secret(ucSecretName())));

    // Same workspace URL and no token: the update changes only the other fields and keeps the
    // stored token.
    FeaturestoreUnityCatalogConnectorDTO keep = pat(WORKSPACE, null);
    keep.setDefaultCatalog("analytics");
    inTransaction(() -> update(keep, id));
    assertEquals("analytics", stored(id).getDefaultCatalog());
    assertEquals("dapi-first", secretsController.decryptSecret(secret(ucSecretName())), "the token is kept");

    String moved = "https://dbc-99.cloud.databricks.com";
    // A new workspace URL without a token is refused, so the old token is not sent to a new host.
    assertIllegal("accessToken is required when workspaceUrl changes", () -> inTransaction(() ->
      update(pat(moved, null), id)));
    // A new URL with a new token re-encrypts the same secret name.
    inTransaction(() -> update(pat(moved, "dapi-second"), id));
    assertEquals(moved, stored(id).getWorkspaceUrl());
    assertEquals("dapi-second", secretsController.decryptSecret(secret(ucSecretName())));
    assertEquals(1, secretsNamed(ucSecretName()));

    // With OAuth enabled, switching the method deletes the token secret, clears tokenSecret and
    // stores the client secret under the connector's secret name plus _client_secret.
    Seed.setVariable("unity_catalog_oauth_m2m_enabled", "true");
    inTransaction(() -> update(oauth(moved, OAuthEndpoint.WORKSPACE, "sp-1", "cs-first"), id));
    FeatureStoreUnityCatalogConnector oauth = stored(id);
    assertEquals(AuthMethod.OAUTH_M2M, oauth.getAuthMethod());
    assertNull(oauth.getTokenSecret());
    assertEquals(0, secretsNamed(ucSecretName()), "the token's secret is deleted");
    assertEquals("cs-first", secretsController.decryptSecret(secret(ucSecretName() + "_client_secret")));

    // Switching to the account endpoint with a new client secret stores the account id and
    // replaces the client secret.
    FeaturestoreUnityCatalogConnectorDTO account = oauth(moved, OAuthEndpoint.ACCOUNT, "sp-1", "cs-second");
    account.setAccountId(ACCOUNT_ID);
    account.setAccountHost("accounts.cloud.databricks.com");
    inTransaction(() -> update(account, id));
    assertEquals(OAuthEndpoint.ACCOUNT, stored(id).getOauthEndpoint());
    assertEquals(ACCOUNT_ID, stored(id).getAccountId());
    assertEquals("cs-second", secretsController.decryptSecret(secret(ucSecretName() + "_client_secret")));
    // One secret remains for the connector, the client secret, so no token secret is left behind.
    assertEquals(1, count("SELECT COUNT(*) FROM secrets WHERE secret_name LIKE 'fs\\_%\\_conn\\_it\\_uc%'"));
  }

  @Test
  public void aWorkspaceUrlMustBeAPublicHttpsHostWithoutPath() throws Exception {
    // The baseline URL passes; each URL below breaks exactly one rule, checked by the message it
    // yields.
    unityCatalog.verifyCreateDTO(pat(WORKSPACE, "dapi"), true);
    assertUrlRejected("must use https", "http://dbc-1.cloud.databricks.com");
    assertUrlRejected("must not include userinfo", "https://me@dbc-1.cloud.databricks.com");
    assertUrlRejected("must not include a path component", "https://dbc-1.cloud.databricks.com/sql");
    assertUrlRejected("must not include a query or fragment", "https://dbc-1.cloud.databricks.com?o=1");
    assertUrlRejected("must include a host", "https://dbc_1.cloud.databricks.com");
    assertUrlRejected("is not a valid hostname", "https://dbc-1.databricks.c0m");
    assertUrlRejected("resolves to localhost", "https://localhost");
    // IP literals in private, loopback or link-local ranges are refused, including an IPv6 unique
    // local address and an IPv4-mapped IPv6 address.
    for (String host : List.of("10.0.0.7", "127.0.0.1", "169.254.169.254", "[fd00::1]", "[::ffff:192.168.1.1]")) {
      assertUrlRejected("private, loopback, or link-local", "https://" + host);
    }
    // A public IP literal is accepted.
    unityCatalog.verifyCreateDTO(pat("https://52.10.20.30", "dapi"), true);

    // The variable lifts both the private-range and the localhost checks.
    Seed.setVariable("databricks_oauth_allow_private_ranges", "true");
    unityCatalog.verifyCreateDTO(pat("https://10.0.0.7", "dapi"), true);
    unityCatalog.verifyCreateDTO(pat("https://localhost", "dapi"), true);
  }

  @Test
  public void credentialsMustMatchTheAuthMethod() throws Exception {
    // The second argument makes credentials required: a blank token fails with true, while a null
    // token passes with false.
    assertIllegal("Null input data", () -> unityCatalog.verifyCreateDTO(null, true));
    assertIllegal("access token can not be empty", () -> unityCatalog.verifyCreateDTO(pat(WORKSPACE, " "), true));
    unityCatalog.verifyCreateDTO(pat(WORKSPACE, null), false);
    // A PAT DTO that also carries a client id is refused.
    FeaturestoreUnityCatalogConnectorDTO mixed = pat(WORKSPACE, "dapi");
    mixed.setClientId("sp-1");
    assertIllegal("must be unset when authMethod is PAT", () -> unityCatalog.verifyCreateDTO(mixed, true));
    FeaturestoreUnityCatalogConnectorDTO tooLong = pat(WORKSPACE, "dapi");
    // A 2000-character argument value plus its key exceeds the 2000 limit.
    tooLong.setArguments(List.of(new OptionDTO("a", "x".repeat(2000))));
    assertIllegal("should not exceed: 2000", () -> unityCatalog.verifyCreateDTO(tooLong, true));

    FeaturestoreUnityCatalogConnectorDTO workspace = oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, "sp-1", "cs");
    // OAuth DTOs are refused until the variable enables them; the same DTO passes once it is set.
    assertIllegal("OAuth M2M is not enabled", () -> unityCatalog.verifyCreateDTO(workspace, true));
    Seed.setVariable("unity_catalog_oauth_m2m_enabled", "true");
    unityCatalog.verifyCreateDTO(workspace, true);
    assertIllegal("clientSecret can not be empty", () -> unityCatalog.verifyCreateDTO(
      oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, "sp-1", null), true));
    assertIllegal("oauthEndpoint is required", () -> unityCatalog.verifyCreateDTO(
      oauth(WORKSPACE, null, "sp-1", "cs"), true));
    // Under OAuth an access token must not be sent, and a workspace endpoint must carry no account
    // id.
    FeaturestoreUnityCatalogConnectorDTO withToken = oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, "sp-1", "cs");
    withToken.setAccessToken("dapi");
    assertIllegal("accessToken must be unset", () -> unityCatalog.verifyCreateDTO(withToken, true));
    FeaturestoreUnityCatalogConnectorDTO workspaceWithAccount = oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, "sp-1",
      "cs");
    workspaceWithAccount.setAccountId(ACCOUNT_ID);
    assertIllegal("must be unset when oauthEndpoint is WORKSPACE",
      () -> unityCatalog.verifyCreateDTO(workspaceWithAccount, true));

    FeaturestoreUnityCatalogConnectorDTO account = oauth(WORKSPACE, OAuthEndpoint.ACCOUNT, "sp-1", "cs");
    // The account endpoint needs an account id that is a UUID and an account host from the allow
    // list.
    assertIllegal("accountId can not be empty", () -> unityCatalog.verifyCreateDTO(account, true));
    account.setAccountId("acct-1");
    assertIllegal("accountId must be a UUID", () -> unityCatalog.verifyCreateDTO(account, true));
    account.setAccountId(ACCOUNT_ID);
    account.setAccountHost("accounts.example.com");
    assertIllegal("not in the allowed Databricks account hosts", () -> unityCatalog.verifyCreateDTO(account, true));
    // A padded, mixed-case host passes, so the host is trimmed and compared without case.
    account.setAccountHost(" Accounts.Cloud.Databricks.com ");
    unityCatalog.verifyCreateDTO(account, true);
    // Setting the allow list replaces the default one: the host accepted just before is now
    // refused and accounts.example.com passes.
    Seed.setVariable("databricks_account_host_allowlist", "accounts.example.com");
    assertIllegal("not in the allowed Databricks account hosts", () -> unityCatalog.verifyCreateDTO(account, true));
    account.setAccountHost("accounts.example.com");
    unityCatalog.verifyCreateDTO(account, true);
  }

  @Test
  public void anUpdateNeedsNewCredentialsOnlyWhereTheRecipientChanges() throws Exception {
    // An in-memory existing connector stands for stored state; verifyUpdateDTO compares the DTO
    // with it.
    FeatureStoreUnityCatalogConnector existing = new FeatureStoreUnityCatalogConnector();
    existing.setWorkspaceUrl(WORKSPACE);
    existing.setAuthMethod(AuthMethod.PAT);
    // A padded URL differing only in case counts as the same workspace, so no new token is needed.
    unityCatalog.verifyUpdateDTO(pat(" " + WORKSPACE.toUpperCase().replace("HTTPS", "https") + " ", null), existing);
    assertIllegal("accessToken is required when workspaceUrl changes",
      () -> unityCatalog.verifyUpdateDTO(pat("https://dbc-99.cloud.databricks.com", null), existing));
    Seed.setVariable("unity_catalog_oauth_m2m_enabled", "true");
    // Switching from PAT to OAuth needs every OAuth credential, including the client secret.
    assertIllegal("clientSecret can not be empty", () -> unityCatalog.verifyUpdateDTO(
      oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, "sp-1", null), existing), "a method switch needs all credentials");

    existing.setAuthMethod(AuthMethod.OAUTH_M2M);
    existing.setOauthEndpoint(OAuthEndpoint.WORKSPACE);
    existing.setClientId("sp-1");
    // Same client id, endpoint and URL keep the stored client secret; a changed client id or URL
    // needs a new one.
    unityCatalog.verifyUpdateDTO(oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, "sp-1", null), existing);
    assertIllegal("clientId is required on OAuth update", () -> unityCatalog.verifyUpdateDTO(
      oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, null, null), existing));
    assertIllegal("clientSecret is required when", () -> unityCatalog.verifyUpdateDTO(
      oauth(WORKSPACE, OAuthEndpoint.WORKSPACE, "sp-2", null), existing));
    assertIllegal("clientSecret is required when", () -> unityCatalog.verifyUpdateDTO(
      oauth("https://dbc-99.cloud.databricks.com", OAuthEndpoint.WORKSPACE, "sp-1", null), existing));
    // Switching the endpoint to account also needs the full credentials.
    FeaturestoreUnityCatalogConnectorDTO toAccount = oauth(WORKSPACE, OAuthEndpoint.ACCOUNT, "sp-1", null);
    toAccount.setAccountId(ACCOUNT_ID);
    toAccount.setAccountHost("accounts.cloud.databricks.com");
    assertIllegal("clientSecret can not be empty", () -> unityCatalog.verifyUpdateDTO(toAccount, existing),
      "an endpoint switch needs all credentials");
  }

  // --- helpers ---

  private interface Work {
    /**
     * Like Executable but used by inTransaction; lets the work throw checked exceptions.
     */
    void run() throws Exception;
  }

  /** Runs the work in one transaction of the caller, rolled back when it throws. */
  private void inTransaction(Work work) throws Exception {
    transaction.begin();
    try {
      work.run();
    } catch (Exception e) {
      // Rolling back before rethrowing leaves no open transaction for the next begin.
      transaction.rollback();
      throw e;
    }
    // Reached only when the work succeeded.
    transaction.commit();
  }

  private void update(FeaturestoreUnityCatalogConnectorDTO dto, int id) throws Exception {
    // Loads the connector fresh by id, inside the caller's transaction when there is one, and
    // updates it as alice.
    unityCatalog.updateUnityCatalogConnector(alice, featurestore, dto,
      connectorFacade.findById(id).orElseThrow().getUnityCatalogConnector());
  }

  private FeatureStoreUnityCatalogConnector stored(int id) {
    // Reads the stored state again after an update.
    return connectorFacade.findById(id).orElseThrow().getUnityCatalogConnector();
  }

  private FeaturestoreConnector connector(String name, FeaturestoreConnectorType type) {
    // An unsaved connector shell; callers attach the type-specific part before storing it.
    FeaturestoreConnector connector = new FeaturestoreConnector();
    connector.setFeaturestore(featurestore);
    connector.setName(name);
    connector.setConnectorType(type);
    return connector;
  }

  private FeaturestoreConnector plainHana() {
    // A HANA part with no secret and no controller call, so the persistence tests depend only on
    // the persistence bean.
    FeatureStoreSapHanaConnector hana = new FeatureStoreSapHanaConnector();
    hana.setHost("hana.example.com");
    hana.setPort(39015);
    FeaturestoreConnector connector = connector(PLAIN, FeaturestoreConnectorType.SAP_HANA);
    connector.setSapHanaConnector(hana);
    return connector;
  }

  private FeaturestoreCRMHubspotConnectorDTO hubspot(String apiKey) {
    // Named CRM, so every hubspot connector in the tests uses crmSecretName().
    FeaturestoreCRMHubspotConnectorDTO dto = new FeaturestoreCRMHubspotConnectorDTO();
    dto.setName(CRM);
    dto.setStorageConnectorType(FeaturestoreConnectorType.CRM);
    dto.setCrmType("HUBSPOT");
    dto.setApiKey(apiKey);
    return dto;
  }

  private FeaturestoreCRMGoogleAnalyticsConnectorDTO analytics(String keyPath, String propertyId) {
    FeaturestoreCRMGoogleAnalyticsConnectorDTO dto = new FeaturestoreCRMGoogleAnalyticsConnectorDTO();
    dto.setName(GA);
    dto.setStorageConnectorType(FeaturestoreConnectorType.CRM);
    dto.setCrmType("google-analytics");
    dto.setKeyPath(keyPath);
    dto.setPropertyId(propertyId);
    return dto;
  }

  /**
   * Sets no port, so create and update rely on the controller's default.
   */
  private FeatureStoreSapHanaConnectorDTO hana(String password) {
    FeatureStoreSapHanaConnectorDTO dto = new FeatureStoreSapHanaConnectorDTO();
    dto.setName(HANA);
    dto.setStorageConnectorType(FeaturestoreConnectorType.SAP_HANA);
    dto.setHost("hana.example.com");
    dto.setDatabase("HXE");
    dto.setSchema("SALES");
    dto.setUser("SYSTEM");
    dto.setPassword(password);
    dto.setArguments(List.of(new OptionDTO("encrypt", "true")));
    return dto;
  }

  private FeaturestoreUnityCatalogConnectorDTO pat(String workspaceUrl, String accessToken) {
    FeaturestoreUnityCatalogConnectorDTO dto = new FeaturestoreUnityCatalogConnectorDTO();
    dto.setName(UC);
    dto.setStorageConnectorType(FeaturestoreConnectorType.UNITY_CATALOG);
    dto.setWorkspaceUrl(workspaceUrl);
    dto.setDefaultCatalog("main");
    dto.setArguments(List.of(new OptionDTO("http_path", "/sql/1.0/warehouses/abc")));
    dto.setAccessToken(accessToken);
    return dto;
  }

  private FeaturestoreUnityCatalogConnectorDTO oauth(String workspaceUrl, OAuthEndpoint endpoint, String clientId,
                                                     String clientSecret) {
    // Starts from pat() with no token and switches it to OAuth, so only the OAuth fields differ.
    FeaturestoreUnityCatalogConnectorDTO dto = pat(workspaceUrl, null);
    dto.setAuthMethod(AuthMethod.OAUTH_M2M);
    dto.setOauthEndpoint(endpoint);
    dto.setClientId(clientId);
    dto.setClientSecret(clientSecret);
    return dto;
  }

  private void keyFile(DistributedFileSystemOps su, String name, String owner) throws Exception {
    Path file = new Path(KEYS, name);
    // Written as superuser; owner and mode are set afterwards.
    su.create(file, "{\"type\": \"service_account\"}");
    su.setOwner(file, owner, "demo");
    su.setPermission(file, FsPermission.createImmutable((short) 0600));
  }

  private String crmSecretName() {
    // For feature store id 5 this gives fs_5_crm_conn_it_crm_hubspot.
    return "fs_" + featurestore.getId() + "_crm_" + CRM + "_hubspot";
  }

  private String hanaSecretName() {
    return "fs_" + featurestore.getId() + "_sap_hana_" + HANA;
  }

  private String ucSecretName() {
    return "fs_" + featurestore.getId() + "_unity_catalog_" + UC;
  }

  private Secret secret(String name) {
    // Looks up under alice's uid; updates by bob are still found here, so the owner does not
    // change.
    Secret secret = secretsFacade.findById(new SecretId(alice.getUid(), name));
    assertNotNull(secret, "alice's secret " + name);
    return secret;
  }

  /**
   * Counts secrets with this exact name across all users.
   */
  private long secretsNamed(String name) throws Exception {
    try (Connection db = Seed.connect();
         PreparedStatement st = db.prepareStatement("SELECT COUNT(*) FROM secrets WHERE secret_name = ?")) {
      st.setString(1, name);
      try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  /**
   * Counts only rows for alice in the demo project with flag SERVICE.
   */
  private long activities(String connectorName) throws Exception {
    try (Connection db = Seed.connect();
         PreparedStatement st = db.prepareStatement("SELECT COUNT(*) FROM activity WHERE activity = ? "
           + "AND project_id = ? AND user_id = ? AND flag = 'SERVICE'")) {
      st.setString(1, ADDED + connectorName);
      st.setInt(2, demo.getId());
      st.setInt(3, alice.getUid());
      try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  private Users user(String username) {
    return userFacade.findByUsername(username);
  }

  private void assertUrlRejected(String message, String workspaceUrl) {
    // Sends a token so that only the URL can cause the refusal.
    assertIllegal(message, () -> unityCatalog.verifyCreateDTO(pat(workspaceUrl, "dapi"), true));
  }

  private static void assertIllegal(String message, Executable call) {
    assertIllegal(message, call, null);
  }

  private static void assertIllegal(String message, Executable call, String why) {
    // Checks the error code and that the user message contains the given text.
    FeaturestoreException e = assertThrows(FeaturestoreException.class, call, why);
    assertEquals(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, e.getErrorCode());
    assertTrue(e.getUsrMsg().contains(message), e.getUsrMsg());
  }

  /** The per-type checks throw unchecked exceptions, which reach the caller wrapped by the container. */
  private static void assertCause(Class<? extends Throwable> type, String message, Executable call) {
    Throwable thrown = assertThrows(EJBException.class, call);
    // Walks the cause chain to the first throwable of the given type; thrown ends as null when
    // there is none, which assertNotNull reports.
    while (thrown != null && !type.isInstance(thrown)) {
      thrown = thrown.getCause();
    }
    assertNotNull(thrown, "caused by " + type.getSimpleName());
    assertTrue(thrown.getMessage().contains(message), thrown.getMessage());
  }
}
