/*
 * Tests PopupDictionaryActivity in two ways: through its static showLanguageDialog, shown over a
 * bare Activity, and through the activity itself, launched by open with EXTRA_WORD and EXTRA_TO
 * extras. A lookup finishes asynchronously, so meaningOf waits until the progress view is GONE and
 * then reads main_mean. It returns null when main_mean is not VISIBLE. Error results appear in
 * main_mean too, so unknown words are read the same way as real meanings.
 */
package com.elvetra.libs.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.Wait;
import com.elvetra.libs.data.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PopupDictionaryActivityTest {

    @Before
    public void setUp() throws Exception {
        standin.Host.prepare();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity has been through
     * its whole start-up when it is returned.
     */
    private static PopupDictionaryActivity open(String word, String to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupDictionaryActivity.class)
                .putExtra("EXTRA_WORD", word).putExtra("EXTRA_TO", to);
        return Robolectric.buildActivity(PopupDictionaryActivity.class, intent).setup().get();
    }

    private static String meaningOf(final PopupDictionaryActivity activity) throws InterruptedException {
        final TextView main = (TextView) activity.findViewById(R.id.main_mean);
        final View progress = activity.findViewById(R.id.progressTransWord);
        // The test waits on the progress view rather than the text, so it works whether the lookup
        // ends in a meaning or in the error message.
        Wait.until("the lookup", () -> progress.getVisibility() == View.GONE);
        return main.getVisibility() == View.VISIBLE ? main.getText().toString() : null;
    }

    @Test
    public void languageChooserStoresTheChosenCodeAndName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Preselecting "fr" makes the dialog mark French, at position 12, as checked.
        AppPrefs.setCodeLanguage(activity, "fr");
        final boolean[] called = {false};
        // The listener is expected to be called once an item is chosen; with these two flags the
        // dialog must not be cancelable.
        PopupDictionaryActivity.showLanguageDialog(activity, v -> called[0] = true, false, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("French", list.getItemAtPosition(12));
        assertEquals(12, list.getCheckedItemPosition());
        assertFalse(shadowOf(dialog).isCancelable());

        // Item 0 is Vietnamese. Choosing it stores both the code and the display name in AppPrefs,
        // calls the listener and dismisses the dialog.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("vi", AppPrefs.getCodeLanguage(activity));
        assertEquals("Vietnamese", AppPrefs.getLanguage(activity));
        assertTrue(called[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsTheMeaningSpeaksAndLooksUpATypedWord() throws Exception {
        // The spaces around the word are trimmed before it is shown as the title and looked up.
        PopupDictionaryActivity activity = open(" hello ", "vi");
        assertEquals("hello", ((TextView) activity.findViewById(R.id.txt_example_title)).getText().toString());
        assertEquals("xin chào", meaningOf(activity));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine is reported ready through the stored init listener before the sound button is
        // pressed.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.findViewById(R.id.btnSound).performClick();
        assertEquals("hello", shadowOf(tts).getLastSpokenText());

        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_search).getVisibility());
        EditText search = (EditText) activity.findViewById(R.id.edit_text_search);
        search.setText("book");
        // Only the ACTION_DOWN of Enter is sent, and that is enough to submit: fr_search is hidden
        // and a new lookup starts for "book".
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, activity.findViewById(R.id.fr_search).getVisibility());
        assertEquals("sách", meaningOf(activity));

        // OK both finishes the activity and shuts down its TextToSpeech.
        activity.findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void unknownOrEmptyWord() throws Exception {
        // The first three cases all end in the same error text: an unknown word, the unknown
        // target code xx, and a phrase made only of unknown words.
        PopupDictionaryActivity activity = open("zzzq", "vi");
        assertEquals(activity.getString(R.string.error_mess_translate), meaningOf(activity));

        activity = open("hello", "xx");
        assertEquals(activity.getString(R.string.error_mess_translate), meaningOf(activity));

        activity = open("zzzq qwerty xyzzy plugh frobnicate", "vi");
        assertEquals(activity.getString(R.string.error_mess_translate), meaningOf(activity));

        // A blank word starts no lookup: the progress view is already GONE and the search box is
        // shown instead.
        activity = open("  ", "vi");
        assertEquals(View.GONE, activity.findViewById(R.id.progressTransWord).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_search).getVisibility());
    }
}
