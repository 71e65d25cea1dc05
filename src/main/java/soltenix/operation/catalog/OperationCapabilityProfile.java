/*
 * The operation types a platform can run, loaded from the resource
 * soltenix/operation/catalog/<platform id>.json shipped with the runtime. An unknown platform has
 * no such resource and is rejected.
 */
package soltenix.operation.catalog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the operation types read from the platform's catalog resource, kept in an unmodifiable set
 * that getOperationTypes hands out as is, so callers cannot change it.
 */
public final class OperationCapabilityProfile {
    private final Set<String> operationTypes;

    private OperationCapabilityProfile(Set<String> operationTypes) {
        this.operationTypes = operationTypes;
    }

    public static OperationCapabilityProfile forPlatform(String platformId) throws IOException {
        // The leading slash makes the name absolute on the class path rather than relative to this
        // class's package; for the id "jvm" it becomes /soltenix/operation/catalog/jvm.json.
        String resource = "/soltenix/operation/catalog/" + platformId + ".json";
        try (InputStream input = OperationCapabilityProfile.class.getResourceAsStream(resource)) {
            // getResourceAsStream gives null when the resource does not exist, which is reported
            // as an IllegalArgumentException rather than an IOException.
            if (input == null) {
                throw new IllegalArgumentException("No capability profile for platform " + platformId);
            }
            // The resource must be a JSON object with an "operationTypes" array of strings; a
            // missing array or an element that is not a string makes org.json throw a
            // JSONException.
            JSONArray types = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("operationTypes");
            Set<String> operationTypes = new LinkedHashSet<>();
            for (int index = 0; index < types.length(); index++) {
                operationTypes.add(types.getString(index));
            }
            // Set.copyOf makes the result unmodifiable and does not keep the insertion order of
            // the LinkedHashSet.
            return new OperationCapabilityProfile(Set.copyOf(operationTypes));
        }
    }

    public Set<String> getOperationTypes() {
        return operationTypes;
    }
}
