/*
 * Receives the runtime's own log messages.
 */
package soltenix.runtime.host;

public interface RuntimeLogSink {
    void info(String message);

    void warn(String message);

    void error(String message, Throwable error);
}
