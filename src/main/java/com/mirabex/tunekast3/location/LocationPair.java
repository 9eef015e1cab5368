/*
 * Pairs latitude and longitude as strings, latitude as the left value and longitude as the right,
 * printed as [lat=..., lon=...].
 */
package com.mirabex.tunekast3.location;

import com.mirabex.tunekast3.utils.Pair;

public class LocationPair extends Pair<String, String> {
    public LocationPair(String lat, String lon) {
        super(lat, lon);
    }

    public String getLat() {
        return getLeftValue();
    }

    public String getLon() {
        return getRightValue();
    }

    @Override
    public String toString() {
        return "[lat=" + getLat() + ", lon=" + getLon() + "]";
    }
}
