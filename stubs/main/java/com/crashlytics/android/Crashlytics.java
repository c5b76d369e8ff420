// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which is not served here:
// the kit the app hands to Fabric.with at start. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
