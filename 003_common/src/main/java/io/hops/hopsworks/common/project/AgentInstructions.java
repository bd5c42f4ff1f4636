package io.hops.hopsworks.common.project;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The template that gets materialized into a project member's home as the agent instruction files
 * (CLAUDE.md / AGENTS.md), plus the helpers used to tell whether a file on disk still holds what was written.
 *
 * <p>The text lives in {@value #TEMPLATE_RESOURCE}, a classpath resource.
 *
 * <p>Files written earlier are recognised by their digests: {@link #legacyDigests} covers the pre-template
 * files, and the manifest records the last digest written to each target.
 */
public final class AgentInstructions {

  /** The classpath resource the template lives in, relative to the classpath root. */
  static final String TEMPLATE_RESOURCE = "agent-home/AGENTS.md";

  /** Where a project member's agent instruction files live, relative to the home. */
  static final String[] TARGETS = {".claude/CLAUDE.md", ".codex/AGENTS.md", "AGENTS.md"};

  /** Where the manifest of written digests lives, relative to the home. */
  static final String MANIFEST = ".claude/.hops-agent-home.json";

  /** Pre-template instruction files, which may still be on disk unchanged. */
  private static final String[] LEGACY_RESOURCES = {"agent-home/legacy/CLAUDE.md", "agent-home/legacy/AGENTS.md"};

  /**
   * Only blocks whose tag list includes this word survive rendering; every other tagged block is
   * dropped whole.
   */
  private static final String TAG = "cluster";
  /**
   * A block runs from an opening marker line to the next closing marker line, markers included;
   * the lazy body means blocks do not nest, and each marker must end with a newline or it is left
   * in the text.
   */
  private static final Pattern BLOCK = Pattern.compile(
      "^[ \\t]*<!--[ \\t]*hopsworks:only[ \\t]+([\\w \\t]+?)[ \\t]*-->[ \\t]*\\n(.*?)"
      + "^[ \\t]*<!--[ \\t]*/hopsworks:only[ \\t]*-->[ \\t]*\\n",
      Pattern.MULTILINE | Pattern.DOTALL);
  /**
   * A placeholder name is word characters only, so "{{ PROJECT }}" with spaces is not a
   * placeholder and passes through unchanged.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)}}");
  /**
   * Three or more newlines in a row become two, so a dropped block leaves at most one blank line
   * behind.
   */
  private static final Pattern BLANK_RUN = Pattern.compile("\\n{3,}");

  // A block generated rather than authored. Stripped before comparing, so a file whose only change is such a block
  // still matches the template it was rendered from.
  private static final Pattern AUTO_BLOCK =
      Pattern.compile("\\n*<!-- [A-Z_]+_AUTO_BEGIN -->.*?<!-- [A-Z_]+_AUTO_END -->\\n?", Pattern.DOTALL);

  private AgentInstructions() {
  }

  /** The instructions rendered from the template for the given project member. */
  public static String render(String projectName, String hdfsUser, String userHomeDirName) throws IOException {
    Map<String, String> variables = new HashMap<>();
    variables.put("PROJECT", projectName);
    variables.put("HDFS_USER", hdfsUser);
    variables.put("USER_HOME", userHomeDirName);
    return render(loadTemplate(), variables);
  }

  /**
   * Render {@code template}: blocks tagged for this cluster are kept, other tagged blocks are dropped, placeholders
   * are filled in from {@code variables} and runs of blank lines are collapsed.
   */
  static String render(String template, Map<String, String> variables) {
    StringBuilder resolved = new StringBuilder();
    Matcher blocks = BLOCK.matcher(template);
    while (blocks.find()) {
      // quoteReplacement keeps any '$' or '\' in the body literal instead of being read as a group
      // reference.
      String body = tagged(blocks.group(1)) ? blocks.group(2) : "";
      blocks.appendReplacement(resolved, Matcher.quoteReplacement(body));
    }
    // Blocks are resolved before placeholders, so a placeholder inside a dropped block is never
    // looked up.
    blocks.appendTail(resolved);
    StringBuilder out = new StringBuilder();
    Matcher placeholders = PLACEHOLDER.matcher(resolved);
    while (placeholders.find()) {
      // An unknown name is left as it was written.
      String value = variables.getOrDefault(placeholders.group(1), placeholders.group());
      placeholders.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    placeholders.appendTail(out);
    // The result always ends in exactly one newline, even when empty: an empty template renders as
    // "\n".
    return BLANK_RUN.matcher(out).replaceAll("\n\n").trim() + "\n";
  }

  private static boolean tagged(String declared) {
    // Tags are separated by spaces or tabs; "cluster local" matches, while "clusters" or
    // "cluster,local" do not.
    for (String tag : declared.trim().split("[ \\t]+")) {
      if (TAG.equals(tag)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every digest a pre-template instruction file could hold: that of its UTF-8 bytes and that of its one byte per
   * character form.
   */
  static Set<String> legacyDigests(String projectName, String hdfsUser, String userHomeDirName)
      throws IOException {
    Map<String, String> variables = new HashMap<>();
    variables.put("PROJECT", projectName);
    variables.put("HDFS_USER", hdfsUser);
    variables.put("USER_HOME", userHomeDirName);
    Set<String> digests = new HashSet<>();
    for (String resource : LEGACY_RESOURCES) {
      String body = render(loadResource(resource), variables);
      digests.add(digest(body));
      // Both forms are kept because a file holding only ASCII gives the same bytes either way, but
      // any other character gives a different digest.
      digests.add(digest(lowByteEncoded(body)));
    }
    return digests;
  }

  static String loadTemplate() throws IOException {
    return loadResource(TEMPLATE_RESOURCE);
  }

  private static String loadResource(String name) throws IOException {
    ClassLoader loader = AgentInstructions.class.getClassLoader();
    try (InputStream in = loader.getResourceAsStream(name)) {
      if (in == null) {
        throw new IOException("agent instruction template missing from the classpath: " + name);
      }
      // Resources are read as UTF-8, so the template must be stored in that encoding.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** A file with its generated blocks removed: the thing this template would render. */
  static String scaffolded(String onDisk) {
    // Normalised the same way as render output, trimmed and ending in one newline, so the two can
    // be compared directly.
    return AUTO_BLOCK.matcher(onDisk).replaceAll("").trim() + "\n";
  }

  /** The generated blocks that were already in a file, so they can be kept when the file is rewritten. */
  static String autoBlocks(String onDisk) {
    StringBuilder kept = new StringBuilder();
    Matcher blocks = AUTO_BLOCK.matcher(onDisk);
    while (blocks.find()) {
      // Blocks are kept in file order, with their leading newlines, and concatenated with nothing
      // between them.
      kept.append(blocks.group());
    }
    return kept.toString();
  }

  /**
   * {@code content} as one byte per {@code char}, keeping the low byte of each. See {@link #legacyDigests}.
   *
   * <p>Not {@code getBytes(ISO_8859_1)}: that replaces a character that does not fit Latin-1 with {@code '?'}.
   */
  static byte[] lowByteEncoded(String content) {
    byte[] out = new byte[content.length()];
    for (int i = 0; i < content.length(); i++) {
      out[i] = (byte) content.charAt(i);
    }
    return out;
  }

  /** SHA-256 of the UTF-8 bytes, as lowercase hex. */
  static String digest(String content) {
    return digest(content.getBytes(StandardCharsets.UTF_8));
  }

  /** SHA-256 of the bytes, as lowercase hex. */
  static String digest(byte[] content) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(content);
      StringBuilder hex = new StringBuilder(hash.length * 2);
      for (byte b : hash) {
        // Each byte gives two hex digits, high nibble first, so a digest is always 64 characters.
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is required of every JVM", e);
    }
  }

  // --- the manifest: a file in the home recording the last digest written to each target

  private static final int MANIFEST_VERSION = 1;
  private static final String VERSION_KEY = "version";
  private static final String FILES_KEY = "files";

  /**
   * The digests recorded by a manifest. A manifest that cannot be read, or has another version, yields an empty
   * map.
   */
  static Map<String, String> readManifest(String json) {
    Map<String, String> digests = new TreeMap<>();
    if (json == null || json.trim().isEmpty()) {
      return digests;
    }
    try (JsonReader reader = Json.createReader(new StringReader(json))) {
      JsonObject root = reader.readObject();
      // A missing or non-integer version reads as -1 and is treated as a foreign manifest.
      if (root.getInt(VERSION_KEY, -1) != MANIFEST_VERSION) {
        return Collections.emptyMap();
      }
      JsonObject files = root.getJsonObject(FILES_KEY);
      if (files == null) {
        return digests;
      }
      for (Map.Entry<String, JsonValue> entry : files.entrySet()) {
        // Entries whose value is not a string are skipped rather than rejecting the whole
        // manifest.
        if (entry.getValue().getValueType() == JsonValue.ValueType.STRING) {
          digests.put(entry.getKey(), ((JsonString) entry.getValue()).getString());
        }
      }
    } catch (RuntimeException e) {
      return Collections.emptyMap();
    }
    return digests;
  }

  /** The manifest as written down, with the targets sorted so the same digests always give the same text. */
  static String writeManifest(Map<String, String> digests) {
    JsonObjectBuilder files = Json.createObjectBuilder();
    // Copying into a TreeMap sorts the targets, so the same digests always produce byte-identical
    // text.
    new TreeMap<>(digests).forEach(files::add);
    JsonObject root = Json.createObjectBuilder()
        .add(VERSION_KEY, MANIFEST_VERSION)
        .add(FILES_KEY, files)
        .build();
    return root.toString() + "\n";
  }
}
