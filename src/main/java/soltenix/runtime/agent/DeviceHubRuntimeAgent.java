/*
 * Connects the runtime to a device hub over WebSocket. On connect it sends
 * {"type":"register","runtime":{...}}; the hub then sends requests such as
 * {"type":"request","id":7,"method":"executeApplication","params":{"zipBase64":"..."}}, and each
 * is answered with {"type":"response","id":7,"result":{...}} holding the RuntimeHost call's
 * answer. A failed call answers {"success":false,"errorMessage":...}.
 */
package soltenix.runtime.agent;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.runtime.debug.RuntimeDebugStartRequest;
import soltenix.runtime.execution.RuntimeExecuteRequest;
import soltenix.runtime.host.RuntimeHost;
import soltenix.runtime.json.RuntimeJsonCodec;

import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class DeviceHubRuntimeAgent implements AutoCloseable {
    private final RuntimeHost host;
    private final RuntimeNetworkConfig config;
    private final JSONObject runtime;
    /**
     * Collects the parts of one text message across onText calls until its last part arrives; only
     * the listener touches it, one call at a time.
     */
    private final StringBuilder incoming = new StringBuilder();
    /**
     * Set by start and null until then, which close checks before sending anything.
     */
    private WebSocket socket;

    public DeviceHubRuntimeAgent(RuntimeHost host, RuntimeNetworkConfig config, JSONObject runtime) {
        this.host = host;
        this.config = config;
        // A null runtime description is replaced by an empty object, so the register message
        // always carries a runtime field.
        this.runtime = runtime != null ? runtime : new JSONObject();
    }

    /**
     * The join blocks until the WebSocket handshake with the hub completes, so a connection
     * failure surfaces here as a CompletionException instead of later in send.
     */
    public void start() {
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI.create(config.hubUrl), new Listener())
            .join();
        // The register message is the first one sent on the new socket.
        send(new JSONObject().put("type", "register").put("runtime", runtime));
        Log.info("DeviceHubRuntimeAgent", "Registered with device hub %s", config.hubUrl);
    }

    @Override
    public void close() {
        WebSocket current = socket;
        // Skips the close handshake when start never ran or the output side is already closed.
        if (current != null && !current.isOutputClosed()) {
            current.sendClose(WebSocket.NORMAL_CLOSURE, "runtime closed").join();
        }
    }

    /**
     * Replies are sent from pool threads, and the WebSocket accepts only one outstanding text send
     * at a time, so the lock plus join makes each send finish before the next begins.
     */
    private synchronized void send(JSONObject message) {
        socket.sendText(message.toString(), true).join();
    }

    private void handle(String text) {
        JSONObject message = new JSONObject(text);
        // Anything that is not a request, such as a response or an unknown type, is dropped
        // without a reply.
        if (!"request".equals(message.optString("type"))) {
            return;
        }
        JSONObject result;
        try {
            // A request without params gets an empty object, so every opt lookup in call falls
            // back to its default.
            result = call(message.optString("method"), message.optJSONObject("params", new JSONObject()));
        } catch (Exception e) {
            Log.warn("DeviceHubRuntimeAgent", "Failure: %s", FailureDiagnostics.describe(e));
            result = new JSONObject().put("success", false).put("errorMessage", FailureDiagnostics.describe(e));
        }
        // The id is echoed with whatever JSON type the hub sent; when the request had none, opt
        // gives null and the id key is left out.
        send(new JSONObject().put("type", "response").put("id", message.opt("id")).put("result", result));
    }

    private JSONObject call(String method, JSONObject params) throws Exception {
        // These are read once for every method; a missing taskId or sessionId becomes null, and a
        // missing after becomes 0, which asks for all events.
        String taskId = params.optString("taskId", null);
        String sessionId = params.optString("sessionId", null);
        long after = params.optLong("after", 0L);
        switch (method) {
            case "health":
                return host.health();
            case "executeApplication":
                // The zip is decoded and written to disk before the request is built, and the
                // request's cleanup deletes that file.
                return host.executeApplication(executeRequest(params, receiveZip(params)));
            case "listExecutions":
                return host.listExecutions();
            case "currentExecution":
                return host.currentExecution();
            case "execution":
                return host.execution(taskId);
            case "executionEvents":
                return host.executionEvents(taskId, after);
            case "stopExecution":
                return host.stopExecution(taskId);
            case "startDebugSession":
                return host.startDebugSession(debugRequest(params, receiveZip(params)));
            case "debugSession":
                return host.debugSession(sessionId);
            case "sendDebugCommand":
                // The whole params object is handed on as the debug command.
                return host.sendDebugCommand(sessionId, params);
            case "debugSnapshot":
                return host.debugSnapshot(sessionId);
            case "debugEvents":
                return host.debugEvents(sessionId, after);
            default:
                // A missing method arrives here as the empty string from optString.
                throw new IllegalArgumentException("Unknown runtime method: " + method);
        }
    }

    private static File receiveZip(JSONObject params) throws Exception {
        // A missing zipBase64 decodes to zero bytes and yields an empty temp file; malformed
        // Base64 throws before any file is created.
        byte[] bytes = Base64.getDecoder().decode(params.optString("zipBase64"));
        File zip = File.createTempFile("soltenix-jvm-runtime-", ".zip");
        Files.write(zip.toPath(), bytes);
        return zip;
    }

    private static RuntimeExecuteRequest executeRequest(JSONObject params, File zip) {
        return new RuntimeExecuteRequest(zip, params.optString("applicationId", null),
            params.optString("mainTemplateFile", null), RuntimeJsonCodec.jsonObjectToMap(params.optJSONObject("variables")),
            params.optString("tracePolicy", null), zip::delete);
    }

    private static RuntimeDebugStartRequest debugRequest(JSONObject params, File zip) {
        return new RuntimeDebugStartRequest(zip, params.optString("applicationId", null),
            params.optString("mainTemplateFile", null), RuntimeJsonCodec.jsonObjectToMap(params.optJSONObject("variables")),
            params.optString("operationPath", null), RuntimeJsonCodec.jsonObjectToMap(params.optJSONObject("parameterOverrides")),
            params.optJSONArray("breakpoints"), params.optString("tracePolicy", null), zip::delete);
    }

    /**
     * Collects a message's parts and handles the whole message off the socket's thread, so a
     * long call does not hold up the socket.
     */
    private final class Listener implements WebSocket.Listener {
        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            incoming.append(data);
            if (last) {
                String text = incoming.toString();
                // Reset so the next message starts from an empty buffer.
                incoming.setLength(0);
                // Handling runs on the common pool so onText returns at once; only failures that
                // escape handle, such as unparsable JSON or a failed send, reach this log.
                CompletableFuture.runAsync(() -> handle(text)).exceptionally(failure -> {
                    Log.warn("DeviceHubRuntimeAgent", "Failure: %s", FailureDiagnostics.describe(failure));
                    return null;
                });
            }
            // Asks for exactly one more message; without this request the listener would receive
            // nothing further.
            webSocket.request(1);
            // Returning null lets the socket reuse data immediately, which is fine because its
            // text was already copied into incoming.
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // An error is only logged; the agent does not reconnect.
            Log.warn("DeviceHubRuntimeAgent", "Failure: %s", FailureDiagnostics.describe(error));
        }
    }
}
