package soltenix.runtime.jvm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

public class JvmRuntimeHttpServerTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static JvmRuntimeHttpServer server;
    private static String base;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        int port = JvmRuntimeLauncherTest.freePort();
        server = JvmRuntimeLauncher.launch(new String[] {"--port", String.valueOf(port)},
            new JvmPlatformRuntimeProvider(), new TraceEvidenceAdapter(), null);
        base = "http://localhost:" + port;
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    public static byte[] zip(String entryName, String operations) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(("{\"operations\":" + operations + "}").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String query(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static HttpResponse<String> raw(String method, String url, byte[] body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).method(method,
            body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject send(String method, String path, byte[] body, int status) throws Exception {
        HttpResponse<String> response = raw(method, base + path, body);
        assertEquals(status, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static JSONObject await(String path, String status, String currentPath) throws Exception {
        JSONObject state = null;
        for (int attempt = 0; attempt < 200; attempt++) {
            state = send("GET", path, null, 200);
            if (status.equals(state.getString("status"))
                    && (currentPath == null || currentPath.equals(state.optString("currentPath")))) {
                return state;
            }
            Thread.sleep(25);
        }
        return fail("Expected " + status + " " + currentPath + " but was " + state);
    }

    private static List<String> eventValues(JSONArray events, String key) {
        List<String> values = new ArrayList<>();
        for (int index = 0; index < events.length(); index++) {
            if (events.getJSONObject(index).has(key)) {
                values.add(String.valueOf(events.getJSONObject(index).get(key)));
            }
        }
        return values;
    }

    @Test
    void servesHealthOnBothPaths() throws Exception {
        for (String path : new String[] {"/health", "/runtime/v1/health"}) {
            JSONObject health = send("GET", path, null, 200);
            assertEquals("jvm", health.getJSONObject("runtime").getString("platformId"));
            assertTrue(health.getJSONObject("protocol").getJSONArray("routes").toList().contains("/runtime/v1/executions"));
        }
    }

    @Test
    void runsAnApplicationWithTracesAndReportsItsEvents() throws Exception {
        byte[] application = zip("main.json", "[{\"type\":\"log\",\"message\":\"Hello ${name}\"},"
            + "{\"type\":\"setVariable\",\"name\":\"greeting\",\"value\":\"Hi ${name}\"},"
            + "{\"type\":\"delay\",\"millis\":10},{\"type\":\"log\",\"message\":\"${greeting}!\"}]");
        String taskId = send("POST", "/executeApplication?applicationId=demo&tracePolicy=all&variables="
            + query("{\"name\":\"Ada\"}"), application, 202).getString("taskId");

        JSONObject done = await("/tasks/" + taskId, "completed", null);
        assertEquals("Hi Ada", done.getJSONObject("variables").getString("greeting"));
        assertEquals("demo", done.getString("applicationId"));
        JSONArray events = send("GET", "/tasks/" + taskId + "/logs?after=0", null, 200).getJSONArray("events");
        assertEquals(List.of("Hello Ada", "Hi Ada!"), eventValues(events, "message"));
        JSONObject evidence = events.getJSONObject(2).getJSONObject("evidence");
        assertEquals("setVariable", evidence.getString("operationType"));
        assertEquals("Hi Ada", evidence.getJSONObject("variables").getString("greeting"));
        JSONArray later = send("GET", "/runtime/v1/executions/" + taskId + "/events?after=5", null, 200).getJSONArray("events");
        assertEquals(events.length() - 5, later.length());
        assertEquals(6, later.getJSONObject(0).getInt("sequence"));
        assertTrue(send("GET", "/tasks", null, 200).getJSONArray("tasks").toString().contains(taskId));
    }

    @Test
    void refusesInvalidExecutionRequestsAndDeletesTheirUpload() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        int uploads = tmp.list((folder, name) -> name.startsWith("soltenix-jvm-runtime-")).length;
        send("POST", "/executeApplication", new byte[0], 400);
        assertTrue(send("POST", "/runtime/v1/executions", zip("other.json", "[]"), 400)
            .getString("errorMessage").contains("no template main.json"));
        assertTrue(send("POST", "/executeApplication", zip("main.json", "[{\"type\":\"shell\"}]"), 400)
            .getString("errorMessage").contains("Unsupported operation type at /operations/0: shell"));
        send("POST", "/executeApplication?pluginAdmission=x", zip("main.json", "[]"), 400);
        assertEquals(uploads, tmp.list((folder, name) -> name.startsWith("soltenix-jvm-runtime-")).length);
    }

    @Test
    void stopsARunningTaskAndRefusesBusyAndUnknownTasks() throws Exception {
        byte[] slow = zip("main.json", "[{\"type\":\"delay\",\"millis\":60000}]");
        String taskId = send("POST", "/runtime/v1/executions", slow, 202).getString("taskId");
        assertEquals(taskId, send("GET", "/tasks/current", null, 200).getJSONObject("task").getString("taskId"));
        assertTrue(send("POST", "/executeApplication", slow, 409).getBoolean("busy"));

        assertEquals("stopped", send("POST", "/runtime/v1/executions/" + taskId + "/stop", null, 200).getString("status"));
        assertTrue(send("POST", "/tasks/" + taskId + "/stop", null, 409).getBoolean("conflict"));
        send("GET", "/tasks/unknown", null, 404);
        send("GET", "/tasks/unknown/logs", null, 404);
        send("POST", "/tasks/unknown/stop", null, 404);
    }

    @Test
    void debugsAnApplicationThroughBreakpointsAndSteps() throws Exception {
        byte[] application = zip("main.json", "[{\"type\":\"log\",\"message\":\"start\"},"
            + "{\"type\":\"setVariable\",\"name\":\"x\",\"value\":1},{\"type\":\"log\",\"message\":\"x=${x}\"}]");
        String sessionId = send("POST", "/debug/sessions?breakpoints=" + query("[\"/operations/1\"]"),
            application, 202).getString("sessionId");
        String session = "/debug/sessions/" + sessionId;
        await(session + "/snapshot", "paused", "/operations/1");
        send("POST", session + "/commands", "{\"command\":\"step\"}".getBytes(StandardCharsets.UTF_8), 200);
        JSONObject paused = await(session + "/snapshot", "paused", "/operations/2");
        assertEquals(1, paused.getJSONObject("variables").getInt("x"));
        send("POST", "/runtime/v1" + session + "/commands", "{\"command\":\"continue\"}".getBytes(StandardCharsets.UTF_8), 200);
        await(session, "completed", null);
        JSONArray events = send("GET", session + "/events?after=0", null, 200).getJSONArray("events");
        assertEquals(List.of("log", "paused", "resumed", "paused", "resumed", "log", "status"),
            eventValues(events, "type"));
        send("POST", session + "/commands", "{\"command\":\"step\"}".getBytes(StandardCharsets.UTF_8), 404);

        String single = send("POST", "/runtime/v1/debug/sessions?operationPath=" + query("/operations/2")
            + "&parameterOverrides=" + query("{\"message\":\"only ${x}\"}") + "&variables=" + query("{\"x\":5}"),
            application, 202).getString("sessionId");
        await("/runtime/v1/debug/sessions/" + single, "completed", null);
        assertEquals(List.of("only 5"), eventValues(send("GET", "/runtime/v1/debug/sessions/" + single + "/events",
            null, 200).getJSONArray("events"), "message"));

        send("GET", "/debug/sessions/unknown", null, 404);
        send("GET", "/debug/sessions/unknown/snapshot", null, 404);
        send("GET", "/debug/sessions/unknown/events", null, 404);
    }

    @Test
    void downloadsAFileRawOrAsBase64() throws Exception {
        Path file = Files.writeString(dir.resolve("result.txt"), "result");
        HttpResponse<String> raw = raw("GET", base + "/download?path=" + query(file.toString()), null);
        assertEquals("result", raw.body());
        assertEquals("text/plain", raw.headers().firstValue("Content-Type").orElse(""));
        JSONObject encoded = send("GET", "/download?base64=true&path=" + query(file.toString()), null, 200);
        assertEquals("result", new String(Base64.getDecoder().decode(encoded.getString("base64")), StandardCharsets.UTF_8));
        send("GET", "/download", null, 400);
        send("GET", "/download?path=" + query(dir.resolve("absent.txt").toString()), null, 404);
        send("GET", "/download?path=" + query(Path.of(System.getProperty("java.home"), "release").toString()), null, 404);
    }

    @Test
    void servesDeviceHostRoutesToLoopbackCallersOnly() throws Exception {
        assertTrue(JvmRuntimeHttpServer.isLoopbackSocketAddress("127.0.0.1"));
        assertTrue(JvmRuntimeHttpServer.isLoopbackSocketAddress("::1"));
        assertFalse(JvmRuntimeHttpServer.isLoopbackSocketAddress("192.0.2.7"));
        assertFalse(JvmRuntimeHttpServer.isLoopbackSocketAddress(""));

        int port = JvmRuntimeLauncherTest.freePort();
        try (JvmRuntimeHttpServer host = JvmRuntimeHttpServer.borrowed(port, "127.0.0.1",
                new JvmRuntimeNode(server.getRuntimeEnvironment(), null))) {
            host.configureDeviceHost(() -> new JSONObject().put("instanceId", "a"), () -> new JSONObject().put("shown", true));
            host.start();
            assertThrows(IllegalStateException.class, () -> host.configureDeviceHost(JSONObject::new, JSONObject::new));
            String hostBase = "http://127.0.0.1:" + port + "/device-host/v1";
            assertEquals("a", new JSONObject(raw("GET", hostBase + "/health", null).body()).getString("instanceId"));
            for (String instance : new String[] {"a", "b"}) {
                HttpResponse<String> show = raw("POST", hostBase + "/ui/show",
                    ("{\"instanceId\":\"" + instance + "\"}").getBytes(StandardCharsets.UTF_8));
                assertEquals(instance.equals("a") ? 200 : 409, show.statusCode());
            }
        }
    }
}
