/*
 * Stand-in for the virtual-app engine's activity manager hooks: only StartActivity's class object
 * is used, as a lock.
 */
package meta.core.client.hook.proxies.am;

public class MethodProxies {

    public static class StartActivity {
    }
}
