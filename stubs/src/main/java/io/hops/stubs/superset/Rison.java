// Stand-in for Apache Superset: the Rison notation of the q parameter of its list endpoints.
package io.hops.stubs.superset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A Rison parser: objects {@code (a:1,b:'x y')} become Maps, arrays {@code !(1,2)} Lists, strings
 * are quoted {@code '...'} (with the escapes {@code !'} and {@code !!}) or bare words, numbers become
 * Long or BigDecimal, {@code !t}/{@code !f} Booleans and {@code !n} null. Malformed text throws
 * IllegalArgumentException.
 */
final class Rison {

  /** The characters a bare word cannot hold. */
  private static final String NOT_IN_WORD = " '!:(),*@$";
  private static final Pattern INTEGER = Pattern.compile("-?(0|[1-9]\\d*)");
  private static final Pattern DECIMAL = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

  private final String text;
  private int pos;

  private Rison(String text) {
    this.text = text;
  }

  static Object parse(String text) {
    Rison rison = new Rison(text);
    Object value = rison.value();
    if (rison.pos != text.length()) {
      throw rison.error("unexpected text");
    }
    return value;
  }

  private Object value() {
    if (pos >= text.length()) {
      throw error("missing value");
    }
    char c = text.charAt(pos);
    if (c == '(') {
      pos++;
      return object();
    }
    if (c == '\'') {
      pos++;
      return string();
    }
    if (c == '!') {
      pos++;
      char next = pos < text.length() ? text.charAt(pos++) : 0;
      switch (next) {
        case 't':
          return Boolean.TRUE;
        case 'f':
          return Boolean.FALSE;
        case 'n':
          return null;
        case '(':
          return array();
        default:
          throw error("unknown literal !" + next);
      }
    }
    return word();
  }

  private Map<String, Object> object() {
    Map<String, Object> object = new LinkedHashMap<>();
    if (accept(')')) {
      return object;
    }
    do {
      Object key = value();
      if (!(key instanceof String) && !(key instanceof Number)) {
        throw error("bad key");
      }
      expect(':');
      object.put(String.valueOf(key), value());
    } while (accept(','));
    expect(')');
    return object;
  }

  private List<Object> array() {
    List<Object> array = new ArrayList<>();
    if (accept(')')) {
      return array;
    }
    do {
      array.add(value());
    } while (accept(','));
    expect(')');
    return array;
  }

  private String string() {
    StringBuilder string = new StringBuilder();
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      if (c == '\'') {
        return string.toString();
      }
      if (c == '!') {
        if (pos >= text.length()) {
          break;
        }
        char escaped = text.charAt(pos++);
        if (escaped != '!' && escaped != '\'') {
          throw error("bad escape !" + escaped);
        }
        c = escaped;
      }
      string.append(c);
    }
    throw error("unterminated string");
  }

  private Object word() {
    int start = pos;
    while (pos < text.length() && NOT_IN_WORD.indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    if (start == pos) {
      throw error("unexpected '" + text.charAt(pos) + "'");
    }
    String word = text.substring(start, pos);
    // An integer of 19 or more characters becomes a BigDecimal here, where the Python parser gives
    // an int of any size.
    if (INTEGER.matcher(word).matches() && word.length() < 19) {
      return Long.parseLong(word);
    }
    if (DECIMAL.matcher(word).matches()) {
      return new BigDecimal(word);
    }
    // A word such as 12abc that starts like a number but is not one stays a string here, where
    // Rison refuses it, since a bare word may not begin with a digit or minus.
    return word;
  }

  private boolean accept(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) {
    if (!accept(c)) {
      throw error("expected '" + c + "'");
    }
  }

  private IllegalArgumentException error(String what) {
    return new IllegalArgumentException("Not a valid Rison argument (" + what + " at " + pos + "): " + text);
  }
}
