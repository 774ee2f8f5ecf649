/*
 * Loads images for a URL through three tiers: an in-memory LRU of bitmaps, an on-disk LRU store
 * under the app cache directory, and a network download, writing any bitmap it obtains back into
 * both caches. getImageBitmap drives that path with one key built from the cache age and URL,
 * which the memory cache uses as is and the disk cache hashes into a file name. The disk cache is
 * opened by an AsyncTask started from the constructor, and disk reads block on the shared lock
 * until that task has finished, whether it succeeded or not. Below API 12 both caches are
 * bypassed, so every request goes to downloadImage. scaleBitmapToDeviceSpecs is separate and
 * resizes landscape bitmaps to the screen.
 */
package co.garvalor.app.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 * Shared through getInstance, but the constructor is public and writes static fields, so each new
 * instance replaces the static context and memory cache and starts another disk cache opening.
 */
public class ImageUtil {

    /**
     * JPEG at quality 70 is used for disk entries, so transparency is not kept when a bitmap is
     * read back from disk.
     */
    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Set by every constructor call and read by getDiskCacheDir when the background task opens the
     * disk cache.
     */
    private static Context context; // TODO LeakedContext ?

    /**
     * Set when a cache cannot be created; once true, lookups and writes skip that tier until
     * initCaches runs again.
     */
    private boolean memoryCacheFailed;
    private boolean diskCacheFailed;

    private static LruCache<String, Bitmap> memoryCache;

    private static DiskLruCache diskCache;
    /**
     * Monitor for the disk cache: it guards the opening, each read and each write, and carries the
     * wakeup for readers waiting on initialization.
     */
    private final Object lock = new Object();
    /**
     * Starts true and is cleared by DiskCacheInitTask under the lock; getBitmapFromDiskCache waits
     * while it is true.
     */
    private boolean diskCacheInitializing = true;

    private static ImageUtil instance;

    /**
     * Synchronized so concurrent first calls create only one instance; later calls ignore the
     * passed context.
     */
    public static synchronized ImageUtil getInstance(Context c) {
        if (instance == null) {
            instance = new ImageUtil(c);
        }

        return instance;
    }

    public ImageUtil(Context c) {
        context = c;

        initCaches();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void initCaches() {
        memoryCacheFailed = false;
        diskCacheFailed = false;

        // android.util.LruCache needs API 12, so on older releases both caches stay null and every
        // cache method returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            return;

        // memory cache
        try {
            LemLog.debug("Initializing memory cache ");
            // With the default sizeOf every entry counts as 1, so the capacity is six bitmaps
            // whatever their byte size; a seventh evicts the least recently used.
            memoryCache = new LruCache<String, Bitmap>(6) {
                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);

                    LemLog.debug("memory cache entry removed with key " + key);
                }
            };
        } catch (Exception ex) {
            memoryCacheFailed = true;
            LemLog.error("Error in initializing memory cache " + ex);
        }

        // disk cache
        new DiskCacheInitTask().execute();
    }

    /**
     * DENSITY_DEFAULT is 160, so 192 dp at densityDpi 480 gives 480 * 192 / 160 = 576 px; integer
     * division truncates any fraction.
     */
    private int dpToPixels(int densityDpi, int dp) {
        return (densityDpi * dp) / DisplayMetrics.DENSITY_DEFAULT;
    }

    class DiskCacheInitTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            // Holding the lock while opening keeps reads and writes from seeing a half-set
            // diskCache; notifyAll then wakes readers parked in getBitmapFromDiskCache.
            synchronized (lock) {
                try {
                    File cacheDir = getDiskCacheDir("lempush");
                    // App version 1, one value per entry (index 0), and a 1 MiB size cap beyond
                    // which DiskLruCache evicts the least recently used files.
                    diskCache = DiskLruCache.open(cacheDir, 1, 1, (1024 * 1024));
                } catch (Exception ex) {
                    LemLog.error("Exception in InitDiskCacheTask " + ex);
                    diskCacheFailed = true;
                }
                // Cleared after the catch so a failed open still releases waiters; they then find
                // a null diskCache and return null.
                diskCacheInitializing = false;
                lock.notifyAll();
            }

            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void addBitmapToCache(String url, Bitmap bitmap) {
        if (bitmap == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            return;

        // Checks presence first so an existing memory entry is not replaced.
        if (!memoryCacheFailed && getBitmapFromMemoryCache(url) == null) {
            LemLog.debug("addBitmapToCache .Putting in memory cache");
            memoryCache.put(url, bitmap);
        }

        // Also add to disk cache
        if (!diskCacheFailed) {
            // Does not wait for initialization: if the disk cache is not open yet, the disk write
            // is skipped and only the memory copy is kept.
            synchronized (lock) {
                if (diskCache != null) {
                    // Add to disk cache
                    final String key = hashKeyForDisk(url);
                    DiskLruCache.Editor edit;
                    OutputStream out = null;
                    try {
                        // An existing disk entry is left as is; only a miss writes a new file.
                        DiskLruCache.Snapshot snapshot = diskCache.get(key);
                        if (snapshot == null) {
                            LemLog.debug("addBitmapToCache .Putting in disk cache");
                            // DiskLruCache returns null here while another edit of the same key is
                            // in progress, in which case nothing is written.
                            edit = diskCache.edit(key);
                            if (edit != null) {
                                out = edit.newOutputStream(0);
                                bitmap.compress(COMPRESS_FORMAT, 70, out);
                                // Commit publishes the compressed bytes as the entry; an exception
                                // before it leaves the edit uncommitted, and the finally block
                                // still closes the stream.
                                edit.commit();
                                out.close();
                            }
                        } else {
                            snapshot.getInputStream(0).close(); // check whether required?
                        }
                    } catch (IOException e) {
                        LemLog.error("addBitmapToCache - " + e);
                    } catch (Exception ex) {
                        LemLog.error("addBitmapToCache - " + ex);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException x) {
                                LemLog.error("addBitmapToCache - " + x);
                            }
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private Bitmap getBitmapFromMemoryCache(String urlKey) {
        Bitmap bitmap = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (!memoryCacheFailed) {
                LemLog.debug("memory cache maxsize " + memoryCache.maxSize() + " size " + memoryCache.size());
                bitmap = memoryCache.get(urlKey);
            }
        }

        return bitmap;
    }

    private Bitmap getBitmapFromDiskCache(String urlKey) {
        Bitmap bitmap = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            return null;

        if (!diskCacheFailed) {
            final String key = hashKeyForDisk(urlKey);
            synchronized (lock) {
                // Loops because wait can return spuriously or on interrupt; an interrupt is logged
                // and waiting resumes, so a reader stays blocked until the init task clears the
                // flag.
                while (diskCacheInitializing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException x) {
                        LemLog.error("getBitmapFromDiskCache - " + x);
                    }
                }

                LemLog.debug("getBitmapFromDiskCache. looking in cache");
                if (diskCache != null) {
                    LemLog.debug("disk cache maxsize " + diskCache.getMaxSize() / 1024 + " size " + (diskCache.size() / 1024));
                    InputStream in = null;
                    try {
                        DiskLruCache.Snapshot snapshot = diskCache.get(key);
                        if (snapshot != null) {
                            LemLog.debug("Disk cache hit");
                            in = snapshot.getInputStream(0);
                            if (in != null) {
                                // A file that cannot be decoded yields null, which getImageBitmap
                                // treats as a disk miss and downloads again.
                                bitmap = BitmapFactory.decodeStream(in);
                            }
                        }
                    } catch (Exception e) {
                        LemLog.error("getBitmapFromDiskCache - " + e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                LemLog.error("getBitmapFromDiskCache - " + e);
                            }
                        }
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable for using as a disk filename
     *
     * @param key The key used to store the file
     */
    private static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // MD5 gives 16 bytes, rendered by bytesToHexString as 32 lowercase hex characters, a
            // fixed-length name whatever the URL length.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // The fallback is the decimal String hashCode, possibly negative such as "-1234", and
            // distinct keys can then share a name.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so -1 gives "ff", not
            // "ffffffff"; one-digit values are padded, so 0x0a gives "a" and becomes "0a", keeping
            // two characters per byte.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Get a cache directory inside the app's internal cache dir.
     *
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    private static File getDiskCacheDir(String uniqueName) {
        // Uses the static context from the last constructor call; the system may clear this cache
        // directory when storage runs low.
        final String cachePath = context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    public Bitmap scaleBitmapToDeviceSpecs(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            LemLog.error("scaleBitmapToDeviceSpecs.null image");
            return null;
        }

        // only landscape images are scaled
        int imageSrcWidth = bitmap.getWidth();
        int imageSrcHeight = bitmap.getHeight();
        // Portrait and square bitmaps are returned unchanged.
        if (imageSrcWidth > imageSrcHeight) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Height is 192 dp and width twice that, capped at the screen width, so the source
            // aspect ratio is not kept: at densityDpi 480 that is 576 px high and 1152 wide,
            // capped to 1080 on a 1080-px-wide screen.
            int imageHeightToAssign = dpToPixels(metrics.densityDpi, 192);
            int imageWidthToAssign = (2 * imageHeightToAssign);

            if (imageWidthToAssign > metrics.widthPixels) {
                imageWidthToAssign = metrics.widthPixels;
            }

            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, imageWidthToAssign, imageHeightToAssign, true);
            } catch (Exception ex) {
                LemLog.error("ImageUtil: scaleBitmapToDeviceSpecs" + ex);
            }
        }

        return bitmap;
    }

    public Bitmap getImageBitmap(String url, int cacheAge, Context context) {
        Bitmap bitmap;

        if (TextUtils.isEmpty(url))
            return null;

        LemLog.debug("getImageBitmap");

        try {
            String cachekey = cacheAge + "_" + url;

            bitmap = getBitmapFromMemoryCache(cachekey);
            if (bitmap != null) {
                LemLog.debug("memory cache hit");
                return bitmap;
            }

            LemLog.debug("memory cache miss");

            // Disk hits also go through addBitmapToCache below, which puts them in memory; the
            // disk write is skipped there because the entry already exists.
            bitmap = getBitmapFromDiskCache(cachekey);
            if (bitmap == null) {
                LemLog.debug("disk cache miss");
                bitmap = downloadImage(url, cacheAge, context);
            }

            if (bitmap != null) {
                addBitmapToCache(cachekey, bitmap);
            }

            return bitmap;
        } catch (Exception ex) {
            LemLog.error("getImageBitmap exception " + ex);
        }

        return null;
    }

    public Bitmap downloadImage(String url, int expireAge, Context context) {

        Bitmap bitmap = null;
        InputStream inputStream = null;
        URLConnection uCon = null;

        LemLog.debug("downloadImage with url " + url);

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and drops alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            uCon = new URL(url).openConnection();
            // Timeouts are in milliseconds: 5 s to connect, 8 s between reads.
            uCon.setConnectTimeout(5000);
            uCon.setReadTimeout(8000);

            int maxAge = 3601; // default when no max-age is given: above the skip threshold
            String cacheControl = uCon.getHeaderField("Cache-Control");
            if (cacheControl != null && !cacheControl.isEmpty()) {
                // Example: "public, max-age=86400, immutable" leaves "86400, immutable" after
                // "max-age=", is cut at the comma to "86400" and parsed as 86400, so the image
                // downloads; "max-age=600" gives 600 and null is returned. A non-numeric value
                // throws, and the catch below turns that into a null result.
                int indexOfMaxAge = cacheControl.indexOf("max-age");
                if (indexOfMaxAge > -1) {
                    String maxAgeValue = cacheControl.substring(indexOfMaxAge + 8); // +8 to avoid "max-age="
                    int endOfMaxAge = maxAgeValue.indexOf(',');
                    if (endOfMaxAge > -1) {
                        maxAgeValue = maxAgeValue.substring(0, endOfMaxAge);
                    }
                    maxAge = Integer.parseInt(maxAgeValue.trim());
                }
            }

            if (maxAge <= 3600) // images cached for an hour or less are skipped
                return bitmap;

            // The body is only requested after the max-age check passes.
            inputStream = uCon.getInputStream();

            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            LemLog.debug("downloadImage width " + bitmap.getWidth() + " height " + bitmap.getHeight());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                int kbs = bitmap.getByteCount() / 1024;
                LemLog.debug("downloadImage . size of downloaded image " + kbs);
            }
        } catch (Throwable ex) {
            LemLog.error("Exception in downloadImageBitmap for Url: " + url + " error " + ex);

        } finally {
            // Closing the stream comes before the disconnect below.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LemLog.error("downloadImage exception " + e);
                }
            }
            // Also releases a connection whose body was never read.
            if (uCon instanceof HttpURLConnection) {
                ((HttpURLConnection) uCon).disconnect();
            }
        }

        // Null when the download was skipped for its max-age, failed or could not be decoded.
        return bitmap;
    }
}
