/*
 * Builds each analytics Tracker only on first request and caches it by TrackerName. APP_TRACKER is
 * configured from the app_tracker XML resource and GLOBAL_TRACKER from PROPERTY_ID; activities
 * call getTracker in onCreate.
 */
package com.pridanor.currentAffairs;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class CivilServiceGuide extends Application {

	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER,
	}
	
	public static int GENERAL_TRACKER = 0;
	
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private static final String PROPERTY_ID = "UA-00000000-0";
	private static final String TAG = "CSG";

	/**
	 * Synchronized so two threads asking for the same name at once cannot both create a tracker;
	 * after the first put, every call for that name returns the stored instance.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {

		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;

			if (trackerId == TrackerName.APP_TRACKER) {
				 t = analytics.newTracker(R.xml.app_tracker);
					
			}
			else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
		
			}
			
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

}
