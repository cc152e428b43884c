/*
 * A leaf holding one value and its description, serialized as a JSON string, or as JSON null when
 * the description is null or the value is null or empty.
 */
package com.lorrivel.x509.rest.common.certinfo;

import jakarta.json.Json;
import jakarta.json.JsonValue;

public class CertificateInfoPrimitive implements IJsonPrimitive {
  private final String description;
  private final Object value;

  public CertificateInfoPrimitive(Object aValue, String aDescription) {
    value = aValue;

    description = aDescription;
  }

  @Override
  public JsonValue getJsonValue() {
    if (description == null || value == null || value.toString().isEmpty()) {
      return JsonValue.NULL;
    }

    // Any value, e.g. Boolean true, becomes the string "true" via toString; the throwaway builder
    // only serves to obtain a JsonString.
    return Json
        .createObjectBuilder()
        .add("value", getValue().toString())
        .build()
        .getJsonString("value");
  }

  @Override
  public String getDescription() {
    return description;
  }

  public Object getValue() {
    return value;
  }
}
