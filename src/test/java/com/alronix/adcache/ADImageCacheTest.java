/*
 * These tests check ADImageCache against a real disk cache in the app's external cache directory
 * and a local server that always answers with the same 40×20 PNG. The disk cache opens in the
 * background, so each test gets its cache through openCache and waits on the looper, and disk
 * writes are awaited by reading the journal. Loads are judged by the bitmap an ImageView ends up
 * showing, its size and its scale type, which together show which crop was applied.
 */
package com.alronix.adcache;

import static com.alronix.LocalServer.idleUntil;
import static com.alronix.LocalServer.send;
import static com.alronix.LocalServer.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alronix.LocalServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * At 40 by 20, a circle crop (20 square) and a corner crop (40 by 20) can be told apart by
     * size alone.
     */
    private final Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Every path gets this same PNG, so loads differ only in their URL, which serves as the
        // cache key, and in the crop applied.
        server = LocalServer.start(exchange -> send(exchange, 200, png.toByteArray()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Adds a probe until the background open of the disk cache lets it in. */
    private ADImageCache openCache() throws Exception {
        ADImageCache cache = new ADImageCache(context);
        idleUntil(() -> {
            // The probe is added anew on every pass, so the loop ends on the first add the cache
            // both accepts and returns.
            cache.addBitmapToCache("probe", image, Bitmap.CompressFormat.PNG);
            return cache.getBitmapFromCache("probe") != null;
        });
        return cache;
    }

    /** Waits until the background write of "key" is committed: the journal names its MD5. */
    private void awaitKeyOnDisk() throws Exception {
        // The journal lives in the adimagecache folder, and a CLEAN line for an entry appears once
        // its write is committed.
        File journal = new File(context.getExternalCacheDir(), "adimagecache/journal");
        idleUntil(() -> {
            try {
                // Reading can fail while the file is absent or being rewritten, and that counts as
                // not yet written.
                return new String(Files.readAllBytes(journal.toPath()), StandardCharsets.US_ASCII)
                        .contains("CLEAN 3c6e0b8a9c15224a8228b9a98ca1531d");
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static Bitmap shown(ImageView view) {
        // This returns null until a drawable is set, so it can serve as an idleUntil condition.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void initInstanceKeepsOneCacheInItsDirectory() throws Exception {
        ADImageCache.initInstance(context);
        ADImageCache cache = ADImageCache.getInstance();
        // A second init must keep the first instance rather than replace it.
        ADImageCache.initInstance(context);
        assertSame(cache, ADImageCache.getInstance());
        // The journal appearing shows that the singleton opened its disk cache in that folder.
        idleUntil(() -> new File(context.getExternalCacheDir(), "adimagecache/journal").exists());
    }

    @Test
    public void addedBitmapsComeBackFromMemoryAndDisk() throws Exception {
        ADImageCache cache = openCache();
        cache.addBitmapToCache("key", image, Bitmap.CompressFormat.PNG);
        // The very object added comes back, so the memory layer returns it uncopied.
        assertSame(image, cache.getBitmapFromCache("key"));
        assertNull(cache.getBitmapFromCache("never stored"));

        awaitKeyOnDisk();
        // A second instance on the same folder must also find the key once its own disk open
        // finishes.
        ADImageCache second = new ADImageCache(context);
        idleUntil(() -> second.getBitmapFromCache("key") != null);

        // Memory holds 3 MB: a second 2 MB bitmap pushes the first out.
        Bitmap large = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        cache.addBitmapToCache("first", large, Bitmap.CompressFormat.PNG);
        cache.addBitmapToCache("second", large, Bitmap.CompressFormat.PNG);
        // This uses assertNotSame rather than assertNull because the first may still come back
        // from disk, but as a newly decoded bitmap.
        assertNotSame(large, cache.getBitmapFromCache("first"));
        assertSame(large, cache.getBitmapFromCache("second"));
    }

    @Test
    public void clearCacheEmptiesMemoryThenDiskAndReopens() throws Exception {
        ADImageCache cache = openCache();
        cache.addBitmapToCache("key", image, Bitmap.CompressFormat.PNG);
        awaitKeyOnDisk();
        // Clearing finishes in the background, so the key may still be readable right after the
        // call.
        cache.clearCache();
        idleUntil(() -> cache.getBitmapFromCache("key") == null);

        // After clearing, adds work again and are read straight back from memory.
        cache.addBitmapToCache("key", image, Bitmap.CompressFormat.PNG);
        assertSame(image, cache.getBitmapFromCache("key"));
    }

    @Test
    public void loadAdImageCropsACircleAndThenUsesTheCache() throws Exception {
        ADImageCache cache = openCache();
        ImageView view = new ImageView(context);
        // Passing true asks for the circle crop, so the 40×20 image becomes 20×20.
        cache.loadADImage(context, url(server, "/a.png"), view, true);
        idleUntil(() -> shown(view) != null);
        assertEquals(20, shown(view).getWidth());
        assertEquals(20, shown(view).getHeight());
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());

        // With the server stopped, the second load can only come from the cache, and asserting
        // without a wait shows the image is set during the call.
        server.stop(0);
        ImageView cached = new ImageView(context);
        cache.loadADImage(context, url(server, "/a.png"), cached, true);
        assertEquals(20, shown(cached).getWidth());
    }

    @Test
    public void loadAdImageRoundsCornersOnlyAboveZero() throws Exception {
        ADImageCache cache = openCache();
        ImageView rounded = new ImageView(context);
        // A radius of 5 keeps the full 40×20 size and only rounds the corners.
        cache.loadADImage(context, url(server, "/r.png"), rounded, 5f);
        idleUntil(() -> shown(rounded) != null);
        assertEquals(40, shown(rounded).getWidth());
        assertEquals(20, shown(rounded).getHeight());
        assertEquals(ImageView.ScaleType.FIT_XY, rounded.getScaleType());

        ImageView plain = new ImageView(context);
        // A radius of 0 means no crop, so the bitmap held in the cache is shown as it is, under
        // FIT_CENTER.
        cache.loadADImage(context, url(server, "/p.png"), plain, 0f);
        idleUntil(() -> shown(plain) != null);
        assertSame(cache.getBitmapFromCache(url(server, "/p.png")), shown(plain));
        assertEquals(ImageView.ScaleType.FIT_CENTER, plain.getScaleType());
    }

    @Test
    public void loadAdRounderImageHidesTheLoaderOnlyOnceSet() throws Exception {
        ADImageCache cache = openCache();
        ImageView view = new ImageView(context);
        View loader = new View(context);
        loader.setVisibility(View.GONE);
        cache.loadADRounderImage(context, url(server, "/l.png"), view, 0.1f, loader);
        // The loader is shown as soon as the load starts, before any image arrives.
        assertEquals(View.VISIBLE, loader.getVisibility());
        // Once the image is set, the loader is hidden with INVISIBLE, not GONE.
        idleUntil(() -> loader.getVisibility() == View.INVISIBLE);
        assertEquals(40, shown(view).getWidth());
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());

        ImageView failed = new ImageView(context);
        // A refused download leaves the loader visible and the view empty, and the sleep gives the
        // failure time to happen before the looper runs.
        cache.loadADRounderImage(context, "http://127.0.0.1:" + LocalServer.closedPort() + "/x.png", failed, 0.1f, loader);
        Thread.sleep(500);
        idleUntil(() -> true);
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertNull(failed.getDrawable());
    }
}
