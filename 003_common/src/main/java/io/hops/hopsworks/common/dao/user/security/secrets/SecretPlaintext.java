package io.hops.hopsworks.common.dao.user.security.secrets;

/**
 * A secret's decrypted value, kept only as long as the caller needs it. {@link #toString()} does
 * not show the value.
 */
public class SecretPlaintext {

  private final String name;
  private final String plaintext;

  private SecretPlaintext(String name, String plaintext) {
    this.name = name;
    this.plaintext = plaintext;
  }

  public static SecretPlaintext newInstance(String name, String plaintext) {
    return new SecretPlaintext(name, plaintext);
  }

  public String getPlaintext() {
    return plaintext;
  }

  @Override
  public String toString() {
    // Only the name is shown, so logging the object never prints the secret value.
    return "SecretPlaintext{name=" + name + "}";
  }
}
