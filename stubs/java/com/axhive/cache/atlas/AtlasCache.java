// Stand-in for the axhive atlas cache library's AtlasCache: images are loaded through an
// ImageLoader on a small thread pool, decoded by an ImageDecoder into a cell of one atlas bitmap
// (cells laid out by the subclass's AtlasImageDistributor, the least recently used one reused when
// all are taken), remembered by key, and handed back as Drawables that draw their cell.
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.logging.LogFactory;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AtlasCache {

    public interface LoadDrawableCallback {
        void loaded(Drawable drawable, Object parameter);
    }

    private ImageLoader imageLoader;
    private ImageDecoder imageDecoder;
    private ThreadPoolExecutor executor;

    private Bitmap atlas;
    private Bitmap emptyBitmap;
    /**
     * Part of each cell the image was drawn into; null while the cell holds no image.
     */
    private Rect[] drawnRects;
    /**
     * Cache key to cell, in least recently used order.
     */
    private final LinkedHashMap<String, Integer> cellsByKey = new LinkedHashMap<String, Integer>(16, 0.75f, true);

    protected abstract Context getContext();

    protected abstract Bitmap.Config getEmptyBitmapFormat();

    protected Bitmap.Config getBitmapFormat() {
        return Bitmap.Config.ARGB_8888;
    }

    protected abstract int getMaxRequestQueueSize();

    protected abstract int getThreadPoolSize();

    protected abstract void drawLoadingImage(Canvas canvas, Rect destination);

    /**
     * Whether a loaded image may be served again from its cell to a later request of the same key.
     */
    protected abstract boolean needCache(String url);

    protected abstract EnumSet<CenteringOptions> getCenteringOptions(String url);

    protected abstract Integer getClearColor();

    /**
     * Whether the atlas bitmap is created on the first load instead of in init.
     */
    protected abstract boolean lazyInitialization();

    public abstract AtlasImageDistributor getImageDistributor();

    protected void init(ImageLoader imageLoader, ImageDecoder imageDecoder) {
        this.imageLoader = imageLoader;
        this.imageDecoder = imageDecoder;

        int threads = Math.max(1, getThreadPoolSize());
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(Math.max(1, getMaxRequestQueueSize())),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, AtlasCache.this.getClass().getSimpleName());
                        thread.setDaemon(true);
                        return thread;
                    }
                },
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable task, ThreadPoolExecutor pool) {
                        // A full queue drops its oldest request, which is answered with no image.
                        Runnable oldest = pool.getQueue().poll();
                        if (oldest instanceof LoadTask) {
                            ((LoadTask) oldest).deliver(null);
                        }
                        pool.execute(task);
                    }
                });
        executor.allowCoreThreadTimeOut(true);

        if (!lazyInitialization()) {
            synchronized (this) {
                createAtlas();
            }
        }
    }

    public void loadOrGetDrawable(String url, String key, String md5, Integer width, Integer height,
            boolean cacheOnDisk, Object parameter, LoadDrawableCallback callback) {
        loadOrGetDrawable(url, key, md5, width, height, cacheOnDisk, parameter, callback, null);
    }

    /**
     * Answers callback with the image of url: at once when its key is cached, otherwise after a
     * background load, on handler's thread when a handler is given. A null drawable means no image.
     * key names the image in the cache and on disk (the url when empty); width and height, when
     * given, narrow the cell area the image is fitted into; cacheOnDisk goes to the ImageLoader.
     */
    public void loadOrGetDrawable(String url, String key, String md5, Integer width, Integer height,
            boolean cacheOnDisk, Object parameter, LoadDrawableCallback callback, Handler handler) {
        String cacheKey = TextUtils.isEmpty(key) ? url : key;
        LoadTask task = new LoadTask(url, cacheKey, md5, width, height, cacheOnDisk, parameter, callback, handler);
        if (TextUtils.isEmpty(url)) {
            task.deliver(null);
            return;
        }
        if (needCache(url)) {
            Drawable cached = getCachedDrawable(cacheKey);
            if (cached != null) {
                task.deliver(cached);
                return;
            }
        }
        executor.execute(task);
    }

    public Drawable getEmptyDrawable() {
        return new BitmapDrawable(getContext().getResources(), getEmptyBitmap());
    }

    /**
     * One cell-sized bitmap with the loading image drawn in it.
     */
    public synchronized Bitmap getEmptyBitmap() {
        if (emptyBitmap == null) {
            Rect cell = getImageDistributor().getCellRect(0);
            emptyBitmap = Bitmap.createBitmap(cell.width(), cell.height(), getEmptyBitmapFormat());
            drawLoadingImage(new Canvas(emptyBitmap), new Rect(0, 0, cell.width(), cell.height()));
        }
        return emptyBitmap;
    }

    private void createAtlas() {
        if (atlas == null) {
            AtlasImageDistributor distributor = getImageDistributor();
            atlas = Bitmap.createBitmap(distributor.getAtlasWidth(), distributor.getAtlasHeight(), getBitmapFormat());
            drawnRects = new Rect[distributor.getCellCount()];
        }
    }

    private synchronized Drawable getCachedDrawable(String cacheKey) {
        Integer cell = cellsByKey.get(cacheKey);
        if (cell == null || drawnRects[cell] == null) {
            return null;
        }
        return new CellDrawable(atlas, drawnRects[cell]);
    }

    private synchronized Drawable decodeIntoCell(String url, String cacheKey, byte[] rawImage, Integer width,
            Integer height) {
        createAtlas();
        int cell = takeCell(cacheKey);
        drawnRects[cell] = null;

        Rect destination = getImageDistributor().getCellRect(cell);
        if (width != null && width > 0 && width < destination.width()) {
            destination.right = destination.left + width;
        }
        if (height != null && height > 0 && height < destination.height()) {
            destination.bottom = destination.top + height;
        }

        ImageSize size = imageDecoder.decode(rawImage, atlas, destination, getCenteringOptions(url), getClearColor());
        if (size == null) {
            cellsByKey.remove(cacheKey);
            return null;
        }
        drawnRects[cell] = new Rect(destination.left, destination.top,
                destination.left + size.getWidth(), destination.top + size.getHeight());
        return new CellDrawable(atlas, drawnRects[cell]);
    }

    /**
     * The key's own cell, else a free one, else the least recently used one.
     */
    private int takeCell(String cacheKey) {
        Integer cell = cellsByKey.remove(cacheKey);
        if (cell == null) {
            if (cellsByKey.size() < drawnRects.length) {
                boolean[] taken = new boolean[drawnRects.length];
                for (Integer used : cellsByKey.values()) {
                    taken[used] = true;
                }
                cell = 0;
                while (taken[cell]) {
                    cell++;
                }
            } else {
                Iterator<Map.Entry<String, Integer>> eldest = cellsByKey.entrySet().iterator();
                cell = eldest.next().getValue();
                eldest.remove();
            }
        }
        cellsByKey.put(cacheKey, cell);
        return cell;
    }

    private class LoadTask implements Runnable {
        private final String url;
        private final String cacheKey;
        private final String md5;
        private final Integer width;
        private final Integer height;
        private final boolean cacheOnDisk;
        private final Object parameter;
        private final LoadDrawableCallback callback;
        private final Handler handler;

        LoadTask(String url, String cacheKey, String md5, Integer width, Integer height, boolean cacheOnDisk,
                Object parameter, LoadDrawableCallback callback, Handler handler) {
            this.url = url;
            this.cacheKey = cacheKey;
            this.md5 = md5;
            this.width = width;
            this.height = height;
            this.cacheOnDisk = cacheOnDisk;
            this.parameter = parameter;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            Drawable drawable = null;
            try {
                ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, cacheKey, md5, cacheOnDisk);
                byte[] rawImage = result != null ? result.getRawImage() : null;
                if (rawImage != null && rawImage.length > 0) {
                    drawable = decodeIntoCell(url, cacheKey, rawImage, width, height);
                }
            } catch (Throwable t) {
                LogFactory.get().e(AtlasCache.class, "Can't load image, url=" + url, t);
            }
            deliver(drawable);
        }

        void deliver(final Drawable drawable) {
            if (callback == null) {
                return;
            }
            if (handler == null || handler.getLooper() == Looper.myLooper()) {
                callback.loaded(drawable, parameter);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.loaded(drawable, parameter);
                    }
                });
            }
        }
    }

    /**
     * Draws its part of the atlas into its bounds.
     */
    private static class CellDrawable extends Drawable {
        private final Bitmap atlas;
        private final Rect source;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        CellDrawable(Bitmap atlas, Rect source) {
            this.atlas = atlas;
            this.source = source;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(atlas, source, getBounds(), paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return source.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return source.height();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
