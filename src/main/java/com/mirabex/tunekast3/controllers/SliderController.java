/*
 * Holds string constants naming the action types a slider cell can carry, such as external,
 * webview, video episode, audio playback and song info.
 */
package com.mirabex.tunekast3.controllers;

/**
 * The class has only static final fields, so nothing here needs an instance.
 */
public class SliderController {
    // Slider data constants
    public static final String CELL_ATN_TYPE_EXTERNAL = "external";
    public static final String CELL_ATN_TYPE_WEBVIEW = "webview";
    public static final String CELL_ATN_TYPE_YOUTUBE_EPISODE = "video_episode";
    public static final String CELL_ATN_TYPE_PLAY_AUDIO = "play_audio";

    public static final String CELL_ATN_TYPE_WEB = "web";
    public static final String CELL_ATN_TYPE_SONG_INFO = "song_info";
    public static final String CELL_ATN_TYPE_WEB3 = "web3";
    public static final String CELL_ATN_TYPE_WEB2 = "web2";
    public static final String CELL_ATN_TYPE_WEB1 = "web1";
    public static final String CELL_ATN_TYPE_NORMAL = "normal";
    public static final String CELL_ATN_TYPE_AUDIO = "audio";
    public static final String CELL_ATN_TYPE_VIDEO = "video";

}
