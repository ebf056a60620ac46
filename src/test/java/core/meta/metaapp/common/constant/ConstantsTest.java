/*
 * Checks the app's common constants and helpers under Robolectric: screen-mode names and the
 * shared current mode, error messages looked up by code, the folders found under the app's data
 * directory once AppContext is set up, and a progress reporter that counts only the reports made
 * after its listener is attached. The screen-mode test changes static state, so it puts UNKNOWN
 * back in a finally block, and a failed assertion cannot leave another mode behind for later
 * tests.
 */
package core.meta.metaapp.common.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.ados.AppContext;

import core.meta.metaapp.common.progress.ProgressReporter;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void screenModeNamesAndCurrentMode() {
        assertEquals("X", ScreenMode.getName(ScreenMode.X));
        // A code with no mode behind it, here 9, gives null rather than throwing.
        assertNull(ScreenMode.getName(9));
        try {
            ScreenMode.setCurrent(ScreenMode.P);
            assertEquals(ScreenMode.P, ScreenMode.getCurrent());
            assertTrue(ScreenMode.isCurrent(ScreenMode.P));
            assertFalse(ScreenMode.isCurrent(ScreenMode.H));
            assertEquals("P", ScreenMode.getName());
        } finally {
            ScreenMode.setCurrent(ScreenMode.UNKNOWN);
        }
    }

    @Test
    public void errorMessagesByCode() {
        assertEquals("已取消。", Messages.ErrorMessages.getMessage(Messages.ErrorMessages.CANCELLED));
        assertNull(Messages.ErrorMessages.getMessage(0));
    }

    @Test
    public void storagePathsCreateTheFoldersUnderTheAppData() {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before StoragePaths is read, because the paths are expected under this
        // application's data directory.
        AppContext.init(app);
        File virtual = new File(app.getApplicationInfo().dataDir, "virtual");
        assertEquals(new File(virtual, "data").getAbsolutePath(), StoragePaths.dataPath);
        for (String folder : new String[]{"data", "data/user", "opt"}) {
            assertTrue(folder, new File(virtual, folder).isDirectory());
        }
        assertEquals(new File(virtual, "data/saved_apps").getAbsolutePath(), StoragePaths.savedAppsPath);
        assertFalse(new File(StoragePaths.savedAppsPath).exists());
    }

    @Test
    public void progressReachesTheListenerOncePerReport() {
        ProgressReporter reporter = new ProgressReporter();
        // Made before any listener is set, so it must not be counted: only the two later reports
        // make up the expected 2.
        reporter.report();
        AtomicInteger updates = new AtomicInteger();
        reporter.setListener(updates::incrementAndGet);
        reporter.report();
        reporter.report();
        assertEquals(2, updates.get());
    }
}
