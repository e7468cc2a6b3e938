/*
 * Keeps a process-wide LRU of decoded bitmaps by URL; a miss downloads and decodes on the calling
 * thread, so it must not run on the main thread.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Album art by URL, read on first use and then kept in memory. */
public final class AlbumArtCache {

    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    /**
     * Counts entries, not bytes: LruCache's default sizeOf is 1, so it holds 20 bitmaps of any
     * size.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    /** The image at the URL, or null when it cannot be read. */
    public Bitmap getBigImage(String url) {
        Bitmap image = mCache.get(url);
        if (image == null) {
            try (InputStream in = new URL(url).openStream()) {
                image = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
            // Data that does not decode is not cached, so the next call fetches it again.
            if (image != null) {
                mCache.put(url, image);
            }
        }
        return image;
    }
}
