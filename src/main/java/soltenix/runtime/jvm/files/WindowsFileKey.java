/*
 * Runs the Windows fsutil "file queryfileid" command on a path and returns the first hexadecimal
 * file identifier found in its output. The executable is located under the SystemRoot environment
 * variable, and its error output is merged into standard output. The command gets five seconds to
 * finish, and any process still running is killed when the method leaves.
 */
package soltenix.runtime.jvm.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WindowsFileKey {
    /**
     * Case-insensitive "0x" followed by 1 to 32 hex digits ending at a word boundary; only the
     * first match in the reply is returned.
     */
    private static final Pattern FILE_ID =
            Pattern.compile("(?i)0x[0-9a-f]{1,32}\\b");

    private WindowsFileKey() {}

    static String read(Path path) throws IOException {
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot == null) {
            throw new IOException("Windows file identity is unavailable");
        }
        Path fsutil = Path.of(systemRoot, "System32", "fsutil.exe");
        Process query =
                new ProcessBuilder(
                                fsutil.toString(),
                                "file",
                                "queryfileid",
                                path.toString())
                        .redirectErrorStream(true)
                        .start();
        try {
            // The wait comes before reading so that the exit value checked below is available.
            if (!query.waitFor(5L, TimeUnit.SECONDS)) {
                throw new IOException("Windows file identity query timed out");
            }
            try (InputStream output = query.getInputStream()) {
                // Only the first 4096 bytes are decoded, as US-ASCII; a non-zero exit or a reply
                // without an identifier raises an IOException that carries the stripped reply.
                String reply =
                        new String(
                                output.readNBytes(4096), StandardCharsets.US_ASCII);
                Matcher identity = FILE_ID.matcher(reply);
                if (query.exitValue() != 0 || !identity.find()) {
                    throw new IOException(
                            "Windows file identity query failed (exit "
                                    + query.exitValue()
                                    + "): "
                                    + reply.strip());
                }
                return identity.group();
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before turning the interruption into an
            // InterruptedIOException.
            Thread.currentThread().interrupt();
            InterruptedIOException failure =
                    new InterruptedIOException(
                            "Windows file identity query interrupted");
            failure.initCause(interrupted);
            throw failure;
        } finally {
            // Runs on the timeout path and on every failure, so no query process is left running.
            if (query.isAlive()) {
                query.destroyForcibly();
            }
        }
    }
}
