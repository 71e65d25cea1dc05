/*
 * Reads an application's main template from its zip and runs the template's operations in order.
 * prepare checks the whole template before anything runs: the zip must hold the template, the
 * template an "operations" array, and each operation a type the environment supports. The
 * returned Execution runs on its own thread, keeps its variables and numbered events, and reports
 * its status as running, paused, completed, failed or stopped.
 */
package soltenix.runtime.execution;

import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.runtime.host.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RuntimeTemplateExecutor {
    private static final String DEFAULT_TEMPLATE = "main.json";
    /**
     * Matches a placeholder such as ${count}, capturing the name between the braces; a name cannot
     * contain a closing brace.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final RuntimeEnvironment environment;

    public RuntimeTemplateExecutor(RuntimeEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Validates the request and returns an Execution that has not started yet. The request's
     * cleanup runs here in every case, since the zip is read completely before this returns.
     */
    public Execution prepare(RuntimeExecuteRequest request) throws IOException {
        try {
            // A null or blank template name falls back to main.json.
            String templateName = request.getMainTemplateFile() == null || request.getMainTemplateFile().isBlank()
                ? DEFAULT_TEMPLATE : request.getMainTemplateFile();
            JSONObject template = readTemplate(request, templateName);
            // Null both when the key is missing and when it holds something other than an array.
            JSONArray operations = template.optJSONArray("operations");
            if (operations == null) {
                throw new IllegalArgumentException("Template " + templateName + " has no operations array");
            }
            Map<String, JSONObject> steps = new LinkedHashMap<>();
            for (int index = 0; index < operations.length(); index++) {
                // Each operation is keyed by a JSON-pointer-like path, so the third entry is
                // /operations/2; these keys are what breakpoints and select refer to.
                String path = "/operations/" + index;
                JSONObject operation = operations.optJSONObject(index);
                // An entry that is not an object is checked as type "", so it fails like an
                // unknown type.
                String type = operation == null ? "" : operation.optString("type");
                if (!environment.getSupportedOperationTypes().contains(type)) {
                    throw new IllegalArgumentException("Unsupported operation type at " + path + ": " + type);
                }
                // The LinkedHashMap keeps template order, and run walks it in that order.
                steps.put(path, operation);
            }
            Map<String, Object> variables = new LinkedHashMap<>();
            JSONObject templateVariables = template.optJSONObject("variables");
            if (templateVariables != null) {
                variables.putAll(templateVariables.toMap());
            }
            // Request variables are laid over the template's, so a template count of 1 and a
            // request count of 5 leave count at 5.
            variables.putAll(request.getVariables());
            String tracePolicy = request.getTracePolicy();
            // Tracing is on for any policy except null, blank or "none" in any case with
            // surrounding spaces; "NONE " turns it off and "full" turns it on.
            boolean trace = tracePolicy != null && !tracePolicy.isBlank() && !"none".equalsIgnoreCase(tracePolicy.trim());
            return new Execution(request.getApplicationId(), steps, variables, trace);
        } finally {
            if (request.getCleanup() != null) {
                request.getCleanup().run();
            }
        }
    }

    private JSONObject readTemplate(RuntimeExecuteRequest request, String templateName) throws IOException {
        if (request.getZipFile() == null) {
            throw new IllegalArgumentException("Application zip is required");
        }
        try (ZipFile zip = new ZipFile(request.getZipFile())) {
            // The entry name must match the template name exactly, including any folder inside the
            // zip.
            ZipEntry entry = zip.getEntry(templateName);
            if (entry == null) {
                throw new IllegalArgumentException("Application zip has no template " + templateName);
            }
            try (InputStream input = zip.getInputStream(entry)) {
                // A template that is not a JSON object throws JSONException, a runtime exception,
                // out of prepare.
                return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private static Object substitute(Object value, Map<String, Object> variables) {
        // Only strings are substituted; numbers, booleans and nested objects pass through
        // unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        Matcher matcher = PLACEHOLDER.matcher((String) value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            Object replacement = variables.get(matcher.group(1));
            // quoteReplacement keeps a dollar sign or backslash in the value from being read as a
            // group reference; an unknown name keeps its placeholder, so with count=3 "n=${count}
            // ${x}" becomes "n=3 ${x}".
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                replacement != null ? String.valueOf(replacement) : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * One run of a template. Status, current path and events are read by other threads, so every
     * access to them holds this object's lock.
     */
    public final class Execution {
        private final String applicationId;
        private final Map<String, JSONObject> operations;
        private final Map<String, Object> variables;
        private final boolean trace;
        /**
         * The random id doubles as the task id under which registries store this execution.
         */
        private final RuntimeExecutionControl control = new RuntimeExecutionControl(UUID.randomUUID().toString());
        private final List<JSONObject> events = new ArrayList<>();
        /**
         * Reports running from creation, even before start has been called.
         */
        private String status = "running";
        /**
         * Set before the gate runs, so a paused session reports the operation it is paused at.
         */
        private String currentPath;
        private String errorMessage;
        /**
         * Written by start and read by stop, both under this object's lock.
         */
        private Thread thread;

        private Execution(String applicationId, Map<String, JSONObject> operations, Map<String, Object> variables, boolean trace) {
            this.applicationId = applicationId;
            this.operations = operations;
            this.variables = variables;
            this.trace = trace;
        }

        public String getTaskId() {
            return control.getTaskId();
        }

        public RuntimeExecutionControl getControl() {
            return control;
        }

        /**
         * Keeps only the operation at the given path and lays the overrides over its fields.
         */
        public void select(String operationPath, Map<String, Object> parameterOverrides) {
            JSONObject operation = operations.get(operationPath);
            if (operation == null) {
                throw new IllegalArgumentException("Unknown operation path: " + operationPath);
            }
            // Works on a copy, so the overrides never touch the template's own object.
            JSONObject selected = new JSONObject(operation.toMap());
            parameterOverrides.forEach(selected::put);
            String type = selected.optString("type");
            // Checked again because an override may replace the type field.
            if (!environment.getSupportedOperationTypes().contains(type)) {
                throw new IllegalArgumentException("Unsupported operation type at " + operationPath + ": " + type);
            }
            // Must happen before start, since the run thread iterates this map.
            operations.clear();
            operations.put(operationPath, selected);
        }

        /**
         * Starts the run; the gate is called with each operation's path before it runs, which
         * lets a debugger hold the run there.
         */
        public synchronized void start(Consumer<String> gate) {
            thread = new Thread(() -> run(gate), "soltenix-execution-" + getTaskId());
            // A daemon thread, so a run still going does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        private void run(Consumer<String> gate) {
            try {
                for (Map.Entry<String, JSONObject> step : operations.entrySet()) {
                    // Catches a stop that arrived during the previous operation before anything
                    // else happens.
                    control.checkActive();
                    synchronized (this) {
                        currentPath = step.getKey();
                    }
                    // The gate may block here while a debugger holds the run and may itself throw
                    // ControlException on stop.
                    gate.accept(step.getKey());
                    // Catches a stop that came while the gate was returning, so the operation does
                    // not run.
                    control.checkActive();
                    execute(step.getKey(), step.getValue());
                }
                finish("completed", null);
            } catch (RuntimeExecutionControl.ControlException stopped) {
                finish("stopped", null);
            } catch (RuntimeException failure) {
                environment.getLogSink().error("Execution " + getTaskId() + " failed", failure);
                // A failure without a message falls back to its toString, so errorMessage is never
                // null for a failed run.
                finish("failed", failure.getMessage() != null ? failure.getMessage() : failure.toString());
            }
        }

        private void execute(String path, JSONObject operation) {
            String type = operation.getString("type");
            switch (type) {
                case "log":
                    addEvent(new JSONObject().put("type", "log").put("operationPath", path)
                        .put("message", substitute(operation.optString("message"), snapshotVariables())));
                    break;
                case "setVariable":
                    synchronized (this) {
                        // Reads and writes the live map under the lock, so the value may refer to
                        // variables set by earlier operations.
                        variables.put(operation.getString("name"), substitute(operation.opt("value"), variables));
                    }
                    break;
                case "delay":
                    // A stop during the delay cuts it short with ControlException, which ends the
                    // run as stopped.
                    control.pause(operation.optLong("millis", 0L));
                    break;
                default:
                    // Reached when the platform profile lists a type this switch does not
                    // implement, so the run ends as failed.
                    throw new IllegalStateException("Unsupported operation type at " + path + ": " + type);
            }
            if (trace) {
                addEvent(new JSONObject().put("type", "trace").put("operationPath", path).put("evidence",
                    environment.getTraceEvidenceAdapter().evidence(path, type, snapshotVariables())));
            }
        }

        private void finish(String finalStatus, String error) {
            synchronized (this) {
                status = finalStatus;
                errorMessage = error;
            }
            // The status event follows the status change, so a reader who sees it also sees the
            // final status.
            addEvent(new JSONObject().put("type", "status").put("status", finalStatus));
            environment.getLogSink().info("Execution " + getTaskId() + " " + finalStatus);
        }

        public synchronized void addEvent(JSONObject event) {
            // Sequences start at 1 and rise by one, because every event is added under this lock.
            event.put("sequence", events.size() + 1);
            event.put("timestamp", System.currentTimeMillis());
            events.add(event);
        }

        /**
         * Used by the debug gate to switch between running and paused.
         */
        public synchronized void setStatus(String status) {
            this.status = status;
        }

        public synchronized String getStatus() {
            return status;
        }

        public synchronized String getCurrentPath() {
            return currentPath;
        }

        public synchronized boolean isActive() {
            return "running".equals(status) || "paused".equals(status);
        }

        public synchronized Map<String, Object> snapshotVariables() {
            return new LinkedHashMap<>(variables);
        }

        /**
         * Stops the run and waits up to five seconds for its thread to end.
         */
        public void stop() {
            control.stop();
            Thread running;
            synchronized (this) {
                running = thread;
            }
            // Skips the join when there is no thread yet, and when the run thread stops itself,
            // since it cannot wait for its own end.
            if (running != null && running != Thread.currentThread()) {
                try {
                    running.join(5000);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        public synchronized JSONObject toJson() {
            return new JSONObject()
                .put("taskId", getTaskId())
                .put("applicationId", applicationId != null ? applicationId : JSONObject.NULL)
                .put("status", status)
                .put("currentPath", currentPath != null ? currentPath : JSONObject.NULL)
                .put("variables", new JSONObject(variables))
                .put("errorMessage", errorMessage != null ? errorMessage : JSONObject.NULL);
        }

        public synchronized JSONArray events(long after) {
            JSONArray result = new JSONArray();
            for (JSONObject event : events) {
                // Returns only events after the given sequence; after 0 returns all, and after 2
                // with three events returns only the third.
                if (event.getLong("sequence") > after) {
                    result.put(event);
                }
            }
            return result;
        }
    }
}
