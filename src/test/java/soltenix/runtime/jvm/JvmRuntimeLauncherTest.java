/*
 * Tests the JVM runtime launcher's argument parsing, its start of an HTTP server whose health
 * report shows the chosen locale, and its start from a JSON config file. Each server test picks a
 * free port, launches inside try-with-resources so the server is closed afterwards, and reads the
 * runtime state back through the health endpoint.
 */
package soltenix.runtime.jvm;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class JvmRuntimeLauncherTest {
    @TempDir
    Path dir;

    /**
     * The locale system property is cleared after every test so a value left by one launch does
     * not carry into the next test.
     */
    @AfterEach
    void clearLocale() {
        System.clearProperty("soltenix.locale");
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed before
     * returning, so the port is free only until something else takes it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Asserts a 200 status before parsing, so a failing endpoint reports its status code rather
     * than a JSON parse error.
     */
    static JSONObject health(int port) throws Exception {
        HttpResponse<String> response = JvmRuntimeHttpServerTest.raw("GET", "http://localhost:" + port + "/health", null);
        assertEquals(200, response.statusCode());
        return new JSONObject(response.body());
    }

    @Test
    void parsesPortAndLanguageArguments() {
        assertEquals(8080, JvmRuntimeLauncher.parsePort(new String[0], 8080));
        assertEquals(9000, JvmRuntimeLauncher.parsePort(new String[] {"--port=9000"}, 8080));
        assertEquals(9000, JvmRuntimeLauncher.parsePort(new String[] {"-p", "9000"}, 8080));
        assertEquals(9000, JvmRuntimeLauncher.parsePort(new String[] {"9000"}, 8080));
        // Later port arguments override earlier ones, so 9000 gives way to 7000, and the "--lang
        // fr" pair is stepped over by the port parser instead of being rejected as unknown.
        assertEquals(7000, JvmRuntimeLauncher.parsePort(new String[] {"--port=9000", "--lang", "fr", "-p", "7000"}, 8080));
        // The underscore form "pt_BR" comes back as "pt-BR", and the port flags before it are
        // ignored by the language parser.
        assertEquals("pt-BR", JvmRuntimeLauncher.parseLanguage(new String[] {"-p", "7000", "--lang=pt_BR"}));
        // With no language flag the result is null, while the same lone number is accepted as a
        // port above.
        assertNull(JvmRuntimeLauncher.parseLanguage(new String[] {"9000"}));

        // Accepted ports run from 1 to 65535; 0 fails the range check with the value in the
        // message.
        assertEquals("Port must be between 1 and 65535: 0", assertThrows(IllegalArgumentException.class,
            () -> JvmRuntimeLauncher.parsePort(new String[] {"--port", "0"}, 8080)).getMessage());
        assertEquals("Unknown runtime argument: --verbose", assertThrows(IllegalArgumentException.class,
            () -> JvmRuntimeLauncher.parsePort(new String[] {"--verbose"}, 8080)).getMessage());
        assertEquals("Missing port value", assertThrows(IllegalArgumentException.class,
            () -> JvmRuntimeLauncher.parsePort(new String[] {"-p"}, 8080)).getMessage());
        // A non-numeric value escapes as NumberFormatException, a subclass of
        // IllegalArgumentException without the launcher's own message.
        assertThrows(NumberFormatException.class, () -> JvmRuntimeLauncher.parsePort(new String[] {"--port=abc"}, 8080));
    }

    @Test
    void servesHealthOnTheChosenPortWithTheChosenLanguage() throws Exception {
        int port = freePort();
        try (JvmRuntimeHttpServer server = JvmRuntimeLauncher.launch(new String[] {"--port", String.valueOf(port), "--lang", "fr"},
                new JvmPlatformRuntimeProvider(), new TraceEvidenceAdapter(), null)) {
            JSONObject runtime = health(port).getJSONObject("runtime");
            assertEquals("fr", runtime.getString("locale"));
            // The operation types come from the platform provider passed in, and "delay" must be
            // among them.
            assertTrue(runtime.getJSONArray("operationTypes").toList().contains("delay"));
        }
    }

    @Test
    void startsFromAnHttpConfigFileAndRejectsAMissingOne() throws Exception {
        int port = freePort();
        // A minimal config gives only the mode and the HTTP port; the health status must then read
        // "UP".
        Path config = Files.writeString(dir.resolve("runtime.json"), "{\"mode\":\"http\",\"httpPort\":" + port + "}");
        try (AutoCloseable server = JvmRuntimeLauncher.launchConfigured(new String[] {"--config", config.toString()},
                new JvmPlatformRuntimeProvider(), new TraceEvidenceAdapter(), null)) {
            assertEquals("UP", health(port).getString("status"));
        }
        // A config path that does not exist fails at launch, and the message begins with that
        // path.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> JvmRuntimeLauncher.launchConfigured(
            new String[] {"--config=" + dir.resolve("absent.json")}, new JvmPlatformRuntimeProvider(), new TraceEvidenceAdapter(), null));
        assertTrue(missing.getMessage().startsWith("Cannot read runtime config " + dir.resolve("absent.json")));
    }
}
