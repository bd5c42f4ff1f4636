package io.hops.hopsworks.tags;

import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.restutils.RESTCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.logging.Level;

/**
 * Checks a tag value against its schema, a JSON schema: the value must have the schema's type; for
 * an object, its required properties must be present and its properties must have the types the
 * schema gives them (nested objects are checked the same way).
 */
public class SchematizedTagHelper {

  private SchematizedTagHelper() {
  }

  public static void validateTag(String schema, String value) throws FeatureStoreMetadataException {
    JSONObject jsonSchema;
    try {
      jsonSchema = new JSONObject(schema);
    } catch (JSONException e) {
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
        "tag schema is not a JSON object");
    }
    Object parsed;
    // For a string schema the raw value is taken as is and needs no JSON quotes. Any other schema
    // parses the value as JSON.
    if ("string".equals(jsonSchema.optString("type"))) {
      parsed = value;
    } else {
      try {
        // The brackets let bare scalars parse as well as objects and arrays; for example "42"
        // gives Integer 42 and "null" gives JSONObject.NULL.
        parsed = new JSONArray("[" + value + "]").get(0);
      } catch (JSONException e) {
        throw invalid("value is not valid JSON");
      }
    }
    check(jsonSchema, parsed, "value");
  }

  private static void check(JSONObject schema, Object value, String where) throws FeatureStoreMetadataException {
    // A schema without a type accepts any value at this level.
    String type = schema.optString("type", null);
    if (type != null && !hasType(value, type)) {
      throw invalid(where + " must be of type " + type);
    }
    // Only objects have required and properties checked; array items are not looked into.
    if (!(value instanceof JSONObject)) {
      return;
    }
    JSONObject object = (JSONObject) value;
    JSONArray required = schema.optJSONArray("required");
    if (required != null) {
      for (int i = 0; i < required.length(); i++) {
        if (!object.has(required.getString(i))) {
          throw invalid(where + " misses required property " + required.getString(i));
        }
      }
    }
    JSONObject properties = schema.optJSONObject("properties");
    if (properties != null) {
      for (String property : properties.keySet()) {
        // Absent properties are left to required. A property schema that is not an object is
        // ignored.
        if (object.has(property) && properties.optJSONObject(property) != null) {
          check(properties.getJSONObject(property), object.get(property), where + "." + property);
        }
      }
    }
  }

  private static boolean hasType(Object value, String type) {
    switch (type) {
      case "object":
        return value instanceof JSONObject;
      case "array":
        return value instanceof JSONArray;
      case "string":
        return value instanceof String;
      case "boolean":
        return value instanceof Boolean;
      case "integer":
        // Whole numbers parse to one of these three types, so 3 passes and 3.5 fails.
        return value instanceof Integer || value instanceof Long || value instanceof java.math.BigInteger;
      case "number":
        return value instanceof Number;
      case "null":
        // JSON null parses to JSONObject.NULL, not to Java null.
        return JSONObject.NULL.equals(value);
      default:
        // Unknown type names pass rather than fail.
        return true;
    }
  }

  private static FeatureStoreMetadataException invalid(String msg) {
    return new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_TAG_VALUE, Level.FINE,
      "tag value does not follow its schema: " + msg);
  }
}
