/*
 * Tests hooks that stand in for IPackageManager and IActivityManager methods, under Robolectric,
 * against a container holding one guest app. setUp starts the engine, installs the guest in it,
 * and records install and uninstall requests in requests. It also fills the host package manager
 * with a plain outside package, a system package and a system copy of the guest, and only the
 * plain one goes on the visible list. Each hook is called directly with the interface method it
 * replaces. Where the system side is a recorder, systemCalls shows the arguments the hook passed
 * on; otherwise Robolectric's started-activity queue shows what was launched.
 */
package core.meta.metaapp.clvoc.proxies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;

import core.meta.metaapp.clvoc.client.MetaCore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meta.core.client.core.VirtualCore;
import meta.core.client.hook.secondary.ServiceConnectionDelegate;
import meta.core.client.ipc.VActivityManager;
import meta.core.server.interfaces.IAppRequestListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaProxiesTest {
    static final String GUEST = "com.guest.app";
    /**
     * Used both as the view intent's type and as the resolvedType argument.
     */
    static final String APK_TYPE = "application/vnd.android.package-archive";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    /**
     * Listener calls as "install <path>" or "uninstall <package>", in arrival order.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * One argument array per call into a recorder proxy.
     */
    private final List<Object[]> systemCalls = new ArrayList<>();

    /** The container app of the host's start: one activity, one service. */
    static PackageInfo guestApp() {
        // Has no applicationInfo; its activity and service names are the ones the start and bind
        // tests target.
        PackageInfo guest = new PackageInfo();
        guest.packageName = GUEST;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = GUEST;
        activity.name = GUEST + ".MainActivity";
        ServiceInfo service = new ServiceInfo();
        service.packageName = GUEST;
        service.name = GUEST + ".WorkService";
        guest.activities = new ActivityInfo[]{activity};
        guest.services = new ServiceInfo[]{service};
        return guest;
    }

    /**
     * flags goes into applicationInfo.flags, where FLAG_SYSTEM marks a system package.
     */
    private static PackageInfo systemPackage(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        return info;
    }

    /** The engine's lookup of the system interface method that a hook stands in for. */
    static Method method(Class<?> type, String name) {
        // Matches by name only and returns the first public method found; a missing name throws
        // IllegalArgumentException.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) return method;
        }
        throw new IllegalArgumentException(name);
    }

    static Object[] startActivityArgs(Intent intent, String resolvedType) {
        // Ten arguments, with the intent third and the resolved type fourth; the rest are null or
        // 0.
        return new Object[]{null, "caller", intent, resolvedType, null, null, 0, 0, null, null};
    }

    /** A system service that records each call's arguments and gives the answer. */
    private <T> T recorder(Class<T> type, Object answer) {
        // Every call's arguments are kept, and the same answer is returned whatever the method.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            systemCalls.add(args);
            return answer;
        }));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The engine is started before the guest is installed and before the listener is set.
        VirtualCore.get().startup(app);
        VirtualCore.get().installPackage(guestApp());
        VirtualCore.get().setAppRequestListener(new IAppRequestListener() {
            @Override
            public void onRequestInstall(String path) {
                requests.add("install " + path);
            }

            @Override
            public void onRequestUninstall(String packageName) {
                requests.add("uninstall " + packageName);
            }
        });
        // A plain package, made visible to the container by the list entry below.
        shadowOf(app.getPackageManager()).installPackage(systemPackage("com.outside.visible", 0));
        // A system package that isn't on the visible list.
        shadowOf(app.getPackageManager()).installPackage(systemPackage("com.system.app", ApplicationInfo.FLAG_SYSTEM));
        // The guest also exists as a host system package, so the tests can see whether it appears
        // once or twice.
        shadowOf(app.getPackageManager()).installPackage(systemPackage(GUEST, ApplicationInfo.FLAG_SYSTEM));
        MetaCore.get().getVisibleOutsidePackages().add("com.outside.visible");
    }

    static List<String> names(Object slice) {
        List<String> names = new ArrayList<>();
        // Throws ClassCastException where a hook's result isn't a ParceledListSlice of
        // PackageInfo.
        for (Object info : ((ParceledListSlice<?>) slice).getList()) names.add(((PackageInfo) info).packageName);
        return names;
    }

    @Test
    public void guestSeesVisibleOutsidePackagesAndTheContainers() throws Throwable {
        Object result = new MetaProxies.PM.GetInstalledPackages().call(ActivityThread.getPackageManager(),
                method(IPackageManager.class, "getInstalledPackages"), 0, 0);
        // Only the visible outside package and the container's guest; com.system.app is left out.
        assertEquals(Arrays.asList("com.outside.visible", GUEST), names(result));
    }

    @Test
    public void containerPackagesComeFirstThenVisibleSystemOnes() throws Throwable {
        // The recorder answers with everything the host package manager holds.
        IPackageManager system = recorder(IPackageManager.class, new ParceledListSlice<>(app.getPackageManager().getInstalledPackages(0)));
        Object result = new MetaProxies.PM_VA.GetInstalledPackages_VA().call(system, method(IPackageManager.class, "getInstalledPackages"), 0, 0);
        // The container's guest comes first, and only once, then the system package; the
        // non-system outside package is dropped.
        assertEquals(Arrays.asList(GUEST, "com.system.app"), names(result));
    }

    @Test
    public void containerActivityIsStartedByTheEngine() throws Throwable {
        Intent intent = new Intent().setClassName(GUEST, GUEST + ".MainActivity");
        Object result = new MetaProxies.AM.StartActivity().call(ActivityManager.getService(),
                method(IActivityManager.class, "startActivity"), startActivityArgs(intent, null));
        // 0 is the hook's result, and the activity is started by the host rather than by the
        // system call.
        assertEquals(0, result);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(GUEST, GUEST + ".MainActivity"), started.getComponent());
        // The host's start must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private File apk(String packageName) throws Exception {
        File file = new File(temp.getRoot(), packageName + ".apk");
        // The APK is copied from test resources under /apk; each test's fresh temporary folder
        // keeps Files.copy from meeting an existing file.
        try (InputStream in = getClass().getResourceAsStream("/apk/" + packageName + ".apk")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    private Object startApkView(MetaProxies.AM.StartActivity proxy, File apk) throws Throwable {
        // A view intent for an APK file, with the APK MIME type also passed as resolvedType.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), APK_TYPE);
        return proxy.call(ActivityManager.getService(),
                method(IActivityManager.class, "startActivity"), startActivityArgs(intent, APK_TYPE));
    }

    @Test
    public void apkOfAnOutsidePackageGoesToTheSystemInstaller() throws Throwable {
        File apk = apk("com.apk.outside");
        // An APK whose package isn't in the container is passed to the host as the same view
        // intent.
        assertEquals(0, startApkView(new MetaProxies.AM.StartActivity(), apk));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(apk), started.getData());
        assertEquals(APK_TYPE, started.getType());
        // The listener hears nothing of an outside APK.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void aFailedHandOverToTheSystemInstallerLeavesTheHookOn() throws Throwable {
        // From here, Robolectric's startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, as with this view intent.
        shadowOf(app).checkActivities(true);
        MetaProxies.AM.StartActivity proxy = new MetaProxies.AM.StartActivity();
        assertEquals(0, startApkView(proxy, apk("com.apk.outside")));
        // The failed hand-over still gives 0 and leaves the hook enabled.
        assertTrue(proxy.isEnable());
    }

    @Test
    public void apkOfAContainerPackageAndUninstallsGoToTheListener() throws Throwable {
        File apk = apk(GUEST);
        // An APK of a container package goes to the listener instead of the host.
        assertEquals(0, startApkView(new MetaProxies.AM.StartActivity(), apk));
        // So no host activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A delete intent with a package: URI asks the listener to uninstall that package.
        Intent delete = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.some.app"));
        assertEquals(0, new MetaProxies.AM.StartActivity().call(ActivityManager.getService(),
                method(IActivityManager.class, "startActivity"), startActivityArgs(delete, null)));
        // Both requests arrive in order, the install carrying the APK's absolute path.
        assertEquals(Arrays.asList("install " + apk.getAbsolutePath(), "uninstall com.some.app"), requests);
    }

    @Test
    public void startWithoutAnIntentIsNotResolved() throws Throwable {
        Object result = new MetaProxies.AM.StartActivity().call(ActivityManager.getService(),
                method(IActivityManager.class, "startActivity"), startActivityArgs(null, null));
        // A null intent gives ActivityManager.START_INTENT_NOT_RESOLVED instead of 0.
        assertEquals(ActivityManager.START_INTENT_NOT_RESOLVED, result);
    }

    /**
     * One shared no-op connection, so assertSame can tell whether the hook replaced it.
     */
    private final IServiceConnection connection = new IServiceConnection.Stub() {
        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
        }
    };

    private Object bind(Intent intent) throws Throwable {
        // The recorder answers 1 to every call, so bind returns whatever the hook passes back from
        // it.
        IActivityManager system = recorder(IActivityManager.class, 1);
        // Eight arguments: the intent third, the connection fifth, flags 0 sixth.
        return new MetaProxies.AM.BindService().call(system, method(IActivityManager.class, "bindService"),
                null, null, intent, null, connection, 0, "caller", 0);
    }

    @Test
    public void containerServiceIsBoundThroughTheProxyIntentAndDelegate() throws Throwable {
        Intent intent = new Intent().setClassName(GUEST, GUEST + ".WorkService");
        // The 1 comes from the recorder, passed back by the hook.
        assertEquals(1, bind(intent));
        Object[] args = systemCalls.get(0);
        Intent proxy = (Intent) args[2];
        // The system is asked for a host component that carries the guest service's class name.
        assertEquals(new ComponentName(app.getPackageName(), GUEST + ".WorkService"), proxy.getComponent());
        // The original guest intent rides along as an extra.
        assertEquals(intent.getComponent(), ((Intent) proxy.getParcelableExtra(VActivityManager.EXTRA_TARGET_INTENT)).getComponent());
        // The connection is wrapped in a ServiceConnectionDelegate.
        assertTrue(args[4] instanceof ServiceConnectionDelegate);
        // Flags 0 become BIND_AUTO_CREATE, stored as a Long.
        assertEquals((long) Context.BIND_AUTO_CREATE, args[5]);
    }

    @Test
    public void hostServiceIntentPassesThroughUnchanged() throws Throwable {
        Intent intent = new Intent().setClassName(app.getPackageName(), "host.HostService");
        bind(intent);
        // A host service's intent and connection reach the system as the very same objects.
        assertSame(intent, systemCalls.get(0)[2]);
        assertSame(connection, systemCalls.get(0)[4]);
    }
}
