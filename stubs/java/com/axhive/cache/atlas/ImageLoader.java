// Stand-in for the axhive atlas cache library's ImageLoader: fetches the raw bytes of an image by
// url, under a cache key and expected md5, at once or in the background with a callback.
package com.axhive.cache.atlas;

import android.os.Handler;

public interface ImageLoader {

    interface LoadedCallback {
        void loaded(ImageLoaderResult result);
    }

    class ImageLoaderResult {

        private final byte[] rawImage;

        public ImageLoaderResult(byte[] rawImage) {
            this.rawImage = rawImage;
        }

        public byte[] getRawImage() {
            return rawImage;
        }
    }

    /**
     * Returns the image, or null when it can't be had. cacheOnDisk asks the loader to keep the
     * bytes for later loads of the same key.
     */
    ImageLoaderResult loadImage(String url, String key, String md5, boolean cacheOnDisk);

    /**
     * Loads in the background and answers through callback, on handler's thread when a handler
     * is given.
     */
    void asyncLoadImage(String url, String key, String md5, boolean cacheOnDisk, LoadedCallback callback,
            Handler handler);
}
