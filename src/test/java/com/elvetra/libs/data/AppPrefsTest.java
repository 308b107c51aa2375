/*
 * Checks the ad gate in AppPrefs and the HTTP POST helper. shouldShowAd needs the app-open count
 * to reach a resource threshold, an active network and fewer shown ads than the daily cap; the
 * test moves each condition across its edge. The POST test sends to a URL holding a percent escape
 * through the prepared host.
 */
package com.elvetra.libs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void showsAnAdAfterEnoughOpensWhileOnlineAndUnderTheDailyCap() {
        Context context = RuntimeEnvironment.getApplication();
        int needed = context.getResources().getInteger(com.elvetra.libs.R.integer.count_for_elvetra_app_ad);
        // One open short of the threshold, then a single increment reaches it exactly.
        AppPrefs.setCountOpenApp(context, needed - 1);
        assertFalse(AppPrefs.shouldShowAd(context));
        AppPrefs.incrementOpenCount(context);
        assertTrue(AppPrefs.shouldShowAd(context));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Removing the active network alone turns the answer false; restoring it turns it back.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AppPrefs.shouldShowAd(context));
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(AppPrefs.shouldShowAd(context));

        // Six shown ads reach the daily cap, so no more ads are allowed although the other
        // conditions still hold.
        for (int i = 0; i < 6; i++)
            AppPrefs.incrementAdsShown(context);
        assertFalse(AppPrefs.shouldShowAd(context));
        // A null context gives false instead of an exception.
        assertFalse(AppPrefs.shouldShowAd(null));
    }

    @Test
    public void postsToTheUrlWithItsEscapesKept() throws Exception {
        standin.Host.prepare();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("version", "3"));
        JSONObject online = new HttpRequester().postJsonObject(
                "http://chat.service.example/v2/chat/online?from=English%20Lessons", params, null, null);
        assertEquals(200, online.getInt("code"));
    }
}
