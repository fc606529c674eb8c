/*
 * Static helpers that the rest of the app shell shares: logging, app and package metadata, network
 * type, device memory and storage, window flags, thermal and performance settings, advertising ID
 * fetching, and Sentry reporting. Most methods reach the current application and activity through
 * JixApplication.getInstance(), and several of them return a default or do nothing when no
 * activity is set. Mutable state lives in static fields. Visibility is toggled by resumed and
 * paused. A Play Services availability cache is filled by updateGooglePlayServicesAvailability and
 * read by retrieveGadid. Advertising ID values are written by a background loader. The number
 * formatter must be created by setNumberFormatterLocale before localizeNumber is used.
 */
package com.mz.jix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Every member is static, so callers use the class directly and all state is process-wide.
 */
public class Core {
    public static final String TAG = "jix";
    /**
     * Created lazily by platformThermalEventReg and then reused, so the same object that was added
     * is the one passed when removing.
     */
    private static ThermalListener _thermalListener;

    // Amazon
    private static final String MANUFACTURER_AMAZON = "Amazon";

    // GADID
    private static final String GADID_ERROR_PREFIX = "Error_";
    /**
     * Replaced by FetchGadidAsyncTaskLoader.deliverResult once a fetch completes, and holds the
     * loader created by scheduleGadidFetch. The ID and tracking flag are static fields of
     * GadIdInfo, so they do not depend on which instance is current.
     */
    private static GadIdInfo  _gadIdInfo = new GadIdInfo();

    // Exit request via event manager
    private static final String kExitRequest = "CoreExitRequest";

    /**
     * Stays null until setNumberFormatterLocale runs, and localizeNumber dereferences it directly.
     */
    private static NumberFormat _numberFormatter = null;

    // Whether the UI is visible
    private static boolean _visible;

    // Note name for the GADID fetch
    private static final String kGadIdFetchNote = "AndroidAdId";

    // Whether the native main thread has been loaded
    private static boolean _loadedIxThread = false;

    // Google Play Services cache
    private static int _googlePlayServicesAvailability = ConnectionResult.SERVICE_MISSING;

    // Helper class for GADID
    private static class GadIdInfo {
        // Used with FetchGadidAsyncTaskLoader
        private static boolean _fetched;
        /**
         * Static, so getAdId sees whatever retrieveGadid wrote. After a fetch it holds either the
         * ID or an error marker that begins with GADID_ERROR_PREFIX.
         */
        private static String _gadId;
        // For GADID
        private static boolean _isAdvertisingTrackingEnabled;
        /**
         * Instance field that keeps the loader reachable after scheduleGadidFetch creates it.
         */
        private FetchGadidAsyncTaskLoader _fetchGadidAsyncTaskLoader;
    }

    // Fetches the advertising id in the background
    private static class FetchGadidAsyncTaskLoader extends AsyncTaskLoader<GadIdInfo> {
        /**
         * Constructing the loader is enough to start the fetch, so scheduleGadidFetch only has to
         * create it.
         */
        FetchGadidAsyncTaskLoader(Context context) {
            super(context);
            forceLoad();   // Starts loading immediately
        }

        // Stores the fetched result
        @Override
        public void deliverResult(GadIdInfo result) {
            // Swaps the shared holder for the object returned by loadInBackground. The ID values
            // are already in GadIdInfo's static fields by this point.
            _gadIdInfo = result;
        }

        @Nullable
        @Override
        public GadIdInfo loadInBackground() {
            // Runs on the loader's worker thread, because the advertising ID client call blocks.
            return retrieveGadid();
        }
    }

    static String getMainActivityName() {
        return "com.mz.jix.MainActivity";
    }

    /**
     * Error text is prefixed with "Error: " and suffixed with the Java thread id from
     * threadLogInfo.
     */
    public static void loge(String msg) {
        Log.e(TAG, "Error: " + msg + threadLogInfo());
    }

    public static void logr(String msg) {
        Log.i(TAG, msg + threadLogInfo());
    }

    /**
     * Uses the caller's tag instead of TAG, and logs the kernel thread id from Process.myTid
     * rather than the Java thread id that threadLogInfo reports.
     */
    public static void forceLogging(String tag, String msg) {
        Log.i(tag, "SUBM_DEBUG: " + msg + "[tid=" + android.os.Process.myTid() + "]");
    }

    // Crashes the UI thread to test error reporting
    public static void forceUIThreadException() {
        // If there is no current activity, nothing is posted and no exception is thrown. Otherwise
        // the NullPointerException is raised on the UI thread, not on the caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new NullPointerException();
            }
        });
    }

    public static void forceUIThreadJavaReporter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports a handled exception to Sentry without crashing the UI thread.
                Sentry.captureException(
                        new RuntimeException("forceUIThreadJavaReporter()"));
            }
        });
    }

    public static void logd(String msg) {
    }

    public static void logw(String msg) {
        Log.w(TAG, "Warning: " + msg + threadLogInfo());
    }

    // Helper thread info writer
    static String threadLogInfo() {
        // Thread.getId is the Java-level id, which differs from the native tid printed by
        // forceLogging.
        Thread t = Thread.currentThread();
        // Formatted with getCurrentLocale, so the digits follow the activity's locale when one is
        // set.
        return String.format(getCurrentLocale(), " [thread id = %d]", t.getId());
    }

    // Computes time interval elapsed, produces formatted string
    public static String timeReportStr(long msec_start, long msec_stop) {
        // Only the last four digits of each timestamp are printed. For example, start 123456 and
        // stop 125000 give "1544 ms (timestamps 3456-5000)".
        return String.format(getCurrentLocale(), "%d ms (timestamps %d-%d)",
                msec_stop - msec_start, msec_start % 10000, msec_stop % 10000);
    }

    /**
     * Returns "wifi", "mobile", "unknown" or "unreachable". "unreachable" covers a missing
     * ConnectivityManager, no active network, and null capabilities.
     */
    public static String getActiveConnectivityType() {
        ConnectivityManager cm =
                (ConnectivityManager) JixApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        ConnectionType type = null;
        if (cm != null) {
            // API 23 and later classify through NetworkCapabilities via getConnectionType. Older
            // releases compare the legacy NetworkInfo type name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    type = getConnectionType(capabilities);
                }
            } else {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    String type_name = activeNetwork.getTypeName();
                    // On the legacy path, only "WIFI" and "MOBILE" names are recognised, so
                    // ethernet and other types become kUnknown.
                    if (type_name.equalsIgnoreCase("WIFI")) {
                        type = ConnectionType.kWiFi;
                    } else if (type_name.equalsIgnoreCase("MOBILE")) {
                        type = ConnectionType.kMobile;
                    } else {
                        type = ConnectionType.kUnknown;
                    }
                }
            }
        }

        // A null type means no active network was found, which is distinct from a network of
        // unknown kind.
        if (type == null) {
            return "unreachable";
        } else {
            switch (type) {
                case kWiFi: return "wifi";
                case kMobile: return "mobile";
                default: return "unknown";
            }
        }
    }

    // Lists the files in the APK below assets/<path>, relative to that prefix
    public static String[] assetList(String path) {
        ZipFile zipFile = null;
        String[] result = null;
        try {
            // Reads the APK as a zip instead of going through AssetManager, and needs a current
            // activity to get the source directory.
            zipFile = new ZipFile(JixApplication.getInstance().getActivity().getApplicationInfo().sourceDir);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            List<String> list = new ArrayList<>();
            // The match is a plain prefix check. With path "sfx", the entry
            // "assets/sfxextra/a.ogg" matches and yields "extra/a.ogg", so pass a trailing slash
            // to limit the result to one folder. Directory entries are skipped.
            String prefix = "assets/" + path;
            int prefixLength = prefix.length();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.startsWith(prefix)) {
                    list.add(name.substring(prefixLength));
                }
            }
            result = list.toArray(new String[0]);
        } catch (IOException e) {
            loge("Unable to unzip!");
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    loge("Unable to close zip_file!");
                }
            }
        }
        // If the zip could not be read, result is still null here and becomes an empty array, so
        // callers never receive null.
        if (result == null) {
            result = new String[0];
        }
        return result;
    }

    /**
     * Looks the resource up in the given context's own package.
     */
    static int resId(Context ctx, String name, String resName) {
        return resId(ctx, name, resName, ctx.getPackageName());
    }

    private static int resId(Context ctx, String name, String resName,
                             String packageName) {
        int resId = 0;
        try {
            // getIdentifier yields 0 for an unknown name, and 0 is also returned when the lookup
            // throws.
            resId = ctx.getResources().getIdentifier(name, resName, packageName);
        } catch (Exception e) {
            loge("Failed to get res id for name=" + name + ", res name=" + resName +
                    ", in pkg = " + packageName);
            e.printStackTrace();
        }
        return resId;
    }

    // Android OS  - specific app
    public static String appClassName() {
        return getApp().getApplicationInfo().className;
    }

    public static String appPackageName() {
        return getApp().getPackageName();
    }


    /**
     * Returns null when the package lookup fails, after sending a warning to Sentry.
     * appVersionCode turns that null into 0.
     */
    @Nullable
    private static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            final PackageManager pm = getApp().getPackageManager();
            packageInfo = pm.getPackageInfo(appPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException exception) {
            sendToSentry("Core", "getPackageInfo: " + exception, SentryLevel.WARNING);
        }
        return packageInfo;
    }

    /**
     * The CharSequence label is cast to String, and any failure, including a failed cast, yields
     * an empty string.
     */
    private static String appLabel() {
        try {
            final PackageManager pm = getApp().getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(getApp().getPackageName(), 0);
            return (String) pm.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns an empty string if the lookup throws, after logging the stack trace.
     */
    public static String appVersion() {
        String result = "";
        try {
            PackageManager manager = getApp().getPackageManager();
            final PackageInfo info = manager.getPackageInfo(Core.appPackageName(), 0);
            result = info.versionName;

        } catch (final Exception exception) {
            loge(Log.getStackTraceString(exception));
        }
        return result;
    }

    public static long appVersionCode() {
        long versionCode;
        PackageInfo packageInfo = getPackageInfo();

        if (packageInfo == null) {
            versionCode = 0;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            versionCode = packageInfo.getLongVersionCode();
        } else {
            versionCode = packageInfo.versionCode;
        }

        return versionCode;
    }

    // For example, appResString("title_main") returns R.string.title_main value
    public static String appResString(String resName) {
        // appResId gives 0 for a missing name, and the check turns that into a null result instead
        // of a getString failure.
        int id = appResId(resName, "string");
        if (id <= 0) {
            return null;
        }
        return getApp().getString(id);
    }

    /**
     * Returns null when the icon cannot be obtained.
     */
    public static Drawable appIcon() {
        Drawable appIcon = null;
        final PackageManager packageManager = getApp().getPackageManager();
        try {
            appIcon = packageManager.getApplicationIcon(appPackageName());
        } catch (final Exception e) {
            loge("Core: failed to obtain app icon");
            e.printStackTrace();
        }
        return appIcon;
    }

    static int appResId(String name, String resName) {
        return resId(getApp(), name, resName, Core.appPackageName());
    }

    /**
     * Falls back to the JVM default locale when there is no activity. On API 24 and later it takes
     * the first entry of the configuration's locale list.
     */
    public static Locale getCurrentLocale() {
        Locale locale = Locale.getDefault();
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getActivity().getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = getActivity().getResources().getConfiguration().locale;
            }
        }

        return locale;
    }

    public static boolean isAdvertisingTrackingEnabled() {
        // False until retrieveGadid stores a result, because the static boolean starts out false.
        return GadIdInfo._isAdvertisingTrackingEnabled;
    }

    /**
     * Returns false and runs nothing when there is no activity. Activity.runOnUiThread runs the
     * task at once when already on the UI thread and posts it otherwise.
     */
    public static boolean runOnUiThread(Runnable r) {
        Activity activity = JixApplication.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is null in runOnUiThread");
            return false;
        }
        activity.runOnUiThread(r);
        return true;
    }

    // Performs background work to obtain GADID. Must be called on the UI thread if possible!
    @UiThread
    static void scheduleGadidFetch(final Context context) {
        // The flag is set inside retrieveGadid rather than here. Once a fetch has begun, later
        // calls create no new loader.
        if (!GadIdInfo._fetched) {
            _gadIdInfo._fetchGadidAsyncTaskLoader = new FetchGadidAsyncTaskLoader(context);
        }
    }

    @WorkerThread
    private static GadIdInfo retrieveGadid() {
        @NonNull final GadIdInfo info = new GadIdInfo();

        String gadIdError = null;
        // Set before the client call, so a failed fetch also stops later scheduling.
        GadIdInfo._fetched = true;
        try {
            final AdvertisingIdClient.Info adInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(Core.getApp());

            if (adInfo != null) {
                // Results go into GadIdInfo's static fields, which getAdId and
                // isAdvertisingTrackingEnabled read.
                GadIdInfo._gadId = adInfo.getId();
                // Stores the inverse of the user's limit-ad-tracking setting.
                GadIdInfo._isAdvertisingTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
            }
        } catch (final Exception e) {
            // The error marker names the exception class. For example, an IOException gives
            // GADID_ERROR_PREFIX followed by "IOException".
            gadIdError = GADID_ERROR_PREFIX + e.getClass().getSimpleName();
            loge(Log.getStackTraceString(e));
        }
        // getAdvertisingIdInfo can throw NoClassDefFoundError when the library can't be loaded
        catch (final NoClassDefFoundError e) {
            loge(Log.getStackTraceString(e));
            gadIdError = GADID_ERROR_PREFIX + "NoClassDefFoundError";
        }
        // When no ID was obtained, an error marker replaces it. Play Services unavailability wins
        // over a caught exception's name. With services available and no exception, the suffix is
        // "Unknown". The availability value is the cached one, which stays SERVICE_MISSING until
        // updateGooglePlayServicesAvailability runs.
        if (GadIdInfo._gadId == null || GadIdInfo._gadId.isEmpty()) {
            int res = Core.getGooglePlayServicesAvailability();
            if (res != ConnectionResult.SUCCESS) {
                String errString = GoogleApiAvailability.getInstance().getErrorString(res);
                loge("Google Play Services Not available: " + errString);
                gadIdError = GADID_ERROR_PREFIX + errString;
            } else if (gadIdError == null) {
                gadIdError = GADID_ERROR_PREFIX + "Unknown";
            }

            loge("gadid: failed: " + gadIdError);

            GadIdInfo._gadId = gadIdError;
        }

        return info;
    }

    /**
     * Reacts to any kExitRequest event, whatever the data, by finishing the current activity and
     * then ending the process.
     */
    private static class ExitRequestObserver extends EventObserver {
        @Override
        public void onIxEvent(String event, Object data) {
            // Requires a current activity, because getActivity's result is used without a null
            // check.
            Core.getActivity().finish();
            Core.exit();
        }
    }

    public static void fireThermalEventCallbacks(int thermal_status) {
        // Passes the status straight to the native side without filtering.
        nativeFireThermalEventCallbacks(thermal_status);
    }

    private static native void nativeFireThermalEventCallbacks(int thermal_status);

    public static void registerExitObserver() {
        // Ties kExitRequest events to ExitRequestObserver, so an exit can be requested through
        // EventManager.
        EventManager.instance().registerObserver(kExitRequest, new ExitRequestObserver());
    }

    // Converts `bundle map' to actual bundle
    static Bundle mapToBundle(Map<String, Object> map) {
        // Only String, Double, Integer and Float values are copied, and other types or null values
        // are dropped. For example, {"a": 1L, "b": "x"} yields a bundle containing only "b".
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e: map.entrySet()) {
            if (e.getValue() instanceof String) {
                bundle.putString(e.getKey(), (String)e.getValue());
            }
            else if (e.getValue() instanceof Double) {
                bundle.putDouble(e.getKey(), (double)e.getValue());
            }
            else if (e.getValue() instanceof Integer) {
                bundle.putInt(e.getKey(), (int)e.getValue());
            }
            else if (e.getValue() instanceof Float) {
                bundle.putFloat(e.getKey(), (float)e.getValue());
            }
        }

        return bundle;
    }

    // Set after onResume(), undone on onPause()
    public static boolean isVisible() {
        // Reflects the last resumed or paused call, and starts out false.
        return _visible;
    }

    static void resumed() {
        _visible = true;
    }

    static void paused() {
        logr("core: paused");

        _visible = false;
    }

    public static void setActivity(FragmentActivity activity) {
        logd("Core: set activity: " + activity.getComponentName());

        // The activity is stored in JixApplication, which is where getActivity and the other
        // helpers read it back.
        JixApplication.getInstance().setActivity(activity);
    }

    public static Application getApp() {
        return JixApplication.getInstance();
    }

    @MainThread
    public static FragmentActivity getActivity() {
        // Null when the application instance does not exist yet or no activity has been set.
        return JixApplication.getInstance() != null ? JixApplication.getInstance().getActivity() : null;
    }

    static void handleNativeLoadFailure(Activity activity,
                           Throwable cause) {
        // Without an activity there is nowhere to show the message, so the failure is rethrown
        // with the original cause attached.
        if (activity == null) {
            loge("Cannot handle native load failure: activity is null");
            throw new RuntimeException("Can't handle native load failure: activity is null", cause);
        }

        logd("handleNativeLoadFailure on activity " + activity.getComponentName());
        loge(cause.toString());

        final String needInstallMsg = "Application " + appLabel() +
                " needs clean re-install: uninstall with app manager and install the app again";

        loge(needInstallMsg);

        // Replaces the activity's whole content with a web view that explains the need to
        // reinstall.
        WebView wv = new com.mz.jix.web.WebView(activity, null);
        activity.setContentView(wv);

        // A "jix_badinstall_url" string resource can override the page. A missing or empty
        // resource falls back to the bundled asset page.
        String badInstallUrl = appResString("jix_badinstall_url");
        if (badInstallUrl == null || badInstallUrl.isEmpty()) {
            badInstallUrl = "file:///android_asset/badinstall_android.html";
        }

        wv.loadUrl(badInstallUrl);
    }

    static void setIxMainThreadLoaded(boolean loaded) {
        // Records whether the native main thread has been loaded, the flag that
        // isIxMainThreadLoaded returns.
        _loadedIxThread = loaded;
    }

    // Whether the native main thread has been loaded
    static boolean isIxMainThreadLoaded() {
        return _loadedIxThread;
    }

    static long getMemoryTotal() {
        // Returns the device's total physical RAM in bytes, as reported by
        // ActivityManager.MemoryInfo.totalMem.
        ActivityManager actManager = (ActivityManager) getApp().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        long totalMemory = memInfo.totalMem;

        return totalMemory;
    }

    static long getJavaHeapTotal() {
        // maxMemory is the heap ceiling the VM will try to use, not the amount currently in use.
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Recursively sums file lengths in bytes. Directories add nothing themselves, only their
     * contents.
     */
    private static long calcAppStorage(File file) {
        long size = 0;
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                size += calcAppStorage(f);
            }
        } else {
            size = file.length();
        }

        return size;
    }

    static long getStorageAppTotal() {
        final ApplicationInfo applicationInfo = getApp().getApplicationInfo();
        // Measures only the app's private data directory, not the APK or external storage.
        final File directory = new File(applicationInfo.dataDir);
        final long storageAppDirectory = calcAppStorage(directory);

        return storageAppDirectory;
    }

    /**
     * true lets the display sleep by clearing FLAG_KEEP_SCREEN_ON, and false sets the flag. The
     * window is re-read on the UI thread when the task runs.
     */
    static void setDisplaySleepEnabled(final boolean value) {
        Activity a = JixApplication.getInstance().getActivity();
        if (a == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (value) {
                    JixApplication.getInstance().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    JixApplication.getInstance().getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    static boolean expectsGooglePlayServices() {
        // Any manufacturer other than the MANUFACTURER_AMAZON value is expected to have Play
        // Services.
        return !Build.MANUFACTURER.equals(MANUFACTURER_AMAZON);
    }

    static int getGooglePlayServicesAvailability() {
        // Returns the cached result, which is SERVICE_MISSING until
        // updateGooglePlayServicesAvailability has run.
        return _googlePlayServicesAvailability;
    }

    static void updateGooglePlayServicesAvailability(final Context context) {
        // Queries Play Services availability with the given context and overwrites the cached
        // value that retrieveGadid reads.
        _googlePlayServicesAvailability =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static String getAdId() {
        // Null before a fetch completes. Afterwards it holds either the ID or an error marker.
        return GadIdInfo._gadId;
    }

    static void exit() {
        logr("core exit");

        // Ends the process with status 0, so no further lifecycle callbacks run.
        System.exit(0);
    }

    static void displayOpenSourceLicenses() {
        final Activity activity = getActivity();
        // Needs a current activity. The "title" extra sets the heading of the licenses screen.
        final Intent intent = new Intent(activity, OssLicensesMenuActivity.class);
        intent.putExtra("title", getApp().getString(R.string.custom_license_title));
        getActivity().startActivity(intent);
    }

    static Uri getSoundUri(String soundName) {
        // Strips the extension so the name matches a raw resource, for example "click.aac" becomes
        // "click". The cut is at the first ".aac", so "a.aac.aac" becomes "a".
        if (soundName.endsWith(".aac")) {
            soundName = soundName.substring(0, soundName.indexOf(".aac"));
        }
        Uri uri = null;
        try {
            final Context context = getApp().getApplicationContext();
            @SuppressLint("DiscouragedApi") final int id = context.getResources().getIdentifier(soundName,
                    "raw",
                    context.getPackageName());
            // An id of 0 means no raw resource has that name, and the method then returns null.
            if (id != 0) {
                uri = Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + id);
            } else{
                Core.logw("Failed to load sound for resource id:" + id + ", sound name:" + soundName);
            }

        } catch (final NullPointerException exception) {
            sendToSentry("Core", "getSoundUri: " + exception, SentryLevel.WARNING);
        }
        return uri;
    }

    public static String localizeNumber(double value) {
        // setNumberFormatterLocale must have run first. With "de-DE", 1234.5 formats as "1.234,5".
        return _numberFormatter.format(value);
    }

    public static void setNumberFormatterLocale(String locale_code) {
        // Parses a BCP 47 tag such as "en-US" and replaces the formatter that localizeNumber uses.
        _numberFormatter = NumberFormat.getInstance(Locale.forLanguageTag(locale_code));
    }

    static void setSustainedPerformanceMode(final boolean value) {
        Activity a = JixApplication.getInstance().getActivity();
        if (a == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                // Only takes effect on API 24 and later, and only when the device reports support;
                // otherwise nothing changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        powerManager.isSustainedPerformanceModeSupported()) {
                    JixApplication.getInstance().getActivity().getWindow().setSustainedPerformanceMode(value);

                }
            }
        });
    }

    /**
     * Adds or removes the shared thermal listener. Does nothing below API 29 or when there is no
     * activity.
     */
    static void platformThermalEventReg(boolean reg) {
        Activity a = JixApplication.getInstance().getActivity();
        if (a == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (_thermalListener == null) {
                _thermalListener = new ThermalListener();
            }
            final PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (reg) {
                powerManager.addThermalStatusListener(_thermalListener);
            } else {
                powerManager.removeThermalStatusListener(_thermalListener);
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getCpuAbi() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI.
        return Build.SUPPORTED_ABIS[0];
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static @NonNull String[] getCpuAbis() {
        return Build.SUPPORTED_ABIS;
    }

    public static boolean isDisplaySleepEnabled() {
        // With no activity, sleep counts as enabled.
        if (JixApplication.getInstance().getActivity() == null) {
            return true;
        }
        // Sleep is enabled exactly when FLAG_KEEP_SCREEN_ON is absent from the window flags.
        return (JixApplication.getInstance().getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    static String getLastApplicationExitInfo() {
        String str = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager activityManager = (ActivityManager) getApp().getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means this app's own package, pid 0 means any process, and 1 caps the
            // result at the most recent record.
            List<ApplicationExitInfo> infos = activityManager.getHistoricalProcessExitReasons(null, 0, 1);

            // Returns an empty string below API 30 or when no exit record exists.
            if (infos.size() > 0) {
                ApplicationExitInfo last = infos.get(0);
                str = last.toString();
            }
        }

        return str;
    }

    @NonNull
    public static String[] getConnectionTypeDetailed() {
        // Needs a current activity, because getActivity's result is used without a null check.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return new String[0];
        }

        // Several transports can be present at once, for example a VPN over Wi-Fi yields both
        // "wifi" and "vpn".
        List<String> transportList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities != null) {
                // If we just want to check for CELLULAR, NetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR), as is done
                // in getConnectionType, is sufficient. And similarly for some of the other transport types.
                // But to be thorough, we check for all transport types.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))) {
                    // NetworkCapabilities#TRANSPORT_WIFI_AWARE, defined in API level >= 26
                    transportList.add("wifi");
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    transportList.add("cellular");
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    transportList.add("bluetooth");
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    transportList.add("ethernet");
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    transportList.add("vpn");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    // API level >= 27
                    transportList.add("lowpan");
                }
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // The legacy path reports a single type, mapped by getNetworkTypeName.
                transportList.add(getNetworkTypeName(activeNetwork.getType()));
            }
        }

        return transportList.toArray(new String[transportList.size()]);
    }

    @NonNull
    private static String getNetworkTypeName(final int type) {
        // WiMAX counts as "wifi" and every mobile sub-type as "cellular". Any type not listed
        // gives "unknown".
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return "wifi";

            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "cellular";

            case ConnectivityManager.TYPE_BLUETOOTH:
                return "bluetooth";

            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
        }
        return "unknown";
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    static ConnectionType getConnectionType(@NonNull final NetworkCapabilities networkCapabilities) {
        // Checks in a fixed order: LOWPAN, WIFI, WIFI_AWARE, then CELLULAR, and the first match
        // wins. LOWPAN and Wi-Fi Aware both count as kWiFi, while ethernet, bluetooth and VPN-only
        // networks stay kUnknown.
        ConnectionType type = ConnectionType.kUnknown;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
            type = ConnectionType.kWiFi;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = ConnectionType.kWiFi;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            type = ConnectionType.kWiFi;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = ConnectionType.kMobile;
        }
        return type;
    }

    public static void sendToSentry(String logger, String message, SentryLevel sentryLevel) {
        // Builds an event carrying the message text, severity and logger name, then hands it to
        // the Sentry SDK.
        SentryEvent event = new SentryEvent();
        Message sentryMessage = new Message();
        sentryMessage.setMessage(message);
        event.setMessage(sentryMessage);
        event.setLevel(sentryLevel);
        event.setLogger(logger);
        Sentry.captureEvent(event);
    }

    public static void addSentryBreadcrumb(String message) {
        // Breadcrumbs are attached as context to later Sentry events rather than being sent on
        // their own.
        Sentry.addBreadcrumb(message);
    }
}
