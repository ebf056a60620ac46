/*
 * Stand-in for the virtual-app engine's native layer: there is no native I/O redirection, so paths
 * stay as they are.
 */
package meta.core.client;

public class NativeEngine {

    public static String getRedirectedPath(String path) {
        return path;
    }
}
