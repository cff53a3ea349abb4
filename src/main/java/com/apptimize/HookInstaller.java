/*
 * Loads a method-hooking engine and sends calls of hooked methods to registered callbacks or to a
 * replacement. install loads a bridge class from an embedded jar that it writes into the cache
 * directory, builds a HookEngine on that class and prepares it. It then hooks probe methods and
 * checks the flags their callbacks set, and only then marks the installer initialized.
 * Registration records callbacks per Method in callbacksByMethod and replacements in methodCache,
 * and asks the engine to hook a method when it is in neither map. invokeHooked wraps dispatch,
 * which reads both maps under the class lock.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class HookInstaller {
    public static final String logTag;
    /**
     * Set only by install after every check passes; the two registerCallback methods do nothing
     * while it is false.
     */
    private static boolean initialized;
    private static boolean hookLibraryLoaded;
    /**
     * When true, invokeHooked returns the default value for View receivers without dispatching.
     */
    private static volatile boolean enabled;
    /**
     * Raised before each dispatch and lowered in a finally block, so the count stays balanced even
     * when dispatch throws.
     */
    private static final NestingCounter hookLock;
    /**
     * CopyOnWriteArrayList values let dispatch iterate a list outside the class lock while another
     * thread appends to it.
     */
    private static Map<Method, CopyOnWriteArrayList<Flags>> callbacksByMethod;
    /**
     * Replacements are checked before callbacks in dispatch, so a method with a replacement never
     * runs its callbacks.
     */
    private static Map<Method, MethodHook> methodCache;
    private static Class<?> bridgeClass;
    private static HookEngine engine;
    /**
     * Makes initialize run its body at most once.
     */
    private static boolean active;
    private static boolean statusFlag;
    /**
     * hooksReady and checked are set by the probe callbacks during verifyHooks, and install needs
     * both to be true.
     */
    static boolean hooksReady;
    static boolean checked;
    /**
     * Indexed by position throughout the class; every slot is filled in the static initializer, so
     * no lookup yields null.
     */
    private static final String[] lookupStrings;

    static {
        logTag = HookInstaller.class.getSimpleName();
        hookLock = new NestingCounter();
        callbacksByMethod = new java.util.HashMap<>();
        methodCache = new java.util.HashMap<>();
        // hidden strings: blank
        lookupStrings = new String[76];
        java.util.Arrays.fill(lookupStrings, "");
    }

    // The platform can take the method hooks, and this build has not turned them off.
    public static boolean isSupported() {
        // Platform support here means API level 21 or later.
        return supportsHooks() && !BuildConfig.disableHooks;
    }

    // The hooks are installed and verified.
    public static boolean isEnabled() {
        return initialized;
    }

    // Loads the engine's embedded bridge once; without it no hook can be installed.
    private static boolean loadBundle(Context context, Config config) {
        // The engine is built once, and later calls reuse it without loading the jar again.
        if (engine == null) {
            bridgeClass = loadBridgeClass(context, HookEngine.BRIDGE_JAR, HookEngine.BRIDGE_HASH);
            if (bridgeClass == null) {
                config.getReporter().report(logTag, lookupStrings[10], "");
                return false;
            }
            engine = new HookEngine(bridgeClass);
        }
        return true;
    }

    /**
     * Each step gates the next, and a failure logs a warning and returns false with initialized
     * left unchanged. The disableHooks check only refuses on API 21 and later; older devices go on
     * to the other steps.
     */
    public static synchronized boolean install(Context context, Config config, boolean bypassCache) {
        if (supportsHooks() && BuildConfig.disableHooks) {
            return false;
        }
        preloadClasses();
        if (!loadBundle(context, config)) {
            Logger.warn(logTag, lookupStrings[37]);
            return false;
        } else if (!engine.prepare(bypassCache)) {
            Logger.warn(logTag, lookupStrings[38]);
            return false;
        } else if (!verifyHooks()) {
            Logger.warn(logTag, lookupStrings[40]);
            return false;
        } else if (engine.verify()) {
            HookAvailabilityObserver.onHooksInstalled();
            initialized = true;
            return true;
        } else {
            Logger.warn(logTag, lookupStrings[39]);
            return false;
        }
    }

    /**
     * Loads a fixed list of classes by name. All loads share one try block, so the first failure
     * skips the rest, and the exception is dropped.
     */
    private static void preloadClasses() {
        try {
            Class.forName(lookupStrings[49]);
            Class.forName(lookupStrings[51]);
            Class.forName(lookupStrings[48]);
            Class.forName(lookupStrings[59]);
            Class.forName(lookupStrings[52]);
            Class.forName(lookupStrings[44]);
            Class.forName(lookupStrings[42]);
            Class.forName(lookupStrings[66]);
            Class.forName(lookupStrings[57]);
            Class.forName(lookupStrings[58]);
            Class.forName(lookupStrings[47]);
            Class.forName(lookupStrings[56]);
            Class.forName(lookupStrings[55]);
            Class.forName(lookupStrings[65]);
            Class.forName(lookupStrings[60]);
            Class.forName(lookupStrings[50]);
            Class.forName(lookupStrings[63]);
            Class.forName(lookupStrings[64]);
            Class.forName(lookupStrings[62]);
            Class.forName(lookupStrings[43]);
            Class.forName(lookupStrings[41]);
            Class.forName(lookupStrings[46]);
            Class.forName(lookupStrings[53]);
            Class.forName(lookupStrings[61]);
            Class.forName(lookupStrings[45]);
            Class.forName(lookupStrings[54]);
        } catch (Exception e) {
        }
    }

    /**
     * When hooks are not enabled, this requests a GC on API 21 and later and clears hooksReady, so
     * a later verifyHooks has to see a probe callback set it again.
     */
    static void cleanup() {
        boolean enabledNow;
        try {
            enabledNow = isEnabled();
        } catch (Exception e) {
            // a failing check counts as disabled
            enabledNow = false;
        }
        if (!enabledNow) {
            if (supportsHooks()) {
                Runtime.getRuntime().gc();
            }
            hooksReady = false;
        }
    }

    // Installs probe hooks and triggers them; the probe callbacks set hooksReady and checked.
    private static boolean verifyHooks() {
        try {
            // The probe hook passes one argument, and the direct call right after it makes the
            // probe callback run.
            addCallback(HookProbe.class.getDeclaredMethod("a", String.class), new ProbeCallback(), 1, false);
            HookProbe.a(lookupStrings[75]);
            // Before API 24 a no-argument GregorianCalendar method is hooked, and then
            // setGregorianChange is called on a new calendar.
            boolean nougatOrLater = isNougatOrLater();
            if (!nougatOrLater) {
                addCallback(GregorianCalendar.class.getDeclaredMethod(lookupStrings[72]), new EnableFlagHandler(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
            }
            // On API 24 and later a two-int method is hooked and a no-argument method is invoked
            // reflectively. Exceptions from that call are ignored, so the result rests only on the
            // flags.
            if (nougatOrLater || Flags.shortCircuit) {
                Method probeMethod = GregorianCalendar.class.getDeclaredMethod(lookupStrings[73], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(lookupStrings[74]);
                if (probeMethod != null && triggerMethod != null) {
                    addCallback(probeMethod, new EnableFlagHandler(), 0, false);
                    try {
                        triggerMethod.invoke(new GregorianCalendar());
                    } catch (Exception e) {
                    }
                }
            }
            // If either flag is unset, install treats the hooks as not firing.
            return hooksReady && checked;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * active is set before loading, so a failed load or init is not retried on later calls. The
     * result of the bridge init is kept in hookLibraryLoaded.
     */
    public static synchronized void initialize(Config config, Context context) {
        if (!active) {
            active = true;
            if (Build.VERSION.SDK_INT >= 9) {
                if (loadBundle(context, config)) {
                    hookLibraryLoaded = callBridgeInit(config, AppPaths.get(context).getAbsolutePath());
                }
            }
        }
    }

    /**
     * Calls a public static String-taking method on the bridge class and unboxes its Boolean
     * result. Each reflective failure is reported with its own message and gives false.
     */
    private static boolean callBridgeInit(Config config, String apkPath) {
        try {
            return ((Boolean) bridgeClass.getMethod(lookupStrings[68], String.class).invoke(null, apkPath)).booleanValue();
        } catch (NoSuchMethodException e) {
            config.getReporter().report(logTag, lookupStrings[71], ErrorFormatter.format(e));
            return false;
        } catch (IllegalAccessException e) {
            config.getReporter().report(logTag, lookupStrings[70], ErrorFormatter.format(e));
            return false;
        } catch (InvocationTargetException e) {
            config.getReporter().report(logTag, lookupStrings[69], ErrorFormatter.format(e));
            return false;
        }
    }

    /**
     * While Flags.bypass is false, this hooks the method if it is in neither map, creates its list
     * on first use and appends the callback. Nothing checks for duplicates, so a callback added
     * twice runs twice per call. nArgs and passReceiver only reach the engine on that first hook.
     */
    static synchronized void addCallback(Method method, Flags callback, int nArgs, boolean passReceiver) {
        boolean looping = Flags.bypass;
        if (!looping) {
            if (!callbacksByMethod.containsKey(method)) {
                if (!methodCache.containsKey(method)) {
                    engine.hook(method, nArgs, passReceiver);
                }
                callbacksByMethod.put(method, new CopyOnWriteArrayList<>());
            }
            callbacksByMethod.get(method).add(callback);
        }
        if (!looping) {
            return;
        }
        Logger.toggle = !Logger.toggle;
    }

    public static synchronized void registerCallback(Method target, Flags callback) {
        if (!isEnabled()) {
            return;
        }
        addCallback(target, callback, 0, false);
    }

    public static synchronized void registerCallbackArgs(Method target, Flags callback) {
        if (!isEnabled()) {
            return;
        }
        int argCount = target.getParameterTypes().length;
        // Zero to five parameters are accepted, so a six-parameter method throws here.
        if (argCount > 5) {
            throw new IllegalArgumentException(lookupStrings[67]);
        }
        addCallback(target, callback, argCount, false);
    }

    public static synchronized void registerIfAbsent(Method target, Flags callback) {
        // Only callbacks are checked here, so a method that has only a replacement still gets this
        // callback.
        if (!callbacksByMethod.containsKey(target)) {
            registerCallback(target, callback);
        }
    }

    public static synchronized void registerIfAbsentArgs(Method target, Flags callback) {
        if (!callbacksByMethod.containsKey(target)) {
            registerCallbackArgs(target, callback);
        }
    }

    /**
     * Returns true even when registerCallbackArgs skipped registration because hooks are not
     * enabled. The IllegalArgumentException for more than five parameters propagates to the
     * caller.
     */
    public static boolean registerCallbackByName(Flags callback, Class<?> owner, String name, Class<?>... paramTypes) {
        try {
            registerCallbackArgs(ReflectionUtil.findMethod(owner, name, paramTypes), callback);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Recurses through getSuperclass until it returns null and registers every overload named
     * methodName. registerIfAbsent skips methods that already have callbacks, which covers a
     * method met again through another class.
     */
    public static void registerCallbackForClass(Class<?> javaClass, String methodName, Flags callback) {
        if (javaClass != null) {
            for (Method candidate : javaClass.getDeclaredMethods()) {
                if (candidate.getName().equals(methodName)) {
                    registerIfAbsent(candidate, callback);
                }
                if (Flags.shortCircuit) {
                    break;
                }
            }
            registerCallbackForClass(javaClass.getSuperclass(), methodName, callback);
        }
    }

    /**
     * A later replacement for the same method overwrites the earlier one, while the engine hook is
     * requested only once. The put runs even when Flags.bypass is set.
     */
    static synchronized void addReplacement(Method method, MethodHook replacement) {
        boolean looping = Flags.bypass;
        if (!looping && !methodCache.containsKey(method)) {
            if (!callbacksByMethod.containsKey(method)) {
                engine.hook(method, 0, false);
            }
        }
        methodCache.put(method, replacement);
        if (!Logger.toggle) {
            return;
        }
        Flags.bypass = !looping;
    }

    /**
     * The DispatchTask carries the same arguments that dispatch takes, and SafeInvoker.run
     * receives defaultValue as well.
     */
    public static Object invokeHooked(Object receiver, Method original, Object defaultValue, Object... args) {
        if (enabled && (receiver instanceof View)) {
            return defaultValue;
        }
        try {
            hookLock.increment();
            return SafeInvoker.run(logTag, defaultValue, new DispatchTask(original, receiver, defaultValue, args));
        } finally {
            hookLock.decrement();
        }
    }

    /**
     * Both lookups happen in one locked block, and the callbacks then run outside the lock. A
     * callback can therefore register more hooks without contending for the class lock.
     */
    static Object dispatch(Object receiver, Method original, Object defaultValue, Object[] args) {
        MethodHook methodHook;
        CopyOnWriteArrayList<Flags> callbacks;
        synchronized (HookInstaller.class) {
            methodHook = methodCache.get(original);
            callbacks = callbacksByMethod.get(original);
        }
        if (methodHook != null) {
            // The replacement receives the method, receiver and default value but not the call
            // arguments.
            return methodHook.apply(original, receiver, defaultValue);
        }
        if (callbacks != null) {
            for (Flags callback : callbacks) {
                callback.onInvoke(original, receiver, args, defaultValue);
                if (Flags.shortCircuit) {
                    break;
                }
            }
        }
        // Values produced by callbacks are never used; the caller always gets defaultValue back.
        return defaultValue;
    }

    static boolean supportsHooks() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * True above API 25. For API 23 to 25 it reads a static int field of Build.VERSION, and a
     * nonzero value or any lookup failure gives true. Otherwise it needs a release starting with
     * "7" and a matching brand prefix, so an API 22 device with release "5.1" gives false.
     */
    static boolean needsWorkaround(Config config) {
        if (Build.VERSION.SDK_INT > 25) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (Build.VERSION.class.getField(lookupStrings[9]).getInt(null) != 0) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }
        }
        return Build.VERSION.RELEASE.startsWith("7") && Build.BRAND.toLowerCase().startsWith(lookupStrings[8]);
    }

    static boolean isNougatDevice() {
        return Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25;
    }

    static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }

    // Writes the embedded jar into the cache directory once, then loads the bridge class from it.
    private static Class<?> loadBridgeClass(Context context, String bridgeData, String expectedHash) {
        try {
            byte[] jarBytes = Base64Util.decode(bridgeData);
            // The file name contains expectedHash, so a different hash makes a new file instead of
            // reusing an old one.
            File jarFile = new File(context.getCacheDir(), lookupStrings[7] + expectedHash + lookupStrings[1]);
            Object loader = jarFile;
            if (!Flags.bypass) {
                if (!jarFile.exists()) {
                    // The jar is written to a temporary file and renamed afterwards, so no partly
                    // written jar is left under the final name. On IOException the temporary file
                    // is deleted and the exception is rethrown, which ends in the null return
                    // below.
                    File tmpJar = File.createTempFile(lookupStrings[6], lookupStrings[2], context.getCacheDir());
                    try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(tmpJar))) {
                        jarOutputStream.putNextEntry(new JarEntry(lookupStrings[3]));
                        jarOutputStream.write(jarBytes);
                        jarOutputStream.closeEntry();
                    } catch (IOException e) {
                        tmpJar.delete();
                        throw e;
                    }
                    tmpJar.renameTo(jarFile);
                }
                // The loader is built through a four-argument constructor from the jar path, the
                // cache directory path, null and this class's loader as parent.
                loader = Class.forName(lookupStrings[0]).getConstructor(String.class, String.class, String.class, ClassLoader.class)
                        .newInstance(jarFile.getPath(), context.getCacheDir().getAbsolutePath(), null,
                        HookInstaller.class.getClassLoader());
            }
            // The loader's one-String method is called to obtain the bridge class. Any reflective
            // or I/O failure returns null, which loadBundle reports.
            return (Class<?>) loader.getClass().getMethod(lookupStrings[5], String.class).invoke(loader, lookupStrings[4]);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
