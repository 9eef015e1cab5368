/*
 * Holds everything needed for one AdMarvel banner load: the target view, the partner and site ids,
 * the ad parameters, the calling activity, the caller's listener and a handler wrapper. The
 * request controller assigns the id and a zero-permit semaphore when it queues the request. It
 * then reads these fields on the handler to call requestNewAd, while its executor thread waits on
 * the semaphore until the listener wrapper reports the outcome.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.Map;
import java.util.concurrent.Semaphore;

public class AdMarvelBannerRequest {

    /**
     * Sequence number set by the controller when the request is queued; it stays zero until then,
     * and toString shows it as "#0".
     */
    private int id;
    private String tag;
    /**
     * Set by the controller's addRequest; null for a request that was built but never queued.
     */
    private Semaphore semaphore;
    private Map<String, Object> adParameters;
    private boolean enableAutoScaling;
    private boolean enableFitToScreenForTablets;
    private String partnerId;
    private String siteId;
    private Activity activity;
    private AdMarvelView.AdMarvelViewListener listener;
    private AdMarvelView adMarvelView;
    private HandlerWrapper handlerWrapper;

    /**
     * The id, the semaphore and both scaling flags keep their default values here; the controller
     * fills in the id and semaphore in addRequest.
     */
    public AdMarvelBannerRequest(String name, Map<String, Object> parameters,
                                 String partner, String site,
                                 Activity caller,
                                 AdMarvelView.AdMarvelViewListener listener,
                                 AdMarvelView adView,
                                 HandlerWrapper handler) {


        this.tag = name;
        this.adParameters = parameters;
        this.partnerId = partner;
        this.siteId = site;
        this.activity = caller;
        this.listener = listener;
        this.adMarvelView = adView;
        this.handlerWrapper = handler;
    }

    public String getName() {
        return tag;
    }

    public void setName(String name) {
        this.tag = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Semaphore getSemaphore() {
        return semaphore;
    }

    public void setSemaphore(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public HandlerWrapper getHandlerWrapper() {
        return handlerWrapper;
    }

    public void setHandlerWrapper(HandlerWrapper handlerWrapper) {
        this.handlerWrapper = handlerWrapper;
    }

    public AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    public void setAdMarvelView(AdMarvelView adMarvelView) {
        this.adMarvelView = adMarvelView;
    }

    public Map<String, Object> getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(Map<String, Object> adParameters) {
        this.adParameters = adParameters;
    }

    public boolean isEnableAutoScaling() {
        return enableAutoScaling;
    }

    public void setEnableAutoScaling(boolean enableAutoScaling) {
        this.enableAutoScaling = enableAutoScaling;
    }

    public boolean isEnableFitToScreenForTablets() {
        return enableFitToScreenForTablets;
    }

    public void setEnableFitToScreenForTablets(boolean enableFitToScreenForTablets) {
        this.enableFitToScreenForTablets = enableFitToScreenForTablets;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public AdMarvelView.AdMarvelViewListener getListener() {
        return listener;
    }

    public void setListener(AdMarvelView.AdMarvelViewListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        // Reads the "ak" entry as the adSync label, so a value under that key must be a String or
        // absent, or the cast throws ClassCastException. The two placeholders tell a missing map
        // apart from a map without that key.
        String adSync = "<no adParameters>";
        if (adParameters != null) {
            adSync = (String) adParameters.get("ak");
            if (adSync == null)
                adSync = "<no adSync>";
        }

        String activityName = "<no activity>";
        if (activity != null)
            activityName = activity.getClass().getSimpleName();

        // Appends the whole parameter map through its own toString. For example, id 3, tag "menu",
        // and no ids, params or activity give "#3 tag: menu, adSync: <no adParameters>, site=null,
        // partner=null, activity=<no activity>, params = null".
        return "#" + id + " tag: " + tag + ", adSync: " + adSync + ", site=" + siteId +
                ", partner=" + partnerId + ", activity=" + activityName + ", params = " + getAdParameters();
    }

}
