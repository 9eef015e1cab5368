// Stand-in for the axhive utils library's StringUtils: empty checks, null-safe equals, and
// extractString, which cuts the longest prefix of a text that fits a pixel width.
package com.axhive.utils;

import android.graphics.Paint;

public final class StringUtils {

    private static final String ELLIPSIS = "...";

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns the longest prefix of text whose width, measured with paint, is at most width.
     * With ellipsize set and the whole text not fitting, the prefix is chosen so that it still
     * fits with "..." appended, and the returned string carries the "...". getUsedSymbols() is
     * the number of characters of text taken, without the "...".
     */
    public static ExtractedString extractString(String text, int width, boolean ellipsize, Paint paint) {
        if (isEmpty(text)) {
            return new ExtractedString("", 0);
        }
        int count = fittingPrefix(text, width, paint);
        if (!ellipsize || count == text.length()) {
            return new ExtractedString(text.substring(0, count), count);
        }
        int room = width - (int) Math.ceil(paint.measureText(ELLIPSIS));
        count = room > 0 ? fittingPrefix(text, room, paint) : 0;
        return new ExtractedString(text.substring(0, count) + ELLIPSIS, count);
    }

    private static int fittingPrefix(String text, int width, Paint paint) {
        int low = 0;
        int high = text.length();
        while (low < high) {
            int middle = (low + high + 1) / 2;
            if (paint.measureText(text, 0, middle) <= width) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }
}
