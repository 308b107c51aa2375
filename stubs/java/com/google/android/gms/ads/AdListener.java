// Stand-in for Google Mobile Ads (AdMob): the ad event callbacks. No ad loads, so none is called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
