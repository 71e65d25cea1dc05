/*
 * Tests that a captured baseline of a run input file records its size and SHA-256, survives a JSON
 * round trip, and flags any change to the file. verifyHash catches changed content, while
 * verifyMetadata catches a changed size or a deleted file.
 */
package soltenix.runtime.jvm.files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.*;

class ChosenRunInputBaselineTest {
    @TempDir
    Path dir;

    @Test
    void detectsAChangedInputAndSurvivesAJsonRoundTrip() throws Exception {
        Path input = Files.writeString(dir.resolve("input.txt"), "first");
        ChosenRunInputBaseline baseline = ChosenRunInputBaseline.capture(input);
        assertEquals(5, baseline.size);

        ChosenRunInputBaseline restored = ChosenRunInputBaseline.fromJson(baseline.toJson());
        assertEquals(baseline.sha256, restored.sha256);
        restored.verifyHash(() -> {});

        FileTime modified = Files.getLastModifiedTime(input);
        // "other" has the same five bytes as "first", and restoring the old modified time leaves
        // only the content hash to detect the change.
        Files.writeString(input, "other");
        Files.setLastModifiedTime(input, modified);
        FileBindingException changed = assertThrows(FileBindingException.class, () -> restored.verifyHash(() -> {}));
        assertEquals("CHOSEN_RUN_INPUT_CHANGED", changed.code());

        // Eleven bytes instead of five, so the metadata check alone is enough to flag it.
        Files.writeString(input, "longer text");
        assertEquals("CHOSEN_RUN_INPUT_CHANGED",
            assertThrows(FileBindingException.class, restored::verifyMetadata).code());
        Files.delete(input);
        assertEquals("CHOSEN_RUN_INPUT_CHANGED",
            assertThrows(FileBindingException.class, restored::verifyMetadata).code());
    }
}
