package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders (stubs/): builds the parameter map that
 * Tracker.send logs.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        /**
         * Category
         */
        public EventBuilder a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /**
         * Action
         */
        public EventBuilder b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /**
         * Label
         */
        public EventBuilder c(String label) {
            hit.put("&el", label);
            return this;
        }

        /**
         * Builds the hit
         */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder {
        /**
         * Builds the hit
         */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
