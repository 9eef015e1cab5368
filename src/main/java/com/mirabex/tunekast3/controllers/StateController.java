/*
 * Keeps per-session state for breaking news and preroll audio requests, plus the alarm and ad
 * flags, and persists part of it as one JSON string in the default shared preferences. Setters for
 * the ad flags, request times and intervals write at once through save. The alarm flags and
 * breakingNewsPlayed change only in memory until the next save, and the two request states are
 * never written. load restores every saved field, while loadBreakingNewsLastPlayed restores only
 * the breaking news time and interval. The isItTime methods compare stored times with
 * elapsedRealtime to decide whether a new request is due.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

/**
 * Stores ad, breaking news and alarm state data in shared preferences.
 */
@Singleton
public class StateController {

    /**
     * This preferences key holds the whole saved JSON, and save replaces it every time.
     */
    public static final String SHARED_STATE_CONTROLLER_DATA = "SHARED_STATE_CONTROLLER_DATA";
    private Context appContext;
    private SharedPreferences preferences;

    /**
     * These are the lifecycle values for breakingNewsState and preRollAudioState; they live in
     * memory only, because save does not write them.
     */
    public static final int STATE_NOT_REQUESTED = 0;
    public static final int STATE_PROCESS_REQUEST = 1;
    public static final int STATE_RECEIVED = 2;
    public static final int STATE_FAIL_TO_RECEIVE = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_FINISHED = 6;


    private int breakingNewsState = STATE_NOT_REQUESTED;
    private int preRollAudioState = STATE_NOT_REQUESTED;

    private long lastRequestTimeOfBreakingNews;
    private long lastRequestTimeOfPreRollAudio;
    /**
     * Intervals use the same unit as elapsedRealtime, milliseconds. They start at -1, so any
     * elapsed value of 0 or more satisfies elapsed >= -1, and a request counts as due until a real
     * interval is set or loaded.
     */
    private long requestIntervalForBreakingNews;
    private long requestIntervalForPreRollAudio;

    private boolean adVideoDisplayed;
    private boolean calledForAlarm;
    private boolean calledForPreAlarm;
    private boolean adAudioPlayed;
    private boolean breakingNewsPlayed;

    @Inject
    public StateController(Context context){
        this.lastRequestTimeOfBreakingNews = 0;
        this.lastRequestTimeOfPreRollAudio = 0;
        requestIntervalForBreakingNews = -1;
        requestIntervalForPreRollAudio = -1;
        // Stores the application context instead of the one passed in, and the preferences below
        // come from it.
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Resets the played flags and both request states, then saves; the alarm flags, request times
     * and intervals are kept. Unlike clearOnResume, this persists the reset.
     */
    public void onStart(){
        adVideoDisplayed = false;
        breakingNewsPlayed = false;
        adAudioPlayed = false;
        setBreakingNewsState(StateController.STATE_NOT_REQUESTED);
        setPreRollAudioState(StateController.STATE_NOT_REQUESTED);
        save();
    }

    public int getBreakingNewsState() {
        return breakingNewsState;
    }

    public void setBreakingNewsState(int breakingNewsState) {
        this.breakingNewsState = breakingNewsState;
    }

    public int getPreRollAudioState() {
        return preRollAudioState;
    }

    public void setPreRollAudioState(int preRollAudioState) {
        this.preRollAudioState = preRollAudioState;
    }

    /**
     * Applies the same resets as onStart but does not save, so the stored flags keep their old
     * values until something else calls save.
     */
    public void clearOnResume(){
        this.adVideoDisplayed = false;
        this.breakingNewsPlayed = false;
        this.adAudioPlayed = false;
        setBreakingNewsState(StateController.STATE_NOT_REQUESTED);
        setPreRollAudioState(StateController.STATE_NOT_REQUESTED);
    }

    public void onAdVideoDisplayed(){
        adVideoDisplayed = true;
        save();
    }

    public boolean isAdVideoDisplayed(){
        return adVideoDisplayed;
    }

    /**
     * Returns true for every state except FINISHED and NOT_REQUESTED, so PROCESS_REQUEST,
     * RECEIVED, FAIL_TO_RECEIVE and PLAYING all count as processing.
     */
    public boolean isProcessingBreakingNews() {
        return !((breakingNewsState == STATE_FINISHED) || (breakingNewsState == STATE_NOT_REQUESTED));
    }

    public boolean isProcessingPreRollAudio() {
        return !((preRollAudioState == STATE_FINISHED) || (preRollAudioState == STATE_NOT_REQUESTED));
    }

    public void setCalledForAlarm(boolean calledForAlarm) {
        this.calledForAlarm = calledForAlarm;
    }

    public boolean isCalledForAlarm() {
        return calledForAlarm;
    }

    /**
     * Returns true when either alarm flag is set, while isCalledForAlarm checks only the main
     * flag.
     */
    public boolean isStartedForAlarm(){
        return calledForAlarm || calledForPreAlarm;
    }

    public void setAudioAdPlayed(boolean isPlayed) {
        adAudioPlayed = isPlayed;
        save();
    }

    public boolean isAdAudioPlayed() {
        return adAudioPlayed;
    }

    public boolean isBreakingNewsPlayed() {
        return breakingNewsPlayed;
    }

    public void setBreakingNewsPlayed(boolean breakingNewsPlayed) {
        this.breakingNewsPlayed = breakingNewsPlayed;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Unlike the constructor, this stores the context exactly as given and rebinds preferences to
     * that context's default file.
     */
    public void setAppContext(Context appContext) {
        this.appContext = appContext;
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public boolean isCalledForPreAlarm() {
        return calledForPreAlarm;
    }

    public void setCalledForPreAlarm(boolean calledForPreAlarm) {
        this.calledForPreAlarm = calledForPreAlarm;
    }

    public void setLastRequestBreakingNewsTime(long lastRequestBreakingNewsTime){
        this.lastRequestTimeOfBreakingNews = lastRequestBreakingNewsTime;
        save();
    }

    public void setLastRequestPreRollAudioTime(long lastRequestPreRollVIdeoTime){
        this.lastRequestTimeOfPreRollAudio = lastRequestPreRollVIdeoTime;
        save();
    }

    public long getLastRequestBreakingNewsTime(){
        return lastRequestTimeOfBreakingNews;
    }

    /**
     * Returns lastRequestTimeOfPreRollAudio, the value set by setLastRequestPreRollAudioTime.
     */
    public long getLastRequestPreRollVideoTime(){
        return  lastRequestTimeOfPreRollAudio;
    }

    public void setUpdateIntervalForBreakingNews (long interval){
        this.requestIntervalForBreakingNews = interval;
        save();
    }

    public long getRequestIntervalForBreakingNews(){
        return  this.requestIntervalForBreakingNews;
    }

    public long getRequestIntervalForPreRollAudio(){
        return  this.requestIntervalForPreRollAudio;
    }

    public void setUpdateIntervalForPreRollAudio (long interval){
        this.requestIntervalForPreRollAudio = interval;
        save();
    }

    /**
     * Times come from elapsedRealtime, which restarts from zero at boot. A stored time from before
     * a reboot can be larger than now, giving a negative difference, so a negative difference is
     * treated as due. For example, stored 500000 with now 1000 gives -499000, which returns true.
     */
    public boolean isItTimeToBreakingNews(){
        long elapsed = SystemClock.elapsedRealtime() - this.lastRequestTimeOfBreakingNews;
        return elapsed < 0 || elapsed >= requestIntervalForBreakingNews;
    }

    /**
     * Uses the same rule as breaking news, with the preroll time and interval. For example, an
     * interval of -1 from the constructor and a last time of 0 give an elapsed value equal to the
     * current uptime, which is at least 0, so the result is true.
     */
    public boolean isItTimeToPreRollVIdeo(){
        long elapsed = SystemClock.elapsedRealtime() - this.lastRequestTimeOfPreRollAudio;
        return elapsed < 0 || elapsed >= requestIntervalForPreRollAudio;
    }

    /**
     * If building the JSON fails, an empty string is stored, and load then starts from empty data.
     */
    public void save(){
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adVideoDisplayed", adVideoDisplayed);
            jsonObject.put("adAudioPlayed", adAudioPlayed);
            jsonObject.put("breakingNewsPlayed", breakingNewsPlayed);
            jsonObject.put("calledForAlarm", calledForAlarm);
            jsonObject.put("calledForPreAlarm", calledForPreAlarm);
            // The keys ending in Play hold request times; load and loadBreakingNewsLastPlayed read
            // the same keys back.
            jsonObject.put("lastBreakingNewsPlay", lastRequestTimeOfBreakingNews);
            jsonObject.put("lastPreRollAudioPlay", lastRequestTimeOfPreRollAudio);
            jsonObject.put("requestIntervalForBreakingNews", requestIntervalForBreakingNews);
            jsonObject.put("requestIntervalForPreRollAudio", requestIntervalForPreRollAudio);
            json = jsonObject.toString();
            LogFactory.get().i(StateController.class, "Saving state controller = " + json);
        } catch (Exception ex) {
            LogFactory.get().e(StateController.class, "Save state json error", ex);
        }
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        preferences.edit().putString(SHARED_STATE_CONTROLLER_DATA, json).commit();
    }

    /**
     * Restores only the breaking news request time and interval and leaves every other field
     * untouched. optLong yields 0 for a missing key, so data without an interval gives 0, and
     * elapsed >= 0 then makes isItTimeToBreakingNews true on every call.
     */
    public void loadBreakingNewsLastPlayed(){
        String jsonString = preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
        if (!TextUtils.isEmpty(jsonString)) {
            LogFactory.get().i(StateController.class, "Loading breaking news last Played = " + jsonString);
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                this.lastRequestTimeOfBreakingNews = jsonObject.optLong("lastBreakingNewsPlay");
                this.requestIntervalForBreakingNews = jsonObject.optLong("requestIntervalForBreakingNews");
            } catch (Exception ex) {
                LogFactory.get().e(StateController.class, "Load json error", ex);
            }
        } else {
            LogFactory.get().w(StateController.class, "Loading breaking news last Played = data is empty");
        }
    }

    /**
     * Restores every saved field; the two request states are not stored, so they keep their
     * current values.
     */
    public void load() {
        String jsonString = preferences.getString(SHARED_STATE_CONTROLLER_DATA, "");
        LogFactory.get().i(StateController.class, "Loading state controller = " + jsonString);
        try {
            // An empty or malformed string makes this constructor throw. The exception is logged
            // and all fields stay as they were, because none of the assignments below has run yet.
            JSONObject jsonObject = new JSONObject(jsonString);
            adVideoDisplayed = jsonObject.optBoolean("adVideoDisplayed", false);
            adAudioPlayed = jsonObject.optBoolean("adAudioPlayed", false);
            breakingNewsPlayed = jsonObject.optBoolean("breakingNewsPlayed", false);
            calledForAlarm = jsonObject.optBoolean("calledForAlarm", false);
            calledForPreAlarm = jsonObject.optBoolean("calledForPreAlarm", false);
            // A missing time or interval key reads as 0 here, not the constructor's -1.
            lastRequestTimeOfBreakingNews = jsonObject.optLong("lastBreakingNewsPlay");
            lastRequestTimeOfPreRollAudio = jsonObject.optLong("lastPreRollAudioPlay");
            requestIntervalForBreakingNews = jsonObject.optLong("requestIntervalForBreakingNews");
            requestIntervalForPreRollAudio = jsonObject.optLong("requestIntervalForPreRollAudio");
        } catch (Exception ex) {
            LogFactory.get().e(StateController.class, "Load json error", ex);
        }

    }
}
