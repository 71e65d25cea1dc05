/*
 * The runtime's jobs as one API for every endpoint (HTTP and the device hub agent). Each call
 * answers a JSONObject with "success"; a failed answer carries "errorMessage" and, where it
 * applies, "notFound", "busy" or "conflict". A malformed request throws instead.
 */
package soltenix.runtime.host;

import soltenix.runtime.debug.RuntimeDebugStartRequest;
import soltenix.runtime.execution.RuntimeExecuteRequest;

import org.json.JSONObject;

public interface RuntimeHost extends AutoCloseable {
    JSONObject health();

    JSONObject executeApplication(RuntimeExecuteRequest request) throws Exception;

    JSONObject listExecutions();

    JSONObject currentExecution();

    JSONObject execution(String taskId);

    JSONObject executionEvents(String taskId, long after);

    JSONObject stopExecution(String taskId);

    JSONObject startDebugSession(RuntimeDebugStartRequest request) throws Exception;

    JSONObject debugSession(String sessionId);

    JSONObject sendDebugCommand(String sessionId, JSONObject command);

    JSONObject debugSnapshot(String sessionId);

    JSONObject debugEvents(String sessionId, long after);

    @Override
    void close();
}
