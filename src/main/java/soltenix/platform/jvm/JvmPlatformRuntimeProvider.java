/*
 * Names the platform this runtime serves; the id selects the operation capability profile.
 */
package soltenix.platform.jvm;

public class JvmPlatformRuntimeProvider {
    public String getPlatformId() {
        return "jvm";
    }
}
