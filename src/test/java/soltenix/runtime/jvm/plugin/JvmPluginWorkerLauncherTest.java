/*
 * Tests the launcher that runs plugin requests in a child JVM: a normal run, a wall-time kill,
 * refusal of an oversized request frame, strict checking of the worker classpath, the on-disk
 * lease journal, and reconciling a worker left behind by an earlier run. Each request is built by
 * packing EchoPlugin into its own jar and framing the jar path, class name and input behind a
 * length prefix. A reconcile that cannot report a registry lease leaves the launcher unusable
 * until a reconcile with an observer succeeds.
 */
package soltenix.runtime.jvm.plugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.plugin.contract.PluginHostV1;
import soltenix.runtime.plugin.PluginWorkerLauncher;
import soltenix.runtime.plugin.PluginWorkerLimits;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class JvmPluginWorkerLauncherTest {
    @TempDir
    Path base;

    /** The plugin the test puts in its own jar: echoes its input in upper case, or sleeps on "sleep". */
    public static final class EchoPlugin implements PluginHostV1 {
        @Override
        public byte[] handle(byte[] request) throws Exception {
            // The sixty-second sleep runs far past the 500 ms limits below, so that request can
            // only end by the launcher killing the worker.
            String text = new String(request, StandardCharsets.UTF_8);
            if (text.equals("sleep")) {
                Thread.sleep(60_000);
            }
            return text.toUpperCase().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies the compiled EchoPlugin class file from the test classpath into a new jar, so the
     * child JVM loads the plugin from that jar alone.
     */
    private byte[] request(String input) throws IOException {
        Path jar = base.resolve("echo-plugin.jar");
        String entry = EchoPlugin.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream in = EchoPlugin.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(payload);
        // The payload is the jar path and the plugin class name, each in modified UTF-8 with a
        // two-byte length, followed by the raw input bytes with no terminator.
        data.writeUTF(jar.toString());
        data.writeUTF(EchoPlugin.class.getName());
        data.write(input.getBytes(StandardCharsets.UTF_8));
        // ByteBuffer writes big-endian, so the frame is a four-byte payload length followed by the
        // payload; for "hello" the payload is the two strings plus five bytes.
        return ByteBuffer.allocate(4 + payload.size()).putInt(payload.size()).put(payload.toByteArray()).array();
    }

    @Test
    void runsAPluginRequestInAChildJvm() throws IOException {
        JvmPluginWorkerLauncher launcher = new JvmPluginWorkerLauncher(base);
        PluginWorkerLauncher.WorkerRun run = launcher.launch(request("hello"), new PluginWorkerLimits(5_000),
            base.resolve("root"), new RuntimeExecutionControl("task-1"));
        assertNull(run.errorCode(), String.valueOf(run.diagnostics()));
        assertEquals(0, run.exitCode());
        assertTrue(run.started());
        // The response is framed the same way, so its first four bytes are a length prefix and are
        // skipped before decoding "HELLO".
        assertEquals("HELLO", new String(run.output(), 4, run.output().length - 4, StandardCharsets.UTF_8));
        assertEquals(0, run.diagnostics().get("exitCode"));
        assertTrue(launcher.isReusable());
    }

    @Test
    void endsAPluginPastItsWallTimeAndRefusesOversizedFrames() throws IOException {
        // Built from the production classpath rather than the test base directory, and given the
        // "sleep" request, this run must end in a timeout.
        JvmPluginWorkerLauncher launcher = new JvmPluginWorkerLauncher(
            "soltenix.plugin.worker.PluginWorkerMain", JvmPluginWorkerLauncher.productionClasspath(), 500);
        PluginWorkerLauncher.WorkerRun run = launcher.launch(request("sleep"), new PluginWorkerLimits(500),
            base.resolve("root"), new RuntimeExecutionControl("task-2"));
        assertEquals("PLUGIN_WORKER_TIMEOUT", run.errorCode());
        assertTrue(run.started());
        // After the timeout no descendant of the test JVM may still be alive, so the killed worker
        // must not leave any running process behind.
        assertTrue(ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));

        PluginWorkerLauncher.WorkerRun refused = launcher.launch(new byte[65541], new PluginWorkerLimits(500),
            base.resolve("root"), new RuntimeExecutionControl("task-3"));
        // The oversized frame is refused before any process starts: started is false and the
        // diagnostics name the request frame as the reason.
        assertEquals("PLUGIN_WORKER_LAUNCH_FAILED", refused.errorCode());
        assertFalse(refused.started());
        assertEquals("requestFrame", refused.diagnostics().get("reason"));
    }

    @Test
    void acceptsOnlyTheContractAndWorkerJars() throws IOException {
        // The production classpath must pass validation unchanged, and each list below must fail:
        // one jar only, the two jars reversed, a copy under another file name, a duplicate, and a
        // symbolic link named as the worker jar that points at the first jar.
        List<Path> jars = JvmPluginWorkerLauncher.productionClasspath();
        assertEquals(jars, JvmPluginWorkerLauncher.validateClasspath(jars));
        Path renamed = Files.copy(jars.get(0), base.resolve("plugin-contractx.jar"));
        Path link = Files.createSymbolicLink(base.resolve("plugin-worker.jar"), jars.get(0).toAbsolutePath());
        for (List<Path> wrong : List.of(List.of(jars.get(0)), List.of(jars.get(1), jars.get(0)),
                List.of(renamed, jars.get(1)), List.of(jars.get(0), jars.get(0)), List.of(jars.get(0), link))) {
            assertThrows(IOException.class, () -> JvmPluginWorkerLauncher.validateClasspath(wrong), wrong.toString());
        }
    }

    @Test
    void leaseJournalRoundTripsAndRejectsACorruptedFile() throws IOException {
        Path directory = Files.createDirectories(base.resolve("worker-1"));
        long deadline = System.currentTimeMillis() + 60_000;
        String epoch = UUID.randomUUID().toString();
        String leaseId = UUID.randomUUID().toString();
        // The constructor generates the nonce and the jar digests itself; persist writes them with
        // the given deadline, epoch, run id and lease id.
        WorkerLeaseJournal lease = new WorkerLeaseJournal(directory, JvmPluginWorkerLauncher.productionClasspath(),
            deadline, epoch, "run-1", leaseId);
        lease.persist();
        WorkerLeaseJournal read = WorkerLeaseJournal.read(directory);
        assertEquals(List.of(lease.nonce, epoch, "run-1", leaseId, deadline, lease.digests),
            List.of(read.nonce, read.epoch, read.runId, read.registryLeaseId, read.deadline, read.digests));

        Path file = directory.resolve(WorkerLeaseJournal.FILE);
        byte[] bytes = Files.readAllBytes(file);
        // Flipping a single bit at byte 10 must make read throw, so the stored journal is checked
        // as a whole rather than parsed field by field.
        bytes[10] ^= 1;
        Files.write(file, bytes);
        assertThrows(IOException.class, () -> WorkerLeaseJournal.read(directory));
    }

    @Test
    void reconcileClearsAStaleWorkerAndKeepsTheLauncherReusable() throws Exception {
        Path root = Files.createDirectories(base.resolve("root"));
        Path directory = Files.createDirectories(root.resolve("worker-stale"));
        String leaseId = UUID.randomUUID().toString();
        WorkerLeaseJournal lease = new WorkerLeaseJournal(directory, JvmPluginWorkerLauncher.productionClasspath(),
            System.currentTimeMillis() + 60_000, UUID.randomUUID().toString(), "run-2", leaseId);
        // A real process is recorded in the lease and then killed and awaited, so the journal
        // describes a worker that no longer exists.
        Process gone = new ProcessBuilder("sleep", "30").start();
        lease.identify(gone);
        gone.destroyForcibly().waitFor();

        JvmPluginWorkerLauncher launcher = new JvmPluginWorkerLauncher(base);
        List<String> settled = new ArrayList<>();
        // This lease carries a registry lease id, so reconcile without an observer returns false
        // and leaves the launcher unusable.
        assertFalse(launcher.reconcile(root), "a registry lease needs an observer");
        assertFalse(launcher.isReusable());
        // With an observer, the run id and registry lease id are reported once, the worker
        // directory is removed, and the next launch under the same root succeeds.
        assertTrue(launcher.reconcile(root, (runId, registryLeaseId) -> settled.add(runId + "/" + registryLeaseId)));
        assertEquals(List.of("run-2/" + leaseId), settled);
        assertFalse(Files.exists(directory));
        assertTrue(launcher.isReusable());
        assertNull(launcher.launch(request("again"), new PluginWorkerLimits(5_000), root,
            new RuntimeExecutionControl("task-4")).errorCode());
    }
}
