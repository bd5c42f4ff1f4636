/*
 * Feeds raw management server replies to RonDbQuotaResponse.parse and checks the fields it reads.
 * The helper at the end wraps each reply in a TelnetResponse with fixed connection values, so only
 * the reply text varies between tests.
 */
package io.hops.hopsworks.common.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How a reply of the RonDB management server is read: only after a result line, sizes by their
 * leading number, a malformed value costing only its own field.
 */
public class RonDbQuotaResponseTest {

  @Test
  public void valuesAreReadOnlyFromAReplyWithAResultLine() {
    // With no "result:" line the reply counts as failed, and no value is read, even though a value
    // line follows.
    RonDbQuotaResponse response = parse("get quotas reply\nnum_rows: 1\n\nRate Per Sec = 100\n");
    assertFalse(response.isSuccess());
    assertFalse(response.isQuotaSet());
    assertEquals("Invalid response format: missing result", response.getResult());
    // getResult then holds the parser's own message instead of a value taken from the server.
    assertNull(response.getRatePerSecValue());
  }

  @Test
  public void sizesTakeTheirLeadingNumberAndAMalformedValueLosesOnlyItsField() {
    // "512 MB" and "10GB" both give their leading number, whether or not a space comes before the
    // unit. "many" has no number, so only the rate becomes null, and the line after it, 8, is
    // still read.
    RonDbQuotaResponse response = parse("get quotas reply\nresult: Ok\nnum_rows: 5\n\nDatabase Quotas for demo\n"
      + "In Memory Size = 512 MB\nDisk Space Size = 10GB\nRate Per Sec = many\nMax Parallel Transactions = 8\n");
    assertTrue(response.isOk());
    assertEquals("demo", response.getDatabaseName());
    assertEquals(512, response.getInMemorySizeMB());
    assertEquals(10, response.getDiskSpaceSizeGB());
    assertNull(response.getRatePerSecValue());
    assertEquals(8, response.getMaxParallelTransactionsValue());
  }

  private static RonDbQuotaResponse parse(String reply) {
    return RonDbQuotaResponse.parse(new RonDbManagementClient.TelnetResponse(reply, true, null, 1, "localhost", 1));
  }
}
