/*
 * View content type ids, numbered one after another from TYPE_CURRENT_MASTER = 0 to
 * TYPE_TESTING_BLOCK = 10. name turns an id into a readable label. BlockLine stores these ids as
 * its view content type.
 */
package com.mirabex.tunekast3.verticalui;

public class BlockTypes {

    public static final int TYPE_CURRENT_MASTER = 0;
    public static final int TYPE_PLAYLIST_CELL = TYPE_CURRENT_MASTER + 1;
    public static final int TYPE_COMMON_TITLE = TYPE_PLAYLIST_CELL + 1;
    public static final int TYPE_COMMON_MORE = TYPE_COMMON_TITLE + 1;
    public static final int TYPE_AD_CELL = TYPE_COMMON_MORE + 1;
    public static final int TYPE_RSS_CELL = TYPE_AD_CELL + 1;
    public static final int TYPE_TEXT_RSS_CELL = TYPE_RSS_CELL + 1;
    /**
     * TYPE_FAKE is 7; it marks the spacer row placed after all block rows.
     */
    public static final int TYPE_FAKE = TYPE_TEXT_RSS_CELL + 1;
    public static final int TYPE_ERROR_FAKE = TYPE_FAKE + 1;
    public static final int TYPE_WEBVIEW_CELL = TYPE_ERROR_FAKE + 1;
    public static final int TYPE_TESTING_BLOCK = TYPE_WEBVIEW_CELL + 1;

    /**
     * Any id without a branch gives "unknown". For example, 8 gives "error_fake" and 42 gives
     * "unknown".
     */
    public static String name(int type) {
        String result = "unknown";

        if (type == TYPE_CURRENT_MASTER) {
            result = "current_master";
        } else if (type == TYPE_PLAYLIST_CELL) {
            result = "playlist_cell";
        } else if (type == TYPE_COMMON_TITLE) {
            result = "common_title";
        } else if (type == TYPE_COMMON_MORE) {
            result = "common_more";
        } else if (type == TYPE_AD_CELL) {
            result = "ad_cell";
        } else if (type == TYPE_RSS_CELL) {
            result = "rss_cell";
        } else if (type == TYPE_TEXT_RSS_CELL) {
            result = "text_rss_cell";
        } else if (type == TYPE_FAKE) {
            result = "fake";
        } else if (type == TYPE_WEBVIEW_CELL) {
            result = "webview_cell";
        } else if (type == TYPE_TESTING_BLOCK) {
            result = "test_cell";
        } else if (type == TYPE_ERROR_FAKE) {
            result = "error_fake";
        }

        return result;
    }
}
