// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: the banner size the
// library asks for. No ad is ever served.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
