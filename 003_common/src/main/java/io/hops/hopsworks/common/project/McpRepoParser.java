package io.hops.hopsworks.common.project;

import jakarta.ejb.Stateless;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a Git repo URL to detect MCP server scripts by fetching files from the GitHub raw content API. No git CLI
 * needed.
 *
 * <p>Currently supports Python repos (pyproject.toml) and TypeScript/Node.js repos (package.json).
 */
@Stateless
public class McpRepoParser {

  private static final Logger LOGGER = Logger.getLogger(McpRepoParser.class.getName());
  private static final int TIMEOUT_SECONDS = 15;
  private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(
    Duration.ofSeconds(TIMEOUT_SECONDS)).followRedirects(HttpClient.Redirect.NORMAL).build();
  /**
   * Matches TOML lines of the form name = "target" or name = 'target'; the name is word characters
   * and hyphens only.
   */
  private static final Pattern SCRIPT_PATTERN = Pattern.compile(
    "^\\s*([\\w-]+)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.MULTILINE);
  // Matches "bin" entries in package.json
  private static final Pattern NPM_BIN_PATTERN = Pattern.compile(
    "\"([\\w-]+)\"\\s*:\\s*\"([^\"]+)\"", Pattern.MULTILINE);
  // Matches GitHub URLs: handles https://github.com/org/repo or .../tree/branch
  private static final Pattern GITHUB_URL_PATTERN = Pattern.compile(
    "github\\.com/([^/]+)/([^/]+)(?:/tree/([^/]+))?");

  /**
   * Never throws and never returns null; every failure yields an empty list. pyproject.toml takes
   * priority, so a repo holding both files is never checked for package.json.
   */
  public List<ParsedMcp> parseRepo(String repoUrl) {
    List<ParsedMcp> results = new ArrayList<>();
    try {
      RepoInfo info = parseGitHubUrl(repoUrl);
      if (info == null) {
        LOGGER.log(Level.WARNING, "Could not parse GitHub URL: {0}", repoUrl);
        return results;
      }

      // Try pyproject.toml first (Python repos)
      String content = fetchPyprojectToml(info);
      if (content != null) {
        // Once pyproject.toml is found its result is final, even when it lists no MCP scripts.
        results = extractMcpScripts(content);
        LOGGER.log(Level.INFO, "Found {0} MCP scripts in pyproject.toml for {1}", new Object[]{results.size(),
          repoUrl});
        return results;
      }

      // Fall back to package.json (TypeScript/Node.js repos)
      content = fetchPackageJson(info);
      if (content != null) {
        results = extractNpmMcps(content);
        LOGGER.log(Level.INFO, "Found {0} MCP scripts in package.json for {1}", new Object[]{results.size(), repoUrl});
        return results;
      }
      LOGGER.log(Level.INFO, "No pyproject.toml or package.json found for: {0}", repoUrl);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to parse repo: " + repoUrl, e);
    }
    return results;
  }

  /** Parsed GitHub repo coordinates needed to build raw content URLs. */
  private static class RepoInfo {
    final String owner;
    final String repo;
    final String branch;

    RepoInfo(String owner, String repo, String branch) {
      this.owner = owner;
      this.repo = repo;
      this.branch = branch;
    }

    String rawBaseUrl() {
      // No branch is part of the base; callers append branch and path.
      return "https://raw.githubusercontent.com/" + owner + "/" + repo;
    }
  }

  /** Parses a GitHub URL to extract owner, repo, and optional branch. Handles git+https://, trailing slashes, .git suffix. */
  private RepoInfo parseGitHubUrl(String repoUrl) {
    String url = repoUrl.trim();
    // Remove trailing slash
    if (url.endsWith("/")) {
      // Only one trailing slash is removed, so "repo/" followed by ".git" is handled, but ".git/"
      // is not.
      url = url.substring(0, url.length() - 1);
    }
    // Remove trailing .git
    if (url.endsWith(".git")) {
      url = url.substring(0, url.length() - 4);
    }

    Matcher matcher = GITHUB_URL_PATTERN.matcher(url);
    if (!matcher.find()) {
      return null;
    }

    String owner = matcher.group(1);
    String repo = matcher.group(2);
    String branch = matcher.group(3); // null if not specified

    return new RepoInfo(owner, repo, branch);
  }

  // Common paths to search for pyproject.toml
  private static final String[] PYPROJECT_PATHS = {
    "/pyproject.toml",
    "/python/pyproject.toml"
  };

  // Common paths to search for package.json
  private static final String[] PACKAGE_JSON_PATHS = {
    "/package.json"
  };

  /** Fetches pyproject.toml from GitHub raw content API. Searches root dir and /python/ subdir. Branches: explicit branch, main, master. */
  private String fetchPyprojectToml(RepoInfo info) {
    String baseUrl = info.rawBaseUrl();
    List<String> branches = new ArrayList<>();
    if (info.branch != null) {
      branches.add(info.branch);
    }
    branches.add("main");
    // An explicit branch is tried first, but main and master are still tried after it.
    branches.add("master");

    for (String branch : branches) {
      for (String path : PYPROJECT_PATHS) {
        // Up to three branches times two paths gives at most six requests, each bounded by the
        // timeout.
        String content = fetchUrl(HTTP_CLIENT, baseUrl + "/" + branch + path);
        if (content != null) {
          LOGGER.log(Level.FINE, "Found pyproject.toml at {0}{1}", new Object[]{branch, path});
          return content;
        }
      }
    }
    return null;
  }

  /** Fetches package.json from GitHub raw content API. Branches: explicit branch, main, master. */
  private String fetchPackageJson(RepoInfo info) {
    String baseUrl = info.rawBaseUrl();
    List<String> branches = new ArrayList<>();
    if (info.branch != null) {
      branches.add(info.branch);
    }
    branches.add("main");
    branches.add("master");

    for (String branch : branches) {
      for (String path : PACKAGE_JSON_PATHS) {
        String content = fetchUrl(HTTP_CLIENT, baseUrl + "/" + branch + path);
        if (content != null) {
          LOGGER.log(Level.FINE, "Found package.json at {0}{1}", new Object[]{branch, path});
          return content;
        }
      }
    }
    return null;
  }

  /** Fetches a URL via HTTP GET. Returns the response body, or null on any error. */
  private String fetchUrl(HttpClient client, String url) {
    try {
      HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(
        TIMEOUT_SECONDS)).GET().build();
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      // Anything other than 200, including 404 for a missing file, is treated as absent.
      if (response.statusCode() != 200) {
        return null;
      }
      return response.body();
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Failed to fetch: " + url, e);
      return null;
    }
  }

  /** Extracts MCP scripts from pyproject.toml. Filters for script names containing 'mcp' (case-insensitive). */
  private List<ParsedMcp> extractMcpScripts(String content) {
    List<ParsedMcp> results = new ArrayList<>();
    // Find [project.scripts] section
    int scriptsStart = content.indexOf("[project.scripts]");
    if (scriptsStart == -1) {
      return results;
    }

    // Find the next section (starts with [) or end of file
    int scriptsEnd = content.indexOf("\n[", scriptsStart + 1);
    if (scriptsEnd == -1) {
      scriptsEnd = content.length();
    }

    String scriptsSection = content.substring(scriptsStart, scriptsEnd);
    Matcher matcher = SCRIPT_PATTERN.matcher(scriptsSection);

    while (matcher.find()) {
      String scriptName = matcher.group(1);
      String scriptTarget = matcher.group(2);

      // Filter for MCP-related scripts
      if (scriptName.toLowerCase().contains("mcp")) {
        // Name and command are the same: a script is run by its own name.
        results.add(new ParsedMcp(scriptName, scriptName, scriptTarget));
      }
    }
    return results;
  }

  /**
   * Extracts MCP scripts from package.json. Filters for bin entries containing 'mcp'; if there are none, falls back
   * to the package name.
   */
  private List<ParsedMcp> extractNpmMcps(String content) {
    List<ParsedMcp> results = new ArrayList<>();
    // Look for "bin" section in package.json
    int binStart = content.indexOf("\"bin\"");
    if (binStart != -1) {
      // Find the opening brace
      int braceStart = content.indexOf("{", binStart);
      if (braceStart != -1) {
        // Braces inside string values are counted too, so a brace in a path can shift where the
        // object ends.
        int braceEnd = findMatchingBrace(content, braceStart);
        if (braceEnd != -1) {
          String binSection = content.substring(braceStart, braceEnd + 1);
          Matcher matcher = NPM_BIN_PATTERN.matcher(binSection);
          while (matcher.find()) {
            String binName = matcher.group(1);
            String binPath = matcher.group(2);
            if (binName.toLowerCase().contains("mcp")) {
              // A bin entry is run by its own name
              results.add(new ParsedMcp(binName, binName, binPath));
            }
          }
        }
      }
    }
    // Otherwise use a top-level "name" field that suggests an MCP, run via npx
    if (results.isEmpty()) {
      // Takes the first "name" key in the file, which may belong to a nested object.
      Matcher nameMatcher = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(content);
      if (nameMatcher.find()) {
        String pkgName = nameMatcher.group(1);
        if (pkgName.toLowerCase().contains("mcp")) {
          // Run through npx with the package name as target.
          results.add(new ParsedMcp(pkgName, "npx", pkgName));
        }
      }
    }
    return results;
  }

  /** Finds the index of the closing brace matching the opening brace at openIndex. */
  private int findMatchingBrace(String content, int openIndex) {
    int depth = 0;
    for (int i = openIndex; i < content.length(); i++) {
      char c = content.charAt(i);
      if (c == '{') {
        depth++;
      } else if (c == '}') {
        depth--;
        if (depth == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  /** Represents an MCP server detected in a repository. */
  public static class ParsedMcp {

    private final String name;
    private final String command;
    private final String target;

    public ParsedMcp(String name, String command, String target) {
      this.name = name;
      this.command = command;
      this.target = target;
    }

    public String getName() {
      return name;
    }

    public String getCommand() {
      return command;
    }

    public String getTarget() {
      return target;
    }
  }
}
