/*
 * The vocabulary tests seed favourite words through FavoriteDbHelper and open VocabDetailActivity.
 * They work the stars and remove-all in its first page, a VocabListFragment, and check the
 * database after each step, including once after a recreate. The settings test works
 * SettingActivity's time pickers, list dialogs and toggles, checking the AppPrefs values and the
 * shown text together. It ends by checking that leaving the screen sets the reminder alarm. word
 * is also used by ReminderTest to build its favourite words.
 */
package bibo.bbc.learn.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.VocabEntry;

import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.translate.PopupDictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The favourite words and the settings. */
@RunWith(RobolectricTestRunner.class)
public class VocabAndSettingsTest extends AppTestBase {

    /**
     * Only the English word and its description are set; they are the fields the lists and the
     * reminder notifications show.
     */
    static VocabEntry word(String en, String des) {
        VocabEntry entry = new VocabEntry();
        entry.setEn(en);
        entry.setDes(des);
        return entry;
    }

    @Test
    public void theVocabMenuListsFavouriteWordsWhoseStarsAndRemoveAllChangeThem() {
        FavoriteDbHelper db = new FavoriteDbHelper(context);
        db.insertVocab(word("brew", "make a hot drink"));
        db.insertVocab(word("stroll", "a slow walk"));
        MainActivity main = startMain();
        // The vocab menu starts VocabDetailActivity with the favourite words, and page 0 of its
        // pager lists them.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_vocab));
        Intent intent = nextStarted(VocabDetailActivity.class);
        final VocabDetailActivity vocab = Robolectric.buildActivity(VocabDetailActivity.class, intent).setup().get();
        final VocabListFragment list = (VocabListFragment) vocab.pagerAdapter.getItem(0);
        waitFor(() -> list.recyclerView.getChildCount() == 2);
        assertEquals(2, list.adapter.getItemCount());

        View star = row(list.recyclerView, 0).findViewById(R.id.img_fav);
        String en = text(row(list.recyclerView, 0), R.id.txt_en);
        // The star toggles: the first click removes the word from the favourites, the second puts
        // it back, as the loop checks by its English text.
        star.performClick();
        assertEquals(1, new FavoriteDbHelper(context).getFavoriteVocab().size());
        star.performClick();
        assertEquals(2, new FavoriteDbHelper(context).getFavoriteVocab().size());
        boolean back = false;
        for (VocabEntry entry : new FavoriteDbHelper(context).getFavoriteVocab())
            back |= entry.getEn().equals(en);
        assertTrue(back);

        // A word tapped with no dictionary app for the language opens the popup dictionary.
        AppPrefs.setCodeLanguage(context, "fr");
        // An ACTION_UP at (2, 2) falls inside the word's view; with "fr" set and no dictionary app
        // for it, the tap starts PopupDictionaryActivity with the word.
        row(list.recyclerView, 0).findViewById(R.id.txt_en).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
        assertEquals(en, nextStarted(PopupDictionaryActivity.class).getStringExtra("EXTRA_WORD"));

        // Remove-all first asks for confirmation; only the positive button empties the table,
        // hides the list and shows no_fav_vocab.
        vocab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_vocab_remove_all));
        assertEquals(context.getString(R.string.delete_add_all_ask), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(new FavoriteDbHelper(context).getFavoriteVocab().isEmpty());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
        assertEquals(context.getString(R.string.no_fav_vocab), list.emptyView.getText().toString());
    }

    @Test
    public void afterARecreateRemoveAllEmptiesTheShownList() {
        FavoriteDbHelper db = new FavoriteDbHelper(context);
        db.insertVocab(word("brew", "make a hot drink"));
        Intent intent = new Intent(context, VocabDetailActivity.class).putExtra("vocabs", db.getFavoriteVocab());
        // The activity is recreated before remove-all, so the emptied list must be the fragment
        // attached to the new activity.
        final VocabDetailActivity vocab = Robolectric.buildActivity(VocabDetailActivity.class, intent).setup().recreate().get();
        idle(50);
        vocab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_vocab_remove_all));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        VocabListFragment list = (VocabListFragment) vocab.pagerAdapter.getItem(0);
        assertTrue(list.isAdded());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
    }

    @Test
    public void settingsKeepTheReminderWindowInOrderAndRescheduleOnLeaving() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        // Before any change, the window starts at 07:00 and ends at 21:00.
        assertEquals("07:00", settings.startTimeText.getText().toString());
        assertEquals("21:00", settings.endTimeText.getText().toString());

        // A start after the end is refused.
        settings.startTimeLayout.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 22:30 is after the 21:00 end, so it is refused with error_choose_time and the start hour
        // stays at 7.
        picker.updateTime(22, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.error_choose_time), dialogMessage());
        assertEquals(7, AppPrefs.getTimeStartHour(context));
        settings.startTimeLayout.performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 08:05 is accepted, saved as hour 8 and minute 5, and shown zero-padded.
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:05", settings.startTimeText.getText().toString());
        assertEquals(5, AppPrefs.getTimeStartMinute(context));

        settings.timeInDayLayout.performClick();
        AlertDialog times = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 2 stores a count of 3, one more than the index.
        shadowOf(times).clickOnItem(2);
        assertEquals(3, AppPrefs.getTimeInDay(context));
        assertEquals("3", settings.timeInDayText.getText().toString());

        settings.dateRemindLayout.performClick();
        idle(50);
        // Clicking item 6 in the weekday list turns that day off; day 0 stays on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertFalse(AppPrefs.getDateRemindInWeek(context)[6]);
        assertTrue(AppPrefs.getDateRemindInWeek(context)[0]);

        settings.findViewById(R.id.ln_choose_language).performClick();
        // As on first run, the item at index 12 stores "fr", and the setting is shown as "French".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
        assertEquals("fr", AppPrefs.getCodeLanguage(context));
        assertEquals("French", settings.languageText.getText().toString());

        settings.helpView.performClick();
        assertNotNull(nextStarted(HelpActivity.class));
        settings.findViewById(R.id.fiveStar).performClick();
        // The rating row opens the store page for this package.
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.txt_email).performClick();
        // The email row starts a chooser, and the mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());

        // Unticking reminders hides the window settings and saves the state; ticking again turns
        // them back on.
        settings.remindCheckLayout.performClick();
        assertFalse(AppPrefs.isNotifyStateRemind(context));
        assertEquals(View.GONE, settings.remindLayout.getVisibility());
        settings.remindCheckLayout.performClick();
        assertTrue(AppPrefs.isNotifyStateRemind(context));

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No alarm exists while the screen is open; finishing it reschedules the reminder.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        settings.finish();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
