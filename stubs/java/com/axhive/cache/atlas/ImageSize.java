// Stand-in for the axhive atlas cache library's ImageSize: width and height of an image in pixels.
package com.axhive.cache.atlas;

public class ImageSize {

    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
