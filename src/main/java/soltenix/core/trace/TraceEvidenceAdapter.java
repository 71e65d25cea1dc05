/*
 * Turns one executed operation into a trace evidence object: its path, its type and the variables
 * as they stand after it ran.
 */
package soltenix.core.trace;

import org.json.JSONObject;

import java.util.Map;

public class TraceEvidenceAdapter {
    public JSONObject evidence(String operationPath, String operationType, Map<String, Object> variables) {
        return new JSONObject()
            .put("operationPath", operationPath)
            .put("operationType", operationType)
            .put("variables", new JSONObject(variables));
    }
}
