/*
 * Contract for a described JSON value; getJsonObject wraps the two as {"description": ...,
 * "value": ...}.
 */
package com.lorrivel.x509.rest.common.certinfo;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

public interface IJsonPrimitive {

  String getDescription();
  JsonValue getJsonValue();
  default JsonObject getJsonObject() {
    JsonObjectBuilder job = Json.createObjectBuilder();
    // A null description makes the builder throw NullPointerException.
    job.add("description", getDescription());
    job.add("value", getJsonValue());
    return job.build();
  }

}
