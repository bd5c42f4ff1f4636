/*
 * Describes a Superset database connection that Jackson writes with snake_case names and without
 * null fields. The Builder gathers host, port, credentials and flags. Its build() calls the
 * private constructor, which assembles the SQLAlchemy URI, then adds an extra JSON string for
 * HTTPS, CA-certificate and multi-catalog settings and, when requested, a parameters map. toString
 * shows a masked URI in place of the one that carries the password.
 */
package io.hops.hopsworks.common.superset.client.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.base.Strings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * NON_NULL drops only null references; the boolean flags are primitives and are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class Database {
  /**
   * Unless a setter changes them, defaults are form-based configuration, with SQL Lab exposure,
   * CTAS, CVAS and DML all enabled.
   */
  private String configurationMethod = "sqlalchemy_form";
  private String databaseName;
  private String driver;
  private String engine;
  private boolean exposeInSqllab = true;
  private boolean allowCtas = true;
  private boolean allowCvas = true;
  private boolean allowDml = true;
  private String externalUrl;
  private String extra;
  private Map<String, String> parameters;
  private String serverCert;
  private String sqlalchemyUri;
  private SshTunnel sshTunnel;
  /**
   * Has no getter, so Jackson does not write it; only toString reads it.
   */
  private String sqlalchemyUriMasked;

  public Database() {
  }

  /**
   * username and password must not be null, because URLEncoder.encode throws on null input.
   */
  private Database(String databaseName, String engine, String driver, String host, String port, String database,
      String username, String password) {
    this.databaseName = databaseName;
    // URLEncoder applies form encoding, which turns spaces into '+'. Replacing '+' with %20 keeps
    // spaces meaning spaces inside the URI. A literal '+' is already encoded as %2B, so only
    // spaces are affected: "my pass" becomes "my%20pass".
    String encodedUsername = URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20");
    String encodedPassword = URLEncoder.encode(password, StandardCharsets.UTF_8).replace("+", "%20");
    this.sqlalchemyUri = engine + "://" + encodedUsername + ":" + encodedPassword + "@" + host + ":" + port + "/"
        + database;
    // Uses the raw username and replaces the password with asterisks, so toString can show the
    // connection without the secret.
    this.sqlalchemyUriMasked = engine + "://" + username + ":*****@" + host + ":" + port + "/" + database;
    this.engine = engine;
    this.driver = driver;
  }

  public String getConfigurationMethod() {
    return configurationMethod;
  }

  public void setConfigurationMethod(String configurationMethod) {
    this.configurationMethod = configurationMethod;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getDriver() {
    return driver;
  }

  public void setDriver(String driver) {
    this.driver = driver;
  }

  public String getEngine() {
    return engine;
  }

  public void setEngine(String engine) {
    this.engine = engine;
  }

  public boolean isExposeInSqllab() {
    return exposeInSqllab;
  }

  public void setExposeInSqllab(boolean exposeInSqllab) {
    this.exposeInSqllab = exposeInSqllab;
  }

  public boolean isAllowCtas() {
    return allowCtas;
  }

  public void setAllowCtas(boolean allowCtas) {
    this.allowCtas = allowCtas;
  }

  public boolean isAllowCvas() {
    return allowCvas;
  }

  public void setAllowCvas(boolean allowCvas) {
    this.allowCvas = allowCvas;
  }

  public boolean isAllowDml() {
    return allowDml;
  }

  public void setAllowDml(boolean allowDml) {
    this.allowDml = allowDml;
  }

  public String getExternalUrl() {
    return externalUrl;
  }

  public void setExternalUrl(String externalUrl) {
    this.externalUrl = externalUrl;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public String getServerCert() {
    return serverCert;
  }

  public void setServerCert(String serverCert) {
    this.serverCert = serverCert;
  }

  public String getSqlalchemyUri() {
    return sqlalchemyUri;
  }

  public void setSqlalchemyUri(String sqlalchemyUri) {
    this.sqlalchemyUri = sqlalchemyUri;
  }

  public SshTunnel getSshTunnel() {
    return sshTunnel;
  }

  public void setSshTunnel(SshTunnel sshTunnel) {
    this.sshTunnel = sshTunnel;
  }

  /**
   * Prints the masked URI under the sqlalchemyUri label.
   */
  @Override
  public String toString() {
    return "Database{" +
        "configurationMethod='" + configurationMethod + '\'' +
        ", databaseName='" + databaseName + '\'' +
        ", driver='" + driver + '\'' +
        ", engine='" + engine + '\'' +
        ", exposeInSqllab=" + exposeInSqllab +
        ", allowCtas=" + allowCtas +
        ", allowCvas=" + allowCvas +
        ", allowDml=" + allowDml +
        ", externalUrl='" + externalUrl + '\'' +
        ", extra='" + extra + '\'' +
        ", parameters=" + parameters +
        ", serverCert='" + serverCert + '\'' +
        ", sqlalchemyUri='" + sqlalchemyUriMasked + '\'' +
        ", sshTunnel=" + sshTunnel +
        '}';
  }

  /**
   * Every setter is optional. An unset string other than username or password is concatenated into
   * the URI as the text "null".
   */
  public static class Builder {
    private String databaseName;
    private String engine;
    private String driver;
    private String host;
    private String port;
    private String database;
    private String username;
    private String password;
    private boolean https;
    private boolean allowMultiCatalog;
    private String caCertPath;
    private boolean suportsParameters;

    public Builder databaseName(String databaseName) {
      this.databaseName = databaseName;
      return this;
    }

    public Builder driver(String driver) {
      this.driver = driver;
      return this;
    }

    public Builder engine(String engine) {
      this.engine = engine;
      return this;
    }

    public Builder host(String host) {
      this.host = host;
      return this;
    }

    public Builder port(String port) {
      this.port = port;
      return this;
    }

    public Builder database(String database) {
      this.database = database;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public Builder https(boolean https) {
      this.https = https;
      return this;
    }

    public Builder allowMultiCatalog(boolean allowMultiCatalog) {
      this.allowMultiCatalog = allowMultiCatalog;
      return this;
    }

    public Builder caCertPath(String caCertPath) {
      this.caCertPath = caCertPath;
      return this;
    }

    public Builder suportsParameters(boolean suportsParameters) {
      this.suportsParameters = suportsParameters;
      return this;
    }

    public Database build() {
      Database databaseConnection = new Database(databaseName, engine, driver, host, port, database, username, password);

      // With HTTPS and a CA path, extra gets http_scheme plus verify; with HTTPS alone, only
      // http_scheme. Without HTTPS, only a true multi-catalog flag is written, and otherwise extra
      // stays null and is omitted. Under HTTPS, allow_multi_catalog is written whether true or
      // false.
      if (https && !Strings.isNullOrEmpty(caCertPath)) {
        // The path is inserted into the JSON text as is. For example, /certs/ca.pem with
        // multi-catalog off yields {"engine_params": {"connect_args": {"http_scheme": "https",
        // "verify": "/certs/ca.pem"}},"allow_multi_catalog":false}.
        databaseConnection.setExtra(
            "{\"engine_params\": {\"connect_args\": {\"http_scheme\": \"https\","
          + " \"verify\": \"" + caCertPath + "\"}},"
            + "\"allow_multi_catalog\":" + allowMultiCatalog + "}");
      } else if (https) {
        databaseConnection.setExtra(
            "{\"engine_params\": {\"connect_args\": "
                + "{\"http_scheme\": \"https\"}},"
                + "\"allow_multi_catalog\":" + allowMultiCatalog + "}");
      } else if (allowMultiCatalog) {
        databaseConnection.setExtra("{\"allow_multi_catalog\":true}");
      }

      // When set, the unencoded credentials and connection fields are also sent as a parameters
      // map alongside the URI.
      if (suportsParameters) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("password", password);
        parameters.put("host", host);
        parameters.put("port", port);
        parameters.put("database", database);
        databaseConnection.setParameters(parameters);
      }

      return databaseConnection;
    }
  }
}
