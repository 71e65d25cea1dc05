/*
 * The contract between the plugin worker and a plugin: a plugin's entry class implements this
 * interface, has a public no-argument constructor, and turns one request into one reply.
 */
package soltenix.plugin.contract;

public interface PluginHostV1 {
    byte[] handle(byte[] request) throws Exception;
}
