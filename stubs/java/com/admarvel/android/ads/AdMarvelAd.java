// Stand-in for the AdMarvel SDK's AdMarvelAd: the description of one ad as an ad network adapter
// gets it; here only the AdColony values (app version, app id, zone id).
package com.admarvel.android.ads;

public class AdMarvelAd {

    private final String adColonyAppVersion;
    private final String appId;
    private final String zoneId;

    public AdMarvelAd(String adColonyAppVersion, String appId, String zoneId) {
        this.adColonyAppVersion = adColonyAppVersion;
        this.appId = appId;
        this.zoneId = zoneId;
    }

    public String getAdColonyAppVersion() {
        return adColonyAppVersion;
    }

    public String getAppId() {
        return appId;
    }

    public String getZoneId() {
        return zoneId;
    }
}
