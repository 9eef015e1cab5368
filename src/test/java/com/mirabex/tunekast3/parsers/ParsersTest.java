/*
 * Feeds each parser a minimal JSON or RSS string and checks where the values land. Where a swap is
 * possible, distinct values are used, so any swap shows as a wrong value.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.Ticker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each parser on the smallest input where one of its fields could land in the wrong place. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void tickerKeepsTheItemsThumbnail() throws Exception {
        String rss = "<rss xmlns:media='http://search.yahoo.com/mrss/'><channel><item><title>Headline</title>"
                + "<media:thumbnail url='http://host/t.png' width='120' height='90'/></item></channel></rss>";
        // TickerParser reads RSS that has been wrapped in JSON: an "items" array of objects
        // carrying the feed's url and its raw text under "data".
        JSONObject feed = new JSONObject().put("url", "http://host/rss").put("data", rss);
        Ticker ticker = new TickerParser().parse(new JSONObject().put("items", new JSONArray().put(feed)).toString());

        assertEquals(1, ticker.getSize());
        RssItem.ImageInfo image = ticker.getRssItem(0).getImages().get(0);
        assertEquals("http://host/t.png", image.url);
        assertEquals(120, image.width);
        // Width and height come from string attributes and must arrive as the ints 120 and 90.
        assertEquals(90, image.height);
    }

    @Test
    public void adCellMasterKeepsMoreUrlAndDestApart() {
        // The two keys hold different values, so a getter that reads the other key fails.
        AdCellMaster master = new AdCellMasterParser().parse("{\"layout_more_url\": \"http://host/more\", \"layout_more_dest\": \"web2\"}");

        assertEquals("http://host/more", master.getLayoutMoreUrl());
        assertEquals("web2", master.getLayoutMoreDest());
    }

    @Test
    public void currentMasterItemKeepsTheAlbumUrl() throws Exception {
        JSONObject json = new JSONObject();
        for (String key : ("slider_cell_id cell_img cell_img_md5 cell_img_width cell_img_height cell_bar_img cell_bar_img_md5"
                + " cell_bar_img_width cell_bar_img_height cell_atn_img cell_atn_img_md5 cell_atn_img_width cell_atn_img_height"
                + " cell_atn_type cell_atn_url cell_type merchant_source_id merc_song_url merc_album_url merc_artist_url"
                + " merc_video_url lyrics_url cell_md5").split(" ")) {
            // Each key holds its own name as its value, so a getter returning "merc_artist_url"
            // for the album shows exactly which key it read.
            json.put(key, key);
        }
        CurrentMasterItem item = new CurrentMasterItemParser().parse(json.toString());

        assertTrue(item.getLoadComplete());
        assertEquals("merc_album_url", item.getMerchantAlbumUrl());
        assertEquals("merc_artist_url", item.getMerchantArtistUrl());
    }

    @Test
    public void breakingNewsTakesEachChannelsOwnItems() {
        // Two channels with one item each must give items "a" then "b", with no item counted twice
        // and none dropped.
        BreakingNews news = new BreakingNewsParser().parse("<rss>"
                + "<channel><interval>60</interval><item><audio_id>a</audio_id></item></channel>"
                + "<channel><interval>60</interval><item><audio_id>b</audio_id></item></channel></rss>");

        assertEquals(2, news.itemsCount());
        assertEquals("a", news.getItems().get(0).getAudioId());
        assertEquals("b", news.getItems().get(1).getAudioId());
    }

    @Test
    public void anEmptyDayLeavesMondayInPlace() {
        // The second day's list is empty; Monday's single show must still be at index 0.
        Schedule schedule = new ScheduleParser().parse("{\"items\": [[{\"show_name\": \"Morning Drive\", \"day_of_week\": \"monday\"}], []]}");

        assertEquals(1, schedule.getScheduleByDaysList()[0].getScheduleItems().size());
        assertEquals("Morning Drive", schedule.getScheduleByDaysList()[0].getScheduleItems().get(0).getShowName());
    }

    @Test
    public void aPlaylistOfFourSongsKeepsTheFourth() {
        // Four items must fold into two cells, and the second cell's first item must be the
        // fourth, "d".
        Playlist playlist = new PlaylistParser().parse("{\"items\": [{\"line1\": \"a\"}, {\"line1\": \"b\"}, {\"line1\": \"c\"}, {\"line1\": \"d\"}]}");

        assertTrue(playlist.getLoadComplete());
        assertEquals(2, playlist.getPlaylistCells().size());
        assertEquals("d", playlist.getPlaylistCell(1).getFirstPlaylistItem().getLine1());
    }

    @Test
    public void aCurrentMasterWithoutAPreRollUrlComparesAsChanged() {
        CurrentMaster old = new CurrentMasterParser().parse("{\"ad_height\": \"50\", \"ad_width\": \"320\"}");
        CurrentMaster update = new CurrentMasterParser().parse("{\"ad_height\": \"50\", \"ad_width\": \"320\", \"pre_roll_audio_url\": \"http://host/pre.mp3\"}");

        // The only difference is pre_roll_audio_url being absent in one and present in the other,
        // and equals must still report them as different.
        assertFalse(old.equals(update));
    }
}
