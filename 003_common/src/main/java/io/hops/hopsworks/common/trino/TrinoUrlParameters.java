package io.hops.hopsworks.common.trino;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parsing and secret-stripping of the parameters in a Trino catalog JDBC connection URL.
 *
 * <p>A parameter is a separator followed by {@code name=value}. Two separator sets are used:</p>
 * <ul>
 *   <li>{@code ?&;} for most URLs, e.g. {@code jdbc:postgresql://localhost:5432/db?user=a&password=b} or
 *   {@code jdbc:h2:/path/db;user=SA;password=x}</li>
 *   <li>{@code ;} alone for SQL Server URLs, e.g.
 *   {@code jdbc:sqlserver://db.example.com:1433;databaseName=db;encrypt=true}</li>
 * </ul>
 */
public final class TrinoUrlParameters {

  /** Parameter names that are treated as secrets; matched anywhere in the name. */
  private static final Pattern PASSWORD_PARAM_NAME =
      Pattern.compile("(?i)(password|passwd|pwd|passphrase)");

  /**
   * The database passwords alone: names that are exactly one of the {@link #PASSWORD_PARAM_NAME} words, so
   * e.g. {@code sslTrustStorePassword} does not match.
   */
  private static final Pattern DATABASE_PASSWORD_PARAM_NAME =
      Pattern.compile("(?i)^(password|passwd|pwd|passphrase)$");

  /** Separators for every URL that is not a SQL Server URL. */
  private static final String DEFAULT_SEPARATORS = "?&;";

  /** SQL Server URLs separate parameters by {@code ;} only. */
  private static final String SQLSERVER_SEPARATORS = ";";

  private static final String SQLSERVER_PREFIX = "jdbc:sqlserver:";

  /** A run of two or more separators; {@code $1} is the first of the run. */
  private static Pattern spareSeparators(String separators) {
    // Pattern.quote makes characters such as ? literal inside the character class.
    String set = "[" + java.util.regex.Pattern.quote(separators) + "]";
    // Example: with ?&; the string a?&b becomes a?b, and a;;b becomes a;b.
    return Pattern.compile("(" + set + ")" + set + "+");
  }

  /** Separators at the very end of the URL. */
  private static Pattern trailingSeparators(String separators) {
    return Pattern.compile("[" + java.util.regex.Pattern.quote(separators) + "]+$");
  }

  private TrinoUrlParameters() {
    // Only static helpers, don't create instances
  }

  /**
   * One {@code name=value} parameter of a Trino catalog JDBC connection URL. The value itself is not kept;
   * it is read from the URL with {@link #value(String)}.
   */
  public static final class Param {

    /** Index of the separator that introduces the parameter. */
    private final int start;
    private final String name;
    /** Bounds of the value in the URL, end exclusive. */
    private final int valueStart;
    private final int valueEnd;

    private Param(final int start, final String name, final int valueStart, final int valueEnd) {
      this.start = start;
      this.name = name;
      this.valueStart = valueStart;
      this.valueEnd = valueEnd;
    }

    public String name() {
      return name;
    }

    /** True if the pattern is found in the parameter name. */
    public boolean nameMatches(final Pattern pattern) {
      return pattern.matcher(name).find();
    }

    /** A blank value, such as {@code password=}. */
    public boolean isEmpty() {
      return valueStart == valueEnd;
    }

    public int start() {
      return start;
    }

    public int end() {
      return valueEnd;
    }

    public int valueStart() {
      return valueStart;
    }

    public int valueEnd() {
      return valueEnd;
    }

    /** The value, exactly as it occurs in {@code url}, which must be the string this was parsed from. */
    public String value(final String url) {
      return url.substring(valueStart, valueEnd);
    }
  }

  /**
   * Parses the parameters of a JDBC URL, using the separators that fit its protocol. Tokens without an
   * {@code =} are skipped. A {@code {} in a value opens a braced part that may contain separators, see
   * {@link #bracedValueEnd}.
   */
  public static List<Param> parse(final String url) {
    return parse(url, separatorsFor(url));
  }

  /** {@code ;} for SQL Server URLs, the default separators for every other URL. */
  static String separatorsFor(final String url) {
    // The prefix is matched case-insensitively, so JDBC:SQLSERVER: also gets ; alone.
    return url != null && url.regionMatches(true, 0, SQLSERVER_PREFIX, 0, SQLSERVER_PREFIX.length())
        ? SQLSERVER_SEPARATORS : DEFAULT_SEPARATORS;
  }

  /** {@link #parse(String)} with the given separators. */
  private static List<Param> parse(final String url, final String separators) {
    final List<Param> params = new ArrayList<>();
    if (url == null) {
      return params;
    }
    int i = 0;
    while (i < url.length()) {
      // Text before the first separator, such as the jdbc:host part, is never read as a parameter.
      if (!isSeparator(url.charAt(i), separators)) {
        i++;
        continue;
      }
      final int start = i;
      int nameEnd = start + 1;
      // The name stops at the first = or separator, so a value may itself contain =.
      while (nameEnd < url.length() && url.charAt(nameEnd) != '='
          && !isSeparator(url.charAt(nameEnd), separators)) {
        nameEnd++;
      }
      if (nameEnd < url.length() && url.charAt(nameEnd) == '=') {
        final int end = valueEnd(url, nameEnd + 1, separators);
        params.add(new Param(start, url.substring(start + 1, nameEnd), nameEnd + 1, end));
        // Resumes at the separator that ends the value, so that separator can start the next
        // parameter.
        i = end;
        continue;
      }
      // No '=': continue at the separator that ends this token. Of two adjacent separators, the second
      // one starts the next token.
      i = nameEnd;
    }
    return params;
  }

  /**
   * Removes every secret parameter, separator, name and value, from the URL, then collapses runs of
   * separators into their first one and drops trailing separators.
   */
  public static String stripPasswords(final String url) {
    if (url == null) {
      return null;
    }
    final StringBuilder out = new StringBuilder();
    int copiedTo = 0;
    for (Param param : parse(url, separatorsFor(url))) {
      // Matches anywhere in the name, so sslTrustStorePassword is stripped as well, unlike in
      // firstPassword.
      if (!param.nameMatches(PASSWORD_PARAM_NAME)) {
        continue;
      }
      // Keep a leading '?', so the query string still starts with it.
      int cut = url.charAt(param.start()) == '?' ? param.start() + 1 : param.start();
      out.append(url, copiedTo, cut);
      // The value end is exclusive, and the separator after it is kept in the output.
      copiedTo = param.end();
    }
    String stripped = out.append(url, copiedTo, url.length()).toString();
    String separators = separatorsFor(url);
    // Removing parameters can leave adjacent separators behind.
    stripped = spareSeparators(separators).matcher(stripped).replaceAll("$1");
    return trailingSeparators(separators).matcher(stripped).replaceAll("");
  }

  /** The value of the first non-empty database password parameter, or null if there is none. */
  public static String firstPassword(final String url) {
    if (url == null) {
      return null;
    }
    for (Param param : parse(url, separatorsFor(url))) {
      // An empty password= is skipped, so a later password parameter that has a value is returned.
      if (param.nameMatches(DATABASE_PASSWORD_PARAM_NAME) && !param.isEmpty()) {
        return param.value(url);
      }
    }
    return null;
  }

  /**
   * The end of the value starting at {@code from}: the next separator outside braced parts, or
   * {@code url.length()}.
   */
  private static int valueEnd(final String url, final int from, final String separators) {
    int i = from;
    while (i < url.length()) {
      final char c = url.charAt(i);
      if (c == '{') {
        // A separator inside braces does not end the value; e.g. in pwd={a;b} the whole {a;b} is
        // the value.
        i = bracedValueEnd(url, i);
        continue;
      }
      if (isSeparator(c, separators)) {
        break;
      }
      i++;
    }
    return i;
  }

  /**
   * The exclusive end of a braced part opening at {@code open}: just past the first single {@code }}, where
   * {@code }}} stands for a literal brace. An unclosed brace runs to the end of the URL.
   */
  private static int bracedValueEnd(final String url, final int open) {
    int i = open + 1;
    while (i < url.length()) {
      if (url.charAt(i) != '}') {
        i++;
      } else if (i + 1 < url.length() && url.charAt(i + 1) == '}') {
        i += 2;
      } else {
        return i + 1;
      }
    }
    return url.length();
  }

  private static boolean isSeparator(final char c, final String separators) {
    return separators.indexOf(c) >= 0;
  }
}
