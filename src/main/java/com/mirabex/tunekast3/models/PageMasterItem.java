/*
 * Describes one item on a custom page: titles, a title image URL and MD5, content and content
 * type, poll and pause settings, poll and "more" URLs, and layout style and alignment strings. The
 * style string is a dash-separated list of integers, such as "1-2-3", which parseProperties turns
 * into an Integer array. The same call maps the alignment text to a PageMaster LAYOUT_ALIGN code.
 * getParsedLayoutStyle parses on first use, but getParsedLayoutAlign does not, so it returns 0
 * until parseProperties has run. Changing layoutStyle after a parse does not clear the cached
 * array.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * Pages items for a Page Master
 */
public class PageMasterItem implements Serializable {
    private static final long serialVersionUID = 5085096817409845031L;

    private String layoutNxtScrnTitle;
    private String layoutTitle;
    private String layoutTitleImageUrl;
    private String layoutTitleImageMd5;
    private String layoutStyle;
    /**
     * Cache for the parsed style: null means not parsed yet, and an empty array means the style
     * was empty or could not be parsed.
     */
    private Integer[] parsedLayoutStyle = null;
    private String layoutContent;
    private int contentTypeId = 0;
    private int layoutPoll;
    private int layoutPauseDuration;
    private String layoutPollUrl;
    private ArrayList<String> layoutPollUrls = new ArrayList<String>();

    private ArrayList<String> layoutMoreUrls = new ArrayList<String>();

    /**
     * Single URL, separate from the layoutMoreUrls list.
     */
    private String layoutMoreUrl;
    private String layoutMoreDest;

    private String layoutAlign;
    /**
     * Written only by parseProperties; holds one of the PageMaster LAYOUT_ALIGN codes.
     */
    private int parsedLayoutAlign;

    public String getLayoutNxtScrnTitle() {
        return layoutNxtScrnTitle;
    }

    public void setLayoutNxtScrnTitle(String layoutNxtScrnTitle) {
        this.layoutNxtScrnTitle = layoutNxtScrnTitle;
    }

    public String getLayoutTitle() {
        return layoutTitle;
    }

    public void setLayoutTitle(String layoutTitle) {
        this.layoutTitle = layoutTitle;
    }

    public String getLayoutTitleImageUrl() {
        return layoutTitleImageUrl;
    }

    public void setLayoutTitleImageUrl(String layoutTitleImageUrl) {
        this.layoutTitleImageUrl = layoutTitleImageUrl;
    }

    public String getLayoutTitleImageMd5() {
        return layoutTitleImageMd5;
    }

    public void setLayoutTitleImageMd5(String layoutTitleImageMd5) {
        this.layoutTitleImageMd5 = layoutTitleImageMd5;
    }

    public String getLayoutStyle() {
        return layoutStyle;
    }

    public void setLayoutStyle(String layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    public String getLayoutContent() {
        return layoutContent;
    }

    public void setLayoutContent(String layoutContent) {
        this.layoutContent = layoutContent;
    }

    public int getContentTypeId() {
        return contentTypeId;
    }

    public void setContentTypeId(int contentTypeId) {
        this.contentTypeId = contentTypeId;
    }

    public int getLayoutPoll() {
        return layoutPoll;
    }

    public void setLayoutPoll(int layoutPoll) {
        this.layoutPoll = layoutPoll;
    }

    public ArrayList<String> getLayoutMoreUrls() {
        return layoutMoreUrls;
    }

    public void setLayoutMoreUrls(ArrayList<String> layoutMoreUrls) {
        this.layoutMoreUrls = layoutMoreUrls;
    }

    /**
     * Returns the same single field as getLayoutMoreUrl and never looks at the layoutMoreUrls
     * list.
     */
    public String getAnyLayoutMoreUrl() {
        return layoutMoreUrl;
    }

    public int getLayoutPauseDuration() {
        return layoutPauseDuration;
    }

    public void setLayoutPauseDuration(int layoutPauseDuration) {
        this.layoutPauseDuration = layoutPauseDuration;
    }

    public String getLayoutPollUrl() {
        return layoutPollUrl;
    }

    public void setLayoutPollUrl(String layoutPollUrl) {
        this.layoutPollUrl = layoutPollUrl;
    }

    public ArrayList<String> getLayoutPollUrls() {
        return layoutPollUrls;
    }

    public void setLayoutPollUrls(ArrayList<String> layoutPollUrls) {
        this.layoutPollUrls = layoutPollUrls;
    }

    /**
     * Parses only when the style is non-empty and nothing is cached, so an empty style with no
     * cache returns null rather than an empty array. The parse also recomputes parsedLayoutAlign
     * as a side effect.
     */
    public Integer[] getParsedLayoutStyle() {
        // Need to parse if needed...
        if (!TextUtils.isEmpty(layoutStyle) && parsedLayoutStyle == null) {
            parseProperties(); // fill-in the integer array.
        }
        return parsedLayoutStyle;
    }

    /**
     * A non-null value set here counts as cached, so the getter will not parse over it.
     */
    public void setParsedLayoutStyle(Integer[] parsedLayoutStyle) {
        this.parsedLayoutStyle = parsedLayoutStyle;
    }

    public String getLayoutMoreDest() {
        return layoutMoreDest;
    }

    public void setLayoutMoreDest(String layoutMoreDest) {
        this.layoutMoreDest = layoutMoreDest;
    }

    public String getLayoutMoreUrl() {
        return layoutMoreUrl;
    }

    public void setLayoutMoreUrl(String layoutMoreUrl) {
        this.layoutMoreUrl = layoutMoreUrl;

    }

    public String getLayoutAlign() {
        return layoutAlign;
    }

    public void setLayoutAlign(String layoutAlign) {
        this.layoutAlign = layoutAlign;
    }

    public int getParsedLayoutAlign() {
        return parsedLayoutAlign;
    }

    /**
     * Overwrites both parsed fields on each call, so calling it again after the setters change the
     * strings refreshes them.
     */
    public void parseProperties() {
        if (TextUtils.isEmpty(layoutStyle)) {
            parsedLayoutStyle = new Integer[0];

            LogFactory.get().e(PageMasterItem.class, "Can`t parse style. layoutStyle are empty");
        } else {
            // String.split drops trailing empty pieces, so "1-2-" gives ["1","2"], while "1--2"
            // keeps an empty middle piece.
            String[] styles = layoutStyle.split("-");

            if (styles != null && styles.length > 0) {
                try {
                    ArrayList<Integer> intStyles = new ArrayList<Integer>();
                    for (String style : styles) {
                        // Example: "3-10-2" becomes [3, 10, 2]. Any piece that is not a plain
                        // integer, such as "a", "" or " 3", makes parseInt throw, and the catch
                        // discards the whole result.
                        int value = Integer.parseInt(style);
                        intStyles.add(value);
                    }
                    parsedLayoutStyle = new Integer[intStyles.size()];
                    for (int i = 0; i < intStyles.size(); i++) {
                        parsedLayoutStyle[i] = intStyles.get(i);
                    }
                } catch (Exception ex) {
                    // Values parsed before the failing piece are dropped, so a partly valid style
                    // gives an empty array.
                    parsedLayoutStyle = new Integer[0];

                    LogFactory
                            .get()
                            .e(PageMasterItem.class,
                                    "Can`t parse style. LayoutStyle are invalid. style="
                                            + layoutStyle, ex);
                }

            } else {
                // Reached when the split yields no pieces, as for a style made only of dashes such
                // as "-" or "---".
                parsedLayoutStyle = new Integer[0];

                LogFactory.get().e(PageMasterItem.class,
                        "Can`t parse style. LayoutStyle are invalid. style=" + layoutStyle);
            }
        }

        // Alignment is mapped whether or not the style parsed.
        if (TextUtils.isEmpty(layoutAlign)) {
            parsedLayoutAlign = PageMaster.LAYOUT_ALIGN_UNKNOWN;
        } else {
            // The text is not trimmed, so " left" falls through to LAYOUT_ALIGN_UNKNOWN.
            if (PageMaster.TEXT_ALIGN_LEFT.equalsIgnoreCase(layoutAlign)) {
                parsedLayoutAlign = PageMaster.LAYOUT_ALIGN_LEFT;
            } else if (PageMaster.TEXT_ALIGN_CENTER.equalsIgnoreCase(layoutAlign)) {
                parsedLayoutAlign = PageMaster.LAYOUT_ALIGN_CENTER;
            } else if (PageMaster.TEXT_ALIGN_RIGHT.equalsIgnoreCase(layoutAlign)) {
                parsedLayoutAlign = PageMaster.LAYOUT_ALIGN_RIGHT;
            } else {
                parsedLayoutAlign = PageMaster.LAYOUT_ALIGN_UNKNOWN;
            }
        }
    }

    @Override
    public String toString() {
        // Prints parsedLayoutStyle as "null" if it has not been parsed yet; toString does not
        // trigger a parse.
        return "PageMasterItem [layoutStyle=" + layoutStyle + ", parsedLayoutStyle="
                + Arrays.toString(parsedLayoutStyle) + ", layoutContent=" + layoutContent +
                ", layoutPoll=" + layoutPoll + ", layoutPauseDuration=" + layoutPauseDuration + ", layoutPollUrl=" + layoutPollUrl +
                ", layoutMoreUrl=" + layoutMoreUrl + ", layoutMoreDest=" + layoutMoreDest + "]";
    }

}
