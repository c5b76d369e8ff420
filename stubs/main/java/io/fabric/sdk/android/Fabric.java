// Stand-in for Fabric (io.fabric.sdk.android:fabric), which is not served here: with(...)
// initialises no kit; it only returns the one shared instance.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric singleton = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return singleton;
    }
}
