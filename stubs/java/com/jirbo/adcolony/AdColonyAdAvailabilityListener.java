// Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener: told when a zone gains or loses
// an ad to play.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
