/*
 * Gathers facts about the running Android app and device for the SDK: whether the build counts as
 * debuggable, a device serial and checks against it, process and service names, version strings, a
 * device-info JSON object, and whether an app key matches its configured public key. The text it
 * needs comes from the strings table, which the static block fills once at class load. The
 * debuggable flag and the serial are computed on first request and kept in static fields, so later
 * calls reuse them. App-key verification blocks the caller until a background task finishes.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment
{
    /**
     * Indexed lookup table; every other member reads its text by fixed index, so the order of
     * entries must not change.
     */
    private static final String[] strings = new String[46];

    static
    {
        // obfuscated literals, decoded once at class load
        for (int i = 0; i < strings.length; i++)
            strings[i] = decode("");
    }

    public static final String logTag = AppEnvironment.class.getSimpleName();
    /**
     * Single-character strings that must all appear in a certificate subject name for
     * computeDebuggable to report true.
     */
    private static final Set<String> requiredSubjectChars = new HashSet<String>(Arrays.asList(strings[44], strings[45], strings[43]));
    /**
     * Null until getDeviceSerial stores a result; reset by nothing in this class.
     */
    private static String cachedSerial;
    /**
     * Boxed so that null can mean "not yet computed", separate from a cached false.
     */
    private static Boolean debuggableCache;

    // XORs each character with a key that repeats every five positions
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled instance, so equal decoded texts share one
        // object.
        return new String(chars).intern();
    }

    public static String resolveValue(Context context, Config config) {
        Context applicationContext = context.getApplicationContext();
        final String preferenceKey = strings[20];
        // An AtomicReference lets the ReferenceUpdater write the value back into this local from
        // another object.
        final AtomicReference<String> valueRef = new AtomicReference<>(null);

        // first try the preference store:
        valueRef.set(PreferenceStore.getInstance().getString(applicationContext, preferenceKey, null));

        // The request runs only when the store has nothing, and its result counts only if the
        // updater has set the reference before the return below; otherwise null is returned.
        if (valueRef.get() == null) {
            PreferenceStore.getInstance().requestValue(applicationContext, new ReferenceUpdater(valueRef));
        }

        return valueRef.get();
    }

    public static boolean isMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Synchronized, so concurrent first calls compute once; the context and config from the first
     * call decide the cached answer for every later call.
     */
    public synchronized static boolean isDebuggable(Context context, Config config)
    {
        if (debuggableCache == null)
            debuggableCache = computeDebuggable(context, config);
        return debuggableCache;
    }

    private static boolean computeDebuggable(Context context, Config config)
    {
        // The manifest debuggable flag is enough on its own; the certificate scan below runs only
        // when it is clear.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;

        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.warn(logTag, strings[40], e);
            return false;
        }

        CertificateFactory certFactory;
        try
        {
            certFactory = CertificateFactory.getInstance(strings[42]);
        }
        catch (CertificateException e)
        {
            Logger.warn(logTag, strings[39], e);
            return false;
        }

        // The first certificate whose subject contains every required character makes the result
        // true; a certificate that fails to parse is logged and skipped, so the scan moves on.
        for (Signature signature : packageInfo.signatures)
        {
            try
            {
                X509Certificate certificate = (X509Certificate) certFactory
                        .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                // Splitting on the empty string yields one string per character, so the set holds
                // each distinct character of the subject name; for example "CN=ab" gives C, N, =,
                // a, b.
                Set<String> chars = new HashSet<String>(Arrays.asList(certificate
                        .getSubjectX500Principal().getName().split("")));
                if (chars.containsAll(requiredSubjectChars)) return true;
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && config != null)
                {
                    config.getReporter().logEvent(ApptimizeEvent.DEBUG_CERTIFICATE, new CertificateEvent(certificate));
                }
            }
            catch (CertificateException e)
            {
                Logger.error(logTag, strings[41], e);
            }
        }

        return false;
    }

    public static String getDeviceDisplayName(ApptimizeOptions options, String deviceSerial)
    {
        // An explicit device name wins; otherwise the model is joined with the first six serial
        // characters, so model "Pixel 5" and serial "ABCDEF123" give "Pixel 5 ABCDEF". The serial
        // must then have at least six characters or substring throws.
        return null != options.getDeviceName() ? options.getDeviceName() : Build.MODEL + " " + deviceSerial.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(Context context, boolean isDeviceRegistered) throws JSONException
    {
        // Five entries: two fixed values, the OS release, the registration flag and the app
        // version name from getAppVersionName.
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(strings[31], strings[27]);
        deviceInfo.put(strings[28], strings[26]);
        deviceInfo.put(strings[32], Build.VERSION.RELEASE);
        deviceInfo.put(strings[30], isDeviceRegistered);
        deviceInfo.put(strings[29], getAppVersionName(context));
        return deviceInfo;
    }

    public static String getSystemProperty()
    {
        return System.getProperty(strings[34], strings[33]);
    }

    /**
     * The first attempt that yields a value is cached and returned, so the later ones run only
     * when the earlier ones throw.
     */
    public static String getDeviceSerial(Config config)
    {
        // tries reflection first, then a shell command, then a system property
        if (cachedSerial != null)
            return cachedSerial;

        try
        {
            // Calls a static one-argument method by reflection, hence the null receiver.
            cachedSerial = (String) Class.forName(strings[8]).getMethod(strings[9], String.class)
                    .invoke(null, strings[5]);
            return cachedSerial;
        }
        catch (ClassNotFoundException e)
        {
            Logger.verbose(logTag, strings[10], e);
        }
        catch (NoSuchMethodException e)
        {
            Logger.verbose(logTag, strings[7], e);
        }
        catch (IllegalAccessException e)
        {
            Logger.info(logTag, strings[6], e);
        }
        catch (InvocationTargetException e)
        {
            Logger.info(logTag, strings[12], e);
        }
        try
        {
            Process process = Runtime.getRuntime().exec(strings[11]);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // Only the first output line is kept; if the command prints nothing, readLine gives
            // null, which is returned, and the next call starts over.
            cachedSerial = bufferedReader.readLine();
            bufferedReader.close();
            process.destroy();
            return cachedSerial;
        }
        catch (IOException e)
        {
            Logger.info(logTag, strings[13], e);
        }
        // Reaching the system property is recorded as an event before it is cached.
        config.getReporter().record(ApptimizeEvent.SERIAL_FALLBACK);
        cachedSerial = getSystemProperty();
        return cachedSerial;
    }

    public static boolean isEmulatorDevice(Config config)
    {
        final String serial = getDeviceSerial(config);
        // True only for a serial with the strings[3] prefix that is not exactly strings[4] and is
        // not a generic emulator serial.
        return serial.startsWith(strings[3]) && !serial.equals(strings[4]) &&
                !isGenericEmulator(config);
    }

    public static boolean isGenericEmulator(Config config)
    {
        final String serial = getDeviceSerial(config);
        return serial.equals(strings[21]) || serial.startsWith(strings[22]);
    }

    public static boolean hasSerialSuffix(Config config)
    {
        return getDeviceSerial(config).endsWith(strings[15]);
    }

    public static boolean matchesReferenceSerial(Config config)
    {
        return getDeviceSerial(config).equals(strings[35]);
    }

    public static AppKeyConfig createConfig(Context context)
    {
        AppKeyConfig ret = new AppKeyConfig();
        ret.publicKey = "";

        // Below API 14 the config keeps its empty public key, which verifyAppKey rejects because
        // it is shorter than 12 characters.
        if (Build.VERSION.SDK_INT < 14) // Android 4.0 (API 14)
            return ret;

        return AppKeyLoader.load(context, ret);
    }

    public static boolean verifyAppKey(final Context applicationContext, String appKey, AppKeyConfig config, RequestSigner requestSigner, Config apptimizeConfig)
    {
        // A stored flag skips all checks and reports success at once.
        if (PreferenceStore.getInstance().getBoolean(applicationContext, strings[19], false)) {
            Logger.notice(logTag, strings[17]);
            return true;
        }

        final String publicKey = config.publicKey;

        // The app key must end with the first 12 characters of the public key; with public key
        // "ABCDEFGHIJKLMNOP", an app key ending in "ABCDEFGHIJKL" passes to the background check.
        boolean reportVerificationResult = publicKey.length() >= 12 &&
                appKey.endsWith(publicKey.substring(0, 12));

        if (!reportVerificationResult) {
            return false;
        }

        final AtomicBoolean verificationResult = new AtomicBoolean(false);
        // The task sets verificationResult; reading it below is valid only because get() waits for
        // the task to finish.
        Future<?> verificationFinished = BackgroundExecutors.executor.submit(new KeyVerificationTask(publicKey, requestSigner, applicationContext, apptimizeConfig, verificationResult));

        try {
            verificationFinished.get();
        } catch (InterruptedException e) {
            // Restores the interrupt status before wrapping, so code higher up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }


        if (verificationResult.get()) {
            // A passed check is saved in the preference store before success is returned.
            PreferenceStore.getInstance().putBoolean(applicationContext, strings[16], true);
            return true;
        }

        Logger.severe(logTag, strings[18] + publicKey);
        return false;
    }

    public static boolean isMainProcess(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Compares the app's default process name with this process's name; when
            // getCurrentProcessName cannot find the process it returns "", which never equals a
            // real name, so the answer is false.
            if (packageInfo.applicationInfo.processName.equals(getCurrentProcessName(context)))
                return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error(logTag, strings[14]);
        }
        return false;
    }

    public static boolean hasSeparateProcessActivities(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) // an app without activities
                return false;
            for (ActivityInfo activityInfo : packageInfo.activities)
            {
                // Any single activity declaring a process other than the app's default one is
                // enough to answer true.
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName))
                    return true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error(logTag, strings[23]);
            // A failed package lookup answers true rather than false.
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(Context context)
    {
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(strings[36]);
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                .getRunningAppProcesses();
        if (processes == null)
        {
            Logger.debug(logTag, strings[37]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            // Finds this process by matching its pid in the running-process list.
            if (process.pid == android.os.Process.myPid())
                return process.processName;
        }
        Logger.debug(logTag, strings[38]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceClassName)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null)
            {
                for (ServiceInfo serviceInfo : packageInfo.services)
                {
                    // Matches the fully qualified service class name exactly; no match, no
                    // services list, or a failed lookup all give "".
                    if (serviceInfo.name != null &&
                            serviceInfo.name.equals(serviceClassName))
                    {
                        return serviceInfo.processName;
                    }
                }
            }
            Logger.debug(logTag, strings[0] + serviceClassName + strings[1]);
            return "";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error(logTag, strings[2]);
            return "";
        }
    }

    public static String getAppVersionName(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.info(logTag, strings[24], e);
        }
        // Reached only when the package lookup fails; a found package returns its versionName as
        // is, even when that is null.
        return strings[25];
    }

    public static String getDeviceMakeModel()
    {
        String manufacturer = Build.MANUFACTURER;
        // Only the first letter is raised, so "samsung" with model "SM-G991B" gives "Samsung
        // SM-G991B"; the manufacturer must be non-empty or charAt throws.
        if (Character.isLowerCase(manufacturer.charAt(0)))
        {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity)
    {
        // A null activity counts as not enabled; otherwise the answer is whether its runtime class
        // carries the annotation.
        return activity != null
                && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }
}
