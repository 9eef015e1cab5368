/*
 * Supplies an advertising id through the AdIdProviderExtention interface. initialize records the
 * store name. findAdId then reads the Google Play advertising id when that name is "google" in any
 * case, and the Android ID from Settings.Secure otherwise. getAdId returns the last stored result,
 * which is "" before any lookup, after a failure, or when ad tracking is limited.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdProviderModule extends ApplicationModule implements AdIdProviderHelper.AdIdProviderExtention {

    private String adId = "";
    private String store = "";

    @Override
    public void initialize(Object... args) {
        // args[0] must be present and be a String. Otherwise the index or the cast throws here.
        this.store = (String) args[0];
    }

    @Override
    public void findAdId(Context context) {

        if (!TextUtils.isEmpty(store) && "google".equalsIgnoreCase(store)) {
            try {
                // This Play services call blocks while it queries the provider, so findAdId should
                // run off the main thread. Any exception it throws is caught below and leaves the
                // id as "".
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                // When the user has limited ad tracking, the id is cleared to "" rather than kept.
                if (!isLAT)
                    this.adId = adInfo.getId();
                else
                    this.adId = "";
            } catch (Exception e) {
                LogFactory.get().e(AdIdProviderModule.class, "Fail to get Google Play ertising Id Info", e);
                this.adId = "";
            }
        }else{
            try {
                // Used for every store other than "google", including an empty store. It reads the
                // device's ANDROID_ID setting.
                this.adId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }catch(Exception e){
                LogFactory.get().e(AdIdProviderModule.class, "Fail to get debvice id", e);
                this.adId = "";
            }
        }
    }

    @Override
    public String getAdId() {
        return adId;
    }
}
