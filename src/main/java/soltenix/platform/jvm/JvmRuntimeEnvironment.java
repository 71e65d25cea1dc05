/*
 * The JVM platform's runtime environment: the provider's platform id, the operation types of its
 * capability profile, the trace evidence adapter and the log sink given by the launcher.
 */
package soltenix.platform.jvm;

import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.runtime.host.RuntimeEnvironment;
import soltenix.runtime.host.RuntimeLogSink;

import java.util.Set;

public final class JvmRuntimeEnvironment implements RuntimeEnvironment {
    private final JvmPlatformRuntimeProvider provider;
    private final TraceEvidenceAdapter traceEvidenceAdapter;
    private final RuntimeLogSink logSink;
    private final Set<String> supportedOperationTypes;

    public JvmRuntimeEnvironment(
        JvmPlatformRuntimeProvider provider,
        TraceEvidenceAdapter traceEvidenceAdapter,
        RuntimeLogSink logSink,
        Set<String> supportedOperationTypes
    ) {
        this.provider = provider;
        this.traceEvidenceAdapter = traceEvidenceAdapter;
        this.logSink = logSink;
        this.supportedOperationTypes = Set.copyOf(supportedOperationTypes);
    }

    @Override
    public String getPlatformId() {
        return provider.getPlatformId();
    }

    @Override
    public Set<String> getSupportedOperationTypes() {
        return supportedOperationTypes;
    }

    @Override
    public TraceEvidenceAdapter getTraceEvidenceAdapter() {
        return traceEvidenceAdapter;
    }

    @Override
    public RuntimeLogSink getLogSink() {
        return logSink;
    }
}
