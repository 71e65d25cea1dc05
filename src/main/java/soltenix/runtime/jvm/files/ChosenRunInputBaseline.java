/*
 * Records a fingerprint of a chosen input file and later checks that the file still matches it.
 * The fingerprint holds size, modification time, real path, file key and SHA-256. Any mismatch
 * raises FileBindingException with code CHOSEN_RUN_INPUT_CHANGED. capture stats the file, hashes
 * it, then stats it again, so a change made during hashing is caught. toJson and fromJson let a
 * baseline be stored and restored.
 */
package soltenix.runtime.jvm.files;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;

import org.json.JSONObject;

final class ChosenRunInputBaseline {
    final Path path;
    final long size;
    final String sha256;
    private final JSONObject metadata;

    private ChosenRunInputBaseline(Path path, JSONObject metadata, String sha256) {
        this.path = path;
        this.metadata = metadata;
        this.size = metadata.getLong("size");
        this.sha256 = sha256;
    }

    static ChosenRunInputBaseline capture(Path path) throws IOException {
        JSONObject metadata = fileMetadata(path);
        long size = metadata.getLong("size");
        // The limit is 4 GiB, that is 4,294,967,296 bytes. A larger file fails with
        // CHOSEN_RUN_INPUT_FILE_LIMIT before any hashing.
        if (size > 4L * 1024L * 1024L * 1024L) {
            throw new FileBindingException("CHOSEN_RUN_INPUT_FILE_LIMIT", false);
        }
        // The check runs after each buffer and turns thread interruption into
        // InterruptedIOException.
        String hash = hash(path, size, () -> {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("File selection was interrupted");
            }
        });
        ChosenRunInputBaseline baseline = new ChosenRunInputBaseline(path, metadata, hash);
        baseline.verifyMetadata();
        return baseline;
    }

    /**
     * FileBindingException is itself an IOException, so it is caught first and rethrown unchanged.
     * Other I/O errors, such as a deleted file, are reported as a change.
     */
    void verifyMetadata() throws IOException {
        try {
            if (!sameFile(metadata, fileMetadata(path))) {
                throw changed();
            }
        } catch (FileBindingException failure) {
            throw failure;
        } catch (IOException failure) {
            throw new FileBindingException("CHOSEN_RUN_INPUT_CHANGED", false, failure);
        }
    }

    /**
     * The caller's check runs after every buffer; metadata is verified both before and after
     * rehashing. Only FileSystemException is wrapped here, and other exceptions from the check
     * pass through.
     */
    void verifyHash(HashCheck<Exception> check) throws Exception {
        verifyMetadata();
        try {
            if (!sha256.equals(hash(path, size, check))) {
                throw changed();
            }
        } catch (FileSystemException failure) {
            throw new FileBindingException("CHOSEN_RUN_INPUT_CHANGED", false, failure);
        }
        verifyMetadata();
    }

    JSONObject toJson() {
        return new JSONObject()
            .put("path", path.toString())
            .put("metadata", metadata)
            .put("sha256", sha256);
    }

    static ChosenRunInputBaseline fromJson(JSONObject value) {
        return new ChosenRunInputBaseline(
            Path.of(value.getString("path")),
            value.getJSONObject("metadata"),
            value.getString("sha256")
        );
    }

    private static JSONObject fileMetadata(Path path) throws IOException {
        // NOFOLLOW_LINKS means a symlink, like a directory, is not a regular file here, so it
        // counts as changed.
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()) {
            throw changed();
        }
        Object key = attributes.fileKey();
        // On Windows, when no file key is reported, WindowsFileKey is tried. Interruption
        // propagates; other failures are logged and leave the key empty.
        if (key == null && System.getProperty("os.name").startsWith("Windows")) {
            try {
                key = WindowsFileKey.read(path);
            } catch (InterruptedIOException interrupted) {
                throw interrupted;
            } catch (IOException unavailable) {
                Log.info("ChosenRunInputBaseline", "File ID unavailable: %s", FailureDiagnostics.describe(unavailable));
            }
        }
        return new JSONObject()
            .put("size", attributes.size())
            .put("modified", attributes.lastModifiedTime().toString())
            .put("realPath", path.toRealPath().toString())
            .put("fileKey", key == null ? "" : key.toString());
    }

    /**
     * An empty file key on either side skips the key comparison. For example, recorded "" and
     * current "abc" still match if size, time and real path agree.
     */
    static boolean sameFile(JSONObject recorded, JSONObject current) {
        String before = recorded.optString("fileKey");
        String now = current.optString("fileKey");
        return recorded.getLong("size") == current.getLong("size")
            && recorded.getString("modified").equals(current.getString("modified"))
            && recorded.optString("realPath").equals(current.optString("realPath"))
            && (before.isEmpty() || now.isEmpty() || before.equals(now));
    }

    /**
     * Counts the bytes read and fails as soon as the count passes the expected size, meaning the
     * file grew, or when the final total falls short, meaning it shrank. A 100-byte file gives one
     * read of 100, then -1, so read equals size. The (E) casts are unchecked, so
     * FileBindingException propagates as it is whatever E is.
     */
    private static <E extends Exception> String hash(Path path, long size, HashCheck<E> check) throws IOException, E {
        MessageDigest digest = JvmFileBindingProducer.digest();
        long read = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                check.run();
                read += count;
                if (read > size) {
                    throw (E) changed();
                }
                digest.update(buffer, 0, count);
            }
        }
        check.run();
        if (read != size) {
            throw (E) changed();
        }
        return JvmFileBindingProducer.hex(digest.digest());
    }

    private static FileBindingException changed() {
        return new FileBindingException("CHOSEN_RUN_INPUT_CHANGED", false);
    }

    @FunctionalInterface
    interface HashCheck<E extends Exception> {
        void run() throws E;
    }
}
