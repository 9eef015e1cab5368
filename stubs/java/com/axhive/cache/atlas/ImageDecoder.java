// Stand-in for the axhive atlas cache library's ImageDecoder: turns raw image bytes into pixels,
// either drawn into a rectangle of an atlas bitmap or as a bitmap of their own.
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.EnumSet;

public interface ImageDecoder {

    enum CenteringOptions {
        Crop, Fit, CenterHorizontal, CenterVertical
    }

    /**
     * Draws rawImage into destinationRect of destinationBitmap; returns the size drawn from the
     * rect's top-left corner, or null when the image can't be decoded.
     */
    ImageSize decode(byte[] rawImage, Bitmap destinationBitmap, Rect destinationRect,
            EnumSet<CenteringOptions> centeringOptions, Integer clearColor);

    Bitmap decode(byte[] rawImage, boolean isInputShareable, boolean isPurgeable, Bitmap.Config preferredConfig);

    ImageSize getSize(byte[] rawImage);
}
