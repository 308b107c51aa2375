package com.elvetra.libs.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void showsAnAdAfterEnoughOpensWhileOnlineAndUnderTheDailyCap() {
        Context context = RuntimeEnvironment.getApplication();
        int needed = context.getResources().getInteger(com.elvetra.libs.R.integer.count_for_elvetra_app_ad);
        AppPrefs.setCountOpenApp(context, needed - 1);
        assertFalse(AppPrefs.shouldShowAd(context));
        AppPrefs.incrementOpenCount(context);
        assertTrue(AppPrefs.shouldShowAd(context));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppPrefs.shouldShowAd(context));
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(AppPrefs.shouldShowAd(context));

        for (int i = 0; i < 6; i++)
            AppPrefs.incrementAdsShown(context);
        assertFalse(AppPrefs.shouldShowAd(context));
        assertFalse(AppPrefs.shouldShowAd(null));
    }
}
