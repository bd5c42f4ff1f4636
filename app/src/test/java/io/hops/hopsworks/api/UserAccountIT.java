/*
 * Exercises account services by calling their controllers directly inside the container, on the
 * seeded users alice, bob and dave and the project "demo". It checks that environment variables
 * are stored encrypted and prepended to a pod's environment, and that a CLI token flow can be
 * completed only once. It also checks that flow creation is rate limited per address, that AI
 * providers keep their keys and merge their instructions without fetching from a local address,
 * and that mountable secret bundles are created once. Each test removes what it creates, often in
 * `finally`, because the database outlives a run.
 */
package io.hops.hopsworks.api;

import com.sun.net.httpserver.HttpServer;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.mountablesecrets.MountableSecretsController;
import io.hops.hopsworks.common.user.AiProviderController;
import io.hops.hopsworks.common.user.AiProviderDTO;
import io.hops.hopsworks.common.user.envvars.UserEnvVarsController;
import io.hops.hopsworks.common.user.envvars.UserEnvVarsInjector;
import io.hops.hopsworks.common.user.security.tokenflow.TokenFlowCache;
import io.hops.hopsworks.common.user.security.tokenflow.TokenFlowController;
import io.hops.hopsworks.common.user.security.tokenflow.TokenFlowDTO;
import io.hops.hopsworks.common.user.security.tokenflow.TokenFlowException;
import io.hops.hopsworks.exceptions.AiProviderException;
import io.hops.hopsworks.exceptions.MountableSecretException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.AiProviderType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.inject.Inject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user's account pieces that no resource of this code calls: environment variables, the CLI token
 * flow, AI providers and a project's mountable secrets, in the container on the seeded users.
 */
public class UserAccountIT extends DeployedTest {

  @Inject
  private UserEnvVarsController envVars;
  @Inject
  private UserEnvVarsInjector injector;
  @Inject
  private TokenFlowController tokenFlows;
  @Inject
  private TokenFlowCache tokenFlowCache;
  @Inject
  private AiProviderController aiProviders;
  @Inject
  private UserFacade userFacade;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private MountableSecretsController mountableSecrets;

  @Test
  public void anEnvVarIsStoredEncryptedAndPrependedToAPodsEnvironment() throws Exception {
    Users bob = userFacade.findByUsername("bob");
    // Clears variables left by an earlier run, so the injected list holds only the one added here.
    envVars.deleteAll(bob);
    envVars.addOrUpdate(bob, "SUPPORT_TOKEN", "s3cret-42");
    // The query keys on uid 10002 and must find the row just written for bob.
    try (Connection db = Seed.connect(); Statement st = db.createStatement(); ResultSet rs = st.executeQuery(
        "SELECT encrypted_value FROM user_env_vars WHERE uid = 10002 AND name = 'SUPPORT_TOKEN'")) {
      assertTrue(rs.next());
      // ISO-8859-1 maps every byte to a character, so any stored bytes decode and the plaintext
      // check cannot fail on invalid encodings.
      assertFalse(new String(rs.getBytes(1), StandardCharsets.ISO_8859_1).contains("s3cret-42"));
    }
    // Wrapped in an ArrayList because the injector modifies the list in place; a bare `List.of`
    // would reject the change.
    List<EnvVar> environment = new ArrayList<>(List.of(new EnvVar("PATH", "/usr/bin", null)));
    injector.prependMissingAccountEnvVars(bob, environment);
    // The account variable lands at index 0 and the pod's own PATH moves to index 1.
    assertEquals("SUPPORT_TOKEN", environment.get(0).getName());
    assertEquals("s3cret-42", environment.get(0).getValue());
    assertEquals("PATH", environment.get(1).getName());

    // HOPSWORKS_API_KEY is rejected with ENV_VAR_RESERVED_NAME.
    UserException reserved = assertThrows(UserException.class, () -> envVars.addOrUpdate(bob, "HOPSWORKS_API_KEY", "x"));
    assertEquals(RESTCodes.UserErrorCode.ENV_VAR_RESERVED_NAME, reserved.getErrorCode());
    envVars.deleteAll(bob);
  }

  @Test
  public void aTokenFlowIsCompletedOnceAndCreatesAreRateLimited() throws Exception {
    // A time-based key name keeps the api_key count below at exactly 1 across repeated runs.
    String keyName = "cli-" + System.currentTimeMillis();
    TokenFlowDTO.CreateResponse flow = tokenFlows.createFlow(54321, "test", keyName, "https://platform.example");
    // The web URL is the base URL passed in, followed by /token-flow/ and the flow id.
    assertEquals("https://platform.example/token-flow/" + flow.getFlowId(), flow.getWebUrl());
    assertEquals(keyName, tokenFlows.getInfo(flow.getFlowId()).getSuggestedKeyName());
    // Waiting requires the flow's own wait secret; with it, `pollCompletion` returns null while
    // the flow is still pending.
    assertThrows(TokenFlowException.class, () -> tokenFlows.validateWaitRequest(flow.getFlowId(), "wrong"));
    tokenFlows.validateWaitRequest(flow.getFlowId(), flow.getWaitSecret());
    assertNull(tokenFlows.pollCompletion(flow.getFlowId()), "pending");

    // The refused completion by dave leaves the flow open, which is why alice can still complete
    // it next.
    assertThrows(TokenFlowException.class, () -> tokenFlows.completeFlow(flow.getFlowId(),
      userFacade.findByUsername("dave"), 1, null, null), "not a member");
    // Completing as alice for workspace "demo" creates one API key under the suggested name.
    tokenFlows.completeFlow(flow.getFlowId(), userFacade.findByUsername("alice"), null, "demo", null);
    TokenFlowDTO.WaitResponse done = tokenFlows.pollCompletion(flow.getFlowId());
    assertEquals(keyName, done.getApiKeyName());
    assertEquals("demo", done.getWorkspaceUsername());
    assertEquals(1, count("SELECT COUNT(*) FROM api_key WHERE name = '" + keyName + "'"));
    // The finished result can be polled once; a second poll throws.
    assertThrows(TokenFlowException.class, () -> tokenFlows.pollCompletion(flow.getFlowId()), "handed out once");

    String address = "198.51.100." + (1 + (int) (Math.random() * 250)) + "-" + System.nanoTime();
    // Twenty creates from one address are accepted and the 21st is refused.
    for (int i = 0; i < 20; i++) {
      assertTrue(tokenFlowCache.tryRecordCreate(address));
    }
    assertFalse(tokenFlowCache.tryRecordCreate(address), "the 21st within a minute");
  }

  @Test
  public void anAiProviderKeepsItsKeyAsASecretAndFetchesNoInstructionsFromThisMachine() throws Exception {
    Users alice = userFacade.findByUsername("alice");
    // Port 0 lets the OS pick a free port; the server records each path requested, so the test can
    // show that nothing reached this machine.
    HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    List<String> fetched = new ArrayList<>();
    local.createContext("/", exchange -> {
      fetched.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    local.start();
    try {
      String url = "https://localhost:" + local.getAddress().getPort() + "/AGENTS.md";
      // A URL instruction pointing at localhost fails validation with the VALIDATION code.
      AiProviderException refused = assertThrows(AiProviderException.class,
        () -> aiProviders.createOrUpdate(alice, provider(instruction("URL", url, null, 0))));
      assertEquals(RESTCodes.AiProviderErrorCode.VALIDATION, refused.getErrorCode());
      // A plain http URL is refused too.
      assertThrows(AiProviderException.class, () -> aiProviders.createOrUpdate(alice,
        provider(instruction("URL", "http://docs.example/AGENTS.md", null, 0))), "HTTPS only");
      assertTrue(fetched.isEmpty());

      // Priorities are given out of order: merging sorts them ascending and joins them with a
      // blank line, so priority 1 comes before priority 2.
      aiProviders.createOrUpdate(alice, provider(instruction("INLINE", null, "Answer briefly.", 2),
        instruction("INLINE", null, "You help the demo team.", 1)));
      var stored = aiProviders.getProvider(alice, "team-gpt").orElseThrow();
      assertEquals("sk-test-1", aiProviders.getApiKey(alice, stored));
      assertEquals("You help the demo team.\n\nAnswer briefly.", aiProviders.getMergedInstructions(stored));

      // A second provider whose name differs only by a space in place of the hyphen is created and
      // deleted; the first one's key must be unchanged.
      AiProviderDTO spaced = provider();
      spaced.setName("team gpt");
      spaced.setApiKey("sk-test-2");
      aiProviders.createOrUpdate(alice, spaced);
      aiProviders.delete(alice, "team gpt");
      assertEquals("sk-test-1", aiProviders.getApiKey(alice, stored), "a name that differs in a space only");
    } finally {
      // Stops the local server and deletes whichever provider still exists, so a failed run does
      // not leave either behind.
      local.stop(0);
      for (String name : List.of("team-gpt", "team gpt")) {
        if (aiProviders.getProvider(alice, name).isPresent()) {
          aiProviders.delete(alice, name);
        }
      }
    }
  }

  @Test
  public void aMountableSecretIsMadeOnceWithItsFiles() throws Exception {
    // Turns the feature on for this test only; it is reset to null in `finally` after the bundle
    // is deleted.
    Seed.setVariable("mountable_secrets_enabled", "true");
    Project demo = projectFacade.findByName("demo");
    try {
      mountableSecrets.createBundle(demo, "warehouse", List.of(new MountableSecretsController.Upload("user.json",
        new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)))), null);
      mountableSecrets.requireExists(demo, "warehouse", "user.json");
      // `requireExists` passes for an uploaded file and throws for a file the bundle lacks.
      assertThrows(MountableSecretException.class, () -> mountableSecrets.requireExists(demo, "warehouse", "key.pem"));
      // Reusing the name "warehouse" is refused, as is a bundle with no files.
      assertThrows(MountableSecretException.class, () -> mountableSecrets.createBundle(demo, "warehouse",
        List.of(new MountableSecretsController.Upload("b", new ByteArrayInputStream(new byte[1]))), null));
      assertThrows(MountableSecretException.class, () -> mountableSecrets.createBundle(demo, "empty", List.of(), null));
    } finally {
      mountableSecrets.deleteBundle(demo, "warehouse");
      Seed.setVariable("mountable_secrets_enabled", null);
    }
  }

  /**
   * Builds the provider "team-gpt" with key sk-test-1 from the given instructions; called with no
   * arguments, it gives an empty instruction list.
   */
  private static AiProviderDTO provider(AiProviderDTO.InstructionDTO... instructions) {
    AiProviderDTO dto = new AiProviderDTO();
    dto.setProviderType(AiProviderType.OPENAI);
    dto.setName("team-gpt");
    dto.setApiKey("sk-test-1");
    dto.setInstructions(List.of(instructions));
    return dto;
  }

  /**
   * `type` is "URL" or "INLINE" here; only the matching one of `url` and `content` is set.
   */
  private static AiProviderDTO.InstructionDTO instruction(String type, String url, String content, int priority) {
    AiProviderDTO.InstructionDTO dto = new AiProviderDTO.InstructionDTO();
    dto.setSourceType(type);
    dto.setSourceUrl(url);
    dto.setContent(content);
    dto.setPriority(priority);
    return dto;
  }
}
