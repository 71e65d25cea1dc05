/*
 * JVM options that make a child JVM read and write text as UTF-8 whatever the host's locale.
 */
package soltenix.runtime.host;

import java.util.List;

public final class ChildJvmEncoding {
    public static final List<String> OPTIONS = List.of(
        "-Dfile.encoding=UTF-8",
        "-Dsun.stdout.encoding=UTF-8",
        "-Dsun.stderr.encoding=UTF-8"
    );

    private ChildJvmEncoding() {}
}
