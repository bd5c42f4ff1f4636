package io.hops.hopsworks.common.security;

import jakarta.ejb.Stateless;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Password-based encryption: AES-256 in GCM mode, with the key derived from the password by
 * PBKDF2 (HMAC-SHA256) with a random salt for each encryption and a random 12-byte IV. GCM
 * authenticates the ciphertext, so a wrong password or a changed payload fails to decrypt.
 */
@Stateless
public class SymmetricEncryptionService {

  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
  /**
   * Each encryption and each decryption pays the full derivation. Changing this, the key length or
   * the algorithm leaves stored values undecryptable.
   */
  private static final int KEY_ITERATIONS = 10_000;
  private static final int KEY_LENGTH_BITS = 256;
  /**
   * With these sizes, a merged value is 2 + 16 + 12 + payload bytes. The payload is the plaintext
   * plus the 16-byte tag, so a 10-byte secret is stored as 56 bytes.
   */
  private static final int SALT_LENGTH = 16;
  /**
   * A new IV for every encryption. GCM must never reuse an IV under the same key.
   */
  private static final int IV_LENGTH = 12;
  private static final int TAG_LENGTH_BITS = 128;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Encrypts the descriptor's input with its password; the result holds the new salt, IV and the
   * ciphertext.
   */
  public SymmetricEncryptionDescriptor encrypt(SymmetricEncryptionDescriptor descriptor)
    throws GeneralSecurityException {
    requireInputAndPassword(descriptor);
    byte[] salt = new byte[SALT_LENGTH];
    RANDOM.nextBytes(salt);
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance(CIPHER);
    // The key depends on the salt, so the same password gives a different key for each value.
    cipher.init(Cipher.ENCRYPT_MODE, deriveKey(descriptor.getPassword(), salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
    return descriptor.withResult(salt, iv, cipher.doFinal(descriptor.getInput()));
  }

  /**
   * Decrypts the descriptor's input with its password, salt and IV; the result holds the plaintext.
   */
  public SymmetricEncryptionDescriptor decrypt(SymmetricEncryptionDescriptor descriptor)
    throws GeneralSecurityException {
    requireInputAndPassword(descriptor);
    // The salt and the IV must be the ones from the encryption, or the tag check fails.
    if (descriptor.getSalt() == null || descriptor.getSalt().length == 0
      || descriptor.getIv() == null || descriptor.getIv().length == 0) {
      throw new GeneralSecurityException("Decryption needs the salt and the IV of the encryption");
    }
    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.DECRYPT_MODE, deriveKey(descriptor.getPassword(), descriptor.getSalt()),
      new GCMParameterSpec(TAG_LENGTH_BITS, descriptor.getIv()));
    // doFinal checks the tag before returning anything. A wrong password, salt, IV or payload
    // throws AEADBadTagException.
    return descriptor.withResult(descriptor.getSalt(), descriptor.getIv(), cipher.doFinal(descriptor.getInput()));
  }

  /**
   * One value holding salt, IV and payload: the salt's length (one byte), the salt, the IV's length
   * (one byte), the IV, then the payload.
   */
  public byte[] mergePayloadWithCryptoPrimitives(byte[] salt, byte[] iv, byte[] payload) {
    if (salt == null || iv == null || payload == null) {
      throw new IllegalArgumentException("Salt, IV and payload are all needed");
    }
    // Each length must fit in one unsigned byte. The cast stores 200 as -56, which the split reads
    // back as 200.
    if (salt.length > 255 || iv.length > 255) {
      throw new IllegalArgumentException("Salt and IV must be at most 255 bytes long");
    }
    return ByteBuffer.allocate(2 + salt.length + iv.length + payload.length)
      .put((byte) salt.length).put(salt)
      .put((byte) iv.length).put(iv)
      .put(payload)
      .array();
  }

  /**
   * Splits a value of {@link #mergePayloadWithCryptoPrimitives} into salt, IV and payload, in that
   * order.
   *
   * @throws IllegalArgumentException when the value is not in that form
   */
  public byte[][] splitPayloadFromCryptoPrimitives(byte[] merged) {
    // The two length bytes are the least a merged value can hold. Either length may be zero.
    if (merged == null || merged.length < 2) {
      throw new IllegalArgumentException("The encrypted value is too short");
    }
    ByteBuffer buffer = ByteBuffer.wrap(merged);
    byte[] salt = take(buffer, Byte.toUnsignedInt(buffer.get()));
    // Guards the IV length byte. Without it, buffer.get would throw BufferUnderflowException
    // instead of IllegalArgumentException.
    if (!buffer.hasRemaining()) {
      throw new IllegalArgumentException("The encrypted value has no IV");
    }
    byte[] iv = take(buffer, Byte.toUnsignedInt(buffer.get()));
    // Everything after the IV is payload, so trailing bytes cannot be detected here. Only the GCM
    // tag check catches them.
    byte[] payload = take(buffer, buffer.remaining());
    return new byte[][]{salt, iv, payload};
  }

  private static byte[] take(ByteBuffer buffer, int length) {
    // A length byte larger than what follows means the value was cut short or is not in this
    // format.
    if (length > buffer.remaining()) {
      throw new IllegalArgumentException("The encrypted value is truncated");
    }
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return bytes;
  }

  private static void requireInputAndPassword(SymmetricEncryptionDescriptor descriptor)
    throws GeneralSecurityException {
    if (descriptor == null || descriptor.getInput() == null) {
      throw new GeneralSecurityException("Nothing to encrypt or decrypt");
    }
    if (descriptor.getPassword() == null || descriptor.getPassword().isEmpty()) {
      throw new GeneralSecurityException("No password to derive the key from");
    }
  }

  private static SecretKey deriveKey(String password, byte[] salt) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_LENGTH_BITS);
    try {
      byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
      return new SecretKeySpec(key, "AES");
    } finally {
      // Clears the spec's copy of the password even when the derivation fails. The String passed
      // in stays in memory.
      spec.clearPassword();
    }
  }
}
