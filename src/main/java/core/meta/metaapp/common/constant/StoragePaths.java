/*
 * Builds the app's private storage layout once, when the class is first loaded. The static block
 * takes the app data directory from the inherited context, so that context must already be
 * available before any field here is read. The directories virtual, virtual/data,
 * virtual/data/user and virtual/opt are created on disk; the public path strings under
 * virtual/data are only computed, not created.
 */
package core.meta.metaapp.common.constant;

import com.tencent.ados.AppContext;
import com.tencent.ados.DebugLog;

import java.io.File;

public class StoragePaths extends AppContext {
    private static final File dataDir;      // virtual/data
    private static final File virtualDir;   // virtual
    private static final File userDir;      // virtual/data/user
    private static final File optDir;       // virtual/opt

    public static final String dataPath;            // virtual/data
    public static final String savedAppsPath;       // virtual/data/saved_apps
    public static final String streamingCachePath;  // virtual/data/streaming_cache
    public static final String appPath;             // virtual/data/app
    public static final String userCachePath;       // virtual/data/user_cache

    static {
        File userDataDir = new File(context.getApplicationInfo().dataDir);
        // Parents are created before children: virtualDir first, then dataDir inside it, so each
        // later File is built on a directory that ensureDir has already tried to make.
        virtualDir = ensureDir(new File(userDataDir, "virtual"));

        dataDir = ensureDir(new File(virtualDir, "data"));
        userDir = ensureDir(new File(dataDir, "user"));
        optDir = ensureDir(new File(virtualDir, "opt"));

        dataPath = dataDir.getAbsolutePath();

        // These four are path strings only; nothing here creates them, so users must make the
        // directory before writing into it.
        savedAppsPath = new File(dataPath, "saved_apps").getAbsolutePath();
        streamingCachePath = new File(dataPath, "streaming_cache").getAbsolutePath();
        appPath = new File(dataPath, "app").getAbsolutePath();
        userCachePath = new File(dataPath, "user_cache").getAbsolutePath();
    }

    /**
     * Creates the directory and any missing parents with mkdirs; on failure it only logs and still
     * returns the File, so callers get a path that may not exist.
     */
    private static File ensureDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            DebugLog.log("Unable to create the directory:", dir);
        }
        return dir;
    }
}
