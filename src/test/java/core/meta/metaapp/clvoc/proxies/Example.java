/*
 * Runs the whole project once under Robolectric and prints each result instead of asserting. It
 * first does the host app's and the engine's setup: the application context, the engine's startup
 * with one guest app, one visible outside package, and an install and uninstall listener. Then it
 * calls the hooks as the engine would and runs the zip jobs against a local ranged server. Finally
 * it round-trips two serializers and touches the constants, storage paths and progress reporter.
 * Later steps need the earlier setup, so the order matters.
 */
package core.meta.metaapp.clvoc.proxies;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.os.IBinder;

import com.tencent.ados.AppContext;
import com.tencent.ados.RangedZipDownloader;
import com.tencent.ados.ZipEntryInfo;
import com.tencent.ados.ZipJobsTest;
import com.tencent.ados.ZipRebuilder;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.constant.Messages;
import core.meta.metaapp.common.constant.ScreenMode;
import core.meta.metaapp.common.constant.StoragePaths;
import core.meta.metaapp.common.progress.ProgressReporter;
import core.meta.metaapp.common.serialize.base.MySer;
import core.meta.metaapp.common.serialize.base.Ser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import meta.core.client.core.VirtualCore;
import meta.core.server.interfaces.IAppRequestListener;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The project's start under Robolectric: does the app's and the engine's part, then runs each job
 * once and prints what it gives back. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Shares the guest package name with MetaProxiesTest, so guestApp() and the intents below
     * agree.
     */
    static final String GUEST = MetaProxiesTest.GUEST;

    public static class AppSettings extends MySer {
        @Ser String name = "demo";
        @Ser int launches = 3;
    }

    static void print(Object... parts) {
        StringBuilder line = new StringBuilder();
        // Parts are joined with single spaces through StringBuilder.append, so null prints as
        // null.
        for (Object part : parts) line.append(line.length() > 0 ? " " : "").append(part);
        System.out.println(line);
    }

    /** A system service that prints each call it gets and gives the answer. */
    static <T> T system(Class<T> type, Object answer) {
        // Every call, whatever the method, returns the same answer, so the answer must fit the
        // called method's return type; bindService gets 1 as its int.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            print("  system", method.getName(), "got", Arrays.toString(args));
            return answer;
        }));
    }

    @Test
    public void run() throws Throwable {
        // the app's and the engine's part
        Application app = RuntimeEnvironment.getApplication();
        // Runs before StoragePaths is first read below, as the context field's comment requires.
        AppContext.init(app);
        VirtualCore.get().startup(app);
        // Puts MetaProxiesTest's guest app, with one activity and one service, into the container.
        VirtualCore.get().installPackage(MetaProxiesTest.guestApp());
        PackageInfo outside = new PackageInfo();
        outside.packageName = "com.outside.visible";
        // The outside package is installed only in Robolectric's package manager and then added to
        // the visible set; in MetaProxiesTest, that makes GetInstalledPackages list it.
        shadowOf(app.getPackageManager()).installPackage(outside);
        MetaCore.get().getVisibleOutsidePackages().add(outside.packageName);
        // Install and uninstall requests from the hooks are only printed here.
        VirtualCore.get().setAppRequestListener(new IAppRequestListener() {
            @Override
            public void onRequestInstall(String path) {
                print("  listener: install", path);
            }

            @Override
            public void onRequestUninstall(String packageName) {
                print("  listener: uninstall", packageName);
            }
        });

        // the hooks, called as the engine calls them
        Object packages = new MetaProxies.PM.GetInstalledPackages().call(ActivityThread.getPackageManager(),
                MetaProxiesTest.method(IPackageManager.class, "getInstalledPackages"), 0, 0);
        // In MetaProxiesTest, the same call on the engine's package manager with flags and user 0
        // gives the visible outside package and the guest.
        print("GetInstalledPackages:", MetaProxiesTest.names(packages));
        // The _VA hook gets a proxy that prints its call and answers with everything the host
        // package manager holds.
        IPackageManager systemPm = system(IPackageManager.class, new ParceledListSlice<>(app.getPackageManager().getInstalledPackages(0)));
        packages = new MetaProxies.PM_VA.GetInstalledPackages_VA().call(systemPm,
                MetaProxiesTest.method(IPackageManager.class, "getInstalledPackages"), 0, 0);
        print("GetInstalledPackages_VA:", MetaProxiesTest.names(packages));
        // Targets the guest's activity; the host's next started activity is printed to show what
        // was actually launched.
        Intent activity = new Intent().setClassName(GUEST, GUEST + ".MainActivity");
        Object started = new MetaProxies.AM.StartActivity().call(ActivityManager.getService(),
                MetaProxiesTest.method(IActivityManager.class, "startActivity"), MetaProxiesTest.startActivityArgs(activity, null));
        print("StartActivity:", started, "host started", shadowOf(app).getNextStartedActivity());
        // Does nothing on connect; only the object itself is handed to bindService.
        IServiceConnection connection = new IServiceConnection.Stub() {
            @Override
            public void connected(ComponentName name, IBinder service, boolean dead) {
            }
        };
        Intent service = new Intent().setClassName(GUEST, GUEST + ".WorkService");
        // The intent sits third and the connection fifth, where MetaProxiesTest finds them; the
        // proxy answers 1.
        Object bound = new MetaProxies.AM.BindService().call(system(IActivityManager.class, 1),
                MetaProxiesTest.method(IActivityManager.class, "bindService"), null, null, service, null, connection, 0, "caller", 0);
        print("BindService:", bound);

        // the zip jobs, against a local server of an archive that honours Range
        MockWebServer server = new MockWebServer();
        // Reuses ZipJobsTest's dispatcher, which serves ARCHIVE at /app.zip with Range support.
        server.setDispatcher(ZipJobsTest.archiveDispatcher());
        server.start();
        String url = server.url("/app.zip").toString();
        // StoragePaths is read only after AppContext.init has run above.
        File partial = new File(StoragePaths.streamingCachePath, "app.zip");
        List<ZipEntryInfo> entries = RangedZipDownloader.readEntries(url, partial);
        print("readEntries:", entries);
        Set<String> wanted = new HashSet<>(Arrays.asList("dir/a.txt", "c.txt"));
        // Only dir/a.txt and c.txt are fetched into the partial file.
        print("downloadEntries:", RangedZipDownloader.downloadEntries(url, entries, partial, entry -> wanted.contains(entry.getName())));
        // The server is stopped here because rebuilding and extracting read only local files.
        server.shutdown();
        File small = new File(StoragePaths.streamingCachePath, "small.zip");
        print("rebuildZip:", ZipRebuilder.rebuildZip(partial, wanted, small), small.length(), "bytes");
        File extracted = new File(StoragePaths.streamingCachePath, "extracted");
        // Extracts the rebuilt two-entry archive and prints the top level of the folder.
        print("extractAll:", ZipRebuilder.extractAll(small, extracted), Arrays.toString(extracted.list()));

        // serializers
        ZipEntryInfo copy = new ZipEntryInfo();
        // entries.get(1) is dir/a.txt, the second header in ARCHIVE's order; its serialized form
        // is read into a fresh ZipEntryInfo.
        print("ZipEntryInfo deserialize:", copy.deserialize(entries.get(1).serialize()), copy);
        String text = new AppSettings().serialize();
        AppSettings settings = new AppSettings();
        // name is cleared first, so the printed map shows whether deserialize restored it from the
        // text.
        settings.name = null;
        // Newlines in the text are replaced so it prints on one line.
        print("MySer serialize:", text.replace('\n', ' '), "deserialize:", settings.deserialize(text), settings.toMap());

        // constants, storage paths, progress
        ScreenMode.setCurrent(ScreenMode.X);
        // setCurrent runs first, so getName reads the mode just set.
        print("ScreenMode:", ScreenMode.getName());
        print("ErrorMessages:", Messages.ErrorMessages.getMessage(Messages.ErrorMessages.NETWORK_ERROR));
        print("StoragePaths.dataPath:", StoragePaths.dataPath);
        ProgressReporter reporter = new ProgressReporter();
        // The listener is set before report, so the update gets printed.
        reporter.setListener(() -> print("ProgressReporter: onUpdate"));
        reporter.report();
    }
}
