/*
 * Holds one parsed feed item and its images, with equals and hashCode computed over all seven
 * fields. The nested ImageInfo has its own value equality, and the item's comparison of image
 * lists relies on it: two items match only when their lists hold equal images in the same order.
 * Both types are Serializable with fixed version ids.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One item of an RSS or Atom feed (a ticker headline or a cell of an RSS block). Equality covers
 * every field, so RssChannel can tell a changed feed from an unchanged one.
 */
public class RssItem implements Serializable {

    private static final long serialVersionUID = -3217450385526043869L;

    /**
     * An image of the item. md5 is the key the image cache stores it under (the parsers use the
     * URL-encoded URL); width and height are 0 or -1 when the feed gave no size.
     */
    public static class ImageInfo implements Serializable {

        private static final long serialVersionUID = 4401950744214532290L;

        public String url;
        public String md5;
        public String credit;
        public int width;
        public int height;

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over every field that equals compares. For an image
            // whose strings are all null and whose size is 0 by 0, the steps are 1, 31, 961,
            // 29791, 923521, giving 28629151.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            result = prime * result + ((md5 == null) ? 0 : md5.hashCode());
            result = prime * result + ((credit == null) ? 0 : credit.hashCode());
            result = prime * result + width;
            result = prime * result + height;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // The getClass check, rather than instanceof, means an instance of a subclass never
            // equals a plain ImageInfo.
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            ImageInfo other = (ImageInfo) obj;
            return equal(url, other.url) && equal(md5, other.md5) && equal(credit, other.credit)
                    && width == other.width && height == other.height;
        }
    }

    /**
     * The feed the item came from.
     */
    private String rssUrl;
    private String title;
    private String link;
    private String source;
    private String guid;
    private Date pubDate;
    /**
     * Starts empty, so addImage works on a fresh item. setImages stores the given list object
     * itself, so later changes through either reference show in both.
     */
    private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();

    public void setRssUrl(String rssUrl) {
        this.rssUrl = rssUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * Returns the live list, so adding to it changes this item's equality and hash.
     */
    public ArrayList<ImageInfo> getImages() {
        return images;
    }

    public void setImages(ArrayList<ImageInfo> images) {
        this.images = images;
    }

    public void addImage(ImageInfo image) {
        images.add(image);
    }

    @Override
    public int hashCode() {
        // Every field feeds the hash. An item changed after being put in a HashSet or used as a
        // HashMap key stays under its old hash, and lookups for it then miss.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((rssUrl == null) ? 0 : rssUrl.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((link == null) ? 0 : link.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + ((pubDate == null) ? 0 : pubDate.hashCode());
        result = prime * result + ((images == null) ? 0 : images.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RssItem other = (RssItem) obj;
        // pubDate compares with Date.equals, which means the same millisecond. images compares
        // with ArrayList.equals, which requires the same size, the same order and equal ImageInfo
        // elements.
        return equal(rssUrl, other.rssUrl) && equal(title, other.title) && equal(link, other.link)
                && equal(source, other.source) && equal(guid, other.guid) && equal(pubDate, other.pubDate)
                && equal(images, other.images);
    }

    /**
     * Null-safe comparison: two nulls are equal, and null is never equal to a value.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

}
