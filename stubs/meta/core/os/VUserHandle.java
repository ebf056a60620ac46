/*
 * Stand-in for the virtual-app engine's user handle: one user, id 0.
 */
package meta.core.os;

public class VUserHandle {

    public static int myUserId() {
        return 0;
    }
}
