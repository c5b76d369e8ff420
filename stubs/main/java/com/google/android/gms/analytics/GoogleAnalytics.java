// Stand-in for Google Play services analytics, whose classes are in
// com.google.android.gms:play-services-analytics-impl, which is not served here: one shared
// instance that hands out trackers and ignores activity reports. Only the members the app calls.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured from an XML resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** A tracker for a property id such as "UA-00000000-0". */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
