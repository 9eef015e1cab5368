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
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches image bytes over HTTP. Images are kept in the app cache folder "images", one file per
 * key (named by the key's SHA-1); a kept file is used again when no md5 is given or when its md5
 * matches the one asked for, otherwise the image is fetched again.
 */
@Singleton
public class TunekastImageLoader implements ImageLoader {

    private static final String CACHE_DIR = "images";
    private static final int CONNECTION_TIMEOUT = 25 * 1000;
    private static final int READ_TIMEOUT = 40 * 1000;
    private static final int THREAD_POOL_SIZE = 2;

    private final File cacheDir;

    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    @Inject
    public TunekastImageLoader(Context context) {
        cacheDir = FileStorage.getDirectoryForType(CACHE_DIR, context.getApplicationContext(), FileStorage.TYPE_TEMP);
    }

    @Override
    public ImageLoaderResult loadImage(String url, String key, String md5, boolean cacheOnDisk) {
        if (TextUtils.isEmpty(url)) {
            LogFactory.get().w(TunekastImageLoader.class, "loadImage: empty url, key=" + key);
            return null;
        }
        File cacheFile = TextUtils.isEmpty(key) ? null : new File(cacheDir, FileStorage.getSHA_1(key));

        if (cacheFile != null && cacheFile.exists()) {
            byte[] cached = FileStorage.readAllBytes(cacheFile.getAbsolutePath());
            if (cached != null && cached.length > 0 && (TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(md5Of(cached)))) {
                return new ImageLoaderResult(cached);
            }
        }

        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(md5Of(data))) {
            LogFactory.get().w(TunekastImageLoader.class, "md5 of " + url + " is not " + md5);
        }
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
                final ImageLoaderResult result = loadImage(url, key, md5, cacheOnDisk);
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
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogFactory.get().w(TunekastImageLoader.class, "HTTP " + responseCode + " for " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[FileStorage.MAX_BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogFactory.get().e(TunekastImageLoader.class, "can't load image " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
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
        File tempFile = new File(parent, cacheFile.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tempFile);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (!tempFile.renameTo(cacheFile)) {
                LogFactory.get().w(TunekastImageLoader.class, "can't rename " + tempFile + " to " + cacheFile);
                tempFile.delete();
            }
        } catch (IOException e) {
            LogFactory.get().e(TunekastImageLoader.class, "can't store " + cacheFile, e);
            tempFile.delete();
        }
    }

    private static String md5Of(byte[] data) {
        try {
            return FileStorage.byteArrayToHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            LogFactory.get().e(TunekastImageLoader.class, "MD5 algorithm not supported", e);
            return null;
        }
    }
}
