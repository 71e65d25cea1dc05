/*
 * An IOException that carries a code string, also used as its message. It adds a flag telling
 * handlers whether the original file may have changed.
 */
package soltenix.runtime.jvm.files;

import java.io.IOException;

public final class FileBindingException extends IOException {
    private final String code;
    private final boolean originalMayHaveChanged;

    public FileBindingException(String code, boolean originalMayHaveChanged) {
        super(code);
        this.code = code;
        this.originalMayHaveChanged = originalMayHaveChanged;
    }

    public FileBindingException(String code, boolean originalMayHaveChanged, Throwable cause) {
        super(code, cause);
        this.code = code;
        this.originalMayHaveChanged = originalMayHaveChanged;
    }

    public String code() {
        return code;
    }

    public boolean originalMayHaveChanged() {
        return originalMayHaveChanged;
    }
}
