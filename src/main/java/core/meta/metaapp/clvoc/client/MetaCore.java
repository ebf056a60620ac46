/*
 * A process-wide singleton holding the names of outside packages that guest apps may see.
 */
package core.meta.metaapp.clvoc.client;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MetaCore {
    private static final MetaCore INSTANCE = new MetaCore();

    // packages outside the container that guest apps may see; the app's start fills it
    private final Set<String> visibleOutsidePackages = new CopyOnWriteArraySet<>();

    public static MetaCore get() {
        return INSTANCE;
    }

    public Set<String> getVisibleOutsidePackages() {
        // Returns the live set: callers add to it directly, and the copy-on-write set lets readers
        // iterate while it changes without an exception.
        return visibleOutsidePackages;
    }
}
