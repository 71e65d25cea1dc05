/*
 * Prepares executions through the template executor, starts each on its own thread and keeps
 * every one by task id so its status, variables and events can be read after it ends.
 */
package soltenix.runtime.execution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class RuntimeExecutionRegistry {
    protected final RuntimeTemplateExecutor executor;
    private final Map<String, RuntimeTemplateExecutor.Execution> executions = new ConcurrentHashMap<>();

    public RuntimeExecutionRegistry(RuntimeTemplateExecutor executor) {
        this.executor = executor;
    }

    public RuntimeTemplateExecutor.Execution prepare(RuntimeExecuteRequest request) throws IOException {
        return executor.prepare(request);
    }

    /**
     * Starts a prepared execution with no gate.
     */
    public RuntimeTemplateExecutor.Execution start(RuntimeTemplateExecutor.Execution execution) {
        return register(execution, path -> {});
    }

    protected RuntimeTemplateExecutor.Execution register(RuntimeTemplateExecutor.Execution execution, Consumer<String> gate) {
        executions.put(execution.getTaskId(), execution);
        execution.start(gate);
        return execution;
    }

    public RuntimeTemplateExecutor.Execution find(String taskId) {
        return taskId == null ? null : executions.get(taskId);
    }

    public List<RuntimeTemplateExecutor.Execution> list() {
        return new ArrayList<>(executions.values());
    }

    /**
     * The execution that is still running or paused, or null.
     */
    public RuntimeTemplateExecutor.Execution running() {
        for (RuntimeTemplateExecutor.Execution execution : executions.values()) {
            if (execution.isActive()) {
                return execution;
            }
        }
        return null;
    }

    public void close() {
        for (RuntimeTemplateExecutor.Execution execution : executions.values()) {
            execution.stop();
        }
    }
}
