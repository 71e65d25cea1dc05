/*
 * The child end of the plugin worker protocol. Run as
 *   PluginWorkerMain [--supervised nonce epoch hostPid hostStart timeoutMillis v1]
 * it first, when supervised, writes the handshake to stdout (writeUTF nonce, writeLong own pid,
 * writeUTF own start instant), waits for the host's permit (writeUTF nonce) on stdin, and starts a
 * watchdog that ends this process after timeoutMillis or once the host process is gone. It then
 * reads one request frame: a 4-byte length and at most 64 KiB holding writeUTF(plugin jar path),
 * writeUTF(entry class) and the plugin's input. The entry class, loaded from the jar in its own
 * class loader, must implement PluginHostV1; its reply goes to stdout as one frame of the same
 * form. Any failure exits with code 1 and its reason on stderr; the watchdog exits with code 2.
 */
package soltenix.plugin.worker;

import soltenix.plugin.contract.PluginHostV1;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

public final class PluginWorkerMain {
    private static final int MAX_FRAME = 64 * 1024;

    private PluginWorkerMain() {}

    public static void main(String[] args) {
        try {
            DataInputStream input = new DataInputStream(System.in);
            DataOutputStream output = new DataOutputStream(System.out);
            if (args.length > 0 && "--supervised".equals(args[0])) {
                supervise(args, input, output);
            }
            byte[] reply = run(readFrame(input));
            if (reply == null || reply.length > MAX_FRAME) {
                throw new IOException("Plugin reply must hold 0 to " + MAX_FRAME + " bytes");
            }
            output.writeInt(reply.length);
            output.write(reply);
            output.flush();
            System.exit(0);
        } catch (Throwable failure) {
            System.err.println("Plugin worker failed: " + failure);
            System.exit(1);
        }
    }

    private static void supervise(String[] args, DataInputStream input, DataOutputStream output) throws IOException {
        if (args.length != 7 || !"v1".equals(args[6])) {
            throw new IllegalArgumentException("Usage: --supervised nonce epoch hostPid hostStart timeoutMillis v1");
        }
        String nonce = args[1];
        long hostPid = Long.parseLong(args[3]);
        Instant hostStart = Instant.parse(args[4]);
        long deadline = System.currentTimeMillis() + Long.parseLong(args[5]);
        ProcessHandle self = ProcessHandle.current();
        output.writeUTF(nonce);
        output.writeLong(self.pid());
        output.writeUTF(self.info().startInstant().orElseThrow().toString());
        output.flush();
        Thread watchdog = new Thread(() -> {
            while (System.currentTimeMillis() < deadline && hostAlive(hostPid, hostStart)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
            System.err.println("Plugin worker stopped: timeout or host gone");
            Runtime.getRuntime().halt(2);
        }, "plugin-worker-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        if (!nonce.equals(input.readUTF())) {
            throw new IOException("Worker permit mismatch");
        }
    }

    private static boolean hostAlive(long pid, Instant start) {
        Optional<ProcessHandle> host = ProcessHandle.of(pid);
        return host.isPresent() && host.get().isAlive()
            && host.get().info().startInstant().map(start::equals).orElse(false);
    }

    private static byte[] readFrame(DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("Request frame must hold 0 to " + MAX_FRAME + " bytes");
        }
        byte[] payload = new byte[length];
        input.readFully(payload);
        return payload;
    }

    private static byte[] run(byte[] payload) throws Exception {
        DataInputStream request = new DataInputStream(new ByteArrayInputStream(payload));
        URL jar = Path.of(request.readUTF()).toUri().toURL();
        String entryClass = request.readUTF();
        byte[] pluginInput = request.readAllBytes();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar}, PluginWorkerMain.class.getClassLoader())) {
            PluginHostV1 plugin = Class.forName(entryClass, true, loader).asSubclass(PluginHostV1.class)
                .getDeclaredConstructor().newInstance();
            return plugin.handle(pluginInput);
        }
    }
}
