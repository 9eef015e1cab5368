/*
 * Fits text by searching font sizes. Each text change, size change or new maximum calls
 * adjustTextSize. That method measures the content area, takes a cached size for the text's length
 * or runs the binary search, and applies the result through the superclass, so this class's
 * setTextSize override is not re-entered. All sizes are in pixels; the 8 sp minimum is converted
 * once at construction.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits the view; the size set with setTextSize
 * is the largest one used. Found sizes can be cached by text length.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * False while TextView's constructor runs, since that constructor calls setTextSize and
     * onTextChanged before init does. The overrides then go straight to TextView instead of
     * touching fields not yet created.
     */
    private boolean ready;
    private float maxTextSize;
    private float minTextSize;
    private boolean sizeCacheEnabled;
    private SparseArray<Float> sizeCache;
    private TextPaint testPaint;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Starts as the size the superclass was built with, such as one from XML attributes.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        sizeCacheEnabled = true;
        sizeCache = new SparseArray<>();
        testPaint = new TextPaint();
        ready = true;
    }

    /**
     * With the cache on, a size found for a text length is reused for any text of that length.
     */
    public void enableSizeCache(boolean enable) {
        sizeCacheEnabled = enable;
        sizeCache.clear();
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        if (!ready) {
            super.setTextSize(unit, size);
            return;
        }
        // Any unit is turned into pixels. The cache is cleared because every stored size was found
        // against the old maximum.
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        sizeCache.clear();
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        adjustTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (ready) {
            adjustTextSize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached sizes depend on the box, so a real change of width or height discards them.
        if (ready && (w != oldw || h != oldh)) {
            sizeCache.clear();
            adjustTextSize();
        }
    }

    private void adjustTextSize() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Before layout the width is 0, so nothing happens until onSizeChanged supplies the real
        // size.
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        // The key is only the length: once a 7-character text is sized at 30 px, any other
        // 7-character text is shown at 30 px without being measured.
        Float size = sizeCacheEnabled ? sizeCache.get(text.length()) : null;
        if (size == null) {
            size = findFittingSize(text, width, height);
            if (sizeCacheEnabled) {
                sizeCache.put(text.length(), size);
            }
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Binary search between the minimum and the set size, to half a pixel.
     */
    private float findFittingSize(CharSequence text, int width, int height) {
        // Example with a 40 px maximum and a 16 px minimum, when 40 does not fit: the gap halves
        // from 24 to 12, 6, 3, 1.5, 0.75 and 0.375, so six fits calls follow. The result is the
        // largest tested size that fit, or the untested minimum if none did.
        if (fits(text, maxTextSize, width, height)) {
            return maxTextSize;
        }
        float low = minTextSize;
        float high = maxTextSize;
        while (high - low > 0.5f) {
            float middle = (low + high) / 2;
            if (fits(text, middle, width, height)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        // Copies the view's paint, typeface included, and then changes only the size, so the
        // measurement matches drawing without altering the visible paint.
        testPaint.set(getPaint());
        testPaint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), testPaint, width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        int maxLines = getMaxLines();
        // getMaxLines is 0 or negative when no line limit is set, and then only the height counts.
        return layout.getHeight() <= height && (maxLines <= 0 || layout.getLineCount() <= maxLines);
    }
}
