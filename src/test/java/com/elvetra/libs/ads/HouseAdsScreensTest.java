/*
 * Drives the house-ad screens under Robolectric: the popup ad started from an activity, and the
 * "other apps" list that AdsListActivity builds from an ad file. setUp runs Host.prepare and sets
 * the code language before each test. Each test then builds its own activities, so no screen
 * carries over from one test to the next. Icons and lists arrive asynchronously, so the tests poll
 * with Wait.until and awaitIcon instead of asserting right after setup.
 */
package com.elvetra.libs.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.Wait;
import com.elvetra.libs.common.AdsSyncTest;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry.AdEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsScreensTest {
    /**
     * The Robolectric application, used for intents, string resources, prefs and the package
     * manager shadow.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        standin.Host.prepare();
        app = RuntimeEnvironment.getApplication();
        // The "vi" code language matches the ad_popup_vi.xml file the list tests open and the
        // Vietnamese description the popup test expects.
        AppPrefs.setCodeLanguage(app, "vi");
    }

    /** MainActivity's "other apps" menu. */
    private AdsListActivity openAdsList(String file) {
        // The PUT_DATA_ADS extra is a three-element array: the storage URL from CommonUtils, the
        // sdcard folder string resource, and the ad file name, in that order.
        Intent intent = new Intent(app, AdsListActivity.class).putExtra("PUT_DATA_ADS",
                new String[]{CommonUtils.getAdsStorageUrl(app), app.getString(R.string.sdcard_folder), file});
        // setup() runs the activity through create, start and resume. Loading has therefore begun,
        // but results can still come in later, which is why callers wait.
        return Robolectric.buildActivity(AdsListActivity.class, intent).setup().get();
    }

    /** The served icons are 40 pixels wide, the layouts' placeholder 48. */
    private static void awaitIcon(final ImageView icon) throws InterruptedException {
        // The layouts' placeholder is 48 wide, so a width of 40 shows that the served icon has
        // replaced it, not merely that some drawable is set.
        Wait.until("the icon", () -> icon.getDrawable().getIntrinsicWidth() == 40);
    }

    @Test
    public void popupAdShowsTheAppAndItsButtonsAnswer() throws Exception {
        // A bare Activity is enough as the caller, because the test only reads the intent the
        // popup is started with.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AdsSyncTest.syncAds(app);
        // Ads are synced just above, so showPopupAd returns true and starts the popup for result.
        // Its intent is then replayed into a real PopupAdsActivity.
        assertTrue(CommonUtils.showPopupAd(main, 1115));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PopupAdsActivity popup = Robolectric.buildActivity(PopupAdsActivity.class, intent).setup().get();
        assertEquals("English Dictionary", ((TextView) popup.findViewById(R.id.appName)).getText().toString());
        assertTrue(((TextView) popup.findViewById(R.id.desApp)).getText().toString().startsWith("Tra từ tiếng Anh"));
        awaitIcon((ImageView) popup.findViewById(R.id.imagelogo));

        // The show button has three effects, each checked below: it sets RESULT_FIRST_USER, starts
        // a store intent for the advertised package, and finishes the popup.
        popup.findViewById(R.id.btnShowAd).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(popup).getResultCode());
        assertEquals("market://details?id=com.example.dictionary", shadowOf(popup).getNextStartedActivity().getDataString());
        assertTrue(popup.isFinishing());

        // A fresh popup is built from the same intent because the first one is already finishing.
        // Close is expected to report RESULT_CANCELED instead.
        popup = Robolectric.buildActivity(PopupAdsActivity.class, intent).setup().get();
        popup.findViewById(R.id.btnClose).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void otherAppsListsTheSyncedAppsWithInstalledOnesLast() throws Exception {
        AdsSyncTest.syncAds(app);
        // Registering a launcher activity under this package makes the package manager report the
        // app as installed, and the test expects installed apps at the end of the list.
        ComponentName installed = new ComponentName("com.example.dictionary", "com.example.dictionary.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installed);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installed, launcher);

        final AdsListActivity activity = openAdsList("ad_popup_vi.xml");
        // The adapter is set asynchronously, so a non-null adapter is the sign that the list is
        // ready.
        Wait.until("the list", () -> activity.adapter != null);
        ListView list = (ListView) activity.findViewById(R.id.listSoft);
        // The two apps that are not installed come first and the installed one comes last.
        String[] expected = {"Grammar Practice", "Listening Daily", "English Dictionary"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((AdEntry) activity.ads.get(i)).getAppname());
        // Adapter row 1 shows ads entry 0, and row 3 opens the installed app, which is ads entry
        // 2. List rows therefore run one position ahead of ads indexes.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Grammar Practice", ((TextView) row.findViewById(R.id.appName)).getText().toString());
        awaitIcon((ImageView) row.findViewById(R.id.img_logo));
        // After one tap on the arrow, the row's description is GONE.
        row.findViewById(R.id.img_narrow).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.appDes).getVisibility());

        // Clicking an app that is not installed opens its store page and stores a count of 1 in
        // AppPrefs under its package name.
        row.performClick();
        assertEquals("market://details?id=com.example.grammar", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, AppPrefs.loadInt(activity, "com.example.grammar"));
        // Row 3 is the installed app, so the click starts its registered launcher component
        // instead of the store.
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals(installed, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void noAdsAndNoNetworkShowsAMessageThatClosesTheScreen() throws Exception {
        // A null active network makes the device look offline. This test also skips the sync, so
        // there are no ads to show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final AdsListActivity activity = openAdsList("ad_popup_vi.xml");
        // The progress bar turning GONE marks the end of the ads task, and the error dialog is
        // expected only after that.
        Wait.until("the ads task", () -> activity.progressBar.getVisibility() == View.GONE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.error_no_network), shadowOf(dialog).getMessage().toString());
        // The positive button closes the screen, and the test waits until isFinishing reports it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until("the screen to close", activity::isFinishing);
    }
}
