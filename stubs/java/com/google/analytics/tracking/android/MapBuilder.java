// Stand-in for Google Analytics v3's MapBuilder: builds the field map of one hit (here an event:
// category, action, label, value).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> fields = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event");
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", value != null ? value.toString() : null);
        return builder;
    }

    /**
     * Private here, while the library's MapBuilder offers a public set for any field.
     */
    private void set(String name, String value) {
        if (value != null) {
            fields.put(name, value);
        }
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
