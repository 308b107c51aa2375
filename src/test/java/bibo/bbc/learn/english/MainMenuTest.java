/*
 * The tests go through MainActivity's options menu, its permission result and its first-run
 * language dialog. They also cover the popup ad on resume, the other-apps list and the backup
 * files written under sdcard_folder. Night mode is a process-wide AppCompatDelegate setting, so
 * the @After method puts it back after each test. Files are found with
 * StorageUtils.findExistingFile through appFile, by folder and name.
 */
package bibo.bbc.learn.english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.support.v7.app.AppCompatDelegate;

import bibo.bbc.learn.english.entry.BbcLessonEntry;

import com.elvetra.libs.ads.AdsListActivity;
import com.elvetra.libs.ads.PopupAdsActivity;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.StorageUtils;
import com.elvetra.libs.data.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Night mode, permission, first-run language, popup ad, other apps and backup. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTestBase {

    /**
     * The default night mode is static, so without this reset a later test would start at night.
     */
    @After
    public void dayAgain() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    File appFile(String folder, String name) {
        // Finds a file under sdcard_folder/folder; null when it does not exist.
        return StorageUtils.findExistingFile(context, context.getString(R.string.sdcard_folder) + File.separator + folder, name);
    }

    @Test
    public void nightModeRecreatesTheScreenAtNight() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity day = controller.get();
        // Choosing night recreates the activity, so controller.get() gives a new instance whose
        // configuration has the night bit.
        day.onOptionsItemSelected(new RoboMenuItem(R.id.menu_night_mode_night));
        // Lets the posted recreation run before the checks.
        idle(50);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertNotSame(day, controller.get());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void storageIsAskedForAndItsDenialExplained() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup alone asks for write access to external storage.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is explained in a dialog whose negative button opens the app's details page in
        // the system settings.
        assertEquals(main.getString(R.string.warning_disable_storage), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theFirstRunAsksForTheLanguage() {
        // An empty language makes MainActivity ask for one at startup; the item at index 12 stores
        // "fr".
        AppPrefs.setCodeLanguage(context, "");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Choose your language", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
        assertEquals("fr", AppPrefs.getCodeLanguage(context));
    }

    @Test
    public void aPopupAdOnResumeAndOtherAppsFromTheMenu() throws Exception {
        // An ad list with one entry is written where the app reads its popup ads from, and the
        // open count is set to 10.
        File ads = StorageUtils.getOrCreateFile(context, context.getString(R.string.sdcard_folder), "ads", CommonUtils.getAdPopupFileName(context));
        Files.write(ads.toPath(), "<ads><ad appname=\"Word Games\" pack=\"com.example.words\" num_popup=\"2\"/></ads>".getBytes(StandardCharsets.UTF_8));
        AppPrefs.setCountOpenApp(context, 10);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pause and resume are repeated until the popup is started, because the ad list is read in
        // the background; starting it resets the open count to 0.
        waitFor(() -> {
            controller.pause().resume();
            return nextStarted(PopupAdsActivity.class) != null;
        });
        assertEquals(0, AppPrefs.getCountOpenApp(context));

        // The other-apps item starts AdsListActivity, and the first PUT_DATA_ADS entry is the ads
        // storage URL.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_other_app));
        Intent otherApps = nextStarted(AdsListActivity.class);
        assertEquals(CommonUtils.getAdsStorageUrl(context), otherApps.getStringArrayExtra("PUT_DATA_ADS")[0]);
    }

    @Test
    public void backupSavesEveryListWithItsLyricsAndPages() throws Exception {
        MainActivity main = startMain();
        BbcLessonEntry lesson = lessonTab(main, 0).packageEntry.getData().get(0);
        // Backup writes each list, lyric and page file under sdcard_folder, each named by the md5
        // of its key, and ends in a "Backup done" dialog.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_backup_lesson));
        waitFor(() -> "Backup done".equals(dialogMessage()));
        // A list's key is the decoded encodedPrefix followed by "12/2016", built the same way the
        // fragments build playlist keys.
        String list = CommonUtils.base64Decode(LessonListFragment.encodedPrefix) + "12/2016";
        assertTrue(new String(Files.readAllBytes(appFile("lessons", CommonUtils.md5(list)).toPath())).contains("City votes for new mayor"));
        // The lyrics file holds tab-separated time and text, here starting at 1200.
        assertTrue(new String(Files.readAllBytes(appFile("lyrics", CommonUtils.md5(lesson.getLyric_links())).toPath())).startsWith("1200\tHello"));
        assertTrue(new String(Files.readAllBytes(appFile("htmls", CommonUtils.md5(lesson.getHtml_link())).toPath())).contains("<h1>Are you a good listener?</h1>"));
        assertEquals(6, Files.readAllLines(appFile("mp3", "mp3.txt").toPath()).size());
        assertNotNull(appFile("mp3", "mp3_backup.txt"));
    }
}
