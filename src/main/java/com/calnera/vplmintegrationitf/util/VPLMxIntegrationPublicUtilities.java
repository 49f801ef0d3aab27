/*
 * Turns a collaboration report map into a JSON object by recursion: toJsonObject makes one member
 * per map entry, named by the key's text, and toJsonValue picks the JSON form of each value. For a
 * nested map it goes back into toJsonObject, and for each item of a collection or array it calls
 * itself. Nothing is shared between calls; each one builds fresh builders.
 */
package com.calnera.vplmintegrationitf.util;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import matrix.db.Context;

/**
 * Helpers offered to the callers of the collaboration.
 */
public final class VPLMxIntegrationPublicUtilities {

    private VPLMxIntegrationPublicUtilities() {
    }

    /**
     * The collaboration report as JSON: maps become objects, collections and arrays become
     * arrays, numbers and booleans stay so, a throwable gives its message, anything else its text.
     */
    public static JsonObject transformCollaborationReportToJSON(Context context, Map<?, ?> report) {
        // A null report gives the empty object {}, because toJsonObject then adds no member.
        return toJsonObject(report).build();
    }

    private static JsonObjectBuilder toJsonObject(Map<?, ?> map) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if (null != map)
            for (Map.Entry<?, ?> entry : map.entrySet())
                builder.add(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        return builder;
    }

    private static JsonValue toJsonValue(Object value) {
        if (null == value)
            return JsonValue.NULL;
        if (value instanceof Map)
            return toJsonObject((Map<?, ?>) value).build();
        if (value instanceof Collection || value instanceof Object[]) {
            JsonArrayBuilder array = Json.createArrayBuilder();
            // Only reference arrays pass the Object[] test; a primitive array such as int[] falls
            // through to its toString text at the end.
            for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value))
                array.add(toJsonValue(item));
            return array.build();
        }
        if (value instanceof Boolean)
            return (Boolean) value ? JsonValue.TRUE : JsonValue.FALSE;
        // Integral boxes are tested before the general Number check, so an Integer 7 stays an
        // exact integral JSON number instead of going through doubleValue.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return Json.createValue(((Number) value).longValue());
        if (value instanceof Number)
            return Json.createValue(((Number) value).doubleValue());
        if (value instanceof Throwable) {
            Throwable t = (Throwable) value;
            return Json.createValue(null == t.getMessage() ? t.toString() : t.getMessage());
        }
        return Json.createValue(value.toString());
    }
}
