/*
 * Runs one plugin request in a separate, tightly limited child JVM and returns its stdout frame,
 * exit code, error code and diagnostics as a WorkerRun. A launch reserves the worker root twice:
 * in the static in-JVM set and through an exclusive lock on a lock file inside the root. It then
 * records a lease journal in a fresh private work directory, starts the child and polls until it
 * exits, times out, overflows its output cap or is cancelled. Every path then kills the process
 * tree, joins the reader threads, deletes the work directory and releases both reservations. The
 * volatile reusable flag carries the result of that teardown between calls, and reconcile is the
 * only way to set it back after a failed teardown.
 */
package soltenix.runtime.jvm.plugin;

import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.plugin.contract.PluginHostV1;
import soltenix.plugin.worker.PluginWorkerMain;
import soltenix.runtime.bundle.PrivateDirectories;
import soltenix.runtime.host.ChildJvmEncoding;
import soltenix.runtime.persistence.DurableFiles;
import soltenix.runtime.plugin.PluginWorkerLauncher;
import soltenix.runtime.plugin.PluginWorkerLimits;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the plugin worker in a child JVM with fixed memory, compiler and logging limits.
 *
 * <p>It uses one process-wide worker-root owner registry in this JVM and an advisory file owner
 * lock on the worker root for exclusion from other JVMs using the same root. A non-reusable
 * outcome blocks further launches until {@code reconcile} succeeds.</p>
 */
public final class JvmPluginWorkerLauncher implements PluginWorkerLauncher {
    private static final Logger LOGGER = Logger.getLogger("JvmPluginWorkerLauncher");

    private final String mainClass;
    private final Path durableBase;
    private final DurableFiles.DirectorySync directorySync;
    /**
     * Random per-instance epoch written into each lease and passed to supervised workers, so runs
     * started by this launcher instance can be told apart from those of others.
     */
    private final String ownerEpoch =
            UUID.randomUUID().toString();
    /**
     * Canonical worker roots reserved by any launcher in this JVM; every access synchronizes on
     * the set itself, and an entry must be removed with releaseRoot once the caller is done.
     */
    private static final Set<Path> OWNED_ROOTS = new HashSet<>();

    /**
     * Creates the root under the durable base, or under the root's own parent when no base was
     * configured. It then reserves the real path, so two spellings of one directory collide.
     * Throws when another launcher in this JVM already holds it, and returns the canonical path
     * that releaseRoot needs.
     */
    private Path reserveRoot(Path root) throws IOException {
        Path base = durableBase != null ? durableBase : root.getParent();
        if (base == null) {
            throw new IOException("A non-root durable base is required");
        }
        DurableFiles.createDirectories(base, root, directorySync);
        // Resolving the real path after creating the directory makes symlinked or relative aliases
        // map to the same entry in the set.
        Path canonical = root.toRealPath();
        synchronized (OWNED_ROOTS) {
            if (!OWNED_ROOTS.add(canonical)) {
                throw new IOException("Worker profile has another JVM owner");
            }
        }
        return canonical;
    }

    /**
     * Accepts null so finally blocks can call it even when reservation never happened.
     */
    private static void releaseRoot(Path root) {
        if (root != null) {
            synchronized (OWNED_ROOTS) {
                OWNED_ROOTS.remove(root);
            }
        }
    }
    /**
     * Null selects the production jars found from the code sources of the contract and worker
     * classes; otherwise the list is validated on every launch.
     */
    private final List<Path> classpath;
    /**
     * Added to the wall-clock limit both for the poll deadline and for the lease expiry.
     */
    private final int startupGraceMillis;
    /**
     * Extra confirmation, beyond isAlive, that a killed process handle is really gone;
     * terminateTree requires it for the child and for every remembered descendant.
     */
    private final Predicate<ProcessHandle> terminationConfirmed;
    private final LaunchActions launchActions;

    /**
     * Hooks around process start: checkpoint is called with the phases after-force, after-start,
     * after-identify and after-permit, and does nothing by default. The default start is
     * ProcessBuilder.start.
     */
    interface LaunchActions {
        default void checkpoint(String phase, WorkerLeaseJournal lease, Process child) throws IOException {}

        default Process start(ProcessBuilder builder) throws IOException {
            return builder.start();
        }
    }
    /**
     * False whenever a launch has reserved the root but its teardown is not yet confirmed;
     * launchInternal rejects new work while it is false.
     */
    private volatile boolean reusable = true;
    private volatile Exception recoveryFailure;

    /**
     * Returns the full stack trace of the last failed reconcile as text, or null when the last
     * reconcile succeeded or none has run.
     */
    String recoveryDiagnostic() {
        Exception failure = recoveryFailure;
        if (failure == null) {
            return null;
        }
        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    public boolean isReusable() {
        return reusable;
    }

    /**
     * Uses an observer that fails recovery as soon as a recovered lease reports itself non-empty,
     * so reconcile returns false and the launcher stays quarantined.
     */
    public synchronized boolean reconcile(Path workerRoot) {
        return reconcile(workerRoot, (run, lease) -> {
            if (!lease.isEmpty()) {
                throw new IOException("Registry recovery is required");
            }
        });
    }

    /**
     * Clears reusable before trying so a failed attempt leaves the launcher blocked, and sets it
     * true only after lease recovery completes while both the in-JVM reservation and the file lock
     * are held.
     */
    public synchronized boolean reconcile(Path workerRoot, PluginWorkerLauncher.RecoveryObserver observer) {
        reusable = false;
        recoveryFailure = null;
        Path ownedRoot = null;
        try {
            Path root = workerRoot.toAbsolutePath().normalize();
            ownedRoot = reserveRoot(root);
            Path path = root.resolve(".worker-owner.lock");
            // The lock file must not be a symlink; together with NOFOLLOW_LINKS this keeps the
            // lock on a file inside the root itself.
            if (Files.isSymbolicLink(path)) {
                throw new IOException("Invalid worker owner lock");
            }
            // Both resources close when the block ends, so the file lock is released before the
            // finally releases the in-JVM reservation.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); FileLock lock = recoveryLock(channel)) {
                WorkerLeaseJournal.recover(root, observer);
                reusable = true;
                return true;
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(failure));
            recoveryFailure = failure;
            reusable = false;
            return false;
        } finally {
            releaseRoot(ownedRoot);
        }
    }

    /**
     * Polls tryLock every 10 ms for up to 2 seconds, about 200 attempts, and throws when another
     * process still holds the lock at the deadline. An interrupt restores the thread's flag and
     * surfaces as an InterruptedIOException, with the interrupt attached as its cause.
     */
    private static FileLock recoveryLock(FileChannel channel) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        while (true) {
            FileLock lock = channel.tryLock();
            if (lock != null) {
                return lock;
            }
            if (System.nanoTime() >= deadline) {
                throw new IOException("Worker profile still has another process owner");
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException interrupted) {
                LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(interrupted));
                Thread.currentThread().interrupt();
                throw FailureDiagnostics.caused(new InterruptedIOException(
                        "Worker profile lock acquisition interrupted"), interrupted);
            }
        }
    }

    /**
     * Production worker class, production classpath, 10 second startup grace and no durable base,
     * so roots are created under their own parent.
     */
    public JvmPluginWorkerLauncher() {
        this(PluginWorkerMain.class.getName(), null, 10_000);
    }

    /**
     * Same defaults, but roots are created below the given base, which must not be null.
     */
    public JvmPluginWorkerLauncher(Path durableBase) {
        this(Objects.requireNonNull(durableBase), PluginWorkerMain.class.getName(), null,
                10_000, process -> !process.isAlive(), new LaunchActions() {}, DurableFiles::syncDirectory);
    }

    JvmPluginWorkerLauncher(String mainClass, List<Path> classpath, int startupGraceMillis) {
        this(mainClass, classpath, startupGraceMillis, process -> !process.isAlive());
    }

    JvmPluginWorkerLauncher(String mainClass, List<Path> classpath, int startupGraceMillis,
            Predicate<ProcessHandle> terminationConfirmed) {
        this(mainClass, classpath, startupGraceMillis, terminationConfirmed, new LaunchActions() {});
    }

    JvmPluginWorkerLauncher(String mainClass, List<Path> classpath, int startupGraceMillis,
            Predicate<ProcessHandle> terminationConfirmed, LaunchActions launchActions) {
        this(null, mainClass, classpath, startupGraceMillis, terminationConfirmed, launchActions, DurableFiles::syncDirectory);
    }

    /**
     * The base is made absolute and normalized once here; a null base stays null and reserveRoot
     * then falls back to the root's parent.
     */
    JvmPluginWorkerLauncher(Path durableBase, String mainClass, List<Path> classpath, int startupGraceMillis,
            Predicate<ProcessHandle> terminationConfirmed, LaunchActions launchActions,
            DurableFiles.DirectorySync directorySync) {
        this.durableBase = durableBase == null ? null : durableBase.toAbsolutePath().normalize();
        this.directorySync = Objects.requireNonNull(directorySync);
        this.mainClass = mainClass;
        this.classpath = classpath;
        this.startupGraceMillis = startupGraceMillis;
        this.terminationConfirmed = terminationConfirmed;
        this.launchActions = launchActions;
    }

    @Override
    public synchronized PluginWorkerLauncher.WorkerRun launch(byte[] requestWireFrame, PluginWorkerLimits limits,
            Path workerRoot, RuntimeExecutionControl control) {
        // The task id doubles as the run id, and no registry lease id is recorded.
        return launchInternal(requestWireFrame, limits, workerRoot, control, control.getTaskId(), null);
    }

    public synchronized PluginWorkerLauncher.WorkerRun launchWithLease(byte[] wire, PluginWorkerLimits limits,
            Path root, RuntimeExecutionControl control, String runId, String registryLeaseId) {
        return launchInternal(wire, limits, root, control, runId, registryLeaseId);
    }

    /**
     * Only cancellation escapes as an exception, and only after cleanup; every other failure ends
     * in a WorkerRun whose error code and diagnostics describe it. Cleanup decides reusable for
     * the next call.
     */
    private PluginWorkerLauncher.WorkerRun launchInternal(byte[] requestWireFrame, PluginWorkerLimits limits,
            Path workerRoot, RuntimeExecutionControl control, String runId, String registryLeaseId) {
        // Cancellation is checked before the quarantine test, so a cancelled control throws even
        // when the launcher is blocked.
        Objects.requireNonNull(control).checkActive();
        if (!reusable) {
            return rejected("workerTerminationIncomplete", limits);
        }
        Objects.requireNonNull(limits);
        // Request frames may be at most 4 + 65536 = 65540 bytes, a 4-byte prefix plus 64 KiB.
        if (requestWireFrame.length > 4 + 64 * 1024) {
            return rejected("requestFrame", limits);
        }
        // The frame is copied so later changes by the caller cannot alter what the writer thread
        // sends.
        final byte[] request = requestWireFrame.clone();
        Path directory = null;
        Path ownedRoot = null;
        FileChannel ownerChannel = null;
        FileLock ownerLock = null;
        WorkerLeaseJournal lease = null;
        Process process = null;
        Set<ProcessHandle> descendants = new LinkedHashSet<>();
        Thread writer = null;
        Thread errThread = null;
        // One byte more than the largest frame, 65541: a full 65540-byte reply leaves one byte of
        // room, while reaching the cap exactly marks overflow.
        Capture stdout = new Capture(4 + 64 * 1024 + 1);
        Capture stderr = new Capture(16 * 1024);
        long started = System.nanoTime();
        long startupMs = 0;
        String error = null;
        String reason = null;
        int exitCode = -1;
        int extraFiles = 0;
        boolean crashDump = false;
        boolean cleanupIncomplete = false;
        boolean startAttempted = false;
        CleanupInterrupt interrupts = new CleanupInterrupt();
        RuntimeExecutionControl.ControlException cancelled = null;
        try {
            Path root = workerRoot.toAbsolutePath().normalize();
            // The child uses the same Java installation as this JVM; a missing binary is reported
            // with reason javaExecutable.
            Path javaBinary = Path.of(System.getProperty("java.home"), "bin",
                    windows() ? "java.exe" : "java");
            if (!Files.isRegularFile(javaBinary)) {
                reason = "javaExecutable";
                throw new IOException("Worker Java executable is missing");
            }
            List<Path> cp;
            try {
                cp = classpath == null ? productionClasspath() : validateClasspath(classpath);
            } catch (IOException e) {
                reason = "classpath";
                throw e;
            }
            // The in-JVM reservation comes first; the file lock below then excludes other JVMs
            // using the same root.
            ownedRoot = reserveRoot(root);
            Path ownerPath = root.resolve(".worker-owner.lock");
            if (Files.isSymbolicLink(ownerPath)) {
                throw new IOException("Invalid worker owner lock");
            }
            ownerChannel = FileChannel.open(ownerPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            // Unlike reconcile, launch does not wait for the lock and fails at once if another
            // process holds it.
            ownerLock = ownerChannel.tryLock();
            if (ownerLock == null) {
                throw new IOException("Worker profile has another owner");
            }
            // The launcher stays non-reusable until this invocation's termination is confirmed.
            reusable = false;
            // Leftover leases in the root are recovered before a new work directory is created; a
            // failure here leaves reusable false, and the finally keeps it so.
            WorkerLeaseJournal.recover(root);
            directory = PrivateDirectories.createTempDirectory(root, "worker-");
            // On Windows, jars with non-ASCII paths are copied into the work directory first;
            // elsewhere the list is returned unchanged.
            cp = stageClasspath(cp, directory);
            // Only the production worker class takes part in the stdin handshake; any other main
            // class just gets the request and then EOF.
            boolean supervised = mainClass.equals(PluginWorkerMain.class.getName());
            // Lease expiry is the wall clock now plus grace plus wall limit; with 10000 ms grace
            // and a 5000 ms wall limit the lease expires 15 seconds from now.
            lease = new WorkerLeaseJournal(directory, cp, System.currentTimeMillis()
                    + startupGraceMillis + limits.wallMillis(), ownerEpoch, runId, registryLeaseId, supervised);
            // The lease is persisted before the child exists, so a crash after start still leaves
            // a record for recovery.
            lease.persist(directorySync);
            launchActions.checkpoint("after-force", lease, null);
            List<String> command = new ArrayList<>(command(javaBinary, directory, cp));
            if (supervised) {
                // Supervised args follow the main class: nonce, epoch, this process's pid and
                // start instant, a timeout and the protocol tag. The timeout is grace + wall +
                // 2000 ms, capped at 17000; 10000 + 5000 + 2000 gives exactly 17000, and any
                // larger sum is capped.
                command.addAll(List.of("--supervised", lease.nonce, lease.epoch,
                        Long.toString(ProcessHandle.current().pid()), ProcessHandle.current().info().startInstant()
                                .orElseThrow().toString(), Long.toString(Math.min(17000L, startupGraceMillis
                        + limits.wallMillis() + 2000L)), "v1"));
            }
            ProcessBuilder builder = new ProcessBuilder(command);
            // The work directory is the child's current directory, which lets classpathArgument
            // use bare file names for staged jars.
            builder.directory(directory.toFile());
            configureEnvironment(builder.environment(), directory);
            control.checkActive();
            // The poll deadline uses the same grace-plus-wall sum as the lease, but on the
            // monotonic clock.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS
                    .toNanos(startupGraceMillis + limits.wallMillis());
            // Set before start is attempted, so if start throws, the finally sees startAttempted
            // without a process and keeps the launcher quarantined.
            reusable = false;
            startAttempted = true;
            process = launchActions.start(builder);
            launchActions.checkpoint("after-start", lease, process);
            // The lease records the started process's identity right after start.
            lease.identify(process);
            launchActions.checkpoint("after-identify", lease, process);
            startupMs = elapsed(started);
            Process child = process;
            WorkerLeaseJournal launchedLease = lease;
            // Stderr is drained without a limit so the child cannot block on a full pipe; only the
            // first 16 KiB are kept, but every byte is counted.
            errThread = daemon("plugin-worker-stderr", () -> read(child.getErrorStream(), stderr, false));
            // Stdin handshake, request write and stdout capture run on one thread, in that order.
            writer = daemon("plugin-worker-stdin", () -> {
                try {
                    OutputStream input = child.getOutputStream();
                    if (supervised) {
                        DataInputStream handshake = new DataInputStream(child.getInputStream());
                        String nonce = handshake.readUTF();
                        long pid = handshake.readLong();
                        Instant start = Instant.parse(handshake.readUTF());
                        if (!nonce.equals(launchedLease.nonce)
                                || pid != child.pid()
                                || child.info().startInstant().filter(start::equals).isEmpty()) {
                            throw new IOException("Worker handshake mismatch");
                        }
                        DataOutputStream permit = new DataOutputStream(input);
                        permit.writeUTF(nonce);
                        permit.flush();
                        launchActions.checkpoint("after-permit", launchedLease, child);
                    }
                    input.write(request);
                    input.flush();
                    if (!supervised) {
                        // Unsupervised workers learn the request has ended from EOF; supervised
                        // workers keep stdin open.
                        input.close();
                    }
                    read(child.getInputStream(), stdout, true);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                    stdout.failed = true;
                }
            });
            // Each poll re-records descendants, so grandchildren seen even once can still be
            // killed after the child exits. Exit order: cancellation throws, then overflow, a
            // failed handshake, write or read, timeout, or child exit within a 100 ms wait.
            while (true) {
                rememberDescendants(child, descendants);
                control.checkActive();
                if (stdout.overflow) {
                    error = "PLUGIN_WORKER_OUTPUT_OVERFLOW";
                    break;
                }
                if (stdout.failed) {
                    break;
                }
                if (System.nanoTime() >= deadline) {
                    error = "PLUGIN_WORKER_TIMEOUT";
                    break;
                }
                if (child.waitFor(100, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            // A cancellation that arrives during the last wait still counts even though the child
            // exited.
            control.checkActive();
        } catch (RuntimeExecutionControl.ControlException e) {
            LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // Held until cleanup has finished, then rethrown below.
            cancelled = e;
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            interrupts.interrupted = true;
            error = "PLUGIN_OUTCOME_UNKNOWN";
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // Before start this is a plain launch failure; once a process exists its effects are
            // unknown.
            error = process == null ? "PLUGIN_WORKER_LAUNCH_FAILED" : "PLUGIN_OUTCOME_UNKNOWN";
        } finally {
            // Clears and records the interrupt flag so cleanup waits are not cut short; it is
            // restored in the outer finally.
            interrupts.interrupted |= Thread.interrupted();
            try {
                try {
                    if (process != null) {
                        try {
                            // exitValue is read only after terminateTree confirms the child is
                            // gone. Both threads share one 1-second join deadline, and the
                            // child's streams are closed only once every thread has ended.
                            if (terminateTree(process, descendants, interrupts)) {
                                exitCode = process.exitValue();
                                long joinDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
                                boolean joined = true;
                                for (Thread thread : new Thread[] {writer, errThread}) {
                                    join(thread, joinDeadline, interrupts);
                                    joined &= thread == null || !thread.isAlive();
                                }
                                if (joined) {
                                    close(process.getOutputStream());
                                    close(process.getInputStream());
                                    close(process.getErrorStream());
                                }
                                // The launcher becomes reusable only when the tree is confirmed
                                // dead and every IO thread has finished.
                                reusable = joined;
                                if (!joined) {
                                    error = "PLUGIN_OUTCOME_UNKNOWN";
                                    cleanupIncomplete = true;
                                }
                            } else {
                                error = "PLUGIN_OUTCOME_UNKNOWN";
                                cleanupIncomplete = true;
                            }
                        } catch (RuntimeException teardownFailure) {
                            LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(teardownFailure));
                            error = "PLUGIN_OUTCOME_UNKNOWN";
                            cleanupIncomplete = true;
                        }
                    } else if (startAttempted) {
                        reusable = false;
                        cleanupIncomplete = true;
                    } else if (directory != null) {
                        reusable = true;
                    }
                    // The lock was taken but setup failed before a work directory existed, for
                    // example in lease recovery, so the launcher stays quarantined.
                    if (directory == null && ownerLock != null) {
                        reusable = false;
                    }
                    // The directory is inventoried and deleted only when teardown completed. Files
                    // other than launch-v1.bin and the lease's jars count as extra files, and
                    // hs_err.log, the path given to -XX:ErrorFile, marks a crash dump.
                    if (directory != null && !cleanupIncomplete) {
                        try (Stream<Path> paths = Files.list(directory)) {
                            Set<Path> hostJars = lease == null
                                    ? Set.of()
                                    : new HashSet<>(lease.jars);
                            List<Path> entries = paths.collect(Collectors.toList());
                            extraFiles = (int) entries.stream()
                                    .filter(path -> !path.getFileName().toString().equals(WorkerLeaseJournal.FILE) && !hostJars.contains(path))
                                    .count();
                            crashDump = entries.stream()
                                    .anyMatch(path -> path.getFileName().toString().equals("hs_err.log"));
                        } catch (IOException e) {
                            LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                            cleanupIncomplete = true;
                        }
                        // A directory that cannot be removed marks cleanup as incomplete, but
                        // reusable is not changed here.
                        cleanupIncomplete |= !deleteTree(directory, interrupts);
                    }
                } finally {
                    // Lock and channel are released even when earlier cleanup failed; a failed
                    // close quarantines the launcher, and the in-JVM reservation is dropped last.
                    try {
                        if (ownerLock != null) {
                            ownerLock.close();
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                        reusable = false;
                    }
                    try {
                        if (ownerChannel != null) {
                            ownerChannel.close();
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                        reusable = false;
                    }
                    releaseRoot(ownedRoot);
                }
            } finally {
                if (interrupts.interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Cancellation is rethrown only after teardown, so no WorkerRun is returned for a
        // cancelled run.
        if (cancelled != null) {
            throw cancelled;
        }
        // Checked again because the reader thread may have hit the cap after the loop ended on
        // exit or timeout.
        if (stdout.overflow) {
            error = "PLUGIN_WORKER_OUTPUT_OVERFLOW";
        }
        // A failed handshake, request write or stream read makes the outcome unknown, unless an
        // error was already recorded.
        if ((stdout.failed || stderr.failed) && error == null) {
            error = "PLUGIN_OUTCOME_UNKNOWN";
        }
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        diagnostics.put("exitCode", exitCode);
        diagnostics.put("durationMs", elapsed(started));
        diagnostics.put("startupMs", startupMs);
        diagnostics.put("outputBytes", stdout.bytes().length);
        diagnostics.put("stderrClass", stderrClass(exitCode, stderr.total));
        diagnostics.put("stderrBytes", stderr.total);
        diagnostics.put("extraFiles", extraFiles);
        diagnostics.put("crashDump", crashDump);
        diagnostics.put("cleanupIncomplete", cleanupIncomplete);
        diagnostics.put("limits", limits.asMap());
        // Reports whether this run left the launcher blocked for further launches.
        diagnostics.put("quarantined", !reusable);
        diagnostics.put("limitsHit", List.of());
        if (reason != null) {
            diagnostics.put("reason", reason);
        }
        if ("PLUGIN_WORKER_TIMEOUT".equals(error)) {
            // Only for timeouts: reports whether the worker had already written part of a reply.
            diagnostics.put("partialFrame", stdout.bytes().length > 0);
        }
        // The started flag is true as soon as any process object was returned, even if it was
        // later killed.
        return new PluginWorkerLauncher.WorkerRun(stdout.bytes(), exitCode, error, process != null, diagnostics);
    }

    /**
     * Drops every inherited variable and points TEMP, TMP and TMPDIR at the work directory.
     * Windows keeps only SystemRoot from the parent; Linux gets a fixed UTF-8 locale.
     */
    static void configureEnvironment(Map<String, String> environment, Path directory) {
        environment.clear();
        for (String name : List.of("TEMP", "TMP", "TMPDIR")) {
            environment.put(name, directory.toString());
        }
        if (windows()) {
            String systemRoot = System.getenv("SystemRoot");
            if (systemRoot != null) {
                environment.put("SystemRoot", systemRoot);
            }
        } else if (System.getProperty("os.name").equals("Linux")) {
            environment.put("LANG", "C.UTF-8");
        }
    }

    /**
     * Fixed heap, stack, metaspace, code cache and direct memory caps, serial GC, C1 only and one
     * visible CPU keep the child small. The JVM's own logs go to stderr, a crash log goes into the
     * work directory, and modules are limited to java.base. The main class comes last so the
     * supervised args appended later are program arguments.
     */
    private List<String> command(Path javaBinary, Path directory, List<Path> cp) {
        List<String> command = new ArrayList<>(List.of(
                javaBinary.toString(), "-Xmx64m", "-Xms16m", "-Xss512k",
                "-XX:MaxMetaspaceSize=48m", "-XX:ReservedCodeCacheSize=16m",
                "-XX:MaxDirectMemorySize=4m", "-XX:+UseSerialGC",
                "-XX:TieredStopAtLevel=1", "-XX:CICompilerCount=1",
                "-XX:ActiveProcessorCount=1", "-XX:-UsePerfData",
                "-XX:+ExitOnOutOfMemoryError", "-XX:-CreateCoredumpOnCrash",
                "-XX:+DisplayVMOutputToStderr", "-Xlog:disable",
                "-Xlog:all=warning:stderr",
                "-XX:ErrorFile=" + directory.resolve("hs_err.log"),
                "--limit-modules", "java.base"));
        command.addAll(ChildJvmEncoding.OPTIONS);
        command.addAll(List.of(
                "-Djava.io.tmpdir=" + directory,
                "-Djava.net.useSystemProxies=false", "-cp",
                classpathArgument(cp, directory), mainClass));
        return List.copyOf(command);
    }

    /**
     * Copies jars only on Windows when some path holds a character above 127; each copy is forced
     * to disk. Index 0 becomes plugin-contract.jar and every later entry plugin-worker.jar, which
     * relies on validation having allowed exactly two entries.
     */
    static List<Path> stageClasspath(List<Path> paths, Path directory) throws IOException {
        if (!windows() || paths.stream().noneMatch(path -> path.toString().chars().anyMatch(c -> c > 127))) {
            return paths;
        }
        List<Path> staged = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            Path target = directory.resolve(i == 0 ? "plugin-contract.jar" : "plugin-worker.jar");
            if (!Files.isRegularFile(paths.get(i))) {
                throw new IOException("Worker staging requires production jars");
            }
            Files.copy(paths.get(i), target);
            try (FileChannel channel = FileChannel.open(target,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                channel.force(true);
            }
            staged.add(target);
        }
        return List.copyOf(staged);
    }

    /**
     * Bare names are used only when every entry lives directly in the work directory, which is the
     * child's current directory. Staged jars on Windows give
     * plugin-contract.jar;plugin-worker.jar; otherwise absolute paths are joined with the platform
     * separator.
     */
    static String classpathArgument(List<Path> paths, Path directory) {
        boolean relative = paths.stream().allMatch(path -> directory.equals(path.getParent()));
        return paths.stream().map(path -> relative ? path.getFileName().toString() : path.toString())
                .collect(Collectors.joining(File.pathSeparator));
    }

    /**
     * Takes the code-source locations of the contract and worker classes, requires file URLs and
     * validates the result; URI and runtime errors are wrapped as IOException.
     */
    static List<Path> productionClasspath() throws IOException {
        try {
            List<Path> paths = new ArrayList<>();
            for (Class<?> type : List.of(PluginHostV1.class,
                    PluginWorkerMain.class)) {
                URL location = type.getProtectionDomain().getCodeSource().getLocation();
                if (!"file".equals(location.getProtocol())) {
                    throw new IOException("Worker classpath must be file based");
                }
                paths.add(Path.of(location.toURI()).toAbsolutePath().normalize());
            }
            return validateClasspath(paths);
        } catch (URISyntaxException | RuntimeException e) {
            throw new IOException("Invalid worker classpath", e);
        }
    }

    /**
     * Exactly two different entries are required, contract first and worker second, and neither
     * may contain the path separator. Directories pass only when the
     * soltenix.plugin.worker.allowDirectories system property is true. Otherwise each must be a
     * regular jar named like plugin-contract.jar or plugin-contract-1.2.jar; plugin-contractx.jar
     * is rejected.
     */
    static List<Path> validateClasspath(List<Path> paths) throws IOException {
        if (paths.size() != 2 || paths.get(0).equals(paths.get(1))) {
            throw new IOException("Worker classpath must contain exactly two entries");
        }
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            if (path.toString().indexOf(File.pathSeparatorChar) >= 0) {
                throw new IOException("Worker classpath entry contains a path separator");
            }
            boolean directory = Files.isDirectory(path)
                    && Boolean.getBoolean("soltenix.plugin.worker.allowDirectories");
            if (!directory) {
                String expected = i == 0 ? "plugin-contract" : "plugin-worker";
                if (!Files.isRegularFile(path)
                        || !path.getFileName().toString().matches(
                                expected + "(-[0-9][^/\\\\]*)?\\.jar")) {
                    throw new IOException("Invalid worker classpath entry");
                }
            }
        }
        // Catches two different paths that name one file, such as a link to the other jar.
        if (Files.isSameFile(paths.get(0), paths.get(1))) {
            throw new IOException("Worker classpath entries refer to the same file");
        }
        return List.copyOf(paths);
    }

    /**
     * With a limit, each read asks for at most the remaining room, so the capture never holds more
     * than its maximum, and filling it flags overflow and stops. Without a limit the stream is
     * read to EOF and surplus bytes are only counted. A read error sets failed.
     */
    private static void read(InputStream stream, Capture capture, boolean enforceLimit) {
        try (InputStream input = stream) {
            byte[] buffer = new byte[4096];
            while (true) {
                int size = input.read(buffer, 0, enforceLimit ? Math.min(buffer.length, capture.remaining()) : buffer.length);
                if (size == -1) {
                    return;
                }
                capture.append(buffer, size);
                if (enforceLimit && capture.remaining() == 0) {
                    capture.overflow = true;
                    return;
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            capture.failed = true;
        }
    }

    /**
     * Daemon threads cannot keep this JVM alive if a child never closes its streams.
     */
    private static Thread daemon(String name, Runnable action) {
        Thread thread = new Thread(action, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Adds to the set without removing anything, so handles of exited processes stay listed.
     */
    private static void rememberDescendants(Process process, Set<ProcessHandle> descendants) {
        try (Stream<ProcessHandle> handles = process.descendants()) {
            handles.forEach(descendants::add);
        }
    }

    /**
     * Repeats for up to 2 seconds: kill every remembered descendant and the child, then succeed
     * once the child is dead and terminationConfirmed accepts it and all descendants. Interrupts
     * are recorded but do not end the loop.
     */
    private boolean terminateTree(Process process, Set<ProcessHandle> descendants, CleanupInterrupt interrupts) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2000);
        while (true) {
            rememberDescendants(process, descendants);
            for (ProcessHandle handle : descendants) {
                if (handle.isAlive()) {
                    handle.destroyForcibly();
                }
            }
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            if (!process.isAlive() && terminationConfirmed.test(process.toHandle())
                    && descendants.stream().allMatch(terminationConfirmed)) {
                return true;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                return false;
            }
            try {
                // Waits between 1 and 10 ms per round: 500 ms left gives 10, 3.5 ms gives 3, 0.4
                // ms gives 1.
                long millis = Math.min(10, Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
                if (process.isAlive()) {
                    process.waitFor(millis, TimeUnit.MILLISECONDS);
                } else {
                    Thread.sleep(millis);
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                interrupts.interrupted = true;
            }
        }
    }

    /**
     * Joins until the thread ends or the shared deadline passes, whichever comes first; interrupts
     * are recorded and the join is retried.
     */
    private static void join(Thread thread, long deadline, CleanupInterrupt interrupts) {
        while (thread != null && thread.isAlive()) {
            long nanos = deadline - System.nanoTime();
            if (nanos <= 0) {
                return;
            }
            try {
                thread.join(Math.max(1, TimeUnit.NANOSECONDS.toMillis(nanos)));
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                interrupts.interrupted = true;
            }
        }
    }

    /**
     * Close failures are only logged at FINE level.
     */
    private static void close(Closeable stream) {
        try {
            stream.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(e));
        }
    }

    private static long elapsed(long start) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    private static boolean windows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    private static String stderrClass(int exitCode, long bytes) {
        // Exit code 3 is reported as oom whatever stderr held; otherwise the class only says
        // whether stderr was empty.
        if (exitCode == 3) {
            return "oom";
        }
        return bytes == 0 ? "none" : "other";
    }

    /**
     * Windows gets 40 attempts 50 ms apart, about 2 seconds, while other systems get a single
     * attempt. A directory that is already gone counts as deleted.
     */
    private static boolean deleteTree(Path directory, CleanupInterrupt interrupts) {
        for (int attempt = 0; attempt < (windows() ? 40 : 1); attempt++) {
            try {
                WorkerLeaseJournal.deleteExitedDirectory(directory);
                return true;
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
                    return true;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interruption) {
                    LOGGER.log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(interruption));
                    interrupts.interrupted = true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a result for requests refused before any process started, with no output and exit
     * code -1.
     */
    private static PluginWorkerLauncher.WorkerRun rejected(String reason, PluginWorkerLimits limits) {
        return new PluginWorkerLauncher.WorkerRun(new byte[0], -1, "PLUGIN_WORKER_LAUNCH_FAILED", false,
                Map.of("reason", reason, "limits", limits.asMap()));
    }

    /**
     * Mutable holder so static helpers can report that an interrupt was swallowed during cleanup.
     */
    private static final class CleanupInterrupt {
        boolean interrupted;
    }

    /**
     * Shared between a reader thread and the launcher, so the buffer methods are synchronized and
     * the flags and total are volatile. The total counts every byte read, including those past the
     * maximum.
     */
    private static final class Capture {
        final int maximum;
        final ByteArrayOutputStream kept = new ByteArrayOutputStream();
        volatile boolean overflow;
        volatile boolean failed;
        volatile long total;

        Capture(int maximum) {
            this.maximum = maximum;
        }

        synchronized void append(byte[] bytes, int length) {
            total += length;
            // Writes only what still fits; the total above is increased by the full length either
            // way.
            kept.write(bytes, 0, Math.min(length, remaining()));
        }

        synchronized int remaining() {
            return maximum - kept.size();
        }

        synchronized byte[] bytes() {
            return kept.toByteArray();
        }
    }
}
