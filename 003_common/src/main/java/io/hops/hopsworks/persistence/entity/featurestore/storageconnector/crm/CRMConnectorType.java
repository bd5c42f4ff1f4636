package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm;

import java.util.List;
import java.util.Locale;

/**
 * The CRM and marketing systems a CRM connector can read from, each with the resources (tables)
 * its ingestion source offers. An empty resource list means the resource name is free, as for
 * Google Analytics, whose reports are named by the user.
 */
public enum CRMConnectorType {
  HUBSPOT(List.of("companies", "contacts", "deals", "tickets", "products", "quotes")),
  SALESFORCE(List.of("sf_user", "user_role", "opportunity", "opportunity_line_item", "opportunity_contact_role",
    "account", "contact", "lead", "campaign", "campaign_member", "product", "pricebook", "pricebook_entry", "task",
    "event")),
  PIPEDRIVE(List.of("activities", "deals", "deals_flow", "deals_participants", "leads", "organizations", "persons",
    "pipelines", "products", "stages", "users", "custom_fields_mapping")),
  FACEBOOK_ADS(List.of("campaigns", "ad_sets", "ads", "ad_creatives", "leads", "facebook_insights")),
  FRESHDESK(List.of("agents", "companies", "contacts", "groups", "roles", "tickets")),
  GOOGLE_ADS(List.of("customers", "campaigns", "change_events", "customer_clients")),
  GOOGLE_ANALYTICS(List.of()),
  SHOPIFY(List.of("products", "orders", "customers"));

  /**
   * The lists come from List.of and cannot be modified, so a caller of getSupportedResources
   * cannot change a type's resources.
   */
  private final List<String> supportedResources;

  CRMConnectorType(List<String> supportedResources) {
    this.supportedResources = supportedResources;
  }

  /** The resource names the source offers; empty when any name is accepted. */
  public List<String> getSupportedResources() {
    return supportedResources;
  }

  /**
   * The type of that name, ignoring case and accepting '-' for '_', e.g. "facebook-ads".
   *
   * @throws IllegalArgumentException when the name is null or no type has it
   */
  public static CRMConnectorType fromValue(String value) {
    if (value == null) {
      throw new IllegalArgumentException("No CRM connector type given");
    }
    // The name is trimmed, '-' becomes '_', and it is upper-cased with Locale.ROOT, so "
    // google-analytics " matches GOOGLE_ANALYTICS. Under a default locale such as Turkish, 'i'
    // would upper-case to a different letter and never match.
    String normalized = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
    for (CRMConnectorType type : values()) {
      // Input is matched against the constant names, so renaming a constant also changes which
      // names this method accepts.
      if (type.name().equals(normalized)) {
        return type;
      }
    }
    // The message shows the caller's raw input, not the normalized form.
    throw new IllegalArgumentException("Unknown CRM connector type: " + value);
  }
}
