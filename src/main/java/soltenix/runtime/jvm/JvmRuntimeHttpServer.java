/*
 * Serves an embedded Javalin HTTP API in front of a runtime node, turning each request into a call
 * on its RuntimeHost and each JSON reply into a status code. Execution and debug starts stream the
 * request body into a temporary zip and read their options from query parameters; the zip's
 * deletion is passed along as the request's cleanup. Optional device-host routes, answered only
 * for loopback clients, exist only when configureDeviceHost runs before start. stop runs at most
 * once and closes the node only when this server owns it.
 */
package soltenix.runtime.jvm;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.runtime.debug.RuntimeDebugStartRequest;
import soltenix.runtime.execution.RuntimeExecuteRequest;
import soltenix.runtime.host.RuntimeEnvironment;
import soltenix.runtime.host.RuntimeHost;
import soltenix.runtime.json.RuntimeJsonCodec;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle: construct, optionally configureDeviceHost, then start, then stop or close; routes are
 * fixed at start, so configuration after that is rejected.
 */
public class JvmRuntimeHttpServer implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(JvmRuntimeHttpServer.class.getName());

    private static final String HEALTH_PATH = "/health";

    private static final String EXECUTE_APPLICATION_PATH = "/executeApplication";

    private static final String TASKS_PATH = "/tasks";

    private static final String DEBUG_SESSIONS_PATH = "/debug/sessions";

    private static final String RUNTIME_V1 = "/runtime/v1";

    /**
     * Byte count of the chunk used when copying an upload body to disk; it sets memory per copy,
     * not a size limit.
     */
    private static final int COPY_BUFFER_SIZE = 8192;

    private final int port;
    private final RuntimeEnvironment runtimeEnvironment;
    private final RuntimeHost runtimeHost;
    private final JvmRuntimeNode runtimeNode;
    /**
     * True when stop must also close runtimeNode; the public constructors set it, and borrowed
     * clears it so the caller keeps that duty.
     */
    private final boolean ownsNode;
    private final String bindHost;
    /**
     * Guards stop so that repeated stop or close calls, or a shutdown hook racing a direct call,
     * shut down only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Both device-host suppliers stay null unless configureDeviceHost set them, and registerRoutes
     * checks the metadata one to decide whether the device-host routes exist at all.
     */
    private Supplier<JSONObject> deviceHostMetadata;
    private Supplier<JSONObject> deviceHostShow;
    private Javalin app;

    public JvmRuntimeHttpServer(int port, RuntimeEnvironment runtimeEnvironment) {
        this(port, runtimeEnvironment, () -> {
        });
    }

    public JvmRuntimeHttpServer(int port, RuntimeEnvironment runtimeEnvironment, Runnable resourceCleanup) {
        this(port, new JvmRuntimeNode(runtimeEnvironment, resourceCleanup));
    }

    public JvmRuntimeHttpServer(int port, JvmRuntimeNode runtimeNode) {
        this(port, null, runtimeNode, true);
    }

    /**
     * Every public entry point funnels here; environment and host are taken from the node once, so
     * a node must already be fully built when passed in.
     */
    private JvmRuntimeHttpServer(int port, String bindHost, JvmRuntimeNode runtimeNode, boolean ownsNode) {
        if (runtimeNode == null) {
            throw new IllegalArgumentException("Runtime node is required");
        }
        this.port = port;
        this.runtimeNode = runtimeNode;
        this.runtimeEnvironment = runtimeNode.environment();
        this.runtimeHost = runtimeNode.runtimeHost();
        this.bindHost = bindHost;
        this.ownsNode = ownsNode;
    }

    /**
     * Builds a server over a node the caller keeps owning; stopping this server leaves the node
     * open, and a null bindHost means the default binding.
     */
    public static JvmRuntimeHttpServer borrowed(int port, String bindHost, JvmRuntimeNode node) {
        return new JvmRuntimeHttpServer(port, bindHost, node, false);
    }

    public void configureDeviceHost(Supplier<JSONObject> metadata, Supplier<JSONObject> show) {
        // app is set only by start, so a non-null value means the route table is already built and
        // new suppliers would never be seen.
        if (app != null) {
            throw new IllegalStateException("Device host routes must be configured before HTTP startup");
        }
        this.deviceHostMetadata = metadata;
        this.deviceHostShow = show;
    }

    public int getPort() {
        // Before start this is the configured port; afterwards Javalin reports the port it
        // actually bound, which can differ, for instance when 0 was requested.
        return app != null ? app.port() : port;
    }

    public void start() {
        LOGGER.info("Starting SolteNix JVM Runtime API Server on port " + port + "...");

        // CORS reflects whatever Origin the client sends, so browser callers from any origin get
        // matching headers.
        app = Javalin.create(config -> config.plugins.enableCors(cors -> cors.add(it -> it.reflectClientOrigin = true)));

        // Routes must be registered before app.start so the server never answers with an
        // incomplete route table.
        registerRoutes();

        if (bindHost == null) {
            app.start(port);
        } else {
            app.start(bindHost, port);
        }

        LOGGER.info("SolteNix JVM Runtime API Server started");
        LOGGER.info("Runtime health: http://localhost:" + port + "/runtime/v1/health");
        LOGGER.info("Runtime executions: http://localhost:" + port + "/runtime/v1/executions");
    }

    public void stop() {
        // Only the first caller wins the compare-and-set; later calls return at once, even if the
        // first stop has not finished.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            if (app != null) {
                LOGGER.info("Stopping SolteNix JVM Runtime API Server...");
                app.stop();
                LOGGER.info("SolteNix JVM Runtime API Server stopped");
            }
        } finally {
            if (ownsNode) {
                try {
                    runtimeNode.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Runtime resource cleanup failed", e);
                }
            }
        }
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Only registers a JVM shutdown hook that calls stop, and only for an owned node; it does not
     * wait for the server to end.
     */
    public void join() {
        if (ownsNode) {
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        }
    }

    protected RuntimeEnvironment getRuntimeEnvironment() {
        return runtimeEnvironment;
    }

    private void registerRoutes() {
        // Device-host routes are added only when a metadata supplier was configured; each handler
        // first checks that the client is local and has already written a 403 when it is not.
        if (deviceHostMetadata != null) {
            app.get("/device-host/v1/health", ctx -> {
                if (allowLocalManagement(ctx)) {
                    writeJson(ctx, 200, deviceHostMetadata.get());
                }
            });
            app.post("/device-host/v1/ui/show", ctx -> {
                if (!allowLocalManagement(ctx)) {
                    return;
                }
                JSONObject request = new JSONObject(ctx.body());
                JSONObject metadata = deviceHostMetadata.get();
                // The caller must echo the current instanceId; a missing or different value yields
                // 409, so a stale client cannot trigger show on a replaced instance.
                if (!metadata.optString("instanceId").equals(request.optString("instanceId"))) {
                    writeJson(ctx, 409, new JSONObject()
                            .put("success", false).put("errorMessage", "Device host instance changed"));
                } else {
                    writeJson(ctx, 200, deviceHostShow.get());
                }
            });
        }
        // Health is served both at the legacy root path and under the versioned prefix; both
        // return the same payload.
        app.get(HEALTH_PATH, ctx -> writeJson(ctx, 200, health()));
        app.get(RUNTIME_V1 + HEALTH_PATH, ctx -> writeJson(ctx, 200, health()));

        app.post(EXECUTE_APPLICATION_PATH, this::handleExecuteApplication);

        app.get(TASKS_PATH, this::handleTasks);
        app.get(TASKS_PATH + "/current", this::handleCurrentTask);
        app.get(TASKS_PATH + "/{taskId}", this::handleTaskStatus);
        app.get(TASKS_PATH + "/{taskId}/logs", this::handleTaskEvents);
        app.post(TASKS_PATH + "/{taskId}/stop", this::handleTaskStop);

        app.post(DEBUG_SESSIONS_PATH, this::handleStartDebugSession);
        app.get(DEBUG_SESSIONS_PATH + "/{sessionId}", this::handleDebugStatus);
        app.post(DEBUG_SESSIONS_PATH + "/{sessionId}/commands", this::handleDebugCommand);
        app.get(DEBUG_SESSIONS_PATH + "/{sessionId}/snapshot", this::handleDebugSnapshot);
        app.get(DEBUG_SESSIONS_PATH + "/{sessionId}/events", this::handleDebugEvents);

        // The versioned routes reuse the legacy handlers, so behaviour and status mapping are the
        // same on both path families.
        app.post(RUNTIME_V1 + "/executions", this::handleRuntimeV1Execution);
        app.get(RUNTIME_V1 + "/executions/{taskId}", this::handleTaskStatus);
        app.get(RUNTIME_V1 + "/executions/{taskId}/events", this::handleTaskEvents);
        app.post(RUNTIME_V1 + "/executions/{taskId}/stop", this::handleTaskStop);
        app.post(RUNTIME_V1 + "/debug/sessions", this::handleStartDebugSession);
        app.get(RUNTIME_V1 + "/debug/sessions/{sessionId}", this::handleDebugStatus);
        app.post(RUNTIME_V1 + "/debug/sessions/{sessionId}/commands", this::handleDebugCommand);
        app.get(RUNTIME_V1 + "/debug/sessions/{sessionId}/snapshot", this::handleDebugSnapshot);
        app.get(RUNTIME_V1 + "/debug/sessions/{sessionId}/events", this::handleDebugEvents);

        app.get("/download", this::handleDownload);
        // Upload is answered with 501 and available=false, so clients can tell it apart from a
        // failed request.
        app.post("/upload", ctx -> writeJson(ctx, 501, notImplemented("Artifact upload is not implemented yet")));
    }

    private boolean allowLocalManagement(Context ctx) {
        // The check uses the socket's remote address, not any forwarded header, so a proxy on the
        // same machine would appear local.
        if (isLoopbackSocketAddress(ctx.req().getRemoteAddr())) {
            return true;
        }
        writeJson(ctx, 403, new JSONObject()
                .put("success", false).put("errorMessage", "Device host management is local-only"));
        return false;
    }

    static boolean isLoopbackSocketAddress(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(address).isLoopbackAddress();
        } catch (UnknownHostException invalid) {
            Log.warn("JvmRuntimeHttpServer", "Failure: %s", FailureDiagnostics.describe(invalid));
            return false;
        }
    }

    private JSONObject health() {
        // Starts from the host's health object and adds the protocol block, so the host's fields
        // and the route list share one response.
        JSONObject json = runtimeHost.health();
        json.put("protocol", protocolJson());
        return json;
    }

    /**
     * The advertised route list is written out by hand, separate from registerRoutes, so it
     * changes only when edited here.
     */
    private JSONObject protocolJson() {
        JSONObject protocol = new JSONObject();
        protocol.put("name", "soltenix-runtime");
        protocol.put("version", "v1");
        JSONArray routes = new JSONArray();
        routes.put(HEALTH_PATH);
        routes.put(EXECUTE_APPLICATION_PATH);
        routes.put(TASKS_PATH);
        routes.put(TASKS_PATH + "/{taskId}");
        routes.put(TASKS_PATH + "/{taskId}/logs");
        routes.put(TASKS_PATH + "/{taskId}/stop");
        routes.put(DEBUG_SESSIONS_PATH);
        routes.put(DEBUG_SESSIONS_PATH + "/{sessionId}/commands");
        routes.put(DEBUG_SESSIONS_PATH + "/{sessionId}/snapshot");
        routes.put(DEBUG_SESSIONS_PATH + "/{sessionId}/events");
        routes.put(RUNTIME_V1 + HEALTH_PATH);
        routes.put(RUNTIME_V1 + "/executions");
        protocol.put("routes", routes);
        return protocol;
    }

    private void handleExecuteApplication(Context ctx) {
        RuntimeExecuteRequest request = null;
        try {
            request = readExecuteRequest(ctx);
            JSONObject response = runtimeHost.executeApplication(request);
            // Success maps to 202 because the execution is only accepted here and runs on; a
            // failed reply goes through statusForFailure.
            writeJson(ctx, response.optBoolean("success", false) ? 202 : statusForFailure(response), response);
        } catch (Exception e) {
            Log.warn("JvmRuntimeHttpServer", "Failure: %s", FailureDiagnostics.describe(e));
            // Cleanup runs here only on an exception and only once a request was built; if reading
            // fails, receiveZip has already removed its own file, or no file was made yet.
            if (request != null && request.getCleanup() != null) {
                request.getCleanup().run();
            }
            // Every thrown error, including malformed query JSON or an empty body, becomes a 400
            // carrying the exception's message.
            writeJson(ctx, 400, error("Invalid execution request: " + e.getMessage()));
        }
    }

    private void handleRuntimeV1Execution(Context ctx) {
        handleExecuteApplication(ctx);
    }

    private void handleTasks(Context ctx) {
        writeJson(ctx, 200, runtimeHost.listExecutions());
    }

    private void handleCurrentTask(Context ctx) {
        writeJson(ctx, 200, runtimeHost.currentExecution());
    }

    private void handleTaskStatus(Context ctx) {
        String taskId = ctx.pathParam("taskId");
        JSONObject response = runtimeHost.execution(taskId);
        writeJson(ctx, response.optBoolean("success", false) ? 200 : statusForFailure(response), response);
    }

    private void handleTaskEvents(Context ctx) {
        String taskId = ctx.pathParam("taskId");
        // A missing or non-numeric after value falls back to 0, so for example after=abc returns
        // events from the start rather than an error.
        long after = parseLong(ctx.queryParam("after"), 0L);
        JSONObject response = runtimeHost.executionEvents(taskId, after);
        // Unlike the status and stop routes, any failure here is reported as 404 no matter which
        // flags the host set.
        writeJson(ctx, response.optBoolean("success", false) ? 200 : 404, response);
    }

    private void handleTaskStop(Context ctx) {
        String taskId = ctx.pathParam("taskId");
        JSONObject response = runtimeHost.stopExecution(taskId);
        writeJson(ctx, response.optBoolean("success", false) ? 200 : statusForFailure(response), response);
    }

    private void handleStartDebugSession(Context ctx) {
        RuntimeDebugStartRequest request = null;
        try {
            request = readDebugStartRequest(ctx);
            JSONObject response = runtimeHost.startDebugSession(request);
            writeJson(ctx, response.optBoolean("success", false) ? 202 : statusForFailure(response), response);
        } catch (Exception e) {
            Log.warn("JvmRuntimeHttpServer", "Failure: %s", FailureDiagnostics.describe(e));
            if (request != null && request.getCleanup() != null) {
                request.getCleanup().run();
            }
            writeJson(ctx, 400, error("Invalid debug request: " + e.getMessage()));
        }
    }

    private void handleDebugStatus(Context ctx) {
        JSONObject response = runtimeHost.debugSession(ctx.pathParam("sessionId"));
        writeJson(ctx, response.optBoolean("success", false) ? 200 : statusForFailure(response), response);
    }

    private void handleDebugCommand(Context ctx) {
        // An empty body becomes an empty command object, but a non-empty body that is not JSON
        // throws and is not caught in this handler.
        JSONObject command = readOptionalJsonBody(ctx);
        JSONObject response = runtimeHost.sendDebugCommand(ctx.pathParam("sessionId"), command);
        writeJson(ctx, response.optBoolean("success", false) ? 200 : 404, response);
    }

    private void handleDebugSnapshot(Context ctx) {
        JSONObject response = runtimeHost.debugSnapshot(ctx.pathParam("sessionId"));
        writeJson(ctx, response.optBoolean("success", false) ? 200 : 404, response);
    }

    private void handleDebugEvents(Context ctx) {
        long after = parseLong(ctx.queryParam("after"), 0L);
        JSONObject response = runtimeHost.debugEvents(ctx.pathParam("sessionId"), after);
        writeJson(ctx, response.optBoolean("success", false) ? 200 : 404, response);
    }

    private void handleDownload(Context ctx) {
        String path = ctx.queryParam("path");
        // Only a case-insensitive true enables base64 mode; any other text, such as yes, means a
        // plain file stream.
        boolean base64 = parseBoolean(ctx.queryParam("base64"), false);
        if (path == null || path.trim().isEmpty()) {
            writeJson(ctx, 400, error("path is required"));
            return;
        }
        File file = new File(path);
        // isFile is checked first, so insideTempDirectory only sees existing regular files; a
        // missing file and one outside the temp directory both get the same 404.
        if (!file.isFile() || !insideTempDirectory(file)) {
            writeJson(ctx, 404, error("File not found: " + path));
            return;
        }
        try {
            String mimeType = mimeType(file.getName());
            if (base64) {
                // Base64 mode reads the whole file into memory and wraps it in JSON with its name,
                // size and type; the streaming branch below avoids holding it all.
                byte[] bytes = Files.readAllBytes(file.toPath());
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("filePath", file.getAbsolutePath());
                json.put("fileName", file.getName());
                json.put("size", bytes.length);
                json.put("mimeType", mimeType);
                json.put("base64", Base64.getEncoder().encodeToString(bytes));
                writeJson(ctx, 200, json);
                return;
            }
            // The length header comes from file.length() while the stream is opened separately, so
            // a file changing between the two calls can disagree with the header.
            ctx.status(200)
                    .contentType(mimeType)
                    .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"")
                    .header("Content-Length", String.valueOf(file.length()))
                    .result(Files.newInputStream(file.toPath()));
        } catch (Exception e) {
            Log.warn("JvmRuntimeHttpServer", "Failure: %s", FailureDiagnostics.describe(e));
            writeJson(ctx, 500, error("Download failed: " + e.getMessage()));
        }
    }

    private boolean insideTempDirectory(File file) {
        try {
            // Both sides are resolved with toRealPath, following symbolic links and removing ..
            // steps, so for example tmp/a/../../x is compared by its real location; any resolution
            // failure counts as outside.
            return file.toPath().toRealPath().startsWith(Path.of(System.getProperty("java.io.tmpdir")).toRealPath());
        } catch (IOException e) {
            Log.debug("JvmRuntimeHttpServer", "Failure: %s", FailureDiagnostics.describe(e));
            return false;
        }
    }

    /**
     * Query options are parsed before the body is copied, so malformed variables JSON fails before
     * any temporary file exists.
     */
    private RuntimeExecuteRequest readExecuteRequest(Context ctx) throws Exception {
        // Plugin dispatch metadata is refused on this channel rather than silently dropped.
        if (ctx.queryParam("pluginAdmission") != null || ctx.queryParam("pluginPackages") != null) {
            throw new IllegalArgumentException("Plugin dispatch metadata requires the trusted hosted execution channel");
        }
        JSONObject variables = jsonParam(ctx, "variables");
        File zipFile = receiveZip(ctx);
        return new RuntimeExecuteRequest(
                zipFile,
                ctx.queryParam("applicationId"),
                ctx.queryParam("mainTemplateFile"),
                RuntimeJsonCodec.jsonObjectToMap(variables),
                ctx.queryParam("tracePolicy"),
                () -> deleteQuietly(zipFile)
        );
    }

    /**
     * Same flow as readExecuteRequest, with the debug-only query options parsed first, and without
     * the plugin-metadata check.
     */
    private RuntimeDebugStartRequest readDebugStartRequest(Context ctx) throws Exception {
        JSONObject variables = jsonParam(ctx, "variables");
        JSONObject parameterOverrides = jsonParam(ctx, "parameterOverrides");
        JSONArray breakpoints = arrayParam(ctx, "breakpoints");
        File zipFile = receiveZip(ctx);
        return new RuntimeDebugStartRequest(
                zipFile,
                ctx.queryParam("applicationId"),
                ctx.queryParam("mainTemplateFile"),
                RuntimeJsonCodec.jsonObjectToMap(variables),
                ctx.queryParam("operationPath"),
                RuntimeJsonCodec.jsonObjectToMap(parameterOverrides),
                breakpoints,
                ctx.queryParam("tracePolicy"),
                () -> deleteQuietly(zipFile)
        );
    }

    private File receiveZip(Context ctx) throws Exception {
        // The temp file is created in the default temp directory, which is also the only directory
        // handleDownload will serve from.
        File zipFile = File.createTempFile("soltenix-jvm-runtime-", ".zip");

        try (InputStream input = ctx.bodyInputStream();
             FileOutputStream output = new FileOutputStream(zipFile)) {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            deleteQuietly(zipFile);
            throw e;
        }

        // A zero-length body is rejected after copying, and the empty file is deleted before the
        // exception so nothing is left behind.
        if (!zipFile.isFile() || zipFile.length() <= 0) {
            deleteQuietly(zipFile);
            throw new IllegalArgumentException("Application zip body is empty");
        }
        return zipFile;
    }

    private JSONObject readOptionalJsonBody(Context ctx) {
        String body = ctx.body();
        if (body == null || body.trim().isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(body);
    }

    /**
     * Missing or blank parameters become an empty object, so callers always receive a map; invalid
     * JSON still throws to the handler's 400 path.
     */
    private JSONObject jsonParam(Context ctx, String name) {
        String raw = ctx.queryParam(name);
        if (raw == null || raw.trim().isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(raw);
    }

    private JSONArray arrayParam(Context ctx, String name) {
        String raw = ctx.queryParam(name);
        if (raw == null || raw.trim().isEmpty()) {
            return new JSONArray();
        }
        return new JSONArray(raw);
    }

    private long parseLong(String value, long fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * The flags are checked in order: notFound wins, then busy or conflict, and anything else is a
     * 500; for example {success:false, notFound:true, busy:true} gives 404.
     */
    private int statusForFailure(JSONObject response) {
        if (response.optBoolean("notFound", false)) {
            return 404;
        }
        if (response.optBoolean("busy", false) || response.optBoolean("conflict", false)) {
            return 409;
        }
        return 500;
    }

    private JSONObject notImplemented(String message) {
        JSONObject json = error(message);
        json.put("available", false);
        return json;
    }

    /**
     * A null message becomes Unknown error, since exceptions such as a bare NullPointerException
     * can have no message.
     */
    private JSONObject error(String message) {
        JSONObject json = new JSONObject();
        json.put("success", false);
        json.put("errorMessage", message != null ? message : "Unknown error");
        return json;
    }

    private String mimeType(String fileName) {
        // Locale.ROOT keeps lower-casing independent of the machine locale; for example
        // Report.JPEG becomes report.jpeg and maps to image/jpeg.
        String lower = fileName != null ? fileName.toLowerCase(Locale.ROOT) : "";
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".xml")) {
            return "application/xml";
        }
        if (lower.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    /**
     * Only sets status, content type and body; it does not stop the handler, so callers return
     * right after an error write.
     */
    private void writeJson(Context ctx, int status, JSONObject json) {
        ctx.status(status);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(json.toString());
    }

    /**
     * Deletion errors are logged at debug level and swallowed, so cleanup on an error path cannot
     * hide the original exception.
     */
    private void deleteQuietly(File file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (Exception e) {
            Log.debug("JvmRuntimeHttpServer", "Failure: %s", FailureDiagnostics.describe(e));
        }
    }
}
