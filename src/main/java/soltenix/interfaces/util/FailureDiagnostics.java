/*
 * Describes a failure for a log line: its class name and message, then each cause the same way.
 * caused attaches a cause to a new failure and returns that failure, so it can be thrown in one
 * expression.
 */
package soltenix.interfaces.util;

public final class FailureDiagnostics {
    private FailureDiagnostics() {}

    public static String describe(Throwable failure) {
        StringBuilder text = new StringBuilder();
        // The depth limit keeps a cyclic cause chain from looping forever.
        for (int depth = 0; failure != null && depth < 8; depth++, failure = failure.getCause()) {
            if (depth > 0) {
                text.append("; caused by ");
            }
            text.append(failure.getClass().getName());
            if (failure.getMessage() != null) {
                text.append(": ").append(failure.getMessage());
            }
        }
        return text.toString();
    }

    public static <T extends Throwable> T caused(T failure, Throwable cause) {
        failure.initCause(cause);
        return failure;
    }
}
