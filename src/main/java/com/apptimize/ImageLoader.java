/*
 * Turns a task's rules into a list of image URIs and loads any not yet held as drawables, then
 * runs the caller's callback once nothing is pending. Rule values go through per-key converters
 * into a shared URI collector. Missing URIs are sent either to the capture listener or to the
 * bitmap cache, by scheme. Results come back through onBitmapLoaded or onImageResponse, which
 * store the drawable and remove the URI from the pending set. Each startLoading bumps a request
 * counter and clears pending URIs and callbacks, so completions tagged with an older counter never
 * dispatch.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader implements Tracker, ScreenshotCapturer.CaptureListener {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static final String TAG = ImageLoader.class.getSimpleName();

    final Config config;
    private final Context context;
    ScreenshotCapturer listener;
    /**
     * Loaded drawables by URI; a key's presence is what startLoading and isCached treat as already
     * loaded.
     */
    Map<URI, Drawable> drawables = new HashMap<URI, Drawable>();
    /**
     * Reverse lookup with weak keys, so an entry goes away once its drawable is no longer
     * referenced elsewhere.
     */
    Map<Drawable, URI> drawableUris = new WeakHashMap<Drawable, URI>();
    /**
     * URIs of the current request still awaiting a bitmap; when it becomes empty, notifyIfIdle
     * dispatches the callbacks.
     */
    private Set<URI> pendingUris = new HashSet<URI>();
    /**
     * Request counter each captured URI was asked for under, so a later capture response can be
     * routed to the right request.
     */
    private Map<URI, Integer> uriRequestIds = new HashMap<URI, Integer>();
    /**
     * Callbacks per request id; startLoading clears it, so callbacks of a superseded request are
     * dropped.
     */
    Map<Integer, List<Runnable>> callbacks = new ConcurrentHashMap<Integer, List<Runnable>>();
    final DiskCache diskCache = new DiskCache(this, null);
    private UriCollector uriQueue;
    private Map<String, TypeConverter<?, ?>> typeHandlers;
    private static final Set<String> allowedTypes = Collections.unmodifiableSet(new AllowedTypeSet());
    private final ActivityRunner mainThread;
    final ImageCache bitmapSource;
    /**
     * Incremented by every startLoading call; identifies the current batch so stale completions
     * can be ignored.
     */
    private int requestCounter = 0;
    PendingRequest markUsedRequest;
    PendingRequest networkLoader;

    // Reverses the XOR obfuscation applied to the string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static boolean isKnownType(String scheme) {
        return allowedTypes.contains(scheme);
    }

    /**
     * Reached through the markUsedRequest binding; an unparsable URI is logged and nothing is
     * marked.
     */
    private void markUsed(String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.error(TAG, STRINGS[14], e);
        }
        if (uri != null) {
            diskCache.markAccessed(uri);
        }
    }

    /**
     * Must run on the config timer's thread. Each call starts a new request, which clears the
     * pending set and callbacks of any batch still in flight.
     */
    private void loadUri(String uriString) {
        config.getTimer().assertCurrentThread();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.error(TAG, STRINGS[21], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList<URI>();
            uris.add(uri);
            startLoading(uris, new UriLoadCallback(this));
        }
    }
    
    
    /**
     * Holds the application context rather than the given one, so the loader does not keep the
     * caller's context alive.
     */
    public ImageLoader(Context context, ActivityRunner uiThread, ExecutorService executor, NetworkStatus networkStatus, Config config) {
        this.context = context.getApplicationContext();
        mainThread = uiThread;
        this.config = config;

        try {
            // Methods are bound by reflection; if a lookup fails the warning is logged and any
            // binding not yet assigned stays null.
            markUsedRequest = new MethodBinder(this).withMethod(STRINGS[1], ImageLoader.class.getDeclaredMethod("markUsed", String.class))
                                                .withScheduler(config.getTimer());
            networkLoader = new WorkerRequest(this).withMethod(STRINGS[3], ImageLoader.class.getDeclaredMethod("loadUri", String.class))
                                                    .attach(config.getTimer());
        } catch (NoSuchMethodException error) {
            Logger.warn(TAG, STRINGS[2], error);
        }

        bitmapSource = new ImageCache(new BitmapListener(this, null), context, executor, networkStatus, diskCache);
        uriQueue = new UriCollector(this, null);
        typeHandlers = new HashMap<String, TypeConverter<?, ?>>();
        // Every allowed key gets a converter writing into the same uriQueue, which is how
        // resolveUris gathers URIs from rule values.
        for (String key : allowedTypes) {
            typeHandlers.put(key, ConverterFactory.create(uriQueue));
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setListener(ScreenshotCapturer captureListener) {
        listener = captureListener;
    }

    /**
     * Casts the raw value to the converter's declared type; a mismatched value throws
     * JSONException, which ends the loop in resolveUris.
     */
    private static <S, T> void dispatchValue(TypeConverter<S, T> handler, Object valueObject) throws JSONException {
        if (handler.getType().isInstance(valueObject)) {
            S value = handler.getType().cast(valueObject);
            handler.convert(value);
        } else {
            throw new JSONException(STRINGS[6] + valueObject);
        }
    }

    /**
     * Synchronized because the collector is shared and reset on each call. On a JSON or hook error
     * the loop stops, yet the URIs collected up to that point are still returned.
     */
    private synchronized List<URI> resolveUris(List<Rule> rules) {
        List<Action> actions = Rule.extract(rules);
        uriQueue.reset();
        try {
            for (Action action : actions) {
                if (action instanceof PropertyAction) {
                    PropertyAction propertyAction = (PropertyAction) action;
                    if (typeHandlers.containsKey(propertyAction.getKey())) {
                        dispatchValue(typeHandlers.get(propertyAction.getKey()), propertyAction.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, STRINGS[4], e);
        } catch (HookException e) {
            Logger.error(TAG, STRINGS[5], e);
        }
        return uriQueue.getUris();
    }

    public void fetch(List<Rule> rules, Runnable thunk) {
        // With no URIs the thunk runs at once on the caller's thread and no loading request is
        // created.
        List<URI> uris = resolveUris(rules);

        // SHORT-CIRCUIT IF THERE'S NOTHING TO DO. DO NOT START THE DOWNLOADER.
        if (uris.isEmpty()) {
            thunk.run();
            return;
        }
        startLoading(uris, thunk);
    }

    /**
     * Each URI without a drawable is added to pending, then either handed off or removed again.
     * For example, with two URIs where one is already loaded and the other has an unhandled
     * scheme, pending ends empty and notifyIfIdle dispatches immediately.
     */
    private synchronized void startLoading(List<URI> uris, Runnable thunk) {
        ++requestCounter;
        pendingUris.clear();
        callbacks.clear();
        for (URI uri : uris) {
            if (!drawables.containsKey(uri)) {
                Logger.verbose(TAG, STRINGS[17] + uri);
                pendingUris.add(uri);
                String scheme = uri.getScheme();
                if (scheme.equals(STRINGS[20])) {
                    // Without a listener the URI cannot be captured, so it is taken out of pending
                    // rather than left waiting forever.
                    if (listener != null) {
                        uriRequestIds.put(uri, requestCounter);
                        listener.capture(uri);
                    } else {
                        pendingUris.remove(uri);
                    }
                } else if (scheme.equals(STRINGS[15]) || scheme.equals(STRINGS[19])) {
                    bitmapSource.load(uri, requestCounter);
                } else if (scheme.equals(STRINGS[16])) {
                    pendingUris.remove(uri);
                } else {
                    Logger.debug(TAG, STRINGS[18] + uri);
                    pendingUris.remove(uri);
                }
            }
        }
        // The thunk is registered under the current counter before the idle check, which covers
        // the case where nothing ended up pending.
        callbacks.put(requestCounter, new ArrayList<Runnable>());
        callbacks.get(requestCounter).add(thunk);
        notifyIfIdle(requestCounter);
    }

    /**
     * A completion from an older request returns here; e.g. a bitmap for request 3 arriving after
     * request 4 began is stored by the caller but triggers no dispatch.
     */
    private synchronized void notifyIfIdle(int requestCounterId) {
        if (requestCounterId != requestCounter)
            return;
        if (pendingUris.isEmpty()) {
            mainThread.enqueue(new CallbackDispatcher(this, requestCounterId));
            DiskCache.flush(diskCache);
        }
    }

    /**
     * Records the drawable in both maps and clears it from pending; callers must follow with
     * notifyIfIdle for the callback to fire.
     */
    private synchronized void storeBitmap(URI requestedUri, Bitmap bitmap) {
        Resources resources = context.getResources();
        Drawable drawable = new BitmapDrawable(resources, bitmap);
        diskCache.markAccessed(requestedUri);
        drawables.put(requestedUri, drawable);
        drawableUris.put(drawable, requestedUri);
        pendingUris.remove(requestedUri);
    }

    final synchronized void onBitmapLoaded(URI requestedUri, Bitmap bitmap, int requestCounter) {
        Logger.info(TAG, STRINGS[0] + requestedUri);
        storeBitmap(requestedUri, bitmap);
        notifyIfIdle(requestCounter);
    }

    private byte[] decodeDataUri(String dataUri) throws IOException {
        // The prefix is checked against one table entry while the length removed comes from
        // another; a non-matching string throws IOException, which onImageResponse logs.
        if (!dataUri.startsWith(STRINGS[23])) {
            throw new IOException(STRINGS[22] + dataUri);
        }
        return Base64Util.decode(dataUri.substring(STRINGS[24].length()));
    }

    public void onImageResponse(JSONObject imageMessage) {
        try {
            byte[] pngBytes = decodeDataUri(imageMessage.getString(STRINGS[11]));
            // BitmapFactory returns null for bytes it cannot decode; that null is passed on to
            // onBitmapLoaded unchanged.
            Bitmap retrievedBitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
            URI capturedImageUri = new URI(imageMessage.getString(STRINGS[10]));
            // Cache captured image locally
            diskCache.store(capturedImageUri, pngBytes);
            if (uriRequestIds.containsKey(capturedImageUri)) {
                int requestCounterId = uriRequestIds.get(capturedImageUri);
                onBitmapLoaded(capturedImageUri, retrievedBitmap, requestCounterId);
            } else {
                Logger.info(TAG, STRINGS[9] + capturedImageUri);
            }
        } catch (JSONException e) {
            Logger.warning(TAG, STRINGS[12], e);
        } catch (IOException e) {
            Logger.warning(TAG, STRINGS[8], e);
        } catch (URISyntaxException e) {
            Logger.warning(TAG, STRINGS[13], e);
        }
    }

    @Override
    public void fetchFor(Task task, Runnable thunk) {
        List<Rule> rules = task.getAllRules();
        fetch(rules, thunk);
    }

    /**
     * This will load all staged uris immediately into drawables.
     */
    @Override
    public void loadInto(Task task, Runnable thunk) {
        // Reads synchronously from disk only; the first URI with no stored bitmap stops the loop,
        // so later URIs stay unloaded, yet the thunk still runs.
        List<URI> uris = resolveUris(task.getAllRules());

        for (URI uri : uris) {
            Bitmap bitmap = bitmapSource.readFromDisk(uri);
            if (bitmap == null) {
                Logger.debug(TAG, String.format(STRINGS[7], uri));
                break;
            }
            storeBitmap(uri, bitmap);
        }
        thunk.run();
    }

    @Override
    public void start() {
        // no-op
    }

    @Override
    public void stop() {
        // no-op
    }

    @Override
    public void reset() {
        // no-op
    }

    public ImageSource createSource() {
        return new BitmapSource(this, null);
    }

    @Override
    public long getChecksum() {
        // A constant zero, so this tracker reports the same checksum whatever it has loaded.
        return 0;
    }

    /**
     * True only when every resolved URI already has a drawable; an empty URI list returns true.
     */
    public synchronized boolean isCached(List<Rule> rules) {
        List<URI> uris = resolveUris(rules);
        for (URI uri : uris) {
            if (!drawables.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }
}
