/*
 * Default JSON serialization by reflection for objects built from IJsonPrimitive fields.
 */
package com.lorrivel.x509.rest.common.certinfo;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.lang.reflect.Field;

public interface IJsonComposite extends IJsonPrimitive {
    @Override
    default JsonValue getJsonValue() {
        JsonObjectBuilder job = Json.createObjectBuilder();
        Field[] fieldList = this.getClass().getDeclaredFields();

        for (Field f : fieldList) {
            // Only fields declared on the runtime class itself, not inherited ones, whose type is
            // IJsonPrimitive or a subtype are included; null fields are skipped, and each
            // remaining one is added under its field name as a description/value object.
            if (IJsonPrimitive.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    if (f.get(this) != null) {
                        IJsonPrimitive jp = (IJsonPrimitive) f.get(this);
                        job.add(f.getName(), jp.getJsonObject());
                        f.setAccessible(false);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        }

        return job.build();
    }
}
