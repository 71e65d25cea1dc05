/*
 * One request to run an application: its zip file, the template to start from (main.json when
 * none is named), the caller's variables, the trace policy and the cleanup that removes the
 * received zip once it is no longer needed.
 */
package soltenix.runtime.execution;

import java.io.File;
import java.util.Map;

public class RuntimeExecuteRequest {
    private final File zipFile;
    private final String applicationId;
    private final String mainTemplateFile;
    private final Map<String, Object> variables;
    private final String tracePolicy;
    private final Runnable cleanup;

    public RuntimeExecuteRequest(
        File zipFile,
        String applicationId,
        String mainTemplateFile,
        Map<String, Object> variables,
        String tracePolicy,
        Runnable cleanup
    ) {
        this.zipFile = zipFile;
        this.applicationId = applicationId;
        this.mainTemplateFile = mainTemplateFile;
        this.variables = variables != null ? variables : Map.of();
        this.tracePolicy = tracePolicy;
        this.cleanup = cleanup;
    }

    public File getZipFile() {
        return zipFile;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getMainTemplateFile() {
        return mainTemplateFile;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public String getTracePolicy() {
        return tracePolicy;
    }

    public Runnable getCleanup() {
        return cleanup;
    }
}
