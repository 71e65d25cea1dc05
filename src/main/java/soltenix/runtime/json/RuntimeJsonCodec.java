/*
 * Converts the runtime's JSON values into plain Java collections.
 */
package soltenix.runtime.json;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RuntimeJsonCodec {
    private RuntimeJsonCodec() {}

    /**
     * Null gives an empty map; nested objects and arrays become maps and lists.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) {
        return json == null ? new LinkedHashMap<>() : new LinkedHashMap<>(json.toMap());
    }
}
