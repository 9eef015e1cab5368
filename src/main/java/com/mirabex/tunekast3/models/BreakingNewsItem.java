/*
 * Describes one breaking-news entry: audio and image references, a time string and an ordered list
 * of text lines. The lines can be joined into newline-separated text, and getJsonData turns the
 * entry into a JSON object. setJsonData and setLoadComplete do nothing, and getLoadComplete always
 * returns true.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;
import com.axhive.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakingNewsItem implements Serializable, JsonStorable {

    /**
     * The string fields start as empty strings, so getters and getJsonData only see null if a
     * setter passes it in.
     */
    private String audioId = "";
    private String audioUrl = "";
    private String imageUrl = "";
    private String imageMd5 = "";
    private String time = "";

    private ArrayList<String> lines = new ArrayList();


    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageMd5() {
        return imageMd5;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the stored list itself, so changes made through it, addLine and clearLines all act
     * on the same list.
     */
    public ArrayList<String> getLines() {
        return lines;
    }

    public String getLinesAsString() {
        // Builds all lines, separated by newlines, without a trailing newline.
        StringBuilder linesAsText = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                linesAsText.append('\n');
            }
            linesAsText.append(lines.get(i));
        }
        return linesAsText.toString();
    }

    /**
     * Skips the first size lines and joins the rest with newlines. With lines a, b, c, d and size
     * 1, the loop appends "b\n" and "c\n", and the last line then gives "b\nc\nd". A size of zero
     * or less returns null. A size at or past the last index still yields the last line alone, and
     * an empty list yields an empty string.
     */
    public String getLinesAsString(int size) {
        String result = null;

        if (size > 0) {
            StringBuilder linesAsText = new StringBuilder();
            for (int i = size; i < lines.size()-1; i++) {
                linesAsText.append(lines.get(i));
                linesAsText.append('\n');
            }
            if (lines.size() > 0) {
                linesAsText.append(lines.get(lines.size()-1));
            }
            result = linesAsText.toString();
        }

        return result;
    }

    public void addLine(String line) {
        lines.add(line);
    }

    public void clearLines() {
        lines.clear();
    }

    @Override
    public String toString() {
        return "BreakingNewsItem [lines=" + lines + ", audioUrl=" + audioUrl + ", imageUrl=" + imageUrl + "]";
    }

    @Override
    public String getJsonData() {
        JSONObject json = new JSONObject();
        try {
            json.put("audio_id", audioId);
            json.put("audio_url", audioUrl);
            json.put("image_url", imageUrl);
            json.put("image_md5", imageMd5);
            json.put("time", time);
            // The lines key is written only for a non-empty list, so an item without lines
            // produces JSON with no lines key at all.
            if (lines != null && lines.size() > 0) {
                // This local array hides the field of the same name, which is why the loop reads
                // this.lines.
                JSONArray lines = new JSONArray();
                for (String s : this.lines) {
                    lines.put(s);
                }
                json.put("lines", lines);
            }
        } catch (JSONException e) {
            // On a JSON error the failure is logged and an empty string is returned instead of
            // partial JSON.
            LogFactory.get().e(BreakingNewsItem.class, "Save data to json error", e);
            return "";
        }

        return json.toString();
    }

    @Override
    public void setJsonData(String jsondata) { }

    @Override
    public boolean getLoadComplete() {
        return true;
    }

    @Override
    public void setLoadComplete(boolean value) { }

}
