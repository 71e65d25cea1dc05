/*
 * The limits of one plugin worker run: the wall-clock time it may take, in milliseconds.
 */
package soltenix.runtime.plugin;

import java.util.Map;

public record PluginWorkerLimits(long wallMillis) {
    public Map<String, Object> asMap() {
        return Map.of("wallMillis", wallMillis);
    }
}
