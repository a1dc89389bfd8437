// Stand-in for Google Analytics' event hit builder: collects category, action and label into the hit map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class c_2 {
    private final Map<String, String> hit = new LinkedHashMap<>();

    public c_2 d(String category) {
        hit.put("category", category);
        return this;
    }

    public c_2 c(String action) {
        hit.put("action", action);
        return this;
    }

    public c_2 e(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> a() {
        return hit;
    }
}
