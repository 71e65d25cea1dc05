/*
 * Static logging helpers that format their message with String.format and write it to the
 * java.util.logging logger named by the tag. Debug messages go out at FINE level.
 */
package soltenix.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {
    private Log() {}

    public static void info(String tag, String format, Object... args) {
        log(Level.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        log(Level.WARNING, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        log(Level.FINE, tag, format, args);
    }

    private static void log(Level level, String tag, String format, Object... args) {
        Logger logger = Logger.getLogger(tag);
        if (logger.isLoggable(level)) {
            logger.log(level, String.format(format, args));
        }
    }
}
