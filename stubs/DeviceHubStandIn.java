/*
 * Stand-in for the device hub, the server that commands runtimes over WebSocket. It is not the
 * real hub: it listens on ws://127.0.0.1:<port>/hub, prints each runtime's registration and each
 * answer, and sends each line typed on standard input as a request to the runtimes connected.
 * A line is a method name and optional JSON params, for example
 *   health
 *   executeApplication {"zipFile":"/tmp/app.zip","variables":{"name":"Ada"}}
 *   execution {"taskId":"..."}
 * A "zipFile" param is read and sent as the request's "zipBase64".
 * Run from the project root after the build:
 *   java -cp "target/lib/*" stubs/DeviceHubStandIn.java 9100
 */
import io.javalin.Javalin;
import io.javalin.websocket.WsContext;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceHubStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Set<WsContext> runtimes = ConcurrentHashMap.newKeySet();
        Javalin.create().ws("/hub", ws -> {
            ws.onConnect(ctx -> {
                ctx.session.setIdleTimeout(Duration.ofDays(1));
                ctx.session.setMaxTextMessageSize(Long.MAX_VALUE);
                runtimes.add(ctx);
            });
            ws.onMessage(ctx -> System.out.println(ctx.message()));
            ws.onClose(ctx -> runtimes.remove(ctx));
        }).start("127.0.0.1", port);
        System.out.println("Device hub stand-in listening on ws://127.0.0.1:" + port + "/hub");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        long id = 0;
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            JSONObject params;
            try {
                params = new JSONObject(space < 0 ? "{}" : line.substring(space + 1));
                if (params.has("zipFile")) {
                    byte[] zip = Files.readAllBytes(Path.of((String) params.remove("zipFile")));
                    params.put("zipBase64", Base64.getEncoder().encodeToString(zip));
                }
            } catch (Exception e) {
                System.out.println("Line not sent: " + e);
                continue;
            }
            String request = new JSONObject().put("type", "request").put("id", ++id)
                .put("method", space < 0 ? line : line.substring(0, space)).put("params", params).toString();
            runtimes.forEach(runtime -> runtime.send(request));
        }
    }
}
