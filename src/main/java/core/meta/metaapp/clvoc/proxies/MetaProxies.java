/*
 * These method hooks intercept package-manager and activity-manager calls made from a sandboxed
 * app, so the calls resolve against the container's own packages first and reach the real system
 * only for host or visible packages. The nested *_VA classes hold the base behaviour. The public
 * subclasses add extras on top: merging packages named as visible outside, a share and component
 * filter before activity starts, an install shortcut, and catch-all handlers that report to
 * CrashReporter and return 0. Each proxy names its hooked method in getMethodName and acts only
 * while isEnable is true. Its call either forwards through method.invoke or answers itself.
 */
package core.meta.metaapp.clvoc.proxies;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.tencent.ados.ApplicationInfoFixer;
import com.tencent.ados.ArrayUtils;
import com.tencent.ados.CrashReporter;
import com.tencent.ados.IOUtils;
import com.tencent.ados.IntentUtils;
import com.tencent.ados.PackageParserCompat;
import com.tencent.ados.ParceledListSliceCompat;
import com.tencent.ados.VLog;

import core.meta.metaapp.ads.Filter;
import core.meta.metaapp.ads.Kkbb;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.hqyH.FMTool;
import core.meta.metaapp.shares.ShareIntentHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meta.core.client.NativeEngine;
import meta.core.client.core.VirtualCore;
import meta.core.client.hook.base.MethodProxy;
import meta.core.client.hook.proxies.am.MethodProxies;
import meta.core.client.hook.secondary.ServiceConnectionDelegate;
import meta.core.client.ipc.VActivityManager;
import meta.core.client.ipc.VPackageManager;
import meta.core.os.VUserHandle;
import meta.core.server.interfaces.IAppRequestListener;

import mirror.android.content.pm.ParceledListSlice;

public class MetaProxies {
    public static class PM {
        /**
         * Replaces the base merge instead of extending it. The list starts from the unhooked
         * system list in a non-app process, or empty in an app process. Each package named as
         * visible outside is then added, followed by the container's packages unless
         * FMTool.isFromNonFamilyX() is true.
         */
        public static class GetInstalledPackages extends PM_VA.GetInstalledPackages_VA {

            @SuppressWarnings("unchecked")
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // args[0] carries the caller's flags, which go on only to the system list and the
                // container list; packages visible outside are always fetched with flags 0.
                int flags = (int) args[0];
                int userId = VUserHandle.myUserId();
                List<PackageInfo> installedPackages;
                if (isAppProcess()) {
                    // The installed-app count is only a capacity hint; the list itself starts
                    // empty, so no system package appears unless it is named as visible outside.
                    installedPackages = new ArrayList<>(VirtualCore.get().getInstalledAppCount());
                } else {
                    installedPackages = VirtualCore.get().getUnHookPackageManager().getInstalledPackages(flags);
                }
                // A listed name that is not installed throws NameNotFoundException, which is
                // printed and skipped so that one missing package does not abort the whole list.
                for(String pnames: MetaCore.get().getVisibleOutsidePackages()) {
                    try {
                        PackageInfo packageInfo = VirtualCore.get().getUnHookPackageManager().getPackageInfo(pnames, 0);
                        if (packageInfo != null)
                            installedPackages.add(packageInfo);

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    }
                    // Container packages are appended after the packages visible outside, so the
                    // result lists packages visible outside first and container packages after
                    // them.
                    if (!FMTool.isFromNonFamilyX()) installedPackages.addAll(VPackageManager.get().getInstalledPackages(flags, userId));
                // Newer platforms declare a ParceledListSlice return type for this method, so the
                // list is wrapped to match whatever the hooked signature expects.
                if (ParceledListSliceCompat.isReturnParceledListSlice(method)) {
                    return ParceledListSliceCompat.create(installedPackages);
                }
                return installedPackages;
            }
        }
    }

    static class PM_VA {

        /**
         * Base merge: container packages for the current user, followed by the system's own answer
         * with container duplicates and invisible packages removed.
         */
        static class GetInstalledPackages_VA extends MethodProxy {
            @Override
            public String getMethodName() {
                return "getInstalledPackages";
            }

            @Override
            public boolean isEnable() {
                return isAppProcess();
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                boolean useSlice = ParceledListSliceCompat.isReturnParceledListSlice(method);
                int flags = (int) args[0];
                int userId = VUserHandle.myUserId();
                // The container list is fetched first and becomes the head of the result. The real
                // call then runs with the unchanged args.
                List<PackageInfo> installedPackages = VPackageManager.get().getInstalledPackages(flags, userId);
                Object invokeResult = method.invoke(who, args);
                // the system call may return a ParceledListSlice instead of a plain list
                List<PackageInfo> result = (List<PackageInfo>) (useSlice ? ParceledListSlice.getList.call(invokeResult) : invokeResult);
                // Entries are removed through the iterator because removing them from the list
                // during traversal would throw ConcurrentModificationException. For example, if
                // the container holds A and the system returns A, visible B and hidden C, then A
                // and C are dropped here, and the final list is [A from the container, B from the
                // system].
                for (Iterator<PackageInfo> iterator = result.iterator(); iterator.hasNext(); ) {
                    PackageInfo packageInfo = iterator.next();
                    if (VirtualCore.get().isAppInstalled(packageInfo.packageName) || !isVisiblePackage(packageInfo.packageName)) {
                        iterator.remove();
                    }
                    ApplicationInfoFixer.fix(packageInfo.applicationInfo);
                }
                installedPackages.addAll(result);
                if (ParceledListSliceCompat.isReturnParceledListSlice(method)) {
                    return ParceledListSliceCompat.create(installedPackages);
                }
                return installedPackages;
            }
        }

    }

    public static class AM {

        /**
         * Adds four things to the base startActivity hook: a share-intent filter, a component
         * filter checked before launch, a system-installer route for APKs the container lacks, and
         * a static switch.
         */
        public static class StartActivity extends AM_VA.StartActivity_VA {

            /**
             * Shared by every instance; setStaticEnable flips it, and isEnable requires it, so one
             * call turns the hook off for all of them.
             */
            private static boolean static_enable = true;

            /**
             * Returns true only when it has launched the system installer for a parseable APK that
             * is not installed in the container. It returns false for an unknown scheme, a missing
             * or non-regular file, or a parse failure, which leaves the base handler to deal with
             * the intent.
             */
            private boolean checkInstall(Intent intent) {
                Uri data = intent.getData();
                File file;
                if (AM_VA.StartActivity_VA.SCHEME_FILE.equals(data.getScheme())) {
                    file = new File(data.getPath());
                } else if (AM_VA.StartActivity_VA.SCHEME_CONTENT.equals(data.getScheme())) {
                    file = new File("/sdcard/Download/", new File(data.getLastPathSegment()).getName());
                } else {
                    return false;
                }
                if (!file.exists()) {
                    return false;
                }
                if (!file.isFile()) {
                    return false;
                }
                PackageParser.Package pkg = null;
                try {
                    PackageParser packageParser = PackageParserCompat.createParser(file);
                    // Any Throwable from parsing is printed and leaves pkg null, which turns into
                    // a false return instead of an exception.
                    pkg = PackageParserCompat.parsePackage(packageParser, file, 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (pkg == null) {
                    return false;
                }
                // If the package is already inside the container, false is returned so that the
                // base handleInstallRequest can pass it to the app request listener.
                if (!VirtualCore.get().isAppInstalled(pkg.packageName)) {
                    // not installed inside the container: hand the package over to the system installer
                    synchronized (MethodProxies.StartActivity.class) {
                        setEnable(false);
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        try {
                            VirtualCore.get().getContext().startActivity(installIntent);
                        } finally {
                            setEnable(true);
                        }
                        return true;
                    }
                }
                return false;
            }
            public static boolean setStaticEnable(boolean _static_enable) {
                static_enable = _static_enable;
                return _static_enable;
            }

            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                try {
                    for (Object arg : args) {
                        if (arg != null && arg instanceof Intent) {
                            Intent intent = (Intent) arg;
                            //hook share intents
                            if (ShareIntentHelper.filterShareIntent(intent)) return 0;
                            ComponentName componentName = intent.getComponent();

                            // The component filter applies only to explicit intents without a
                            // "show_menu" extra. When Filter.check matches the class name, either
                            // Kkbb.CheckMe or Kkbb.Show returning true cancels the start.
                            if (intent.getStringExtra("show_menu")==null && componentName!=null) {
                                String  compName = componentName.getClassName();
                                Log.e("StartActivity", compName);
                                if (Filter.check(compName)) {
                                    Log.e("StartActivity", "call: Filter.check(compName)");
                                    if (Kkbb.CheckMe()) return 0;
                                    if (Kkbb.Show()) return 0;
                                }
                            }
                            break;
                        }
                    }
                    return super.call(who, method, args);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                    CrashReporter.report(e, "MetaProxies.StartActivity");
                    return 0;
                }
            }
            @Override
            protected boolean handleInstallRequest(Intent intent) {
                // The system-installer route is tried first; only if it declines does the base
                // listener-based install run.
                if (checkInstall(intent)) {
                    return true;
                }
                return super.handleInstallRequest(intent);
            }

            @Override
            public boolean isEnable() {
                return isAppProcess() && super.isEnable() && static_enable;
            }
        }

        /**
         * Delegates to the base bind logic, but any Throwable is reported to CrashReporter and
         * answered with 0 instead of propagating to the caller.
         */
        public static class BindService extends AM_VA.BindService_VA {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                try {
                    return super.call(who, method, args);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                    CrashReporter.report(e, "MetaProxies.BindService");
                    return 0;
                }
            }

        }

    }

    static class AM_VA {


            /**
             * Base startActivity hook. Arguments are found by type and relative position rather
             * than fixed index. The checks run in a fixed order: home intent, host intent,
             * install, uninstall, an explicit package outside the container, resolution in the
             * container, and finally the system with a visibility check.
             */
            public static class StartActivity_VA extends MethodProxy {

                static final String SCHEME_PACKAGE = "package";
                static final String SCHEME_CONTENT = "content";
                static final String SCHEME_FILE = "file";

                @Override
                public String getMethodName() {
                    return "startActivity";
                }

                @Override
                public boolean isEnable() {
                    return isAppProcess() && super.isEnable();
                }

                @SuppressWarnings("ConstantConditions")
                @Override
                public Object call(Object who, Method method, Object... args) throws Throwable {
                    IBinder token = null;
                    String resultWho = null;
                    int requestCode = 0;
                    // Example: for args [caller, callingPackage, intent, resolvedType, resultTo,
                    // resultWho, requestCode, ...], intentIndex is 2 and resolvedType is args[3].
                    // resultToIndex is 4, which gives resultWho args[5] and requestCode args[6];
                    // args[1] is the slot overwritten with the host package further down.
                    int intentIndex = ArrayUtils.indexOfFirst(args, Intent.class, 1);
            // Without an Intent argument the system is never called, and the call answers
            // START_INTENT_NOT_RESOLVED.
            if (intentIndex < 0) {
                        return ActivityManager.START_INTENT_NOT_RESOLVED;
            }
                    int resultToIndex = ArrayUtils.indexOfFirst(args, IBinder.class, 2);
                    String resolvedType = (String) args[intentIndex + 1];
                    Intent intent = (Intent) args[intentIndex];
                    // setDataAndType is used because setType alone would clear the data URI.
                    // Re-applying resolvedType lets the APK MIME check below see the type the
                    // caller resolved.
                    intent.setDataAndType(intent.getData(), resolvedType);
                    if (resultToIndex >= 0) {
                        token = (IBinder) args[resultToIndex];
                    }
                    Bundle options = (Bundle) ArrayUtils.getFirst(args, Bundle.class);
                    // resultWho and requestCode are read only when a resultTo token exists.
                    // Otherwise requestCode stays 0, which disables every sendCancelActivityResult
                    // below.
                    if (token != null) {
                        resultWho = (String) args[resultToIndex + 1];
                        requestCode = (int) args[resultToIndex + 2];
                    }
                    int userId = VUserHandle.myUserId();

                    if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
                        // If wrapHomeIntent returns null, the original home intent is passed to
                        // the system unchanged.
                        Intent wrapperIntent = getConfig().wrapHomeIntent(intent);
                        if (wrapperIntent != null) {
                            args[intentIndex] = wrapperIntent;
                        }
                        return method.invoke(who, args);
                    }

                    if (isHostIntent(intent)) {
                        // Start real intent
                        return method.invoke(who, args);
                    }

                    // An APK install arrives either as ACTION_INSTALL_PACKAGE or as VIEW with the
                    // APK MIME type. When it is handled, a caller waiting for a result gets a
                    // cancel result; when it is not handled, resolution continues below.
                    if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction()) || (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType())) ) {
                        if (handleInstallRequest(intent)) {
                            if (token != null && requestCode > 0) {
                                VActivityManager.get().sendCancelActivityResult(token, resultWho, requestCode);
                            }
                            return 0;
                        }}

                    // Only package: URIs are intercepted. An unhandled uninstall falls through to
                    // normal resolution.
                    if (Intent.ACTION_UNINSTALL_PACKAGE.equals(intent.getAction()) || (Intent.ACTION_DELETE.equals(intent.getAction()))) {
                        if (SCHEME_PACKAGE.equals(intent.getScheme())) {
                            if (handleUninstallRequest(intent)){
                                return 0;
                            }
                        }
                    }

                    // ignore intents that target other packages
                    String requiredPackage = intent.getPackage();
                    // An explicit package that is not inside the container goes to the system
                    // untouched, before any rewriting of args.
                    if (requiredPackage != null && !isAppPkg(requiredPackage)) {
                        return method.invoke(who, args);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // The calling-package slot just before the intent is set to the host
                        // package for the system call.
                        args[intentIndex - 1] = getHostPkg();
                    }

                    if (intent.getScheme() != null && intent.getScheme().equals(SCHEME_PACKAGE) && intent.getData() != null) {
                        // Settings screens opened for a package are pointed at the host package
                        // instead of the data the caller supplied.
                        if (intent.getAction() != null && intent.getAction().startsWith("android.settings.")) {
                            intent.setData(Uri.parse("package:" + getHostPkg()));
                        }
                    }

                    // search Activity in virtual apps
                    ActivityInfo activityInfo = VirtualCore.get().resolveActivityInfo(intent, userId);
                    if (activityInfo != null) {
                        // A non-zero result from the container start cancels any pending result,
                        // so a caller waiting for a result is not left without one.
                        int res = VActivityManager.get().startActivity(intent, activityInfo, token, options, resultWho, requestCode, VUserHandle.myUserId());
                        if (res != 0 && token != null && requestCode > 0) {
                            VActivityManager.get().sendCancelActivityResult(token, resultWho, requestCode);
                        }
                        return res;
                    }

                    VLog.w("VActivityManager", "Unable to resolve activityInfo : %s", intent);
                    // An intent aimed explicitly at a container package that failed to resolve is
                    // not passed to the system.
                    if (intent.getPackage() != null && isAppPkg(intent.getPackage())) {
                        return ActivityManager.START_INTENT_NOT_RESOLVED;
                    }

                    // args now carry the converted outside intent, while the system lookup below
                    // uses the local intent variable.
                    args[intentIndex] = IntentUtils.toOutsideIntent(userId, VirtualCore.get().is64BitEngine(), intent);
                    ResolveInfo resolveInfo = VirtualCore.get().getUnHookPackageManager().resolveActivity(intent, 0);
                    if (resolveInfo == null || resolveInfo.activityInfo == null) {
                        return ActivityManager.START_INTENT_NOT_RESOLVED;
                    }
                    // Intent.ACTION_VIEW start action can be permitted
                    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                        return method.invoke(who, args);
                    }
                    if (isVisiblePackage(resolveInfo.activityInfo.applicationInfo)) {
                        return method.invoke(who, args);
                    }

                return ActivityManager.START_INTENT_NOT_RESOLVED;}

                    /**
                     * Returns true only when an app request listener exists and accepted the
                     * request. No listener, a scheme other than file or content, an I/O error or a
                     * RemoteException all give false, so the intent falls through to normal
                     * resolution.
                     */
                    protected boolean handleInstallRequest(Intent intent) {
                        IAppRequestListener listener = VirtualCore.get().getAppRequestListener();
                        if (listener != null) {
                            File packageFile = null;
                            Uri data = intent.getData();
                            if (SCHEME_FILE.equals(data.getScheme())) {
                                packageFile = new File(data.getPath());
                                try {
                                    // The listener receives the path returned by
                                    // NativeEngine.getRedirectedPath, not the raw path from the
                                    // URI.
                                    String fileRedirectedPath = NativeEngine.getRedirectedPath(packageFile.getAbsolutePath());
                                    listener.onRequestInstall(fileRedirectedPath);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                return true;
                            } else if (SCHEME_CONTENT.equals(data.getScheme())) {
                                InputStream in = null;
                                FileOutputStream out = null;
                                // Content data is copied into the host cache directory under the
                                // URI's last path segment name, and the listener gets that copy's
                                // path.
                                packageFile = new File(getHostContext().getCacheDir(), new File(data.getLastPathSegment()).getName());
                                try {
                                    in = getHostContext().getContentResolver().openInputStream(data);
                                    out = new FileOutputStream(packageFile);
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    // The stream is copied in 1 KB chunks until read returns -1 at
                                    // end of stream. Both streams are closed in finally on success
                                    // and on failure.
                                    while ((len = in.read(buffer)) > 0) {
                                        out.write(buffer, 0, len);
                                    }
                                    out.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return false;
                                } finally {
                                    IOUtils.closeQuietly(in);
                                    IOUtils.closeQuietly(out);
                                }
                                try {
                                    listener.onRequestInstall(packageFile.getPath());
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                return true;
                            }
                        }
                        return false;
                    }

                    //截胡卸载请求
                    private boolean handleUninstallRequest(Intent intent) {
                        // The package name is the URI's scheme-specific part; for example,
                        // package:com.example.app yields com.example.app.
                        IAppRequestListener listener = VirtualCore.get().getAppRequestListener();
                        if (listener != null) {
                            Uri packageUri = intent.getData();
                            if (SCHEME_PACKAGE.equals(packageUri.getScheme())) {
                                String packageName = packageUri.getSchemeSpecificPart();
                                try {
                                    listener.onRequestUninstall(packageName);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                return true;
                            }
                        }
                        return false;
                    }
            }

        /**
         * Active in app and server processes. Server-process calls take their user id from an
         * intent extra instead of the process.
         */
        public static class BindService_VA extends MethodProxy {

            @Override
            public String getMethodName() {
                return "bindService";
            }

            @Override
            public boolean isEnable() {
                return isAppProcess() || isServerProcess();
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // Fixed positions are read: the intent at 2, the resolved type at 3, the
                // connection at 4 and the flags at 5.
                Intent intent = (Intent) args[2]; // 2 = service

                String resolvedType = (String) args[3];
                IServiceConnection conn = (IServiceConnection) args[4];
                int flags = (int) args[5];
                int userId = VUserHandle.myUserId();

                if (isHostIntent(intent)) {
                    return method.invoke(who, args);
                }

                if (isServerProcess()) {
                    // In the server process the user id travels in an intent extra; USER_NULL means
                    // none was set, and the call then passes through unchanged.
                    userId = intent.getIntExtra("_META_|_user_id_", UserHandle.USER_NULL);
                }

                if (userId == UserHandle.USER_NULL) {
                    return method.invoke(who, args);
                }

                // A container service is bound through VActivityManager, which returns a proxy
                // intent. If that intent is null, 0 is returned without calling the system.
                ServiceInfo serviceInfo = VirtualCore.get().resolveServiceInfo(intent, userId);
                if (serviceInfo != null) {
                    ServiceConnectionDelegate delegate = ServiceConnectionDelegate.getOrCreateDelegate(conn, new ComponentName(serviceInfo.packageName, serviceInfo.name));
                    Intent proxyIntent = VActivityManager.get().bindService(userId, intent, serviceInfo, conn.asBinder(), flags);
                    if (proxyIntent == null) {
                        return 0;
                    }
                    // The system call then sees the proxy intent, the delegate connection and
                    // BIND_AUTO_CREATE; the caller's original flags went only to VActivityManager.
                    args[2] = proxyIntent;
                    args[4] = delegate;
                    args[5] = Context.BIND_AUTO_CREATE;
                    return method.invoke(who, args);
                }

                // A service outside the container is bound only if its app is visible; otherwise
                // the call returns 0 and the system is not called.
                ResolveInfo resolveInfo = VirtualCore.get().getUnHookPackageManager().resolveService(intent, 0);
                if (resolveInfo != null && isVisiblePackage(resolveInfo.serviceInfo.applicationInfo)) {
                    return method.invoke(who, args);
                }

                return 0;
            }

        }
    }



}
