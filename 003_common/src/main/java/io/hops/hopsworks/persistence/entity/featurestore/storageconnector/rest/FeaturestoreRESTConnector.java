/*
 * Maps one row of the REST connector table to an entity whose client settings live in a single
 * TEXT column and whose authentication is a referenced secret. The nested converter turns a
 * ClientConfig into JSON on write and back on read. JPA applies the converter only to the field
 * that names it in @Convert. The database fills in the id on insert.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The settings of a REST API connector: the client settings, stored as JSON, and the secret holding
 * its authentication (type and credentials) as one JSON document. No secret means no
 * authentication.
 */
@Entity
@Table(name = "feature_store_rest_connector")
public class FeaturestoreRESTConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Convert(converter = FeaturestoreRESTConnector.ClientConfigConverter.class)
  @Column(name = "client_config", nullable = false, columnDefinition = "TEXT")
  private ClientConfig clientConfig;
  @JoinColumns({
    @JoinColumn(name = "auth_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "auth_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret authSecret;

  public FeaturestoreRESTConnector() {
  }

  public Integer getId() {
    return id;
  }

  public ClientConfig getClientConfig() {
    return clientConfig;
  }

  public void setClientConfig(ClientConfig clientConfig) {
    this.clientConfig = clientConfig;
  }

  public Secret getAuthSecret() {
    return authSecret;
  }

  public void setAuthSecret(Secret authSecret) {
    this.authSecret = authSecret;
  }

  /**
   * Stores the client settings as the JSON text of one column; unknown properties are skipped when
   * reading.
   */
  @Converter
  public static class ClientConfigConverter implements AttributeConverter<ClientConfig, String> {

    /**
     * One mapper serves every conversion, since an ObjectMapper may be shared across threads once
     * configured; unknown properties are skipped here as well as by ClientConfig's own annotation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public String convertToDatabaseColumn(ClientConfig config) {
      if (config == null) {
        return null;
      }
      try {
        return MAPPER.writeValueAsString(config);
      } catch (JsonProcessingException e) {
        // AttributeConverter methods cannot throw checked exceptions, so the Jackson error is
        // wrapped in an unchecked one that keeps the cause.
        throw new IllegalArgumentException("Could not write the REST client configuration as JSON", e);
      }
    }

    @Override
    public ClientConfig convertToEntityAttribute(String json) {
      if (json == null || json.isBlank()) {
        return null;
      }
      try {
        // JSON with no headers, or with headers set to null, still yields an empty header list,
        // because ClientConfig initializes the field and its setter turns null into an empty list.
        return MAPPER.readValue(json, ClientConfig.class);
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException("Could not read the REST client configuration JSON", e);
      }
    }
  }
}
