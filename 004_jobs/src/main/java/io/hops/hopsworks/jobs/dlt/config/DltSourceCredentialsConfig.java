/*
 * Immutable set of source credentials and connection details that covers many kinds of source in
 * one flat object. Values are set through the nested Builder's chained with-methods, build copies
 * them into this object with no validation, and the getters return them unchanged. Any field the
 * caller did not set stays null, so consumers need to read only the fields that matter for their
 * source type and handle null for the rest.
 */
package io.hops.hopsworks.jobs.dlt.config;

import java.util.Map;

public class DltSourceCredentialsConfig {
  private final String drivername;
  private final String host;
  /**
   * Boxed Integer, so an unset port is null rather than 0; unboxing it into an int would throw
   * NullPointerException.
   */
  private final Integer port;
  /**
   * Distinct from userName below: each has its own builder method, and setting one leaves the
   * other null. In lower underscore form these two names become username and user_name, so they
   * stay separate keys.
   */
  private final String username;
  private final String password;
  
  private final String accessKey;
  private final String secretKey;
  private final String region;
  private final String bucketName;
  private final String arnKey;
  
  private final String encryptionType;
  private final String encryptionKey;
  private final String encryptionHash;
  
  private final String database;
  private final String credentials;
  private final String apiKey;
  
  private final String domain;
  private final String projectId;
  private final String clientEmail;
  private final String privateKey;
  private final String impersonatedEmail;
  
  private final String devToken;
  private final String customerId;

  /**
   * Kept apart from apiKey, so a value set with one method cannot be read through the other
   * getter.
   */
  private final String pipedriveApiKey;
  private final String userName;
  private final String securityToken;
  private final String apiSecretKey;
  private final String accessToken;

  private final String privateAppPassword;
  
  /**
   * If passed to FieldNameConverter.toLowerUnderscoreValues, this field's key becomes
   * private_key_passphrase, while drivername stays drivername because it has no capitals.
   */
  private final String privateKeyPassphrase;
  private final String authenticator;
  
  private final String token;

  private final String walletPath;
  private final String walletPassword;
  /**
   * Stores the caller's map reference, so entries changed in that map after building show through
   * getQueryParams.
   */
  private final Map<String, String> queryParams;
  private final String connectionUrl;

  /**
   * Private, so instances come only from Builder.build; each field is final and assigned exactly
   * once, so the differing assignment order does not matter.
   */
  private DltSourceCredentialsConfig(final Builder b) {
    this.drivername = b.drivername;
    this.host = b.host;
    this.port = b.port;
    this.username = b.username;
    this.password = b.password;
    
    this.accessKey = b.accessKey;
    this.secretKey = b.secretKey;
    this.region = b.region;
    this.bucketName = b.bucketName;
    this.arnKey = b.arnKey;
    
    this.encryptionType = b.encryptionType;
    this.encryptionKey = b.encryptionKey;
    this.encryptionHash = b.encryptionHash;
    
    this.database = b.database;
    this.credentials = b.credentials;
    this.apiKey = b.apiKey;
    this.pipedriveApiKey = b.pipedriveApiKey;

    this.userName = b.userName;
    this.securityToken = b.securityToken;
    this.apiSecretKey = b.apiSecretKey;

    this.domain = b.domain;
    this.accessToken = b.accessToken;
    this.projectId = b.projectId;
    this.clientEmail = b.clientEmail;
    this.privateKey = b.privateKey;
    this.privateAppPassword = b.privateAppPassword;
    this.impersonatedEmail = b.impersonatedEmail;
    
    this.devToken = b.devToken;
    this.customerId = b.customerId;
    this.privateKeyPassphrase = b.privateKeyPassphrase;
    this.authenticator = b.authenticator;
    this.token = b.token;
    
    this.walletPath = b.walletPath;
    this.walletPassword = b.walletPassword;
    this.queryParams = b.queryParams;
    this.connectionUrl = b.connectionUrl;
  }

  /**
   * Getters return the stored values as they are, with no defaults, trimming or copying.
   */
  public String getDrivername() {
    return drivername;
  }

  public String getHost() {
    return host;
  }

  public Integer getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getRegion() {
    return region;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getArnKey() {
    return arnKey;
  }

  public String getEncryptionType() {
    return encryptionType;
  }

  public String getEncryptionKey() {
    return encryptionKey;
  }

  public String getEncryptionHash() {
    return encryptionHash;
  }

  public String getDatabase() {
    return database;
  }

  public String getCredentials() {
    return credentials;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getPipedriveApiKey() {
    return pipedriveApiKey;
  }
  
  public String getUserName() {
    return userName;
  }

  public String getSecurityToken() {
    return securityToken;
  }

  public String getApiSecretKey() {
    return apiSecretKey;
  }

  public String getDomain() {
    return domain;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getProjectId() {
    return projectId;
  }

  public String getClientEmail() {
    return clientEmail;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public String getPrivateAppPassword() {
    return privateAppPassword;
  }

  public String getImpersonatedEmail() {
    return impersonatedEmail;
  }

  public String getDevToken() {
    return devToken;
  }

  public String getCustomerId() {
    return customerId;
  }

  public String getPrivateKeyPassphrase() {
    return privateKeyPassphrase;
  }

  public String getAuthenticator() {
    return authenticator;
  }

  public String getToken() {
    return token;
  }

  public String getWalletPath() {
    return walletPath;
  }

  public String getWalletPassword() {
    return walletPassword;
  }

  /**
   * Returns the same map instance the builder received, or null when withQueryParams was never
   * called.
   */
  public Map<String, String> getQueryParams() {
    return queryParams;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  /**
   * Each with-method assigns one field and returns this builder, so calls chain; repeating a call
   * keeps the last value, and passing null clears the field.
   */
  public static final class Builder {
    private String drivername;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String accessKey;
    private String secretKey;
    private String region;
    private String bucketName;
    private String arnKey;
    private String encryptionType;
    private String encryptionKey;
    private String encryptionHash;
    private String database;
    private String credentials;
    private String apiKey;
    private String pipedriveApiKey;

    private String userName;
    private String securityToken;
    private String apiSecretKey;

    private String domain;
    private String accessToken;
    private String projectId;
    private String clientEmail;
    private String privateKey;

    private String privateAppPassword;
    private String impersonatedEmail;
    private String devToken;
    private String customerId;
    private String privateKeyPassphrase;
    private String authenticator;
    private String token;
    private String walletPath;
    private String walletPassword;
    private Map<String, String> queryParams;
    private String connectionUrl;

    /**
     * Writes to drivername, whose casing differs from this method's name.
     */
    public Builder withDriverName(final String v) {
      this.drivername = v;
      return this;
    }

    public Builder withHost(final String v) {
      this.host = v;
      return this;
    }

    public Builder withPort(final Integer v) {
      this.port = v;
      return this;
    }

    public Builder withUsername(final String v) {
      this.username = v;
      return this;
    }

    public Builder withPassword(final String v) {
      this.password = v;
      return this;
    }

    public Builder withAccessKey(final String v) {
      this.accessKey = v;
      return this;
    }

    public Builder withSecretKey(final String v) {
      this.secretKey = v;
      return this;
    }

    public Builder withRegion(final String v) {
      this.region = v;
      return this;
    }

    public Builder withBucketName(final String v) {
      this.bucketName = v;
      return this;
    }

    public Builder withArnKey(final String v) {
      this.arnKey = v;
      return this;
    }

    public Builder withEncryptionType(final String v) {
      this.encryptionType = v;
      return this;
    }

    public Builder withEncryptionKey(final String v) {
      this.encryptionKey = v;
      return this;
    }

    public Builder withEncryptionHash(final String v) {
      this.encryptionHash = v;
      return this;
    }

    public Builder withDatabase(final String v) {
      this.database = v;
      return this;
    }

    public Builder withCredentials(final String v) {
      this.credentials = v;
      return this;
    }

    public Builder withApiKey(final String v) {
      this.apiKey = v;
      return this;
    }

    public Builder withPipedriveApiKey(final String v) {
      this.pipedriveApiKey = v;
      return this;
    }

    public Builder withUserName(final String v) {
      this.userName = v;
      return this;
    }

    public Builder withSecurityToken(final String v) {
      this.securityToken = v;
      return this;
    }

    public Builder withApiSecretKey(final String v) {
      this.apiSecretKey = v;
      return this;
    }

    public Builder withDomain(final String v) {
      this.domain = v;
      return this;
    }

    public Builder withAccessToken(final String v) {
      this.accessToken = v;
      return this;
    }

    public Builder withProjectId(final String v) {
      this.projectId = v;
      return this;
    }

    public Builder withClientEmail(final String v) {
      this.clientEmail = v;
      return this;
    }

    public Builder withPrivateKey(final String v) {
      this.privateKey = v;
      return this;
    }

    public Builder withPrivateAppPassword(final String v) {
      this.privateAppPassword = v;
      return this;
    }

    public Builder withImpersonatedEmail(final String v) {
      this.impersonatedEmail = v;
      return this;
    }

    public Builder withDevToken(final String v) {
      this.devToken = v;
      return this;
    }

    public Builder withCustomerId(final String v) {
      this.customerId = v;
      return this;
    }

    public Builder withPrivateKeyPassphrase(final String v) {
      this.privateKeyPassphrase = v;
      return this;
    }

    public Builder withAuthenticator(final String v) {
      this.authenticator = v;
      return this;
    }

    public Builder withToken(final String v) {
      this.token = v;
      return this;
    }

    public Builder withWalletPath(String walletPath) {
      this.walletPath = walletPath;
      return this;
    }

    public Builder withWalletPassword(String walletPassword) {
      this.walletPassword = walletPassword;
      return this;
    }

    public Builder withQueryParams(Map<String, String> queryParams) {
      this.queryParams = queryParams;
      return this;
    }

    /**
     * The connection URL is held apart from host, port and database; nothing here derives one from
     * the others or checks that they agree.
     */
    public Builder withConnectionUrl(String connectionUrl) {
      this.connectionUrl = connectionUrl;
      return this;
    }

    /**
     * Performs no checks, so incomplete or conflicting combinations, such as a host without a
     * port, build without error.
     */
    public DltSourceCredentialsConfig build() {
      return new DltSourceCredentialsConfig(this);
    }
  }
}
