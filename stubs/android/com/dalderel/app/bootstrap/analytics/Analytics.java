// Stand-in for the maker's analytics bootstrap: records nothing outside the app.
package com.dalderel.app.bootstrap.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    public static void init(Context context) {
        Log.d("Analytics", "analytics off for " + context.getPackageName());
    }
}
