package io.hops.hopsworks.common.trino;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The password of a JDBC URL that a catalog is made from: found for the catalog's password field and
 * stripped from the URL it shows.
 */
public class TrinoUrlParametersTest {

  @Test
  public void aPasswordAfterTwoAdjacentSeparatorsIsFoundAndStripped() {
    // The empty parameter between the two & must not hide the password. Stripping removes the
    // password and leaves a single & between its neighbours.
    String url = "jdbc:mysql://db.example:3306/sales?useSSL=false&&password=secret&user=reader";
    assertEquals("secret", TrinoUrlParameters.firstPassword(url));
    assertEquals("jdbc:mysql://db.example:3306/sales?useSSL=false&user=reader", TrinoUrlParameters.stripPasswords(url));
  }
}
