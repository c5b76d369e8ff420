// Stand-in for Google Play services analytics, whose classes are in
// com.google.android.gms:play-services-analytics-impl, which is not served here: the tracker
// handle GoogleAnalytics.newTracker returns. The app only creates and caches it, so it has no
// members.
package com.google.android.gms.analytics;

public class Tracker {
}
