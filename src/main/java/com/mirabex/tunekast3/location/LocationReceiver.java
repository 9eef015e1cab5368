/*
 * A single callback that hands back a platform Location together with a LocationPair.
 */
package com.mirabex.tunekast3.location;

import android.location.Location;

/**
 * Receives the result of LocationProvider.getLocation; both values are null when location is not
 * allowed or not known.
 */
public interface LocationReceiver {

    void gotLocation(Location location, LocationPair locationPair);
}
