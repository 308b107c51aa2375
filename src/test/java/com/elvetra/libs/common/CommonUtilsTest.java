/*
 * Unit checks of CommonUtils helpers under Robolectric: word extraction at a text position,
 * hashing and base64 decoding, parsing of house-ad XML files, popup ad selection and app
 * launching. The ad tests write their XML through writeAdsFile into folder "qt", subfolder "ads",
 * the place parseAdEntries and syncAdsFromStorage read from when given "qt".
 */
package com.elvetra.libs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.elvetra.libs.ads.PopupAdsActivity;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.entry.AdEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void extractsTheWordOrPhraseUnderThePosition() {
        // Indexes used below: 2 is inside "Hello", 9 inside "well-known", 19 inside "world", 27
        // inside "Don't" and 34 is the p of "stop".
        String line = "Hello, well-known world! Don't stop.";
        // With true the result is the single word at the index, stripped of surrounding
        // punctuation but keeping inner hyphens and apostrophes.
        assertEquals("Hello", CommonUtils.extractWordFrom(line, 2, true));
        assertEquals("well-known", CommonUtils.extractWordFrom(line, 9, true));
        assertEquals("world", CommonUtils.extractWordFrom(line, 19, true));
        assertEquals("stop", CommonUtils.extractWordFrom(line, 34, true));
        assertEquals("Don't", CommonUtils.extractWordFrom(line, 27, true));
        // With false the result runs from the previous punctuation break to the next one and keeps
        // the closing mark, so index 9 gives the text between the comma and the exclamation mark.
        assertEquals("well-known world!", CommonUtils.extractWordFrom(line, 9, false));
        assertEquals("Hello,", CommonUtils.extractWordFrom(line, 0, false));
        // Blank or null text gives an empty string instead of an exception.
        assertEquals("", CommonUtils.extractWordFrom("   ", 0, true));
        assertEquals("", CommonUtils.extractWordFrom(null, 0, true));
    }

    @Test
    public void hashesAndDecodes() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", CommonUtils.md5("hello"));
        // Input is trimmed before hashing, so padding gives the same digest and blank input gives
        // an empty result.
        assertEquals("5d41402abc4b2a76b9719d911017c592", CommonUtils.md5("  hello "));
        assertEquals("", CommonUtils.md5("   "));
        // The key is "key=" followed by the digest of "Translate" joined to the given text.
        assertEquals("key=" + CommonUtils.md5("Translatek"), CommonUtils.buildTranslateKey("k"));
        assertEquals("hello world", CommonUtils.base64Decode("aGVsbG8gd29ybGQ="));
        assertEquals("", CommonUtils.base64Decode(null));
    }

    private static void writeAdsFile(Context context, String name, String xml) throws Exception {
        // Creates the folders as needed and returns the file, so the parser finds it by folder and
        // name alone.
        File file = StorageUtils.getOrCreateFile(context, "qt", "ads", name);
        FileWriter writer = new FileWriter(file);
        writer.write(xml);
        writer.close();
    }

    @Test
    public void parsesHouseAdsSkippingTheAppItself() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        writeAdsFile(context, "ads.xml", "<ads>"
                + "<ad appname=\"Dictionary\" icon=\"/i/d.png\" pack=\"com.dict\" des=\"Line 1\\nLine 2\" short_des=\"Dict\" num_popup=\"2\"/>"
                + "<ad appname=\"Self\" pack=\"" + context.getPackageName() + "\" num_popup=\"5\"/>"
                + "<ad appname=\"Bad count\" pack=\"com.bad\" num_popup=\"x\"/>"
                + "</ads>");
        // Three ads are written but the one naming this app's own package is dropped, leaving two.
        ArrayList<AdEntry> ads = CommonUtils.parseAdEntries(context, "qt", "ads.xml");
        assertEquals(2, ads.size());
        assertEquals("Dictionary", ads.get(0).getAppname());
        assertEquals("Line 1\nLine 2", ads.get(0).getDes());
        assertEquals(2, ads.get(0).getNum_popup());
        // A non-numeric popup count parses as 0 instead of failing the whole file.
        assertEquals(0, ads.get(1).getNum_popup());
        // A missing file yields an empty list rather than null.
        assertTrue(CommonUtils.parseAdEntries(context, "qt", "missing.xml").isEmpty());
    }

    @Test
    public void popupAdSkipsInstalledAppsAndRespectsItsCount() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        writeAdsFile(activity, "popup.xml", "<ads>"
                + "<ad appname=\"Installed\" pack=\"com.installed\" num_popup=\"9\"/>"
                + "<ad appname=\"Once\" pack=\"com.once\" num_popup=\"1\"/>"
                + "<ad appname=\"Twice\" pack=\"com.twice\" num_popup=\"2\"/>"
                + "</ads>");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed";
        // Marking this package installed makes the popup skip its ad.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // With the ads time renewed first, the sync works from the file written above.
        AppPrefs.updateAdsTime(activity);
        CommonUtils.syncAdsFromStorage(activity, CommonUtils.getAdsStorageUrl(activity), "qt", "popup.xml");

        // Ads with counts left are shown in file order: the one with count 1 once, then the one
        // with count 2 twice.
        String[] expected = {"com.once", "com.twice", "com.twice"};
        for (String pack : expected) {
            assertTrue(CommonUtils.showPopupAd(activity, 1115));
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(PopupAdsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(pack, ((AdEntry) intent.getSerializableExtra(PopupAdsActivity.AD_ITEM_KEY)).getPack());
        }
        // Once every count is used up, no popup starts.
        assertFalse(CommonUtils.showPopupAd(activity, 1115));
        // The times an ad was shown are stored under its package name.
        assertEquals(2, AppPrefs.loadInt(activity, "com.twice"));
    }

    @Test
    public void launchesAnInstalledAppOnlyThroughItsLauncher() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.nolauncher";
        shadowOf(activity.getPackageManager()).installPackage(noLauncher);
        // Neither a package without a launcher activity nor one that is not installed starts
        // anything.
        CommonUtils.launchApp(activity, "com.nolauncher");
        CommonUtils.launchApp(activity, "com.not.installed");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
