package soltenix.runtime.agent;

import io.javalin.Javalin;
import io.javalin.websocket.WsContext;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;
import soltenix.runtime.jvm.JvmRuntimeHttpServerTest;
import soltenix.runtime.jvm.JvmRuntimeLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class DeviceHubRuntimeAgentTest {
    @TempDir
    Path dir;

    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final AtomicReference<WsContext> agent = new AtomicReference<>();

    private RuntimeNetworkConfig load(String json) throws Exception {
        return RuntimeNetworkConfig.load(Files.writeString(dir.resolve("runtime.json"), json), 8080);
    }

    @Test
    void loadsEachNetworkMode() throws Exception {
        RuntimeNetworkConfig http = load("{\"mode\":\"HTTP\",\"httpPort\":9001}");
        assertEquals(RuntimeNetworkConfig.Mode.HTTP, http.mode);
        assertEquals(9001, http.httpPort);
        assertEquals(8080, load("{\"mode\":\"http\"}").httpPort);
        RuntimeNetworkConfig websocket = load("{\"mode\":\"websocket\",\"hubUrl\":\" ws://127.0.0.1:9100/hub \"}");
        assertEquals(RuntimeNetworkConfig.Mode.WEBSOCKET, websocket.mode);
        assertEquals("ws://127.0.0.1:9100/hub", websocket.hubUrl);
        assertEquals(RuntimeNetworkConfig.Mode.DISABLED, load("{\"mode\":\"off\"}").mode);

        assertThrows(IllegalArgumentException.class, () -> load("{\"mode\":\"websocket\"}"));
        assertThrows(IllegalArgumentException.class, () -> load("not json"));
        Path absent = dir.resolve("absent.json");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> RuntimeNetworkConfig.load(absent, 8080))
            .getMessage().startsWith("Cannot read runtime config " + absent));
    }

    private JSONObject call(int id, String method, JSONObject params) throws Exception {
        agent.get().send(new JSONObject().put("type", "request").put("id", id).put("method", method).put("params", params).toString());
        JSONObject response = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(response, method);
        assertEquals(id, response.getInt("id"));
        return response.getJSONObject("result");
    }

    @Test
    void answersHubRequestsWithTheRuntimeHost() throws Exception {
        Javalin hub = Javalin.create().ws("/hub", ws -> ws.onMessage(ctx -> {
            agent.set(ctx);
            received.add(new JSONObject(ctx.message()));
        })).start(0);
        Path config = Files.writeString(dir.resolve("runtime.json"),
            "{\"mode\":\"websocket\",\"hubUrl\":\"ws://127.0.0.1:" + hub.port() + "/hub\"}");
        Thread runtime = new Thread(() -> {
            try (AutoCloseable handle = JvmRuntimeLauncher.launchConfigured(new String[] {"--config", config.toString()},
                    new JvmPlatformRuntimeProvider(), new TraceEvidenceAdapter(), null)) {
                assertNotNull(handle);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        runtime.start();
        try {
            JSONObject register = received.poll(10, TimeUnit.SECONDS);
            assertEquals("register", register.getString("type"));
            assertEquals("jvm", register.getJSONObject("runtime").getString("platformId"));
            assertEquals("UP", call(1, "health", new JSONObject()).getString("status"));

            String zip = Base64.getEncoder().encodeToString(JvmRuntimeHttpServerTest.zip("main.json",
                "[{\"type\":\"setVariable\",\"name\":\"x\",\"value\":\"done\"}]"));
            String taskId = call(2, "executeApplication", new JSONObject().put("zipBase64", zip)).getString("taskId");
            JSONObject execution = call(3, "execution", new JSONObject().put("taskId", taskId));
            for (int id = 4; !"completed".equals(execution.getString("status")) && id < 100; id++) {
                Thread.sleep(25);
                execution = call(id, "execution", new JSONObject().put("taskId", taskId));
            }
            assertEquals("done", execution.getJSONObject("variables").getString("x"));
            assertTrue(call(100, "execution", new JSONObject().put("taskId", "unknown")).getBoolean("notFound"));
            assertFalse(call(101, "reboot", new JSONObject()).getBoolean("success"));
        } finally {
            runtime.interrupt();
            runtime.join(5000);
            hub.stop();
        }
    }
}
