// Stand-in for the ad service, which is not served here: with no ad network, no ad ever loads.
package com.zaldetia.screenon.always.on.utils;

import android.app.Activity;
import android.widget.RelativeLayout;

public class Ads {
    public interface OnAdsListener {
        void onError();

        void onAdLoaded();

        void onAdOpened();
    }

    public static void f(Activity activity) {
    }

    public static void b(Activity activity, RelativeLayout layout, OnAdsListener listener) {
        listener.onError();
    }
}
