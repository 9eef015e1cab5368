/*
 * Builds what an activity needs to show AdMarvel banners: a listener that logs each ad event and
 * runs caller callbacks, and static helpers that log a view tree's layout or resize and make
 * transparent the web views inside an ad. createAdViewListener also initializes the AdMarvel SDK
 * with the publisher id map kept in publisherIds, adding an AdColony entry from config when
 * enabled. uninitializeAdMarvelView shuts the SDK down and empties that map. setAdditionalParams
 * adds the current location to a request's parameter map before it is sent.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.WebViewUtils;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdMarvelFactory {


    @Inject
    Config config;

    @Inject
    private SmartLog smartLog;

    private Activity context;
    private LocationProvider locationProvider;
    private HandlerWrapper handlerWrapper;

    /**
     * Kept across calls: each createAdViewListener call may put the AdColony entry, replacing any
     * earlier one under that key, and passes the whole map to initialize; only
     * uninitializeAdMarvelView empties it.
     */
    private Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();

    @Inject
    public AdMarvelFactory(Activity context, LocationProvider locationProvider, HandlerWrapper handlerWrapper) {
        this.context = context;
        this.locationProvider = locationProvider;
        this.handlerWrapper = handlerWrapper;
    }

    /**
     * Changes the passed map in place, so the map must be non-null and modifiable. With no current
     * location nothing is added, and location entries from an earlier call stay. Locale.US keeps a
     * dot as the decimal separator, e.g. latitude 52.5 and longitude 13.4 become
     * "52.500000,13.400000", so a comma-decimal locale cannot blur the two numbers.
     */
    public void setAdditionalParams(Map<String, Object> parameters) {
        Location loc = locationProvider.getCurrentLocation();
        if (loc != null) {
            parameters.put("GEOLOCATION", String.format(Locale.US, "%f,%f", loc.getLatitude(), loc.getLongitude()));
            parameters.put("LOCATION_OBJECT", loc);
        }
    }

    /**
     * Logs one block per view, then recurses into the children with one more tab of indent; the
     * label chain grows as "parent - id(Class)", using noId when the view's id is not positive.
     * Every visited view must have layout params, since their class is read with no null check.
     */
    public static void logHierarhy(View view, String parentName, String offset) {
        StringBuilder sb = new StringBuilder();
        String newParent = parentName + " - ";
        if (view.getId() <= 0)
            newParent += "noId";
        else
            newParent += " " + view.getId();

        newParent += "(" + view.getClass().getSimpleName() + ")";

        sb.append(parentName);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        sb.append(offset + "layout (" + params.getClass().getSimpleName() + ")\n");
        sb.append(offset + "\tsize={" + "" + params.width + ", " + params.height + "}\n");

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) params;
            sb.append(offset + "\tmargin={" + llp.leftMargin + ", " + llp.topMargin + ", " + llp.rightMargin + ", " + llp.bottomMargin + "}\n");
            sb.append(offset + "\tweight=" + llp.weight + ", gravit=" + llp.gravity + "\n");
        } else if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) params;
            sb.append(offset + "\tmargin={" + rlp.leftMargin + ", " + rlp.topMargin + ", " + rlp.rightMargin + ", " + rlp.bottomMargin + "}\n");
            sb.append(offset + "\trules={");
            // Prints the raw RelativeLayout rule array one value per entry, leaving a trailing ",
            // " after the last one.
            for (int i : rlp.getRules())
                sb.append(i + ", ");
            sb.append("} \n");

        }
        LogFactory.get().i(View.class, sb.toString());

        //recurcive descent
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                logHierarhy(vg.getChildAt(i), newParent, offset + "\t");
            }
        }
    }


    /**
     * Walks the whole tree below view. Each WebView whose width and height are each WRAP_CONTENT
     * or FILL_PARENT gets both replaced by the given sizes, e.g. a WRAP_CONTENT x FILL_PARENT web
     * view with 320, 50 becomes 320 x 50, while one with a fixed height of 250 keeps its size.
     * Every WebView is made transparent whether or not it was resized.
     */
    public static void setFillParent_hackMenuAd(View view, int width, int height) {

        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (view instanceof WebView) {
            if ((lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height == ViewGroup.LayoutParams.FILL_PARENT)
                    && (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT || lp.width == ViewGroup.LayoutParams.FILL_PARENT)) {
                lp.width = width;
                lp.height = height;

                // Setting the params again makes the view request a new layout; changing the
                // fields of lp alone would not.
                view.setLayoutParams(lp);
            }

            WebViewUtils.transpareWebView((WebView) view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setFillParent_hackMenuAd(vg.getChildAt(i), width, height);
            }
        }
    }

    /**
     * Call this before any ad is requested through the returned listener, because it is where the
     * SDK gets initialized; each call initializes it again with the current publisherIds. Either
     * runnable may be null and is then skipped; tag only labels log lines.
     */
    public AdMarvelView.AdMarvelViewListener createAdViewListener(final Runnable onReceiveAd,
                                                                  final Runnable onFailedReceiveAd,
                                                                  final String tag) {
        //register adcoloy
        String strUseAdColony = config.getProperty("adColonyEnabled");
        // Only text equal to "true", ignoring case, enables AdColony; null, empty or any other
        // value leaves it off.
        boolean useAdColony = !TextUtils.isEmpty(strUseAdColony) && Boolean.TRUE.toString().equalsIgnoreCase(strUseAdColony);
        if (useAdColony) {
            String adColonyVersion = config.getProperty("adColonyAppVersion");
            String adColonyApId = config.getProperty("adColonyAppId");
            String adColonyZoneId = config.getProperty("adColonyZoneId");
            // A missing value is only logged; the entry is still registered in the form
            // version|appId|zone.
            if (TextUtils.isEmpty(adColonyVersion) || TextUtils.isEmpty(adColonyApId) || TextUtils.isEmpty(adColonyZoneId)) {
                LogFactory.get().e(AdMarvelFactory.class, "AdColonyParamsIsEmpty!");
            }
            String adColonyParam = adColonyVersion + "|" + adColonyApId + "|" + adColonyZoneId;
            LogFactory.get().i(AdMarvelFactory.class, "Params to start adColony:" + adColonyParam);
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, adColonyParam);
        }

        AdMarvelUtils.initialize(context, publisherIds);

        LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener For:" + tag);
        return new AdMarvelView.AdMarvelViewListener() {

            @Override
            public void onRequestAd(AdMarvelView view) {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onRequestAd For: " + tag);
            }

            @Override
            public void onReceiveAd(AdMarvelView view) {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onReceiveAd: Ad has recieved For: " + tag);

                view.focus();

                if (onReceiveAd != null)
                    onReceiveAd.run();

                // The flag is set after the onReceiveAd runnable has run, so that callback still
                // sees the view's earlier tag value. The failure path leaves the tag as it was, so
                // a view that once got an ad keeps TRUE.
                view.setTag(R.id.ad_marvel_view_has_ad_to_show, Boolean.TRUE);

            }

            @Override
            public void onFailedToReceiveAd(AdMarvelView view, int code, AdMarvelUtils.ErrorReason reason) {
                LogFactory.get().e(AdMarvelFactory.class, "createAdViewListener->onFailedToReceiveAd: Ad has not recieved, tag=" + tag +
                        ", code=" + code + " resson=" + reason.toString());

                if (onFailedReceiveAd != null)
                    onFailedReceiveAd.run();
            }

            @Override
            public void onExpand() {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onExpand For: " + tag);
            }

            @Override
            public void onClose() {
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onClose For: " + tag);
            }

            @Override
            public void onClickAd(AdMarvelView view, String url) {
                smartLog.i("setShowingAd(true...");
                // Records that an ad is being shown; no caller callback is run for a click.
                MirabexAppUtils.setShowingAd(true, context);
                LogFactory.get().i(AdMarvelFactory.class, "createAdViewListener->onClickAd  For: " + tag + ", arg=" + url);
            }
        }

                ;
    }

    /**
     * Reverses the initialization done in createAdViewListener and drops the AdColony entry, so
     * the next createAdViewListener call starts from an empty map unless AdColony is enabled
     * again.
     */
    public void uninitializeAdMarvelView() {
        AdMarvelUtils.uninitialize(context);
        publisherIds.clear();
    }


}
