package io.hops.hopsworks.common.security;

/**
 * The input of one encryption or decryption by {@link SymmetricEncryptionService} and, once done,
 * its output. To encrypt, give the plaintext and the password; the service picks the salt and IV.
 * To decrypt, give the ciphertext, the password and the salt and IV it was encrypted with.
 */
public final class SymmetricEncryptionDescriptor {

  private final byte[] input;
  private final String password;
  private final byte[] salt;
  private final byte[] iv;
  private final byte[] output;

  /**
   * Arrays are stored as given, not copied, so changing them afterwards changes the descriptor.
   */
  private SymmetricEncryptionDescriptor(byte[] input, String password, byte[] salt, byte[] iv, byte[] output) {
    this.input = input;
    this.password = password;
    this.salt = salt;
    this.iv = iv;
    this.output = output;
  }

  public byte[] getInput() {
    return input;
  }

  public String getPassword() {
    return password;
  }

  public byte[] getSalt() {
    return salt;
  }

  public byte[] getIv() {
    return iv;
  }

  /** The ciphertext after encryption, the plaintext after decryption; null before either. */
  public byte[] getOutput() {
    return output;
  }

  /** The same input, password, salt and IV with the result of the operation. */
  SymmetricEncryptionDescriptor withResult(byte[] salt, byte[] iv, byte[] output) {
    // Package-private, so only code in this package, such as the encryption service, sets the
    // output.
    return new SymmetricEncryptionDescriptor(input, password, salt, iv, output);
  }

  public static class Builder {

    private byte[] input;
    private String password;
    private byte[] salt;
    private byte[] iv;

    public Builder setInput(byte[] input) {
      this.input = input;
      return this;
    }

    public Builder setPassword(String password) {
      this.password = password;
      return this;
    }

    /**
     * Used only for decryption. encrypt always draws a new salt and IV and ignores these.
     */
    public Builder setSalt(byte[] salt) {
      this.salt = salt;
      return this;
    }

    public Builder setIV(byte[] iv) {
      this.iv = iv;
      return this;
    }

    public SymmetricEncryptionDescriptor build() {
      // Output starts as null. getOutput is filled in only by withResult.
      return new SymmetricEncryptionDescriptor(input, password, salt, iv, null);
    }
  }
}
