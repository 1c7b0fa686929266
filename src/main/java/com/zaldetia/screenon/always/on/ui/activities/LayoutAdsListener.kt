/*
 * Shows the given ad container when an ad loads or opens. On error it hides the container with
 * GONE, so it takes no layout space.
 */
package com.zaldetia.screenon.always.on.ui.activities

import android.view.View
import android.widget.RelativeLayout
import com.zaldetia.screenon.always.on.utils.Ads

class LayoutAdsListener(private val layoutAds: RelativeLayout) : Ads.OnAdsListener {
    override fun onError() {
        layoutAds.visibility = View.GONE
    }

    override fun onAdLoaded() {
        layoutAds.visibility = View.VISIBLE
    }

    override fun onAdOpened() {
        layoutAds.visibility = View.VISIBLE
    }
}
