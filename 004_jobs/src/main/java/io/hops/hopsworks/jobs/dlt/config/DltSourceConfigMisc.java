/*
 * Immutable set of source connection settings, filled through the nested Builder and read through
 * getters. Unlike DltRunConfig and DltDestinationConfig, build performs no checks here, so any
 * field may be left null and whoever reads it must handle absent values. The private constructor
 * copies each Builder field once; it assigns them in a different order from their declaration,
 * which has no effect on the result.
 */
package io.hops.hopsworks.jobs.dlt.config;

import java.util.List;

/**
 * Source configuration that is used for the connection to the source service, i.e. to read data from.
 */
public class DltSourceConfigMisc {
  /**
   * Each field is null unless its matching with-method was called with a non-null value.
   */
  private final String sourceName;
  private final String warehouse;
  private final String role;
  private final String accountId;
  private final String propertyId;
  private final String spreadsheetUrlOrId;
  /**
   * Stores the caller's list reference, so later edits to that list are visible through
   * getRangeNames.
   */
  private final List<String> rangeNames;
  private final String projectId;
  private final String clientEmail;
  private final String privateKey;
  private final String shopUrl;
  private final String database;
  private final String collection;

  /**
   * Private, so every instance comes from Builder.build.
   */
  private DltSourceConfigMisc(final Builder b) {
    this.warehouse = b.warehouse;
    this.role = b.role;
    this.accountId = b.accountId;
    this.sourceName = b.sourceName;
    this.propertyId = b.propertyId;
    this.spreadsheetUrlOrId = b.spreadsheetUrlOrId;
    this.rangeNames = b.rangeNames;
    this.shopUrl = b.shopUrl;
    this.projectId = b.projectId;
    this.clientEmail = b.clientEmail;
    this.privateKey = b.privateKey;
    this.database = b.database;
    this.collection = b.collection;
  }

  public String getWarehouse() {
    return warehouse;
  }

  public String getRole() {
    return role;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getSourceName() {
    return sourceName;
  }

  public String getPropertyId() {
    return propertyId;
  }

  public String getSpreadsheetUrlOrId() {
    return spreadsheetUrlOrId;
  }

  /**
   * Returns the stored list itself rather than a copy, so callers see the same list the builder
   * received.
   */
  public List<String> getRangeNames() {
    return rangeNames;
  }
  
  public String getShopUrl() {
    return shopUrl;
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

  public String getDatabase() {
    return database;
  }

  public String getCollection() {
    return collection;
  }

  /**
   * Each with-method overwrites one field and returns this builder; calling one twice keeps the
   * last value, and passing null clears it.
   */
  public static final class Builder {
    private String warehouse;
    private String role;
    private String accountId;
    private String sourceName;
    private String propertyId;
    private String spreadsheetUrlOrId;
    private List<String> rangeNames;
    private String projectId;
    private String clientEmail;
    private String privateKey;
    private String shopUrl;
    private String database;
    private String collection;

    public Builder withWarehouse(final String v) {
      this.warehouse = v;
      return this;
    }

    public Builder withRole(final String v) {
      this.role = v;
      return this;
    }

    public Builder withAccountId(final String v) {
      this.accountId = v;
      return this;
    }

    public Builder withSourceName(final String v) {
      this.sourceName = v;
      return this;
    }

    public Builder withPropertyId(final String v) {
      this.propertyId = v;
      return this;
    }

    public Builder withSpreadsheetUrlOrId(final String v) {
      this.spreadsheetUrlOrId = v;
      return this;
    }

    public Builder withRangeNames(final List<String> v) {
      this.rangeNames = v;
      return this;
    }
    
    public Builder withShopUrl(final String v) {
      this.shopUrl = v;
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

    public Builder withDatabase(final String v) {
      this.database = v;
      return this;
    }

    public Builder withCollection(final String v) {
      this.collection = v;
      return this;
    }

    /**
     * Builds with no validation, so an untouched Builder yields an object whose every getter
     * returns null.
     */
    public DltSourceConfigMisc build() {
      return new DltSourceConfigMisc(this);
    }
  }
}
