/*
 * Builds a Ticker of RSS items either by downloading a ';'-separated list of feed URLs or by
 * reparsing a saved JSON snapshot of those downloads. The snapshot form is any input starting with
 * "{". load records each feed's URL and raw text as {"urls":…, "items":[{"url","data"}]} in the
 * ticker's jsonData, which restore later reads without going to the network. Both paths feed each
 * document to parseRss, which keeps at most maxItemsPerFeed items per feed. That limit is an
 * instance field written on each parse call and read by parseRss, so calls on one instance share
 * it.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TickerParser implements ParserWithParams<Ticker> {

    /**
     * Used when parse is called or when parseWithParams receives no Integer.
     */
    private static final int DEFAULT_MAX_ITEMS_PER_FEED = 5;

    /**
     * parseRss reads this field, so calling parseRss directly before any parse uses the int
     * default 0, and no items are added.
     */
    private int maxItemsPerFeed;

    @Override
    public Ticker parse(String urls) {
        return internalParse(urls, DEFAULT_MAX_ITEMS_PER_FEED);
    }

    @Override
    public Ticker parseWithParams(String urls, Object params) {
        int maxItemsPerFeed = DEFAULT_MAX_ITEMS_PER_FEED;
        // A zero or negative Integer leaves every feed with no items, because the per-feed loop
        // never runs.
        if (params instanceof Integer) {
            maxItemsPerFeed = (Integer) params;
        }
        return internalParse(urls, maxItemsPerFeed);
    }

    private Ticker internalParse(String urls, int maxItemsPerFeed) {

        this.maxItemsPerFeed = maxItemsPerFeed;

        Ticker ticker = new Ticker();
        if (!TextUtils.isEmpty(urls) && urls.startsWith("{")) {
            this.restore(urls, ticker);
        } else {
            this.load(urls, ticker);
        }

        // Set even when every feed failed, so completion doesn't imply any items.
        ticker.setLoadComplete(true);

        System.gc();
        return ticker;

    }

    public void restore(String data, Ticker ticker) {

        // Stored before parsing, so the snapshot text is kept even if it turns out to be
        // malformed.
        ticker.setJsonData(data);

        try {

            JSONObject json = new JSONObject(data);
            // If items is absent, no RSS entries are added; each element is expected to be an
            // object holding url and data strings.
            JSONArray items = (JSONArray) json.opt("items");

            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject rssJson = (JSONObject) items.get(i);
                    String url = rssJson.optString("url", "");
                    String rssData = rssJson.optString("data", "");
                    // Reparses the stored raw feed text under the current per-feed limit.
                    this.parseRss(rssData, url, ticker);
                }
            }

        } catch (JSONException e) {
            LogFactory.get().e(TickerParser.class, "can`t parse ticker, data=" + data, e);
        }

    }

    public void load(String urls, Ticker ticker) {

        if (StringUtils.isNotEmpty(urls)) {

            try {

                // E.g. "a;b" gives two feeds, and "a;" gives one, because split drops trailing
                // empty strings.
                String[] rssUrls = urls.split(";");

                JSONObject json = new JSONObject();
                json.put("urls", urls);
                JSONArray rssItems = new JSONArray();
                json.put("items", rssItems);

                for (String rssUrl : rssUrls) {

                    // Feeds are downloaded one after another. Any exception in this loop skips the
                    // remaining URLs and the setJsonData call, while items already added stay in
                    // the ticker.
                    String data = MirabexHttpUtils.downloadString(rssUrl);
                    this.parseRss(data, rssUrl, ticker);

                    JSONObject rssItem = new JSONObject();
                    rssItem.put("url", rssUrl);
                    rssItem.put("data", data);
                    rssItems.put(rssItem);

                }

                // The snapshot is saved only after every URL has been processed.
                ticker.setJsonData(json.toString());

            } catch (Exception ex) {
                LogFactory.get().e(TickerParser.class, "can`t load ticker urls=" + urls, ex);
            }
        }

    }

    /**
     * Does nothing when either the feed text or its URL is empty. Parse failures are logged, and
     * items added before the failure remain in the ticker.
     */
    public void parseRss(final String rssData, String rssUrl, Ticker ticker) {

        try {

            if (!TextUtils.isEmpty(rssData) && !TextUtils.isEmpty(rssUrl)) {

                // Converts the text with the platform default charset.
                ByteArrayInputStream rssDataStream = new ByteArrayInputStream(rssData.getBytes());

                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(docBuilderFactory);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(rssDataStream);

                Element rootElement = doc.getDocumentElement();
                // Searches all descendants in document order, so items nested at any depth count.
                NodeList items = rootElement.getElementsByTagName("item");

                int totalItems = items.getLength();
                if (totalItems > 0) {

                    // E.g. a limit of 5 on a feed with 12 items keeps only the first 5.
                    for (int j = 0; j < Math.min(maxItemsPerFeed, totalItems); j++) {

                        Element itemElement = (Element) items.item(j);
                        Element title = (Element) itemElement.getElementsByTagName("title").item(0);
                        // The factory is not namespace-aware, so this matches the literal tag name
                        // "media:thumbnail".
                        NodeList images = itemElement.getElementsByTagName("media:thumbnail");
                        ArrayList<RssItem.ImageInfo> rssImages = new ArrayList<RssItem.ImageInfo>();
                        for (int i = 0; i < images.getLength(); i++) {
                            Element thumbnail = (Element) images.item(i);
                            String el_url = thumbnail.getAttribute("url");
                            String el_width = thumbnail.getAttribute("width");
                            String el_height = thumbnail.getAttribute("height");
                            String el_credit = thumbnail.getAttribute("credit");
                            RssItem.ImageInfo iInfo = new RssItem.ImageInfo();
                            iInfo.url = el_url;
                            // A missing width or height attribute leaves that dimension unset; one
                            // that isn't numeric stops reading the sizes.
                            try {
                                if (!TextUtils.isEmpty(el_width)) {
                                    iInfo.width = Integer.parseInt(el_width);
                                }
                                if (!TextUtils.isEmpty(el_height)) {
                                    iInfo.height = Integer.parseInt(el_height);
                                }
                            } catch (NumberFormatException e) {
                                // keep the sizes read so far
                            }
                            iInfo.credit = el_credit;
                            rssImages.add(iInfo);
                        }

                        Element pubDate = (Element) itemElement.getElementsByTagName("pubDate").item(0);
                        Element link = (Element) itemElement.getElementsByTagName("link").item(0);

                        RssItem rssItem = new RssItem();
                        rssItem.setRssUrl(rssUrl);
                        rssItem.setImages(rssImages);
                        // Only the first child node supplies the text, and a missing or empty
                        // title becomes "".
                        if (title != null && title.getFirstChild() != null) {
                            rssItem.setTitle(title.getFirstChild().getNodeValue());
                        } else {
                            rssItem.setTitle("");
                        }
                        if (pubDate != null && pubDate.getFirstChild() != null) {
                            // Uses the deprecated Date(String) parser. An unparsable date gives the
                            // current time.
                            Date date;
                            try {
                                date = new Date(pubDate.getFirstChild().getNodeValue());
                            } catch (IllegalArgumentException e) {
                                date = new Date();
                            }
                            rssItem.setPubDate(date);
                        } else {
                            // Items with no pubDate are stamped with the current time.
                            rssItem.setPubDate(new Date());
                        }
                        if (link != null && link.getFirstChild() != null) {
                            rssItem.setLink(link.getFirstChild().getNodeValue());
                        } else {
                            rssItem.setLink("");
                        }

                        // Items are appended in feed order, and within a feed in document order.
                        ticker.addRssItem(rssItem);

                    }
                }
            }

        } catch (Exception e) {
            LogFactory.get().e(TickerParser.class, "Ticker parser got error!", e);
        }

    }

    // Keeps downloaded feeds from pulling in external entities; unsupported features are skipped.
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * Returns silently when setFeature throws, so callers can't tell which features took effect.
     */
    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Exception ignored) {
            // feature not supported by this parser
        }
    }

}
