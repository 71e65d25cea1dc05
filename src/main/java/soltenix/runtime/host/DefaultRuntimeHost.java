/*
 * Serves the runtime's jobs from an execution registry and a debug session registry that share
 * one template executor. Only one task runs at a time: a start while an execution or a debug
 * session is still active answers busy.
 */
package soltenix.runtime.host;

import soltenix.runtime.debug.RuntimeDebugSessionRegistry;
import soltenix.runtime.debug.RuntimeDebugStartRequest;
import soltenix.runtime.execution.RuntimeExecuteRequest;
import soltenix.runtime.execution.RuntimeExecutionRegistry;
import soltenix.runtime.execution.RuntimeTemplateExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;

public class DefaultRuntimeHost implements RuntimeHost {
    private final RuntimeEnvironment environment;
    private final RuntimeExecutionRegistry executions;
    private final RuntimeDebugSessionRegistry debugSessions;

    public DefaultRuntimeHost(
        RuntimeEnvironment environment,
        RuntimeExecutionRegistry executions,
        RuntimeDebugSessionRegistry debugSessions
    ) {
        this.environment = environment;
        this.executions = executions;
        this.debugSessions = debugSessions;
    }

    @Override
    public JSONObject health() {
        JSONObject runtime = new JSONObject()
            .put("platformId", environment.getPlatformId())
            .put("operationTypes", new JSONArray(new TreeSet<>(environment.getSupportedOperationTypes())))
            .put("locale", System.getProperty("soltenix.locale", ""));
        return new JSONObject().put("success", true).put("status", "UP").put("runtime", runtime);
    }

    @Override
    public synchronized JSONObject executeApplication(RuntimeExecuteRequest request) throws Exception {
        RuntimeTemplateExecutor.Execution execution = executions.prepare(request);
        if (busy()) {
            return busyAnswer();
        }
        executions.start(execution);
        return success().put("taskId", execution.getTaskId()).put("status", execution.getStatus());
    }

    @Override
    public JSONObject listExecutions() {
        JSONArray tasks = new JSONArray();
        for (RuntimeTemplateExecutor.Execution execution : executions.list()) {
            tasks.put(execution.toJson());
        }
        return success().put("tasks", tasks);
    }

    @Override
    public JSONObject currentExecution() {
        RuntimeTemplateExecutor.Execution execution = executions.running();
        return success().put("task", execution != null ? execution.toJson() : JSONObject.NULL);
    }

    @Override
    public JSONObject execution(String taskId) {
        RuntimeTemplateExecutor.Execution execution = executions.find(taskId);
        return execution == null ? notFound("Task", taskId) : merge(success(), execution.toJson());
    }

    @Override
    public JSONObject executionEvents(String taskId, long after) {
        return events(executions.find(taskId), "Task", taskId, after);
    }

    @Override
    public JSONObject stopExecution(String taskId) {
        return stop(executions.find(taskId), "Task", taskId);
    }

    @Override
    public synchronized JSONObject startDebugSession(RuntimeDebugStartRequest request) throws Exception {
        RuntimeTemplateExecutor.Execution session = debugSessions.prepareSession(request);
        if (busy()) {
            return busyAnswer();
        }
        Set<String> breakpoints = new TreeSet<>();
        for (int index = 0; index < request.getBreakpoints().length(); index++) {
            breakpoints.add(request.getBreakpoints().getString(index));
        }
        debugSessions.startSession(session, breakpoints);
        return success().put("sessionId", session.getTaskId()).put("status", session.getStatus());
    }

    @Override
    public JSONObject debugSession(String sessionId) {
        RuntimeTemplateExecutor.Execution session = debugSessions.find(sessionId);
        return session == null ? notFound("Debug session", sessionId)
            : merge(success(), session.toJson()).put("sessionId", sessionId);
    }

    /**
     * stop ends the session whatever its state; continue and step need a paused session.
     */
    @Override
    public JSONObject sendDebugCommand(String sessionId, JSONObject command) {
        RuntimeTemplateExecutor.Execution session = debugSessions.find(sessionId);
        if (session == null) {
            return notFound("Debug session", sessionId);
        }
        String name = command != null ? command.optString("command") : "";
        if ("stop".equals(name)) {
            return stop(session, "Debug session", sessionId);
        }
        if (!"continue".equals(name) && !"step".equals(name)) {
            return failure("Unknown debug command: " + name);
        }
        if (!debugSessions.resume(sessionId, name)) {
            return failure("Debug session is not paused").put("conflict", true);
        }
        return success().put("sessionId", sessionId).put("command", name);
    }

    @Override
    public JSONObject debugSnapshot(String sessionId) {
        RuntimeTemplateExecutor.Execution session = debugSessions.find(sessionId);
        if (session == null) {
            return notFound("Debug session", sessionId);
        }
        JSONObject state = session.toJson();
        return success()
            .put("sessionId", sessionId)
            .put("status", state.get("status"))
            .put("currentPath", state.get("currentPath"))
            .put("variables", state.get("variables"));
    }

    @Override
    public JSONObject debugEvents(String sessionId, long after) {
        return events(debugSessions.find(sessionId), "Debug session", sessionId, after);
    }

    @Override
    public void close() {
        executions.close();
        debugSessions.close();
    }

    private boolean busy() {
        return executions.running() != null || debugSessions.running() != null;
    }

    private JSONObject busyAnswer() {
        return failure("Another task is running").put("busy", true);
    }

    private JSONObject events(RuntimeTemplateExecutor.Execution execution, String kind, String id, long after) {
        if (execution == null) {
            return notFound(kind, id);
        }
        return success().put("taskId", id).put("status", execution.getStatus()).put("events", execution.events(after));
    }

    private JSONObject stop(RuntimeTemplateExecutor.Execution execution, String kind, String id) {
        if (execution == null) {
            return notFound(kind, id);
        }
        if (!execution.isActive()) {
            return failure(kind + " has already finished: " + id).put("conflict", true);
        }
        execution.stop();
        return merge(success(), execution.toJson());
    }

    private static JSONObject merge(JSONObject target, JSONObject source) {
        for (String key : source.keySet()) {
            target.put(key, source.get(key));
        }
        return target;
    }

    private static JSONObject success() {
        return new JSONObject().put("success", true);
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("success", false).put("errorMessage", message);
    }

    private static JSONObject notFound(String kind, String id) {
        return failure(kind + " not found: " + id).put("notFound", true);
    }
}
