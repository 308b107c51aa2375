/*
 * Covers TranslateActivityV2, which shows a sentence's translation into the AppPrefs language and
 * lets its words be tapped, and TranslateActivity, which lists the sentence's distinct words two
 * to a row. Both are opened with the sentence and isAllowCopy extras. With code vi, tapping a word
 * starts QuickTranslateService; with fr, it opens PopupDictionaryActivity. When the
 * ConnectivityManager shadow reports no active network, a tap opens a dialog with error_no_network
 * instead. In TranslateActivityV2, copy leaves the screen open and close finishes with result code
 * 2. In TranslateActivity, copy itself finishes with 2.
 */
package com.elvetra.libs.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.Wait;
import com.elvetra.libs.data.AppPrefs;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivitiesTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        standin.Host.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Because setup() runs the whole start-up, an activity that decides to close in onCreate is
     * already finishing when it is returned.
     */
    private <T extends Activity> T open(Class<T> type, String sentence, boolean allowCopy) {
        Intent intent = new Intent(app, type).putExtra("sentence", sentence).putExtra("isAllowCopy", allowCopy);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Sends a lone ACTION_UP at (2, 2), near the top-left of the view, with no ACTION_DOWN before
     * it. The activities are expected to react to this up event by picking the first word.
     */
    private static void tapFirstWord(TextView view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    private void networkOff() {
        // A null active network is the only change made, so the activity must detect being offline
        // from this alone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is dismissed, so a dialog left
        // from an earlier step does not count.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String clipboard() {
        // This chain throws if the clipboard holds no clip, so it is only called after a copy
        // click.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String translationOf(final TranslateActivityV2 activity) throws InterruptedException {
        final TextView translation = (TextView) activity.findViewById(R.id.example_vi);
        // example_vi becomes VISIBLE only once the translation has arrived; the same view is used
        // for every target language, as the fr case below shows.
        Wait.until("the translation", () -> translation.getVisibility() == View.VISIBLE);
        return translation.getText().toString();
    }

    @Test
    public void sentenceTranslatorShowsTheTranslationAndOpensTappedWords() throws Exception {
        AppPrefs.setCodeLanguage(app, "vi");
        String sentence = "Good morning everyone, we learn English today";
        TranslateActivityV2 activity = open(TranslateActivityV2.class, sentence, true);
        assertEquals("tốt buổi sáng mọi người, chúng tôi học tiếng Anh hôm nay", translationOf(activity));
        tapFirstWord((TextView) activity.findViewById(R.id.example_en));
        // With target code vi, the tapped word goes to QuickTranslateService as the "word" extra
        // instead of opening a popup activity.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("bibo.bbc.learn.english.quicktranslate.QuickTranslateService", service.getComponent().getClassName());
        assertEquals("Good", service.getStringExtra("word"));

        activity.findViewById(R.id.btnCopy).performClick();
        assertEquals(sentence, clipboard());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnClose).performClick();
        // Close sets result code 2 before finishing, whereas the copy click above left the
        // activity running.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        AppPrefs.setCodeLanguage(app, "fr");
        // isAllowCopy false hides btnCopy.
        activity = open(TranslateActivityV2.class, "Good morning everyone", false);
        assertEquals("bon matin tout le monde", translationOf(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btnCopy).getVisibility());
        tapFirstWord((TextView) activity.findViewById(R.id.example_en));
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupDictionaryActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Good", popup.getStringExtra("EXTRA_WORD"));
        assertEquals("fr", popup.getStringExtra("EXTRA_TO"));

        networkOff();
        tapFirstWord((TextView) activity.findViewById(R.id.example_en));
        // Offline, the tap starts no activity and shows the no-network message instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_no_network), lastMessage());
    }

    @Test
    public void sentenceTranslatorClosesWithoutSentenceOrForEnglishAndUsesTheDeviceLanguage() throws Exception {
        AppPrefs.setCodeLanguage(app, "vi");
        assertTrue(open(TranslateActivityV2.class, "", true).isFinishing());
        AppPrefs.setCodeLanguage(app, "en");
        assertTrue(open(TranslateActivityV2.class, "Good morning", true).isFinishing());
        // An empty code makes the activity fall back to the default Locale. That is English in
        // this run, so it closes just as with en.
        AppPrefs.setCodeLanguage(app, "");
        assertTrue(open(TranslateActivityV2.class, "Good morning", true).isFinishing());
        Locale.setDefault(Locale.FRENCH);
        // Once the default Locale is French, the same sentence is translated into French.
        assertEquals("bon matin", translationOf(open(TranslateActivityV2.class, "Good morning", true)));
    }

    @Test
    public void wordListShowsDistinctWordsTwoToARowAndLooksThemUp() {
        AppPrefs.setCodeLanguage(app, "fr");
        TranslateActivity activity = open(TranslateActivity.class, "Hi, hi there. Hi", false);
        assertEquals(View.GONE, activity.findViewById(R.id.btnCopy).getVisibility());
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.container);
        assertEquals(2, rows.getChildCount());
        TextView hi = (TextView) rows.getChildAt(0).findViewById(R.id.txtWord1);
        assertEquals("Hi", hi.getText().toString());
        assertEquals("hi", ((TextView) rows.getChildAt(0).findViewById(R.id.txtWord2)).getText().toString());
        TextView there = (TextView) rows.getChildAt(1).findViewById(R.id.txtWord1);
        assertEquals("there", there.getText().toString());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.txtWord2).getVisibility());

        there.performClick();
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupDictionaryActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("there", popup.getStringExtra("EXTRA_WORD"));
        assertEquals("fr", popup.getStringExtra("EXTRA_TO"));

        networkOff();
        // The network check happens on the click, before any activity is started.
        hi.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_no_network), lastMessage());

        activity = open(TranslateActivity.class, "Good day", true);
        // Here copy also finishes with result code 2, unlike btnCopy in TranslateActivityV2.
        activity.findViewById(R.id.btnCopy).performClick();
        assertEquals("Good day", clipboard());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
