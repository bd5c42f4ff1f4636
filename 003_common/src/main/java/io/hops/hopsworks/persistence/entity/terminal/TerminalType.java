package io.hops.hopsworks.persistence.entity.terminal;

import java.util.Locale;

/**
 * The kind of a web terminal, which decides its image: a plain Python terminal, one with a Spark
 * driver (and optionally Spark Connect), or one with GPUs.
 */
public enum TerminalType {
  PYTHON,
  SPARK,
  GPU;

  /**
   * The type named by {@code value}, in any case and ignoring surrounding blanks; a null or blank
   * value gives PYTHON, the default terminal.
   *
   * @throws IllegalArgumentException when the value names no type
   */
  public static TerminalType fromString(String value) {
    if (value == null || value.isBlank()) {
      return PYTHON;
    }
    try {
      // Locale.ROOT keeps the upper-casing the same under every default locale; under Turkish
      // rules "i" would not become "I" and "spark" would match nothing.
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Unknown terminal type: " + value, e);
    }
  }
}
