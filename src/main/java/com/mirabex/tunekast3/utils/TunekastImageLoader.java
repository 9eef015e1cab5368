/*
 * Turns an image url into bytes, from a disk cache file when one is usable and otherwise by an
 * HTTP download. loadImage does the work on the calling thread. It derives the cache file only
 * when a key is given, returns a non-empty cached file as it is, and otherwise downloads the image
 * and, if asked, writes the bytes through store. asyncLoadImage runs the same call on a two-thread
 * pool and delivers the result to the callback on the Handler's thread, or on the worker thread
 * when there is no Handler.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches image bytes over HTTP. Images asked for under a key are kept in the app cache folder
 * "images", one file per url and md5 (named by their SHA-1): the md5 is the image's version, so
 * another md5 fetches the image again.
 */
@Singleton
public class TunekastImageLoader implements ImageLoader {

    private static final String CACHE_DIR = "images";
    private static final int THREAD_POOL_SIZE = 2;

    private final File cacheDir;

    /**
     * With two workers, at most two loads run at once; further asyncLoadImage calls wait in the
     * pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    @Inject
    public TunekastImageLoader(Context context) {
        // The application context is used, so this singleton holds on to no activity.
        cacheDir = FileStorage.getDirectoryForType(CACHE_DIR, context.getApplicationContext(), FileStorage.TYPE_TEMP);
    }

    @Override
    public ImageLoaderResult loadImage(String url, String key, String md5, boolean cacheOnDisk) {
        if (TextUtils.isEmpty(url)) {
            LogFactory.get().w(TunekastImageLoader.class, "loadImage: empty url, key=" + key);
            // A null result means no image; asyncLoadImage passes this null on to its callback.
            return null;
        }
        // The key only switches the cache on; it is not part of the file name, so two keys with
        // the same url and md5 share one file. A null md5 is concatenated as the text null.
        File cacheFile = TextUtils.isEmpty(key) ? null : new File(cacheDir, FileStorage.getSHA_1(url + "|" + md5));

        if (cacheFile != null && cacheFile.exists()) {
            byte[] cached = FileStorage.readAllBytes(cacheFile.getAbsolutePath());
            // An empty or unreadable file counts as a miss: the image is downloaded again and,
            // with cacheOnDisk, the file is rewritten.
            if (cached != null && cached.length > 0) {
                return new ImageLoaderResult(cached);
            }
        }

        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        // With cacheOnDisk false an existing cache file is still read, but nothing new is ever
        // written.
        if (cacheOnDisk && cacheFile != null) {
            store(cacheFile, data);
        }
        return new ImageLoaderResult(data);
    }

    @Override
    public void asyncLoadImage(final String url, final String key, final String md5, final boolean cacheOnDisk,
            final LoadedCallback callback, final Handler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, so the blocking read and download stay off the caller's
                // thread.
                final ImageLoaderResult result = loadImage(url, key, md5, cacheOnDisk);
                // With a Handler the callback runs on that Handler's looper; otherwise it runs on
                // the pool thread. A null callback is not checked.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.loaded(result);
                        }
                    });
                } else {
                    callback.loaded(result);
                }
            }
        });
    }

    private byte[] download(String url) {
        // A null stream is treated as a failed download; nothing is logged for it here.
        InputStream in = MirabexHttpUtils.getUrlStream(url);
        if (in == null) {
            return null;
        }
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[FileStorage.MAX_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            } finally {
                // The stream is closed both after a full read and after a read error; an
                // IOException from close is caught below, so the method then returns null even
                // though the bytes were read.
                in.close();
            }
        } catch (IOException e) {
            LogFactory.get().e(TunekastImageLoader.class, "can't load image " + url, e);
            return null;
        }
    }

    /**
     * Written to a temporary file first, so a reader never sees half an image.
     */
    private void store(File cacheFile, byte[] data) {
        File parent = cacheFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            LogFactory.get().w(TunekastImageLoader.class, "can't create " + parent);
            return;
        }
        // The thread id keeps two workers storing the same image from writing into one temp file,
        // for example "<sha1>.12.tmp" and "<sha1>.13.tmp".
        File tempFile = new File(parent, cacheFile.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tempFile);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // If the rename fails, the temp file is removed and the image is simply not cached;
            // loadImage still returns the downloaded bytes.
            if (!tempFile.renameTo(cacheFile)) {
                LogFactory.get().w(TunekastImageLoader.class, "can't rename " + tempFile + " to " + cacheFile);
                tempFile.delete();
            }
        } catch (IOException e) {
            LogFactory.get().e(TunekastImageLoader.class, "can't store " + cacheFile, e);
            // Removes a partly written temp file, so no leftover stays in the folder.
            tempFile.delete();
        }
    }
}
