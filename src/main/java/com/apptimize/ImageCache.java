package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * A disk-backed cache for images.
 */
public class ImageCache {

    private BitmapListener listener;
    private ExecutorService executor;
    private final DiskCache cacheIndex;
    private final NetworkStatus networkStatus;
    Context context;

    private static final String TAG = ImageCache.class.getSimpleName();

    public ImageCache(BitmapListener listener, Context context, ExecutorService executor, NetworkStatus networkStatusChecker, DiskCache cacheIndex) {
        this.listener = listener;
        this.context = context;
        this.executor = executor;
        this.networkStatus = networkStatusChecker;
        this.cacheIndex = cacheIndex;
        executor.submit(new PreloadTask(this));
    }

    /**
     * Creates the cache directory.
     */
    final void createCacheDir() {
        File imageCacheDir = getCacheDir(this.context);
        imageCacheDir.mkdir();
    }

    /**
     * Returns the image stored in disk cache for the given URI
     *
     * @param uri URI of the cached image
     * @return the decoded bitmap, or null if it is not cached or cannot be read
     */
    public Bitmap readFromDisk(URI uri) {
        FileInputStream in;
        InputStream imageBytes = null;
        File diskCacheLocation = new File(getCacheDir(this.context), fileNameFor(uri));
        if (!diskCacheLocation.exists()) {
            return null;
        }
        try {
            in = new FileInputStream(diskCacheLocation);
            imageBytes = new BufferedInputStream(in);
            Bitmap bitmap = BitmapFactory.decodeStream(imageBytes);
            imageBytes.close();
            return bitmap;
        } catch (Exception e) {
            Logger.error(TAG, STRINGS[1] + uri, e);
        } finally {
            try {
                if (imageBytes != null) {
                    imageBytes.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return null;
    }


    /**
     * Writes an image to the disk cache
     *
     * @param uri    The URI from which the image was fetched
     * @param image The image bytes to be written
     */
    public void writeToDisk(URI uri, byte[] image) {
        File location = new File(getCacheDir(context), fileNameFor(uri));
        try (FileOutputStream fos = new FileOutputStream(location)) {
            FileChannel outChannel = fos.getChannel();
            ByteBuffer marks = ByteBuffer.wrap(image);
            outChannel.write(marks);
            outChannel.close();
        } catch (Exception e) {
            Logger.error(TAG, STRINGS[2] + uri, e);
        }
    }


    /**
     * Get the bitmap from the disk or download it.
     *
     * @param uri URI of the image
     * @param id  passed back to the listener together with the bitmap
     */
    void loadImage(URI uri, int id) {
        if (isRemote(uri)) {
            Bitmap localBitmap = readFromDisk(uri);
            if (localBitmap != null) {
                cacheIndex.markLoaded(uri);
                this.listener.onBitmapLoaded(uri, localBitmap, id);
                return;
            }
        }
        Bitmap bitmap = download(uri);
        cacheIndex.markLoaded(uri);
        if (bitmap != null) {
            this.listener.onBitmapLoaded(uri, bitmap, id);
        }
    }


    /**
     * Downloads the image, or reads it from disk if the cache index already has it.
     *
     * @param uri URI of the image
     */
    Bitmap download(URI uri) {
        if (networkStatus.isBlocked()) {
            Logger.info(TAG, STRINGS[5] + uri);
            return null;
        }
        if (cacheIndex.contains(uri)) {
            cacheIndex.refresh(uri);
            return readFromDisk(uri);
        }

        try {
            URL url = uri.toURL();
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            InputStream input = new BufferedInputStream(connection.getInputStream());
            byte[] data = CryptoUtils.readAllBytes(input);
            writeToDisk(uri, data);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (MalformedURLException e) {
            Logger.error(TAG, STRINGS[6], e);
        } catch (SocketTimeoutException e) {
            Logger.notice(TAG, STRINGS[8] + uri);
        } catch (IOException e) {
            Logger.warn(TAG, STRINGS[7], e);
        }
        return null;
    }

    /**
     * Returns a File for the cache directory.
     *
     * @param context Android context
     */
    public static File getCacheDir(Context context) {
        return new File(context.getFilesDir().getPath(), STRINGS[0]);
    }

    /**
     * Returns the cache file name for the URI.
     *
     * @param uri URI of the image to get the file name for
     */
    final String fileNameFor(URI uri) {
        return uri.toString().replace('/', '_');
    }

    /**
     * Loads the image in the background and reports it to the listener.
     *
     * @param uri URI of the image
     * @param id  passed back to the listener together with the bitmap
     */
    public void load(URI uri, int id) {
        executor.submit(new FetchTask(this, uri, id));
    }

    /**
     * Prefetches the given images in the background.
     *
     * @param uris URIs of the images
     */
    public void prefetch(Set<URI> uris) {
        executor.submit(new PrefetchTask(this, uris));
    }

    /**
     * Checks whether the URI has one of the two cacheable schemes.
     *
     * @param uri URI
     * @return true if the scheme matches
     */
    public boolean isRemote(URI uri) {
        String scheme = uri.getScheme();
        return scheme.equals(STRINGS[4]) || scheme.equals(STRINGS[3]);
    }

    private static final String[] STRINGS;

    static {
        String[] strings = new String[9];
        String[] strings2 = strings;
        int index = 0;
        String literal = "";
        int localPrime = -1;
        outer:
        while (true) {
            int prime = localPrime;
            char input[] = literal.toCharArray();
            int length = input.length;
            int i = 0;
            char c;
            if (length == 1) {
                c = 0;
            } else {
                c = 1;
            }
            while (true) {
                if (c == 0) {
                    char[] array = input;
                    int t = i;
                    while (true) {
                        char ch = array[t];
                        int index3;

                        switch (i % 5) {
                            case 0:
                                index3 = 59;
                                break;
                            case 1:
                                index3 = 76;
                                break;
                            case 2:
                                index3 = 83;
                                break;
                            case 3:
                                index3 = 51;
                                break;
                            default:
                                index3 = 8;
                        }
                        array[t] = (char) (ch ^ index3);
                        i += 1;

                        if (length != 0) {
                            break;
                        }
                        array = input;
                        t = length;
                    }
                    c = 1;
                    continue;
                }

                if (length <= i) {
                    String decoded = new String(input).intern();
                    switch (prime) {
                        case 0:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 2;
                            literal = "";
                            localPrime = 1;
                            continue outer;
                        case 1:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 3;
                            literal = "";
                            localPrime = 2;
                            continue outer;
                        case 2:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 4;
                            literal = "";
                            localPrime = 3;
                            continue outer;
                        case 3:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 5;
                            literal = "";
                            localPrime = 4;
                            continue outer;
                        case 4:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 6;
                            literal = "";
                            localPrime = 5;
                            continue outer;
                        case 5:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 7;
                            literal = "";
                            localPrime = 6;
                            continue outer;
                        case 6:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 8;
                            literal = "";
                            localPrime = 7;
                            continue outer;
                        case 7:
                            strings2[index] = decoded;
                            STRINGS = strings;
                            break outer;
                        default:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 1;
                            literal = "";
                            localPrime = 0;
                            continue outer;
                    }
                }
                c = 0;
            }
        }
    }
}
