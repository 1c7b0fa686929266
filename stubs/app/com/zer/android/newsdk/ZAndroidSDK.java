// Stand-in for the ZAndroidSDK library, which is not served here: it only logs what the app tells it.
package com.zer.android.newsdk;

import android.app.Activity;
import android.util.Log;

public class ZAndroidSDK {
    private static final String TAG = "ZAndroidSDK";

    public static void init(Activity activity) {
        Log.i(TAG, "init " + activity.getLocalClassName());
    }

    public static void onPermissionGranted(Activity activity) {
        Log.i(TAG, "onPermissionGranted " + activity.getLocalClassName());
    }
}
