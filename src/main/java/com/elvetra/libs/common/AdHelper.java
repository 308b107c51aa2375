package com.elvetra.libs.common;

import android.app.Activity;
import android.view.ViewGroup;

import com.elvetra.libs.R;

/**
 * The library screens' banner ad: an AdMob banner of the library's banner unit in the screen's
 * ad slot.
 */
public class AdHelper {

    public static void loadAd(Activity activity, ViewGroup layout) {
        if (activity == null)
            return;
        CommonUtils.loadBannerAd(activity, layout, activity.getString(R.string.ad_banner));
    }
}
