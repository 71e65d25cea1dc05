/*
 * Creates temporary directories that only their owner can read, write or enter.
 */
package soltenix.runtime.bundle;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

public final class PrivateDirectories {
    private PrivateDirectories() {}

    /**
     * On file systems without POSIX permissions the directory gets the system's default, which
     * for the user's own folders is owner-only as well.
     */
    public static Path createTempDirectory(Path root, String prefix) throws IOException {
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return Files.createTempDirectory(root, prefix,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        }
        return Files.createTempDirectory(root, prefix);
    }
}
