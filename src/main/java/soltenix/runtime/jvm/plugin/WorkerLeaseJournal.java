/*
 * Keeps a checksummed journal file in each plugin worker directory that records who launched the
 * worker and which worker process it is. The journal holds random nonce and epoch strings, the run
 * and registry lease ids, creation and deadline times, the worker's pid and start instant, the
 * host's pid and start instant, a permit flag, and two jars with their SHA-256 digests. persist
 * writes a versioned binary payload followed by its checksum, and identify fills in the worker's
 * identity after a Process exists and then persists again. read validates the file and rebuilds an
 * instance. recover scans "worker-" directories, kills any live worker that still matches its
 * journal, notifies an observer and deletes each directory.
 */
package soltenix.runtime.jvm.plugin;

import soltenix.runtime.persistence.DurableFiles;
import soltenix.runtime.plugin.PluginWorkerLauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

final class WorkerLeaseJournal {
    static final String FILE = "launch-v1.bin";

    final Path directory;
    /**
     * Random UUID string; recover treats a live process as this worker only if its command-line
     * arguments contain it.
     */
    final String nonce;
    /**
     * Must also appear among the worker's arguments during recover.
     */
    final String epoch;
    final String runId;
    final String registryLeaseId;
    /**
     * persist and read handle only indices 0 and 1, so a journal always describes exactly two
     * jars.
     */
    final List<Path> jars;
    final List<String> digests;
    final long created;
    /**
     * read rejects a journal unless this is greater than created.
     */
    final long deadline;
    /**
     * Host pid and start instant, used by ownerExited to tell whether the launching host is gone
     * or its pid was reused.
     */
    final long ownerPid;
    final Instant ownerStart;
    final boolean permitRequired;
    /**
     * Zero until identify runs; read requires pid 0 to be paired with a null start, and a non-zero
     * pid with a start instant.
     */
    long pid;
    Instant start;

    /**
     * Uses a fixed run id of "test-run", an empty registry lease id, a fresh random epoch and a
     * required permit.
     */
    WorkerLeaseJournal(Path directory, List<Path> jars, long deadline)
            throws IOException {
        this(
                directory,
                UUID.randomUUID().toString(),
                UUID.randomUUID().toString(),
                jars,
                hashes(jars),
                System.currentTimeMillis(),
                deadline,
                0,
                null,
                "test-run",
                "",
                ProcessHandle.current().pid(),
                currentStart(),
                true);
    }

    WorkerLeaseJournal(
            Path directory,
            List<Path> jars,
            long deadline,
            String epoch,
            String runId,
            String registryLeaseId)
            throws IOException {
        this(directory, jars, deadline, epoch, runId, registryLeaseId, true);
    }

    /**
     * A null registry lease id is stored as "" because the private constructor rejects null; jars
     * are hashed now, so the digests capture jar contents at construction time.
     */
    WorkerLeaseJournal(
            Path directory,
            List<Path> jars,
            long deadline,
            String epoch,
            String runId,
            String registryLeaseId,
            boolean permitRequired)
            throws IOException {
        this(
                directory,
                UUID.randomUUID().toString(),
                epoch,
                jars,
                hashes(jars),
                System.currentTimeMillis(),
                deadline,
                0,
                null,
                runId,
                registryLeaseId == null ? "" : registryLeaseId,
                ProcessHandle.current().pid(),
                currentStart(),
                permitRequired);
    }

    private WorkerLeaseJournal(
            Path directory,
            String nonce,
            String epoch,
            List<Path> jars,
            List<String> digests,
            long created,
            long deadline,
            long pid,
            Instant start,
            String runId,
            String registryLeaseId,
            long ownerPid,
            Instant ownerStart,
            boolean permitRequired) {
        this.directory = directory;
        this.nonce = nonce;
        this.epoch = epoch;
        this.jars = jars;
        this.runId = Objects.requireNonNull(runId);
        this.registryLeaseId = Objects.requireNonNull(registryLeaseId);
        this.digests = digests;
        this.created = created;
        this.deadline = deadline;
        this.pid = pid;
        this.start = start;
        this.ownerPid = ownerPid;
        this.ownerStart = ownerStart;
        this.permitRequired = permitRequired;
    }

    /**
     * Fails construction when the platform cannot report the current process's start instant, so
     * every new journal carries a host identity.
     */
    private static Instant currentStart() throws IOException {
        return ProcessHandle.current().info().startInstant()
                .orElseThrow(() -> new IOException("Host start identity unavailable"));
    }

    void persist() throws IOException {
        persist(DurableFiles::syncDirectory);
    }

    /**
     * Writes through a ".tmp" sibling path, and it refuses symbolic links on the directory, the
     * journal and the temporary file.
     */
    void persist(DurableFiles.DirectorySync directorySync) throws IOException {
        Path file = directory.resolve(FILE);
        Path temporary = directory.resolve(FILE + ".tmp");
        if (Files.isSymbolicLink(directory)
                || Files.isSymbolicLink(file)
                || Files.isSymbolicLink(temporary)) {
            throw new IOException("Invalid worker lease path");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Always writes version 2; read also accepts version 1, which lacks the host fields
            // and the permit flag.
            out.writeInt(2);
            out.writeUTF(nonce);
            out.writeUTF(epoch);
            out.writeUTF(runId);
            out.writeUTF(registryLeaseId);
            out.writeLong(created);
            out.writeLong(deadline);
            out.writeLong(pid);
            // A null instant is encoded as an empty string, and read maps the empty string back to
            // null.
            out.writeUTF(start == null ? "" : start.toString());
            out.writeLong(ownerPid);
            out.writeUTF(ownerStart == null ? "" : ownerStart.toString());
            out.writeBoolean(permitRequired);
            // A jar list shorter than two makes List.get throw an IndexOutOfBoundsException before
            // anything is written.
            for (int i = 0; i < 2; i++) {
                out.writeUTF(jars.get(i).toString());
                out.writeUTF(digests.get(i));
            }
        }
        byte[] payload = bytes.toByteArray();
        // The envelope is the payload followed by its 32-byte SHA-256, which read recomputes and
        // compares.
        byte[] envelope =
                ByteBuffer.allocate(payload.length + 32)
                        .put(payload)
                        .put(checksum(payload))
                        .array();
        DurableFiles.atomicWrite(file, envelope, true, directorySync);
        // The parent of the worker directory is synced as well, after the journal write itself.
        directorySync.sync(directory.getParent());
    }

    /**
     * The pid is recorded, then the start instant is taken from the process; both are persisted so
     * recover can match the exact process later.
     */
    void identify(Process process) throws IOException {
        pid = process.pid();
        start = process.info().startInstant()
                .orElseThrow(() -> new IOException("Worker start identity unavailable"));
        persist();
    }

    static WorkerLeaseJournal read(Path directory) throws IOException {
        Path file = directory.resolve(FILE);
        // Enforces a 32768-byte limit before the file is opened.
        if (Files.isSymbolicLink(directory)
                || Files.isSymbolicLink(file)
                || Files.size(file) > 32768) {
            throw new IOException("Invalid worker lease");
        }
        byte[] envelope;
        try (InputStream input =
                Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // Reads one byte past the limit, so a file that grew after the size check is still
            // rejected below.
            envelope = input.readNBytes(32769);
        }
        // 36 bytes is the smallest envelope: a 4-byte version int plus the 32-byte checksum.
        if (envelope.length < 36 || envelope.length > 32768) {
            throw new IOException("Invalid worker lease size");
        }
        byte[] payload = Arrays.copyOf(envelope, envelope.length - 32);
        // Uses MessageDigest.isEqual to compare the stored checksum with the one recomputed over
        // the payload.
        if (!MessageDigest.isEqual(
                checksum(payload),
                Arrays.copyOfRange(envelope, payload.length, envelope.length))) {
            throw new IOException("Worker lease checksum mismatch");
        }
        try (DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(payload))) {
            int version = in.readInt();
            if (version != 1 && version != 2) {
                throw new IOException("Unknown worker lease version");
            }
            // Parsing and reprinting rejects a string that is not a UUID; the
            // IllegalArgumentException is wrapped at the catch below.
            String nonce = UUID.fromString(in.readUTF()).toString();
            String epoch = UUID.fromString(in.readUTF()).toString();
            String runId = in.readUTF();
            String registryLeaseId = in.readUTF();
            // The run id must have 1 to 512 characters, and a non-empty registry lease id must
            // equal its own UUID round trip; an upper-case UUID fails because UUID.toString prints
            // lower case.
            if (runId.isEmpty()
                    || runId.length() > 512
                    || (!registryLeaseId.isEmpty()
                            && !UUID.fromString(registryLeaseId)
                                    .toString()
                                    .equals(registryLeaseId))) {
                throw new IOException("Invalid worker lease linkage");
            }
            long created = in.readLong();
            long deadline = in.readLong();
            long pid = in.readLong();
            String start = in.readUTF();
            long ownerPid = version == 2 ? in.readLong() : 0;
            String ownerStart = version == 2 ? in.readUTF() : "";
            // The short-circuit keeps version 1 from reading a boolean it never wrote, so for
            // version 1 the permit flag is false.
            boolean permitRequired = version == 2 && in.readBoolean();
            // Version 2 journals must carry a positive host pid and a host start instant.
            if (version == 2 && (ownerPid <= 0 || ownerStart.isEmpty())) {
                throw new IOException("Invalid host identity");
            }
            List<Path> jars = new ArrayList<>();
            List<String> digests = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                jars.add(Path.of(in.readUTF()));
                digests.add(in.readUTF());
            }
            // Rejects trailing bytes, a non-positive creation time, a deadline not after creation,
            // a negative pid, and a pid whose presence disagrees with the start instant.
            if (in.read() != -1
                    || created <= 0
                    || deadline <= created
                    || pid < 0
                    || (pid == 0) != start.isEmpty()) {
                throw new IOException("Invalid worker lease contents");
            }
            return new WorkerLeaseJournal(
                    directory,
                    nonce,
                    epoch,
                    List.copyOf(jars),
                    List.copyOf(digests),
                    created,
                    deadline,
                    pid,
                    start.isEmpty() ? null : Instant.parse(start),
                    runId,
                    registryLeaseId,
                    ownerPid,
                    ownerStart.isEmpty() ? null : Instant.parse(ownerStart),
                    permitRequired);
        } catch (RuntimeException exception) {
            // Parse failures such as bad UUIDs or instants become IOExceptions; a truncated
            // payload already surfaces as an EOFException.
            throw new IOException("Invalid worker lease contents", exception);
        }
    }

    /**
     * The default observer accepts only leases without a registry lease id; any other lease aborts
     * recovery.
     */
    static void recover(Path root) throws IOException {
        recover(
                root,
                (runId, registryLeaseId) -> {
                    if (!registryLeaseId.isEmpty()) {
                        throw new IOException(
                                "Registry lease recovery observer is required");
                    }
                });
    }

    static void recover(
            Path root, PluginWorkerLauncher.RecoveryObserver recoveryObserver)
            throws IOException {
        recover(root, recoveryObserver, WorkerLeaseJournal::deleteExitedDirectory);
    }

    static void recover(
            Path root,
            PluginWorkerLauncher.RecoveryObserver recoveryObserver,
            DirectoryCleanup cleanup)
            throws IOException {
        // Any entry named "worker-..." that is a symbolic link or not a directory aborts the whole
        // scan.
        try (Stream<Path> workers =
                Files.list(root)
                        .filter(path -> path.getFileName().toString().startsWith("worker-"))) {
            for (Path workerDirectory : (Iterable<Path>) workers::iterator) {
                if (Files.isSymbolicLink(workerDirectory)
                        || !Files.isDirectory(
                                workerDirectory, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Invalid worker lease directory");
                }
                // A directory with no journal is deleted right away, with the Windows retry
                // allowed.
                if (!Files.exists(
                        workerDirectory.resolve(FILE), LinkOption.NOFOLLOW_LINKS)) {
                    cleanup.delete(workerDirectory, true);
                    continue;
                }
                WorkerLeaseJournal lease = read(workerDirectory);
                // Pid 0 means the worker was never identified; such a lease is cleared only when
                // it required a permit and its host has exited or its host pid now belongs to
                // another process.
                if (lease.pid == 0) {
                    if (!lease.permitRequired || !lease.ownerExited()) {
                        throw new IOException(
                                "Unknown worker identity: original host exit and absence of execution permission are required");
                    }
                } else {
                    Optional<ProcessHandle> originalProcess =
                            ProcessHandle.of(lease.pid);
                    // Nothing is killed when the pid is gone, no longer alive, or has a different
                    // start instant, since that pid has been reused.
                    if (originalProcess.isPresent()
                            && originalProcess.get().isAlive()) {
                        ProcessHandle process = originalProcess.get();
                        Instant actualStart =
                                process.info().startInstant()
                                        .orElseThrow(
                                                () ->
                                                        new IOException(
                                                                "Worker identity unavailable"));
                        if (actualStart.equals(lease.start)) {
                            String[] actualArguments =
                                    process.info().arguments()
                                            .orElseThrow(
                                                    () ->
                                                            new IOException(
                                                                    "Worker command identity unavailable"));
                            List<String> arguments =
                                    Arrays.asList(actualArguments);
                            // Before killing, the arguments must contain the nonce and the epoch,
                            // and the jars must still hash to the recorded digests.
                            if (!arguments.contains(lease.nonce)
                                    || !arguments.contains(lease.epoch)
                                    || !hashes(lease.jars).equals(lease.digests)) {
                                throw new IOException("Worker identity mismatch");
                            }
                            // The classpath argument is rebuilt the way JvmPluginWorkerLauncher
                            // builds it, and it must appear together with the worker main class
                            // name.
                            String expectedClasspath =
                                    JvmPluginWorkerLauncher.classpathArgument(
                                            lease.jars, workerDirectory);
                            if (!arguments.contains(expectedClasspath)
                                    || !arguments.contains(
                                            "soltenix.plugin.worker.PluginWorkerMain")) {
                                throw new IOException(
                                        "Worker classpath identity mismatch");
                            }
                            // A forced kill followed by a wait of up to two seconds; a timeout or
                            // failure aborts recovery before the directory is touched.
                            process.destroyForcibly();
                            try {
                                process.onExit().get(2, TimeUnit.SECONDS);
                            } catch (Exception exception) {
                                throw new IOException(
                                        "Worker exit is unconfirmed", exception);
                            }
                            if (process.isAlive()) {
                                throw new IOException("Worker exit is unconfirmed");
                            }
                        }
                    }
                }
                // An observer failure is thrown before cleanup, so the directory and its journal
                // remain and a later recover sees them again.
                try {
                    recoveryObserver.workerExited(
                            lease.runId, lease.registryLeaseId);
                } catch (Exception exception) {
                    throw new IOException(
                            "Worker lease reconciliation failed", exception);
                }
                // Only unidentified leases allow the Windows close-and-retry path when the
                // directory is removed.
                cleanup.delete(workerDirectory, lease.pid == 0);
            }
        }
    }

    /**
     * Returns false for a journal without a host identity, such as version 1; returns true when
     * the host pid is absent or not alive, or when it is alive with a different start instant.
     */
    private boolean ownerExited() throws IOException {
        if (ownerPid <= 0 || ownerStart == null) {
            return false;
        }
        Optional<ProcessHandle> owner = ProcessHandle.of(ownerPid);
        if (owner.isEmpty() || !owner.get().isAlive()) {
            return true;
        }
        Instant actual =
                owner.get().info().startInstant()
                        .orElseThrow(
                                () ->
                                        new IOException(
                                                "Original host identity unavailable"));
        return !ownerStart.equals(actual);
    }

    /**
     * Entry point that never tolerates a failed directory delete.
     */
    static void deleteExitedDirectory(Path directory) throws IOException {
        deleteExitedDirectory(directory, false);
    }

    private static void deleteExitedDirectory(
            Path directory, boolean permitCloseAndRetry) throws IOException {
        Path journal = directory.resolve(FILE);
        // Deletes every entry except the directory and the journal, in reverse path order so
        // children go before their parents; the journal is removed last, so a cleanup interrupted
        // earlier leaves it for the next recover.
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path :
                    (Iterable<Path>)
                            paths.filter(
                                            candidate ->
                                                    !candidate.equals(directory)
                                                            && !candidate.equals(journal))
                                    .sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        }
        Files.deleteIfExists(journal);
        try {
            Files.deleteIfExists(directory);
        } catch (FileSystemException exception) {
            // The failed directory delete is tolerated only when retry is allowed, the OS is
            // Windows, and the path is still a real directory with no entries left.
            if (!permitCloseAndRetry
                    || !System.getProperty("os.name").startsWith("Windows")
                    || Files.isSymbolicLink(directory)
                    || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw exception;
            }
            try (Stream<Path> remaining = Files.list(directory)) {
                if (remaining.findAny().isPresent()) {
                    throw exception;
                }
            }
            // On Windows an emptied directory may still be held open; accept the
            // failed delete when it is empty and sync the directory instead.
            DurableFiles.syncDirectory(directory);
        }
        // Syncs the parent so that the removal of the worker directory is durable.
        DurableFiles.syncDirectory(directory.getParent());
    }

    /**
     * SHA-256 is a required JDK algorithm, so its absence is treated as an AssertionError.
     */
    private static byte[] checksum(byte[] payload) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(payload);
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    private static List<String> hashes(List<Path> jars) throws IOException {
        List<String> digests = new ArrayList<>();
        for (Path jar : jars) {
            // A directory gets the placeholder digest "test-directory" only when the system
            // property soltenix.plugin.worker.allowDirectories is true; otherwise it is opened and
            // hashed like a file.
            if (Files.isDirectory(jar)
                    && Boolean.getBoolean("soltenix.plugin.worker.allowDirectories")) {
                digests.add("test-directory");
                continue;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = Files.newInputStream(jar)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        digest.update(buffer, 0, count);
                    }
                }
                // Builds 64 lower-case hex characters; masking with 0xff turns the byte -1 into
                // 255, which prints as "ff".
                StringBuilder hex = new StringBuilder();
                for (byte item : digest.digest()) {
                    hex.append(
                            String.format("%02x", item & 0xff));
                }
                digests.add(hex.toString());
            } catch (NoSuchAlgorithmException exception) {
                throw new AssertionError(exception);
            }
        }
        return List.copyOf(digests);
    }

    /**
     * Lets callers replace how recover removes a directory; the boolean says whether a failed
     * delete of an emptied directory may be tolerated on Windows.
     */
    @FunctionalInterface
    interface DirectoryCleanup {
        void delete(Path directory, boolean permitCloseAndRetry)
                throws IOException;
    }
}
