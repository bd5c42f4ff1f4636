/*
 * Turns any object's instance fields into a name-to-value map with lower underscore keys. It walks
 * the class and its superclasses, skips static, synthetic and serialVersionUID fields, and reads
 * each value reflectively.
 */
package io.hops.hopsworks.jobs.dlt.config;

import com.google.common.base.CaseFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldNameConverter {
  private FieldNameConverter() {
  }

  /**
   * Keys keep insertion order, with subclass fields before superclass ones; null field values are
   * stored as null, and a null instance throws NullPointerException.
   */
  public static Map<String, Object> toLowerUnderscoreValues(Object instance) {
    Map<String, Object> out = new LinkedHashMap<>();

    for (Field f : allFields(instance.getClass())) {
      if (!include(f)) continue;

      String snake = toSnake(f.getName());
      Object value = read(f, instance);
      // If two classes in the chain declare fields with the same name, the superclass value
      // overwrites the earlier one while the key keeps its first position.
      out.put(snake, value);
    }
    return out;
  }

  private static List<Field> allFields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      Collections.addAll(fields, c.getDeclaredFields());
    }
    return fields;
  }

  private static boolean include(Field f) {
    return !Modifier.isStatic(f.getModifiers())
        && !f.isSynthetic()
        && !"serialVersionUID".equals(f.getName());
  }

  private static Object read(Field f, Object instance) {
    boolean acc = f.canAccess(instance);
    try {
      if (!acc) f.setAccessible(true);
      return f.get(instance);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Cannot access field: " + f, e);
    }
  }

  /**
   * For example, bufferMaxItems gives buffer_max_items, ApiKey gives api_key, and file_max_bytes
   * is returned unchanged.
   */
  private static String toSnake(String name) {
    // already snake_case
    if (name.contains("_") && name.equals(name.toLowerCase())) {
      return name;
    }
    // PascalCase -> UPPER_CAMEL
    if (!name.contains("_") && !name.isEmpty() && Character.isUpperCase(name.charAt(0))) {
      return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, name);
    }
    // lowerCamelCase / others -> LOWER_CAMEL
    return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, name);
  }
}
