/*
 * The runtime's network config, read from a JSON file such as
 * {"mode": "websocket", "hubUrl": "ws://127.0.0.1:9100/hub"}. The mode "http" serves HTTP on
 * httpPort, "websocket" connects to the device hub at hubUrl, and any other mode serves nothing.
 */
package soltenix.runtime.agent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class RuntimeNetworkConfig {
    public enum Mode {
        HTTP,
        WEBSOCKET,
        DISABLED
    }

    public final Mode mode;
    public final int httpPort;
    public final String hubUrl;

    private RuntimeNetworkConfig(Mode mode, int httpPort, String hubUrl) {
        this.mode = mode;
        this.httpPort = httpPort;
        this.hubUrl = hubUrl;
    }

    public static RuntimeNetworkConfig load(Path file, int defaultHttpPort) {
        JSONObject json;
        try {
            json = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("Cannot read runtime config " + file + ": " + e.getMessage(), e);
        }
        String modeName = json.optString("mode").trim().toLowerCase(Locale.ROOT);
        Mode mode = "http".equals(modeName) ? Mode.HTTP : "websocket".equals(modeName) ? Mode.WEBSOCKET : Mode.DISABLED;
        String hubUrl = json.optString("hubUrl").trim();
        if (mode == Mode.WEBSOCKET && hubUrl.isEmpty()) {
            throw new IllegalArgumentException("Runtime config " + file + " needs a hubUrl for mode websocket");
        }
        return new RuntimeNetworkConfig(mode, json.optInt("httpPort", defaultHttpPort), hubUrl);
    }
}
