/*
 * Starts the JVM runtime from command-line arguments and blocks until it stops. It first turns a
 * language option into the "soltenix.locale" system property. Without a config path it serves HTTP
 * on a port taken from the arguments. With a config path, from the environment variable or
 * --config, it loads a network config and runs an HTTP server, a device hub WebSocket agent, or no
 * endpoint at all. Every path builds the environment from the provider's platform capability
 * profile and sends runtime logs to java.util.logging.
 */
package soltenix.runtime.jvm;

import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.interfaces.i18n.LocaleResolver;
import soltenix.operation.catalog.OperationCapabilityProfile;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;
import soltenix.platform.jvm.JvmRuntimeEnvironment;
import soltenix.runtime.agent.DeviceHubRuntimeAgent;
import soltenix.runtime.agent.RuntimeNetworkConfig;
import soltenix.runtime.host.RuntimeLogSink;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JvmRuntimeLauncher {
    private static final Logger LOGGER = Logger.getLogger(JvmRuntimeLauncher.class.getName());
    private static final int DEFAULT_PORT = 8080;

    private JvmRuntimeLauncher() {}

    /**
     * Starts the runtime with the JVM platform provider and a trace evidence adapter; there is no
     * extra resource to clean up.
     */
    public static void main(String[] args) {
        launchConfigured(args, new JvmPlatformRuntimeProvider(), new TraceEvidenceAdapter(), null);
    }

    /**
     * Resolves the locale, takes the port from the arguments (8080 if none is given), hands the
     * cleanup to the server, then blocks in join. The server is returned only after join returns.
     */
    public static JvmRuntimeHttpServer launch(
        String[] args,
        JvmPlatformRuntimeProvider provider,
        TraceEvidenceAdapter traceEvidenceAdapter,
        Runnable resourceCleanup
    ) {
        configureLocale(args);
        int port = parsePort(args, DEFAULT_PORT);
        JvmRuntimeEnvironment environment = environment(provider, traceEvidenceAdapter);
        JvmRuntimeHttpServer server = new JvmRuntimeHttpServer(port, environment, resourceCleanup);
        server.start();
        server.join();
        return server;
    }

    /**
     * When no config path is found this falls back to launch, which calls configureLocale again
     * and sets the same property. With a config, port arguments are not read; the port comes from
     * the loaded config.
     */
    public static AutoCloseable launchConfigured(
        String[] args,
        JvmPlatformRuntimeProvider provider,
        TraceEvidenceAdapter traceEvidenceAdapter,
        Runnable resourceCleanup
    ) {
        configureLocale(args);
        Path configPath = configPath(args);
        if (configPath == null) {
            return launch(args, provider, traceEvidenceAdapter, resourceCleanup);
        }
        RuntimeNetworkConfig config = RuntimeNetworkConfig.load(configPath, DEFAULT_PORT);
        JvmRuntimeEnvironment environment = environment(provider, traceEvidenceAdapter);
        // The node owns the environment and the resource cleanup. The HTTP, WebSocket and disabled
        // branches below all close it through their own paths.
        JvmRuntimeNode node = new JvmRuntimeNode(environment, resourceCleanup);
        if (config.mode == RuntimeNetworkConfig.Mode.HTTP) {
            JvmRuntimeHttpServer server = new JvmRuntimeHttpServer(config.httpPort, node);
            server.start();
            server.join();
            return server;
        }
        if (config.mode == RuntimeNetworkConfig.Mode.WEBSOCKET) {
            // The agent gets the host's "runtime" health object, which optJSONObject returns as
            // null when absent.
            DeviceHubRuntimeAgent agent = new DeviceHubRuntimeAgent(
                node.runtimeHost(),
                config,
                node.runtimeHost().health().optJSONObject("runtime")
            );
            // Both the hook and the returned handle close the agent and then the node. The node's
            // close runs once however often it is called, so reaching both is harmless for the
            // node.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                agent.close();
                node.close();
            }));
            agent.start();
            // The latch is never released, so the handle below is returned only after this thread
            // is interrupted.
            awaitShutdown();
            return () -> {
                agent.close();
                node.close();
            };
        }
        // Any mode other than HTTP and WEBSOCKET serves nothing and keeps the process alive; the
        // node is closed only by the shutdown hook.
        Runtime.getRuntime().addShutdownHook(new Thread(node::close));
        LOGGER.info("SolteNix Runtime network endpoint is disabled");
        awaitShutdown();
        return node;
    }

    /**
     * Walks every argument and lets the last port option win. For example, ["--port=9000", "-p",
     * "7000"] gives 7000, and "--lang fr" skips "fr". A bare number such as "9090" is accepted,
     * null or blank entries are skipped, and any other argument throws.
     */
    public static int parsePort(String[] args, int defaultPort) {
        int port = defaultPort;
        if (args == null) {
            return port;
        }
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            if (arg == null || arg.trim().isEmpty()) {
                continue;
            }
            if (arg.startsWith("--port=")) {
                port = parsePortValue(arg.substring("--port=".length()));
            } else if ("--port".equals(arg) || "-p".equals(arg)) {
                if (index + 1 >= args.length) {
                    throw new IllegalArgumentException("Missing port value");
                }
                // The pre-increment consumes the value so the loop does not treat it as an
                // argument of its own.
                port = parsePortValue(args[++index]);
            } else if (arg.startsWith("--lang=")) {
                continue;
            } else if ("--lang".equals(arg)) {
                if (index + 1 >= args.length) {
                    throw new IllegalArgumentException("Missing language value");
                }
                // Skips the language value; parseLanguage reads it separately.
                index++;
            } else if (arg.matches("\\d+")) {
                port = parsePortValue(arg);
            } else {
                throw new IllegalArgumentException("Unknown runtime argument: " + arg);
            }
        }
        return port;
    }

    /**
     * Returns the first language option, resolved through LocaleResolver, or null if there is
     * none. Unlike parsePort, it ignores every other argument.
     */
    static String parseLanguage(String[] args) {
        if (args == null) {
            return null;
        }
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            if (arg == null) {
                continue;
            }
            if (arg.startsWith("--lang=")) {
                return LocaleResolver.resolve(arg.substring("--lang=".length()));
            }
            if ("--lang".equals(arg)) {
                if (index + 1 >= args.length) {
                    throw new IllegalArgumentException("Missing language value");
                }
                return LocaleResolver.resolve(args[index + 1]);
            }
        }
        return null;
    }

    private static void configureLocale(String[] args) {
        String locale = parseLanguage(args);
        if (locale != null) {
            System.setProperty("soltenix.locale", locale);
        }
    }

    /**
     * Non-numeric text throws NumberFormatException. Values such as 0 or 70000 fail the 1 to 65535
     * range check.
     */
    private static int parsePortValue(String value) {
        int port = Integer.parseInt(value);
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Port must be between 1 and 65535: " + port);
        }
        return port;
    }

    /**
     * Wraps any failure to load the capability profile in an IllegalStateException naming the
     * platform id. The log sink maps info, warn and error to INFO, WARNING and SEVERE.
     */
    private static JvmRuntimeEnvironment environment(
        JvmPlatformRuntimeProvider provider,
        TraceEvidenceAdapter traceEvidenceAdapter
    ) {
        final Set<String> supportedOperationTypes;
        try {
            supportedOperationTypes = OperationCapabilityProfile.forPlatform(provider.getPlatformId()).getOperationTypes();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load Runtime capability profile for " + provider.getPlatformId(), e);
        }
        return new JvmRuntimeEnvironment(provider, traceEvidenceAdapter, new RuntimeLogSink() {
            @Override
            public void info(String message) {
                LOGGER.info(message);
            }

            @Override
            public void warn(String message) {
                LOGGER.warning(message);
            }

            @Override
            public void error(String message, Throwable error) {
                LOGGER.log(Level.SEVERE, message, error);
            }
        }, supportedOperationTypes);
    }

    /**
     * The environment variable wins over the arguments and is ignored when blank. Among the
     * arguments, the first --config wins. Both values are trimmed, and null means no config.
     */
    private static Path configPath(String[] args) {
        String configured = System.getenv("SOLTENIX_RUNTIME_CONFIG");
        if (configured != null && !configured.trim().isEmpty()) {
            return Path.of(configured.trim());
        }
        if (args == null) {
            return null;
        }
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            if (arg == null) {
                continue;
            }
            if (arg.startsWith("--config=")) {
                return Path.of(arg.substring("--config=".length()).trim());
            }
            if ("--config".equals(arg)) {
                if (index + 1 >= args.length) {
                    throw new IllegalArgumentException("Missing runtime config path");
                }
                return Path.of(args[index + 1].trim());
            }
        }
        return null;
    }

    /**
     * Restores the interrupt flag so callers can still see the interruption after this returns.
     */
    private static void awaitShutdown() {
        try {
            new CountDownLatch(1).await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
