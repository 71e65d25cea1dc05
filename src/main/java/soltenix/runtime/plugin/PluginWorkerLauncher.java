/*
 * Runs one plugin request frame in a worker and returns what came back. WorkerRun holds the
 * worker's output frame, its exit code, an error code (null on success), whether a worker process
 * was started and diagnostics. A RecoveryObserver hears of each earlier worker that recovery
 * finds gone, so the caller can settle its own record of that run.
 */
package soltenix.runtime.plugin;

import soltenix.interfaces.engine.RuntimeExecutionControl;

import java.nio.file.Path;
import java.util.Map;

public interface PluginWorkerLauncher {
    WorkerRun launch(byte[] requestWireFrame, PluginWorkerLimits limits, Path workerRoot, RuntimeExecutionControl control);

    record WorkerRun(byte[] output, int exitCode, String errorCode, boolean started, Map<String, Object> diagnostics) {
    }

    @FunctionalInterface
    interface RecoveryObserver {
        void workerExited(String runId, String registryLeaseId) throws Exception;
    }
}
