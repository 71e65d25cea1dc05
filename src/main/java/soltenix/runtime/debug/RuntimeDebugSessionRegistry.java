/*
 * Runs executions as debug sessions. Before each operation the session's gate checks whether it
 * must pause there: at a breakpoint path, or at the next operation after a step command. While
 * paused it waits for the next command; continue runs on to the next breakpoint, step to the next
 * operation, and stop ends the run.
 */
package soltenix.runtime.debug;

import soltenix.runtime.execution.RuntimeExecutionRegistry;
import soltenix.runtime.execution.RuntimeTemplateExecutor;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class RuntimeDebugSessionRegistry extends RuntimeExecutionRegistry {
    private final Map<String, BlockingQueue<String>> commands = new ConcurrentHashMap<>();

    public RuntimeDebugSessionRegistry(RuntimeTemplateExecutor executor) {
        super(executor);
    }

    /**
     * Prepares the session, narrows it to the requested operation when one is named, and starts
     * it. Nothing is registered when preparation fails.
     */
    public RuntimeTemplateExecutor.Execution prepareSession(RuntimeDebugStartRequest request) throws IOException {
        RuntimeTemplateExecutor.Execution execution = prepare(request);
        if (request.getOperationPath() != null && !request.getOperationPath().isBlank()) {
            execution.select(request.getOperationPath(), request.getParameterOverrides());
        }
        return execution;
    }

    public RuntimeTemplateExecutor.Execution startSession(RuntimeTemplateExecutor.Execution execution, Set<String> breakpoints) {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        commands.put(execution.getTaskId(), queue);
        Set<String> pauseAt = new HashSet<>(breakpoints);
        boolean[] stepping = {false};
        return register(execution, path -> {
            if (!stepping[0] && !pauseAt.contains(path)) {
                return;
            }
            execution.setStatus("paused");
            execution.addEvent(new JSONObject().put("type", "paused").put("operationPath", path));
            String command = null;
            while (command == null) {
                execution.getControl().checkActive();
                command = queue.poll();
                if (command == null) {
                    execution.getControl().pause(50);
                }
            }
            stepping[0] = "step".equals(command);
            execution.setStatus("running");
            execution.addEvent(new JSONObject().put("type", "resumed").put("command", command));
        });
    }

    /**
     * Hands continue or step to a paused session; false when the session is unknown or not
     * paused.
     */
    public boolean resume(String sessionId, String command) {
        RuntimeTemplateExecutor.Execution execution = find(sessionId);
        BlockingQueue<String> queue = sessionId == null ? null : commands.get(sessionId);
        if (execution == null || queue == null || !"paused".equals(execution.getStatus())) {
            return false;
        }
        return queue.offer(command);
    }
}
