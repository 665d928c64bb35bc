/*
 * Keeps ad images in two caches and loads them into ImageViews: a memory LRU keyed by URL and a
 * disk LRU keyed by the MD5 hex of the URL. initInstance builds one shared instance, whose
 * constructor sizes the memory cache and opens the disk cache on a background thread. The loadAD
 * methods ask getBitmapFromCache first, which checks memory and then disk. On a miss they download
 * the URL with AsyncHttpClient, decode it, store it through addBitmapToCache, and optionally round
 * it before display. Opening, reading, writing and clearing the disk cache all hold
 * mDiskCacheLock, and mDiskCacheStarted blocks every write until the first successful open.
 */
package com.alronix.adcache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alronix.ad.http.AsyncHttpClient;
import com.alronix.ad.http.HttpByteResponse;
import com.alronix.comlib.TBitmapUtility;
import com.jakewharton.disklrucache.DiskLruCache;
import com.alronix.comlib.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ADImageCache {

    // Default memory cache size in kilobytes (3 MB)
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 3;

    // Default disk cache size 2MB
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 2;

    // Compression settings when writing images to disk cache
    public static Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Used only by the disk write in addBitmapToCache; the loaders there pass PNG, for which
     * Android ignores the quality value.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 70;

    // Index of disk cache
    private static final int DISK_CACHE_INDEX = 0;

    private static final String TAG = "ADIMAGECACHE";


    /**
     * Shared instance; getInstance returns null until initInstance has run.
     */
    private static ADImageCache imageCache = null;

    /**
     * Creates the shared ImageCache object if it does not exist yet.
     *
     */
    public static void initInstance(Context context) {
        // Only the first call builds the instance; later calls, whatever context they pass, leave
        // it unchanged.
        if (imageCache == null) {
            imageCache = new ADImageCache(context);
        }
    }
    public static ADImageCache getInstance() {
        return imageCache;
    }

    /**
     * Keyed by the raw URL string, while the disk cache uses its hashed form.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * Set true only after a successful open and never set back to false, even when clearCache
     * closes and nulls mDiskLruCache.
     */
    private boolean mDiskCacheStarted = false;

    /**
     * Resolved on the opening thread; it stays null until then, which keeps initDiskCache from
     * doing anything.
     */
    private File  diskCacheDir=null;

    /**
     * Creating a new ImageCache object using the default parameters.
     *
     */
    public ADImageCache(Context context) {
        init(context);
    }
    /**
     * Initialize the memory cache and set up the disk cache in the background.
     *
     */
    private void init(final Context context) {
        mMemoryCache = new LruCache<String, Bitmap>(DEFAULT_MEM_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size in KB rounded up. For example, a 100x100 ARGB_8888 bitmap has 400 row
                // bytes, so 400*100 = 40000 bytes gives (40000+1023)/1024 = 40.
                return (bitmap.getRowBytes() * bitmap.getHeight() + 1023) / 1024;
            }
        };

        // Set up disk cache
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs under mDiskCacheLock, so disk reads and clearCache wait for the open to
                // finish, and clearCache never opens the same directory at the same time.
                synchronized (mDiskCacheLock) {
                    try {

                        // Storage state and directory lookups happen here on the background thread
                        // rather than in the caller's thread.
                        diskCacheDir = getDiskCacheDir(context, DEFAULT_DISK_DIRECTORY);
                        initDiskCache();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    private static final String DEFAULT_DISK_DIRECTORY = "adimagecache";

    /**
     * Opens the cache only when none is open and the directory is known, so repeated calls are
     * harmless. It creates the directory if needed and opens nothing when less than 2 MB is free,
     * leaving mDiskLruCache null. Both the first open and the reopen in clearCache run under
     * mDiskCacheLock.
     */
    private void initDiskCache() {
        // Set up disk cache
        if ((mDiskLruCache == null || mDiskLruCache.isClosed()) && diskCacheDir != null) {
            if(!diskCacheDir.exists()){
                diskCacheDir.mkdirs();
            }

            if (!diskCacheDir.isDirectory()) {
                Log.e(TAG, "init - failed when creating path:" + diskCacheDir);
            } else {
                if (getUsableSpace(diskCacheDir) > DEFAULT_DISK_CACHE_SIZE) {

                    try {
                        // App version 1 and one value per entry. DiskLruCache discards existing
                        // entries when the stored app version differs from the one passed here.
                        mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1,DEFAULT_DISK_CACHE_SIZE);
                        mDiskCacheStarted = true;
                    } catch (IOException e) {
                        Log.e(TAG, "init - " + e);
                    }
                }
            }
        }
    }

    /**
     * Adds this bitmap to the cache.
     *
     * @param data   The unique identifier for the bitmap
     * @param bitmap The bitmap to cache
     */
    public void addBitmapToCache(final String data, final Bitmap bitmap, final Bitmap.CompressFormat compressFormat) {
        // A null URL or bitmap is silently ignored.
        if (null == data || null == bitmap) {
            return;
        }
        // Until the disk cache has opened at least once, nothing is cached, not even in memory.
        if (!mDiskCacheStarted) {
            return;
        }
        // Add to memory cache
        if (mMemoryCache != null) {
            mMemoryCache.put(data, bitmap);
        }

        // Each call starts its own thread to compress and write, so the caller does not wait for
        // disk I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Add to disk cache
                if (mDiskLruCache != null) {
                    synchronized (mDiskCacheLock) {
                        final String key = hashKeyForDisk(data);
                        OutputStream out = null;
                        try {
                            // An existing entry is kept as it is. The first bitmap written for a
                            // URL wins, and the snapshot's stream is just closed to release it.
                            DiskLruCache.Snapshot snapshot  = mDiskLruCache.get(key);
                            if (snapshot == null) {
                                // edit returns null while another edit of the same key is open,
                                // and in that case this write is skipped.
                                final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                                if (editor != null) {
                                    out = editor.newOutputStream(DISK_CACHE_INDEX);
                                    bitmap.compress(compressFormat, DEFAULT_COMPRESS_QUALITY, out);
                                    editor.commit();
                                    out.close();
                                }
                            } else {
                                snapshot.getInputStream(DISK_CACHE_INDEX).close();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "addBitmapToCache - " + e);
                        } catch (Exception e) {
                            Log.e(TAG, "addBitmapToCache - " + e);
                        } catch (Throwable e) {
                        } finally {
                            // Closes the stream when compress or commit throws before the explicit
                            // close; closing twice is tolerated.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * @param data the key of object
     * @return the bitmap associtated with key or null
     */
    public Bitmap getBitmapFromCache(String data) {
        // Looks in memory first, then on disk. A disk hit is returned but not copied into the
        // memory cache, so the next call for that URL reads the disk again.
        Bitmap bitmap = null;
        try {
            bitmap = getBitmapFromMemCache(data);
            if (null != bitmap && bitmap.isRecycled()) {
                bitmap = null;
            }

            if (bitmap == null) {
                // This runs in the caller's thread and waits on the lock, so a disk open or write
                // in progress delays the lookup.
                synchronized(mDiskCacheLock){
                    bitmap = getBitmapFromDiskCache(data);
                }


            }
        } catch (Throwable e) {
            // Any error, including a decode failure or out-of-memory, is reported as a cache miss.
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Clear out the cache.
     */

    public void clearCache() {
        // Memory is cleared at once; the disk part runs later on its own thread.
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();

        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mDiskCacheLock) {
                    if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                        try {
                            // delete removes the cache directory's contents and closes the cache;
                            // the null assignment follows even if it throws.
                            mDiskLruCache.delete();
                        } catch (IOException e) {
                            Log.e(TAG, "clearCache - " + e);
                        }
                        // Nulling makes initDiskCache open a fresh cache in the same directory.
                        mDiskLruCache = null;
                    }
                    // Reopens an empty cache in the same directory, so later writes keep working.
                    initDiskCache();
                }
            }
        }).start();
    }



    /**
     * Shows a cached image at once; otherwise downloads it and shows it when the response arrives.
     * When isCorner is true the displayed bitmap is cropped to a circle and stretched with FIT_XY.
     */
    public void loadADImage(final Context ctx, final String url, final ImageView imageView,final boolean isCorner ){
        boolean hasSetImg=false;
        Bitmap  bitmap=null;
        try {
            bitmap = getBitmapFromCache(url);
            if(bitmap!=null){
                Log.e(TAG, "loadImage: fomr cache");
                if(isCorner) {
                    bitmap = TBitmapUtility.getCircleBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                imageView.setImageBitmap(bitmap);
                hasSetImg=true;
            }
        } catch (Throwable e) {

        }
        // Reached on a cache miss, or when showing the cached image threw.
        if(!hasSetImg) {

            AsyncHttpClient client = new AsyncHttpClient();//实例化对象
            client.get(ctx, url, new HttpByteResponse() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(long receivedBytes, long totalBytes) {

                }

                @Override
                public void onSuccess(int statusCode, byte[] data) {
                    try {
                        Bitmap tempbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (tempbitmap != null) {
                            Log.e(TAG, "loadImage: fomr load");
                            // The uncropped download is cached as PNG, so every shape variant can
                            // reuse the same entry.
                            addBitmapToCache(url, tempbitmap, Bitmap.CompressFormat.PNG);
                            if(isCorner) {
                                tempbitmap = TBitmapUtility.getCircleBitmap(tempbitmap);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            imageView.setImageBitmap(tempbitmap);
                        }
                    } catch (Throwable e) {

                    }

                }

                // A failed download leaves the ImageView as it was.
                @Override
                public void onFailure(int statusCode, String description) {
                }
            });
        }

    }


    /**
     * Same flow as the isCorner variant, but cornerRadius is passed through as the rounding
     * radius; a value of zero or less shows the image unrounded.
     */
    public void loadADImage(final Context ctx, final String url, final ImageView imageView,final float cornerRadius ){
        boolean hasSetImg=false;
        Bitmap  bitmap=null;
        try {
            bitmap = getBitmapFromCache(url);
            if(bitmap!=null){
                Log.e(TAG, "loadImage: fomr cache");
                if(cornerRadius>0) {
                    bitmap = TBitmapUtility.getRoundedCornerBitmap(bitmap,cornerRadius);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                imageView.setImageBitmap(bitmap);
                hasSetImg=true;
            }
        } catch (Throwable e) {

        }
        if(!hasSetImg) {

            AsyncHttpClient client = new AsyncHttpClient();//实例化对象
            client.get(ctx, url, new HttpByteResponse() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(long receivedBytes, long totalBytes) {

                }

                @Override
                public void onSuccess(int statusCode, byte[] data) {
                    try {
                        Bitmap tempbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (tempbitmap != null) {
                            Log.e(TAG, "loadImage: fomr load");
                            addBitmapToCache(url, tempbitmap, Bitmap.CompressFormat.PNG);
                            if(cornerRadius>0) {
                                tempbitmap = TBitmapUtility.getRoundedCornerBitmap(tempbitmap, cornerRadius);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            imageView.setImageBitmap(tempbitmap);
                        }
                    } catch (Throwable e) {

                    }

                }

                @Override
                public void onFailure(int statusCode, String description) {
                }
            });
        }

    }



    /**
     * cornerRate is a fraction of the bitmap width. For example, a 200-pixel-wide image with rate
     * 0.1 is rounded with radius 200*0.1 = 20. The optional loader view is shown first and hidden
     * only once an image has been set.
     */
    public void loadADRounderImage(final Context ctx, final String url, final ImageView imageView,final float cornerRate,final View loader ){
        if(loader!=null){
            loader.setVisibility(View.VISIBLE);
        }
        boolean hasSetImg=false;
        Bitmap  bitmap=null;
        try {
            bitmap = getBitmapFromCache(url);
            if(bitmap!=null){
                Log.e(TAG, "loadImage: fomr cache");
                if(cornerRate>0) {
                    bitmap = TBitmapUtility.getRoundedCornerBitmap(bitmap,bitmap.getWidth()*cornerRate);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                imageView.setImageBitmap(bitmap);
                hasSetImg=true;
                if(loader!=null){
                    loader.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Throwable e) {

        }
        if(!hasSetImg) {
            //未设置图片
            AsyncHttpClient client = new AsyncHttpClient();//实例化对象
            client.get(ctx, url, new HttpByteResponse() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(long receivedBytes, long totalBytes) {

                }

                @Override
                public void onSuccess(int statusCode, byte[] data) {
                    try {
                        Bitmap tempbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (tempbitmap != null) {
                            Log.e(TAG, "loadImage: fomr load");
                            addBitmapToCache(url, tempbitmap, Bitmap.CompressFormat.PNG);
                            if(cornerRate>0) {
                                // The radius is taken from the downloaded bitmap's own width,
                                // before any view scaling.
                                tempbitmap = TBitmapUtility.getRoundedCornerBitmap(tempbitmap,tempbitmap.getWidth()*cornerRate);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            imageView.setImageBitmap(tempbitmap);
                            if(loader!=null){
                                loader.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Throwable e) {

                    }

                }

                @Override
                public void onFailure(int statusCode, String description) {
                }
            });
        }

    }



    /**
     * 首先获取内存缓存
     *
     * @param data   the key of object
     * @return the bitmap associtated with key or null
     */
    private Bitmap getBitmapFromMemCache(String data) {
        // Returns null when the memory cache is absent or has no entry for the URL.
        Bitmap memValue = null;
        if (mMemoryCache != null) {
            memValue = mMemoryCache.get(data);
        }

        // A recycled bitmap counts as a miss but is left in the cache, so the log repeats on each
        // lookup until it is evicted.
        if (memValue != null && memValue.isRecycled()) {
            Log.e(TAG, "Memory cache hit, cacheBitmap had been recycled!");
            memValue = null;
        }
        return memValue;
    }

    /**
     * @param data   the key of object
     * @return the bitmap associtated with key or null
     */
    private Bitmap getBitmapFromDiskCache(String data) {

        // Callers hold mDiskCacheLock; getBitmapFromCache takes it before calling here.
        final String key = hashKeyForDisk(data);
        Bitmap bitmap = null;
        if (mDiskLruCache != null) {
            InputStream inputStream = null;
            try {
                final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                if (snapshot != null) {
                    inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                    if (inputStream != null) {
                        // The cast needs the snapshot stream to be file-backed, so its descriptor
                        // can be handed to BitmapFactory. A ClassCastException would land in the
                        // Throwable branch and give null.
                        FileDescriptor fd = ((FileInputStream) inputStream).getFD();
                        bitmap = decodeSampledBitmapFromDescriptor(fd);
                    }
                }
            } catch (final IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache - " + e);
            } catch (Throwable e) {

            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }



    private static Bitmap decodeSampledBitmapFromDescriptor(
            FileDescriptor fileDescriptor) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills in the width and height in options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        // A sample size of 1 decodes at full resolution, whatever dimensions the first pass found.
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        Bitmap b = null;
        try {
            // Any exception here yields null rather than propagating.
            b = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (Exception e) {

        }
        return b;
    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable
     * for using as a disk filename.
     *
     * @param key The key used to store the file
     * @return A unique Strings that can be used as a filename.
     */
    private static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // MD5 gives 16 bytes, which become a 32-character lowercase hex name that is safe as a
            // file name for any URL.
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same URL maps to the same name
            // only on devices with the same default.
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // The fallback is the decimal String.hashCode, which may start with a minus sign and
            // is more likely to collide.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * @param bytes The string of bytes
     * @return A hex string representation of bytes param
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes "ff" rather than "ffffffff".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                // Pads single-digit values, so 0x0A becomes "0a" and each byte always takes two
                // characters.
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Get a usable cache directory (external if available, internal
     * otherwise).
     *
     * @param context    The context to use
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    private static File getDiskCacheDir(Context context, String uniqueName) {
        // Use internal disk cache if media is not mounted on removable storage
        // or no external cache dir is available, otherwise external disk cache.
        final String cachePath = (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()) && isExternalStorageRemovable())
                || getExternalCacheDir(context) == null
                ? context.getCacheDir().getPath()
                : getExternalCacheDir(context).getPath();

        // For example, with an external cache dir of /sdcard/Android/data/pkg/cache the result is
        // that path plus /adimagecache.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Check if external storage is removable.
     *
     * @return true if external storage is removable
     */
    @TargetApi(9)
    private static boolean isExternalStorageRemovable() {
        if (Utils.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        // Before Gingerbread the storage is assumed to be removable.
        return true;
    }

    /**
     * Check how much usable space is available at a given path.
     *
     * @param path The path to check
     * @return The space available in bytes
     */
    @SuppressWarnings("deprecation")
    @TargetApi(9)
    private static long getUsableSpace(File path) {
        if (Utils.hasGingerbread()) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        // Casting each factor to long before multiplying avoids int overflow; for example, 4096 *
        // 1,000,000 blocks is over 4e9, past Integer.MAX_VALUE.
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    @TargetApi(8)
    private static File getExternalCacheDir(Context context) {
        // From Froyo the platform supplies the directory, and it can be null when external storage
        // is unavailable; getDiskCacheDir checks for that.
        if (Utils.hasFroyo()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName()
                + "/cache/";
        // Rebuilds the app-specific external cache path by hand from the package name.
        return new File(Environment.getExternalStorageDirectory().getPath()
                + cacheDir);
    }

}
