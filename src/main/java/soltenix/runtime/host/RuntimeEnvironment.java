/*
 * What a runtime host needs from its platform: the platform id, the operation types it may run,
 * the adapter that records trace evidence and the sink for its logs.
 */
package soltenix.runtime.host;

import soltenix.core.trace.TraceEvidenceAdapter;

import java.util.Set;

public interface RuntimeEnvironment {
    String getPlatformId();

    Set<String> getSupportedOperationTypes();

    TraceEvidenceAdapter getTraceEvidenceAdapter();

    RuntimeLogSink getLogSink();
}
