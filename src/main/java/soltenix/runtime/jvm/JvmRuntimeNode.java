/*
 * Pairs a runtime environment with a DefaultRuntimeHost whose execution and debug registries share
 * one RuntimeTemplateExecutor. Closing shuts down the host and then runs the caller's cleanup,
 * exactly once.
 */
package soltenix.runtime.jvm;

import soltenix.runtime.debug.RuntimeDebugSessionRegistry;
import soltenix.runtime.execution.RuntimeExecutionRegistry;
import soltenix.runtime.execution.RuntimeTemplateExecutor;
import soltenix.runtime.host.DefaultRuntimeHost;
import soltenix.runtime.host.RuntimeEnvironment;
import soltenix.runtime.host.RuntimeHost;

import java.util.concurrent.atomic.AtomicBoolean;

public final class JvmRuntimeNode implements AutoCloseable {
    private final RuntimeEnvironment environment;
    private final RuntimeHost runtimeHost;
    private final Runnable resourceCleanup;
    private final AtomicBoolean closed = new AtomicBoolean();

    public JvmRuntimeNode(RuntimeEnvironment environment, Runnable resourceCleanup) {
        if (environment == null) {
            throw new IllegalArgumentException("Runtime environment is required");
        }
        this.environment = environment;
        // A null cleanup becomes a no-op, so close needs no null check.
        this.resourceCleanup = resourceCleanup != null ? resourceCleanup : () -> {};
        RuntimeTemplateExecutor executor = new RuntimeTemplateExecutor(environment);
        this.runtimeHost = new DefaultRuntimeHost(
            environment,
            new RuntimeExecutionRegistry(executor),
            new RuntimeDebugSessionRegistry(executor)
        );
    }

    public RuntimeEnvironment environment() {
        return environment;
    }

    public RuntimeHost runtimeHost() {
        return runtimeHost;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller through, even when a shutdown hook and the
        // owner close it concurrently.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            runtimeHost.close();
        } finally {
            resourceCleanup.run();
        }
    }
}
