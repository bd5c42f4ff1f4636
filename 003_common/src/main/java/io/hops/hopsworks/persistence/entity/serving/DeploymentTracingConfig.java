package io.hops.hopsworks.persistence.entity.serving;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Getter;

/**
 * A deployment's own token prices (US dollars per million tokens) for the cost of its traced LLM
 * calls; a price left null takes the platform's setting.
 */
@Embeddable
@Getter
public class DeploymentTracingConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Both prices are nullable. With both columns null, the provider may load the whole embedded
   * object as null, which Serving's getter allows.
   */
  @Column(name = "otel_input_token_price_per_million")
  private Double otelInputTokenPricePerMillion;
  @Column(name = "otel_output_token_price_per_million")
  private Double otelOutputTokenPricePerMillion;
}
