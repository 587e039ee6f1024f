// Stand-in for the Fabric SDK: starting kits sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final Fabric sInstance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        Log.d("Fabric", "started " + kits.length + " kit(s), reporting nothing");
        return sInstance;
    }
}
