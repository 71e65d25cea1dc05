/*
 * A request to run an application under the debugger: an execute request with the breakpoint
 * paths to pause at and, optionally, the one operation to run with parameter overrides.
 */
package soltenix.runtime.debug;

import soltenix.runtime.execution.RuntimeExecuteRequest;

import org.json.JSONArray;

import java.io.File;
import java.util.Map;

public class RuntimeDebugStartRequest extends RuntimeExecuteRequest {
    private final String operationPath;
    private final Map<String, Object> parameterOverrides;
    private final JSONArray breakpoints;

    public RuntimeDebugStartRequest(
        File zipFile,
        String applicationId,
        String mainTemplateFile,
        Map<String, Object> variables,
        String operationPath,
        Map<String, Object> parameterOverrides,
        JSONArray breakpoints,
        String tracePolicy,
        Runnable cleanup
    ) {
        super(zipFile, applicationId, mainTemplateFile, variables, tracePolicy, cleanup);
        this.operationPath = operationPath;
        this.parameterOverrides = parameterOverrides != null ? parameterOverrides : Map.of();
        this.breakpoints = breakpoints != null ? breakpoints : new JSONArray();
    }

    public String getOperationPath() {
        return operationPath;
    }

    public Map<String, Object> getParameterOverrides() {
        return parameterOverrides;
    }

    public JSONArray getBreakpoints() {
        return breakpoints;
    }
}
