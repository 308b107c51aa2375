/*
 * Exercises the ads sync against a storage bucket served by the prepared host: a language code
 * selects the popup ads file, syncing downloads and parses it, and showPopupAd then starts
 * PopupAdsActivity with one parsed entry. syncAds is public and static so other tests can load ads
 * the same way; it expires the ads time, starts the sync and polls until that time is renewed,
 * which happens after a successful download. The second test shows a missing object leaving the
 * time expired.
 */
package com.elvetra.libs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.elvetra.libs.R;
import com.elvetra.libs.Wait;
import com.elvetra.libs.ads.PopupAdsActivity;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry.AdEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdsSyncTest {
    private Activity activity;
    private String folder;

    @Before
    public void setUp() throws Exception {
        standin.Host.prepare();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Folder name from resources, the same one the sync writes under, so parsing reads back
        // what was downloaded.
        folder = activity.getString(R.string.sdcard_folder);
    }

    /** As MainActivity does after the language choice; waits until the ads time is renewed. */
    public static void syncAds(final Context context) throws InterruptedException {
        // A zero timeout marks the ads as expired, so the sync fetches instead of reusing a stored
        // file.
        AppPrefs.setAdsTimeOut(context, 0);
        CommonUtils.syncAdsFromStorage(context, CommonUtils.getAdsStorageUrl(context),
                context.getString(R.string.sdcard_folder), CommonUtils.getAdPopupFileName(context));
        Wait.until("the ads download", () -> !AppPrefs.isAdsTimeOut(context));
    }

    private String popupAdPack() {
        // 1115 is the request code handed to the started activity; null here means no ad was
        // eligible.
        if (!CommonUtils.showPopupAd(activity, 1115))
            return null;
        return ((AdEntry) shadowOf(activity).getNextStartedActivityForResult().intent
                .getSerializableExtra(PopupAdsActivity.AD_ITEM_KEY)).getPack();
    }

    @Test
    public void syncDownloadsTheLanguagesAdsFromTheBucketAndParsesThem() throws Exception {
        AppPrefs.setCodeLanguage(activity, "vi");
        // The storage URL is built from the chosen language code, which also names the file.
        assertEquals("gs://ads-bucket.example/ads/xml/ad_popup_vi.xml", CommonUtils.getAdsStorageUrl(activity));
        syncAds(activity);
        ArrayList<AdEntry> ads = CommonUtils.parseAdEntries(activity, folder, "ad_popup_vi.xml");
        assertEquals(3, ads.size());
        assertEquals("English Dictionary", ads.get(0).getAppname());
        assertEquals("/icons/dictionary.png", ads.get(0).getIcon());
        // Escaped line breaks in the description become real newlines while parsing.
        assertTrue(ads.get(0).getDes().contains("\n"));
        assertEquals("com.example.dictionary", popupAdPack());

        // A later start re-parses the stored file (its gs:// address is not fetched over HTTP).
        CommonUtils.syncAdsFromStorage(activity, "", folder, "none.xml");
        assertNull(popupAdPack());
        // The refresh parses on another thread, so the test polls until a popup is available
        // again.
        CommonUtils.refreshAdsInBackground(activity, CommonUtils.getAdsStorageUrl(activity), folder, "ad_popup_vi.xml");
        Wait.until("the ads parse", () -> CommonUtils.showPopupAd(activity, 1115));
    }

    @Test
    public void missingObjectKeepsTheAdsTimedOut() throws Exception {
        AppPrefs.setCodeLanguage(activity, "ja");
        AppPrefs.setAdsTimeOut(activity, 0);
        CommonUtils.syncAdsFromStorage(activity, CommonUtils.getAdsStorageUrl(activity), folder, "ad_popup_ja.xml");
        // A fixed 1.5 s wait, since there is no success to wait for; the timeout flag must still
        // be expired afterwards.
        Wait.idleFor(1500);
        assertTrue(AppPrefs.isAdsTimeOut(activity));
        assertNull(StorageUtils.findExistingFile(activity, folder + "/ads", "ad_popup_ja.xml"));
        assertFalse(CommonUtils.showPopupAd(activity, 1115));
    }
}
