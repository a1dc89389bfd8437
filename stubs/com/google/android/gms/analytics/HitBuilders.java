// Stand-in for Google Analytics' hit builders: the event builder collects category, action and label into the hit map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        /**
         * Plain keys here; the library uses its parameter keys and adds a hit type.
         */
        private final Map<String, String> hit = new LinkedHashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return hit;
        }
    }
}
